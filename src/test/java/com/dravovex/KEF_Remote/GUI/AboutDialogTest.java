/*
 * Drives AboutDialog on a bare Robolectric activity. The first test checks the version text and
 * that the privacy button starts an ACTION_VIEW intent with data. It also checks that the licences
 * button opens a second dialog, and that each dialog's back button closes only that dialog. The
 * second test taps the crash button until it throws, passes the throwable on to the default
 * uncaught-exception handler, and expects one non-empty "crash-" file in the app's files folder.
 * It expects the throwable to reach the handler that was installed before CrashHandler.init.
 */
package com.dravovex.KEF_Remote.GUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dravovex.KEF_Remote.CrashReport.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

	@Test
	public void aboutShowsVersionLicencesAndLinks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AboutDialog(activity).show();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_dialog_text3)).getText().toString());

		about.findViewById(R.id.about_dialog_privacy_btn).performClick();
		// getNextStartedActivity takes the next intent from Robolectric's record of started
		// activities, so each click's intent is checked once.
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertNotNull(privacy.getData());

		about.findViewById(R.id.about_dialog_licenses_btn).performClick();
		Dialog licences = ShadowDialog.getLatestDialog();
		// The licences dialog is a new dialog on top of the about dialog; the back buttons then
		// close them in that order.
		assertNotSame(about, licences);
		assertTrue(licences.isShowing());
		licences.findViewById(R.id.about_dialog_cling_click).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		licences.findViewById(R.id.title_back_btn).performClick();
		assertFalse(licences.isShowing());
		about.findViewById(R.id.title_back_btn).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void tenthCrashTapIsRecordedAndHandedOn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The recorder is installed before CrashHandler.init, so it is the handler the test
		// expects the throwable to be handed on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		try {
			CrashHandler.getInstance().init(activity);
			new AboutDialog(activity).show();
			Button crash = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.crash_btn);
			RuntimeException thrown = null;
			// The loop stops at the first throw or after ten taps. The catch requires the throw at
			// i == 9, so taps one to nine must not throw; if none throws, thrown stays null and
			// the instanceof check fails.
			for (int i = 0; i < 10 && thrown == null; i++) {
				try {
					crash.performClick();
				} catch (RuntimeException e) {
					assertEquals(9, i);
					thrown = e;
				}
			}
			assertTrue(thrown instanceof NullPointerException);
			// The exception was caught by the test, so the current default handler is called
			// directly, as the runtime would call it.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
			assertSame(thrown, handedOn.get());
			File[] logs = activity.getFilesDir().listFiles((d, n) -> n.startsWith("crash-"));
			assertEquals(1, logs.length);
			assertTrue(logs[0].length() > 0);
		} finally {
			// Restoring the earlier handler keeps the recorder and CrashHandler from leaking into
			// later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
