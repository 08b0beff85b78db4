/*
 * Tests Tool both through full app starts with served documents and through direct calls. The
 * start tests cover when the update offer appears, the once-a-day recommendation and failed or
 * malformed fetches. The direct tests cover checkApkExist and the buttons of appDownloadDialog.
 * Preferences and installed packages persist within one test, so the order of steps in each test
 * matters.
 */
package com.ke.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.alneza.android.painter.PainterActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {
	/**
	 * Appended as a second record so the document has both parts; it yields no dialog in the first
	 * test only because a recommendation was already shown earlier that day.
	 */
	private static final String NO_RECOMMENDATION = "#nothing:com.example.nothing";
	private static final String RECOMMENDATION = "Recommend App - a sketch pad";

	@Test
	public void updateOfferShowsForThisAppAndInstallOpensTheUpdatePage() throws Exception {
		List<AlertDialog> dialogs = InfoServer.openApp(InfoServer.stubDocument());
		assertEquals(2, dialogs.size());
		click(dialogs.get(0), AlertDialog.BUTTON_POSITIVE);
		// The install button opens the store address that the stub document's update record leads
		// to.
		assertEquals(Uri.parse("market://details?id=com.alneza.android.painter.pro"), nextStarted().getData());

		// The first record names another package, so this app gets no update offer.
		assertEquals(0, InfoServer.openApp("com.example.other:Update:com.example.update" + NO_RECOMMENDATION).size());
		install("com.example.update");
		// Here the record names this app, but its target is already installed, so the offer is
		// suppressed.
		assertEquals(0, InfoServer.openApp("com.alneza.android.painter:Update:com.example.update" + NO_RECOMMENDATION).size());
	}

	@Test
	public void recommendationShowsOnceADayUnlessInstalled() throws Exception {
		// The first record names package "none", which is not this app, so only the recommendation
		// can show.
		String document = "none:none:none#" + RECOMMENDATION + ":com.example.sketchpad";
		List<AlertDialog> dialogs = InfoServer.openApp(document);
		assertEquals(1, dialogs.size());
		assertEquals(RECOMMENDATION, InfoServer.message(dialogs.get(0)));
		// A second start on the same day shows nothing.
		assertEquals(0, InfoServer.openApp(document).size());

		// Storing a past day makes the once-a-day check show the recommendation again.
		storeDay("2020-01-01");
		assertEquals(1, InfoServer.openApp(document).size());

		// The day is reset first, so that the installed recommended package is the only thing that
		// can suppress the dialog.
		storeDay("2020-01-01");
		install("com.example.sketchpad");
		assertEquals(0, InfoServer.openApp(document).size());
	}

	@Test
	public void checkApkExistFindsInstalledPackagesOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Tool tool = new Tool(activity);
		// Robolectric installs the app under test under its own package name, so this lookup
		// succeeds.
		assertTrue(tool.checkApkExist(activity, activity.getPackageName()));
		assertFalse(tool.checkApkExist(activity, "com.example.missing"));
		assertFalse(tool.checkApkExist(activity, ""));
		// Empty and null names must give false without throwing.
		assertFalse(tool.checkApkExist(activity, null));
	}

	@Test
	public void appDownloadDialogInstallViewsTheUriAndNoOnlyCloses() {
		Tool tool = new Tool(Robolectric.buildActivity(Activity.class).setup().get());
		tool.appDownloadDialog("Get it", "market://details?id=com.example.one");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Get it", InfoServer.message(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.one"), intent.getData());
		// Install both starts a VIEW intent for the given Uri and closes the dialog.
		assertFalse(dialog.isShowing());

		tool.appDownloadDialog("Get it", "market://details?id=com.example.two");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// No stays quiet: nothing was started, since nextStarted consumes each intent it returns.
		assertNull(nextStarted());
	}

	@Test
	public void failedFetchOrMissingFieldsShowNoDialogForThem() throws Exception {
		// A null document makes the server answer 404, and no dialog follows.
		assertEquals(0, InfoServer.openApp(null).size());
		// The server is stopped now, so this start's fetch cannot connect; finishFetch counts
		// every dialog of the test, and none were shown.
		Robolectric.buildActivity(PainterActivity.class).setup();
		assertEquals(0, InfoServer.finishFetch().size());
		// Text with neither ':' nor '#' yields no fields and no dialog.
		assertEquals(0, InfoServer.openApp("no fields here").size());
		// With only a first record that names this app and an uninstalled target, the update offer
		// still shows alone.
		assertEquals(1, InfoServer.openApp("com.alneza.android.painter:Update:com.example.update").size());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Running the main looper lets the dismiss and the start of the activity posted by the
		// click take effect before assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Registering the package with the shadow PackageManager makes later installed-package
		// lookups find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Writes the "tDateTime" key that the day check reads; commit writes synchronously, so the
	 * next start sees the value.
	 */
	private static void storeDay(String day) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
				.edit().putString("tDateTime", day).commit();
	}
}
