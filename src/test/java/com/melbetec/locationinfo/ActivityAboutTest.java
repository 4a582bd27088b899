/*
 * Drives the about screen end to end under Robolectric: a click on the main screen's about button
 * must start ActivityAbout, and the intent it sent is then used to build the about activity under
 * test. It checks the version text, the store intent from the rate button, the error toast when no
 * activity can take that intent, and that OK finishes the screen.
 */
package com.melbetec.locationinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	@Test
	public void mainScreenOpensAboutWhichShowsVersionRatesAndCloses() {
		Activity main = Robolectric.setupActivity(ActivityMain.class);
		main.findViewById(R.id.btAbout).performClick();
		// getNextStartedActivity takes the intent the click queued, so what is checked is exactly
		// the intent the about button sent.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAbout.class.getName(), opened.getComponent().getClassName());

		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, opened).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvProgVersion)).getText().toString());

		about.findViewById(R.id.btEvaluate).performClick();
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.melbetec.locationinfo", rate.getDataString());

		// From here, starting an activity that nothing installed resolves throws
		// ActivityNotFoundException, so the second rate click takes the about screen's error path
		// and the toast text starts with the exception's class name.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.btEvaluate).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error! android.content.ActivityNotFoundException"));

		about.findViewById(R.id.btOK).performClick();
		assertTrue(about.isFinishing());
	}
}
