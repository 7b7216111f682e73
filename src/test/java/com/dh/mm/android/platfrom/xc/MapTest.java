/*
 * Checks that both map screens follow Bus 101's GPS track, pushed by the in-process PlatformServer
 * after login, and that they stop following once destroyed. Setup loads the offset table and
 * shortens the server's GPS interval before logging in. Each test picks the bus from a popup tree,
 * waits for a position that lies on the corrected track, then destroys the activity and runs the
 * main looper for two half-second spans to show the position no longer changes.
 */
package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.utilty.gps.GPSErrorCorrect;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/** Bus 101's track in gps.txt, moved by the Hangzhou offset of City.dat (-0.0046, 0.0026). */
	private static final double[][] CORRECTED = { { 120.1597, 30.2715 }, { 120.1618, 30.2726 }, { 120.1644, 30.2734 },
			{ 120.1666, 30.2745 } };
	private LoggedIn platform;

	@Before
	public void login() throws Exception {
		// The offset table is loaded before login so every pushed position is corrected as it
		// arrives.
		GPSErrorCorrect.instance().openOffsetFile(getClass().getResourceAsStream("/assets/City.dat"));
		platform = new LoggedIn();
		// A shorter interval lets several GPS points arrive within the waits below.
		platform.server.setGpsInterval(100);
		platform.login("admin", "admin", 1);
	}

	@After
	public void logout() {
		platform.stop();
	}

	/**
	 * The tolerance of 2e-6 degrees equals 2 units of an E6 coordinate, enough to absorb rounding
	 * in the E6 values compared in the second test.
	 */
	private static boolean onTrack(double dLongitude, double dLatitude) {
		for (double[] point : CORRECTED) {
			if (Math.abs(point[0] - dLongitude) < 2e-6 && Math.abs(point[1] - dLatitude) < 2e-6) {
				return true;
			}
		}
		return false;
	}

	/** Picks Bus 101 of Line 1 from the popup tree. */
	private static void pickBus101() {
		// The tree is in the most recent popup window, opened by the map's device list button.
		ListView tree = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popuListTree);
		shadowOf(tree).performItemClick(0);
		shadowOf(tree).performItemClick(1);
	}

	/** Runs the main looper for half a second, so the GPS alarms of that time are handled. */
	private static void runAlarms() throws Exception {
		// 25 rounds of 20 ms give about half a second.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void webMapFollowsTheGpsOfThePickedBus() throws Exception {
		ActivityController<WebMapViewActivity> controller = Robolectric.buildActivity(WebMapViewActivity.class).setup();
		final WebMapViewActivity map = controller.get();
		final WebView web = (WebView) map.findViewById(R.id.web_mapView);
		// Item 0 of the web map menu opens the device popup.
		shadowOf((GridView) map.findViewById(R.id.webMap_menu)).performItemClick(0);
		pickBus101();
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String strUrl = shadowOf(web).getLastLoadedUrl();
				return strUrl != null && strUrl.startsWith("javascript:centerAt(");
			}
		});
		// Strips all but digits, dots and commas and splits, so a URL like
		// javascript:centerAt(30.2715,120.1597) gives latitude first and longitude second.
		String[] position = shadowOf(web).getLastLoadedUrl().replaceAll("[^0-9.,]", "").split(",");
		assertTrue(onTrack(Double.parseDouble(position[1]), Double.parseDouble(position[0])));
		String strSaved = map.getSharedPreferences("dss_config", Context.MODE_PRIVATE).getString("url", "");
		// Every track latitude begins with 30.27, so the saved centre must too.
		assertTrue(strSaved.startsWith("javascript:center(30.27"));
		assertTrue(((TextView) map.findViewById(R.id.web_car_speed)).getText().toString().matches("Speed: \\d+km/h"));

		// After destroy, the URL left after one half second must be the same after the next,
		// showing the GPS updates stopped.
		controller.pause().stop().destroy();
		runAlarms();
		String strLast = shadowOf(web).getLastLoadedUrl();
		runAlarms();
		assertEquals(strLast, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void googleMapOpensWhenInstalledAndItsMarkerFollowsTheBus() throws Exception {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.versionName = "1.0";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		// With this maps package installed, menu item 2 must open MapViewActivity instead of
		// WebMapViewActivity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(menu.getListView()).performItemClick(2);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class, started).setup();
		MapViewActivity map = controller.get();
		final MapView view = (MapView) map.findViewById(R.id.map_view);
		map.findViewById(R.id.device_list).performClick();
		pickBus101();
		final Set<Integer> centres = new HashSet<Integer>();
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				GeoPoint centre = view.getMapCenter();
				// A latitude of 0 means no centre has been set yet, so those polls are skipped.
				if (centre.getLatitudeE6() != 0) {
					assertTrue(onTrack(centre.getLongitudeE6() / 1E6, centre.getLatitudeE6() / 1E6));
					centres.add(centre.getLatitudeE6());
				}
				// Two distinct centre latitudes show that the map moved with the bus.
				return centres.size() >= 2;
			}
		});
		assertEquals(1, view.getOverlays().size());
		ItemizedOverlay<?> marker = (ItemizedOverlay<?>) view.getOverlays().get(0);
		assertEquals(1, marker.size());
		// The single marker must sit within 1 E6 unit of the map centre.
		assertEquals(view.getMapCenter().getLatitudeE6(), marker.getItem(0).getPoint().getLatitudeE6(), 1);

		// Same check as the web map: after destroy the centre must stop changing.
		controller.pause().stop().destroy();
		runAlarms();
		int nLast = view.getMapCenter().getLatitudeE6();
		runAlarms();
		assertEquals(nLast, view.getMapCenter().getLatitudeE6());
	}
}
