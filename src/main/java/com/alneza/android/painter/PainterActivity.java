/*
 * When the launcher Activity is created, it builds a Tool around itself and calls CheckAppStatus
 * once.
 */
package com.alneza.android.painter;

import android.app.Activity;
import android.os.Bundle;

import com.ke.tool.Tool;

public class PainterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Tool(this).CheckAppStatus();
	}
}
