/*
 * Starts the launcher Activity while the stub document is served, and checks that this start shows
 * exactly two dialogs whose messages come from that document's two '#'-separated records.
 */
package com.alneza.android.painter;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.ke.tool.InfoServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: opening its launcher Activity while the stand-in serves stubs' document. */
@RunWith(RobolectricTestRunner.class)
public class PainterActivityTest {
	@Test
	public void startShowsTheUpdateOfferAndTheRecommendation() throws Exception {
		String document = InfoServer.stubDocument();
		String[] parts = document.split("#");
		List<AlertDialog> dialogs = InfoServer.openApp(document);
		assertEquals(2, dialogs.size());
		// In the first record, fields are split on ':', so for "pkg:Update:target" the update
		// offer's message is field 1, "Update".
		assertEquals(parts[0].split(":")[1], InfoServer.message(dialogs.get(0)));
		// In the second record the message comes first, so "Recommend App - a sketch
		// pad:com.example.sketchpad" yields the text before the colon.
		assertEquals(parts[1].split(":")[0], InfoServer.message(dialogs.get(1)));
	}
}
