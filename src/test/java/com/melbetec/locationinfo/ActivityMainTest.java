/*
 * Tests the main screen under Robolectric by feeding it simulated GPS fixes and reading its text
 * views back. Fixes go through the shadow LocationManager, and the main looper is idled so the
 * activity's listener has run before any assertion; the shadow Geocoder supplies the address
 * lookup. Other tests cover the settings dialog when GPS is off, text colours kept across
 * restarts, the share chooser, and how the location listener follows permission and pause.
 */
package com.melbetec.locationinfo;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	/**
	 * Shared by every fix built in one test; JUnit makes a fresh instance per test, so each test's
	 * first fix lands at ten seconds.
	 */
	private long elapsedSeconds;

	/**
	 * Permission is granted before setup, which runs create, start and resume, so the activity
	 * already has it when it asks for location updates.
	 */
	private ActivityController<ActivityMain> start(boolean permitted) {
		if (permitted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		}
		return Robolectric.buildActivity(ActivityMain.class).setup();
	}

	/** A GPS fix as a receiver gives it, with the satellites extra. LocationManager holds back a fix
	 * less than a second or half a metre from the last one: each is ten seconds later, and a caller
	 * that sends two in a row moves the second. */
	private Location fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(150.4);
		location.setAccuracy(5);
		location.setSpeed(10);
		location.setBearing(90.5f);
		location.setTime(1700000000000L);
		location.setElapsedRealtimeNanos((elapsedSeconds += 10) * 1000000000L);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		location.setExtras(extras);
		return location;
	}

	private void send(ActivityMain activity, Location location) {
		// Delivers on the GPS channel whatever provider the fix names, then idles the main looper
		// so the activity's callbacks and view updates have run.
		shadowOf(activity.lm).simulateLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(activity.getMainLooper()).idle();
	}

	private static String text(ActivityMain activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Address address(String... lines) {
		Address address = new Address(Locale.US);
		for (int i = 0; i < lines.length; i++) {
			address.setAddressLine(i, lines[i]);
		}
		// The activity prints the postal and country codes after the address lines, giving 1 Main
		// St, Springfield, 12345, US.
		address.setPostalCode("12345");
		address.setCountryCode("US");
		return address;
	}

	@Test
	public void launcherStartsMainAndOffersLocationSettingsWhenGpsIsOff() {
		Context app = RuntimeEnvironment.getApplication();
		// GPS is turned off before launch, which is what makes the activity open the location
		// settings dialog.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.melbetec.locationinfo");
		assertEquals(ActivityMain.class.getName(), launch.getComponent().getClassName());

		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handling finish, so the settings intent is queued before
		// it is read.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsFixFillsEveryValueAndOtherProvidersAreIgnored() {
		TimeZone zone = TimeZone.getDefault();
		// The time text follows the default zone, so it is pinned to UTC to make the expected
		// string fixed, and the old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			ActivityMain activity = start(true).get();
			// With the GPS provider left on, no settings dialog is shown.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			send(activity, fix(LocationManager.GPS_PROVIDER, 55.75, 37.625));
			// 0.75 degrees times 60 is 45 minutes with nothing left for seconds, so 55.75 reads
			// 55°45'0.0''N below its six-decimal form.
			assertEquals("55.750000\n55°45'0.0''N", text(activity, R.id.tvLatitude));
			// 0.625 times 60 is 37.5 minutes, which splits into 37' and 30.0''.
			assertEquals("37.625000\n37°37'30.0''E", text(activity, R.id.tvLongitude));
			// Altitude 150.4 shows in whole metres, and speed 10 m/s times 3.6 gives 36.0 km/h.
			assertEquals("150 m", text(activity, R.id.tvAltitude));
			assertEquals("5 m", text(activity, R.id.tvAccuracy));
			assertEquals("36.0 km/h", text(activity, R.id.tvSpeed));
			assertEquals("90.5°", text(activity, R.id.tvBearing));
			assertEquals("22:13:20 UTC\nTuesday 14 November 2023", text(activity, R.id.tvTime));

			// This fix names the network provider but arrives on the GPS channel; the latitude
			// stays at 55.75, so the activity filters on the fix's own provider.
			send(activity, fix(LocationManager.NETWORK_PROVIDER, 1, 2));
			assertEquals("55.750000\n55°45'0.0''N", text(activity, R.id.tvLatitude));

			// With no extras there is no satellites count, and the update must still go through;
			// negative values show as S and W with positive degrees, 0.5 times 60 giving 30' and
			// 0.25 times 60 giving 15'.
			Location noExtras = fix(LocationManager.GPS_PROVIDER, -10.5, -20.25);
			noExtras.setExtras(null);
			send(activity, noExtras);
			assertEquals("-10.500000\n10°30'0.0''S", text(activity, R.id.tvLatitude));
			assertEquals("-20.250000\n20°15'0.0''W", text(activity, R.id.tvLongitude));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void addressShowsEveryGeocoderLineOrSaysWhyThereIsNone() {
		ActivityMain activity = start(true).get();
		// The shadow Geocoder answers each lookup with this list until it is set again.
		shadowOf(activity.gc).setFromLocation(Arrays.asList(address("1 Main St", "Springfield")));
		send(activity, fix(LocationManager.GPS_PROVIDER, 55.75, 37.625));
		assertEquals("1 Main St, Springfield, 12345, US.", text(activity, R.id.tvAddress));

		// An empty list, like the null answer in the next test, must yield the no-address text.
		shadowOf(activity.gc).setFromLocation(new ArrayList<Address>());
		send(activity, fix(LocationManager.GPS_PROVIDER, 55.76, 37.625));
		assertEquals("No address found.", text(activity, R.id.tvAddress));

		// With no active network the address text reports that there is no connection, even though
		// the geocoder still holds an empty list.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(activity, fix(LocationManager.GPS_PROVIDER, 55.77, 37.625));
		assertEquals("No Internet connection.", text(activity, R.id.tvAddress));
	}

	/** The platform's Geocoder, which answers null, not a list, when it finds no match or has no backend. */
	@Implements(Geocoder.class)
	public static class ShadowGeocoderGivingNull {
		/**
		 * Reports a backend as present, while getFromLocation below answers null for every
		 * position.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return null;
		}
	}

	/**
	 * The shadow applies to this test alone, and the null answer must end in the same text as an
	 * empty list.
	 */
	@Test
	@Config(shadows = ShadowGeocoderGivingNull.class)
	public void geocoderAnsweringNullMeansNoAddress() {
		ActivityMain activity = start(true).get();
		send(activity, fix(LocationManager.GPS_PROVIDER, 55.75, 37.625));
		assertEquals("No address found.", text(activity, R.id.tvAddress));
	}

	@Test
	public void tapsCycleEachValuesColourAndTheNextStartReadsItBack() {
		int[] values = {R.id.tvLatitude, R.id.tvLongitude, R.id.tvAltitude, R.id.tvAccuracy, R.id.tvSpeed, R.id.tvBearing, R.id.tvTime};
		// Permission plays no part in the colours, so no location updates are asked for here.
		ActivityMain activity = start(false).get();
		TextView latitude = activity.findViewById(R.id.tvLatitude);
		// Each tap moves to the next colour and the fourth wraps back to light grey; the loop taps
		// once more after its last check, so latitude ends on red, as does every other value after
		// its single tap.
		int[] cycle = {Color.LTGRAY, Color.RED, Color.GREEN, Color.CYAN, Color.LTGRAY};
		for (int colour : cycle) {
			assertEquals(colour, latitude.getCurrentTextColor());
			latitude.performClick();
		}
		for (int id : values) {
			if (id != R.id.tvLatitude) {
				activity.findViewById(id).performClick();
			}
		}

		// A new activity shows all seven values in red, so the first one stored the colours and
		// the next reads them back on start.
		ActivityMain next = start(false).get();
		for (int id : values) {
			assertEquals(Color.RED, ((TextView) next.findViewById(id)).getCurrentTextColor());
		}
	}

	@Test
	public void sendCoordinatesOffersAChooserOverTheLastFix() {
		ActivityMain activity = start(true).get();
		send(activity, fix(LocationManager.GPS_PROVIDER, 55.75, 37.625));
		activity.findViewById(R.id.btSendCoordinates).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send coordinates", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the plain-text send intent in its EXTRA_INTENT extra.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("My coordinates", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text gives the position in spaced degrees, minutes and seconds with the accuracy,
		// then two map links: the first puts latitude before longitude, the second puts longitude
		// first in its pt parameter.
		assertEquals("Latitude: 55° 45' 0.0'' N\n"
				+ "Longitude: 37° 37' 30.0'' E\n"
				+ "Accuracy: 5 m\n\n"
				+ "https://maps.google.com?q=55.75,37.625\n\n"
				+ "https://maps.yandex.ru/?pt=37.625,55.75&z=15&l=map", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void locationUpdatesFollowPermissionAndStopOnPause() {
		ActivityController<ActivityMain> denied = start(false);
		// Without the permission no listener is registered for GPS.
		assertTrue(shadowOf(denied.get().lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		ActivityController<ActivityMain> granted = start(true);
		ActivityMain activity = granted.get();
		// With the permission, the activity's locListener is the only listener on GPS.
		assertEquals(Arrays.asList(activity.locListener), shadowOf(activity.lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
		// Pausing must remove the listener that setup registered, leaving GPS with none.
		granted.pause();
		assertTrue(shadowOf(activity.lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
