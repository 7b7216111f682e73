/*
 * Checks sign-in and the main menu against an in-process PlatformServer without logging in during
 * setup. Some tests sign in through LoginActivity's fields and button, and others log in directly
 * with loggedInMenu and build MainActivity. Assertions read the activities' started intents and
 * alerts, the CMS client's state, the preferences written, and the server's received requests.
 * Waiting is done with LoggedIn.waitFor and waitForAlert, which idle the main looper while
 * polling.
 */
package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dh.mm.android.client.CMSClient;
import com.dh.mm.android.client.DHClientManager;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	/**
	 * Only the server is started here; every test logs in on its own through the screen or
	 * loggedInMenu.
	 */
	private LoggedIn platform;
	private PlatformServer server;
	private int[] ports;
	private CMSClient cms;

	@Before
	public void startServer() throws Exception {
		platform = new LoggedIn();
		server = platform.server;
		ports = platform.ports;
		cms = platform.cms;
	}

	@After
	public void stopServer() {
		platform.stop();
	}

	/**
	 * Returns right after the click, while login proceeds without blocking, so callers wait for
	 * its outcome themselves.
	 */
	private LoginActivity signIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_ip)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.edit_port)).setText(String.valueOf(ports[0]));
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.signin_button).performClick();
		return login;
	}

	/**
	 * Walks the department tree depth first, adding each department's device ids before those of
	 * its sub-departments.
	 */
	private static void collectDevices(DHCFLGetFileResponse.Department department, List<String> ids) {
		for (DHCFLGetFileResponse.Device device : department.getDevice()) {
			ids.add(device.getId());
		}
		for (DHCFLGetFileResponse.Department sub : department.getDepartment()) {
			collectDevices(sub, ids);
		}
	}

	@Test
	public void signInOpensMenuWithBothGroupsAndTheDms() throws Exception {
		final LoginActivity login = signIn("admin", "admin");
		final Intent[] started = new Intent[1];
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent, so it is stored inside the condition
				// rather than read again afterwards.
				return (started[0] = shadowOf(login).getNextStartedActivity()) != null;
			}
		});
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		// A successful sign-in must not leave the password in the saved preferences.
		assertFalse(login.getSharedPreferences("user", Context.MODE_PRIVATE).contains("password"));
		List<String> devices = new ArrayList<String>();
		collectDevices(cms.getMDepartments(), devices);
		assertTrue(devices.containsAll(java.util.Arrays.asList("B101", "B102", "B103", "B201")));
		// containsAll together with a size of 4 means that exactly these four devices are present,
		// with no duplicates or extras.
		assertEquals(4, devices.size());
		// The DMS connects after the menu opens, so its link is waited for separately.
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DHClientManager.getDMSClientSingleInstance().isConnect();
			}
		});
	}

	@Test
	public void wrongPasswordShowsItsMessage() throws Exception {
		final LoginActivity login = signIn("admin", "nope");
		LoggedIn.waitForAlert(login.getString(R.string.login_PASSWORD_INVALID));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyAddressIsRefusedBeforeConnecting() throws Exception {
		LoginActivity login = signIn("admin", "admin");
		((EditText) login.findViewById(R.id.edit_ip)).setText("");
		login.findViewById(R.id.signin_button).performClick();
		((EditText) login.findViewById(R.id.edit_ip)).setText("300.1.1.1");
		login.findViewById(R.id.signin_button).performClick();
		// The error on the address field comes from the last, out-of-range address.
		assertEquals(login.getString(R.string.login_ip_error), ((EditText) login.findViewById(R.id.edit_ip)).getError().toString());
		Thread.sleep(300);
		// The pause gives a wrongly sent login time to arrive; the count must still be 1.
		assertEquals(1, platform.count("cuLogin "));
	}

	private MainActivity loggedInMenu() throws Exception {
		// Logs in the way LoggedIn.login does, but without waiting for device states.
		assertEquals(0, cms.login("127.0.0.1", ports[0], "admin", "admin", 5000));
		DHCFLGetFileResponse.Organization[] org = new DHCFLGetFileResponse.Organization[1];
		assertEquals(0, cms.getOrganization(1, org));
		cms.setMDepartments(org[0].getDepartment());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void menuItemsStartTheirScreens() throws Exception {
		MainActivity menu = loggedInMenu();
		ListView list = menu.getListView();
		// The eight items map in order to the screens below, and the last two both open
		// WebViewActivity.
		assertEquals(8, list.getAdapter().getCount());
		Class<?>[] screens = { LivePreviewActivity.class, CapturePreviewActivity.class, WebMapViewActivity.class,
				BusInfoActivity.class, FavoriteList.class, LocalConfig.class, WebViewActivity.class, WebViewActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void backLogsOutAndLostLinkShowsBreakout() throws Exception {
		MainActivity menu = loggedInMenu();
		// Dropping the server's links must raise the breakout alert on the open menu.
		server.dropLinks();
		LoggedIn.waitForAlert(menu.getString(R.string.breakout));

		final MainActivity again = loggedInMenu();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		// Back must log out user 1 on the server and reset the client's user id to -1.
		assertTrue(server.received.contains("cuLogout userid=1"));
		assertEquals(-1, cms.getUserId());
	}

	@Test
	public void localConfigSavesPtzSpeedAndPhotoPort() {
		LocalConfig config = Robolectric.buildActivity(LocalConfig.class).setup().get();
		((SeekBar) config.findViewById(R.id.seek)).setProgress(7);
		((EditText) config.findViewById(R.id.port_config)).setText("8080");
		config.findViewById(R.id.title_right).performClick();
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("dss_config", Context.MODE_PRIVATE);
		// Seek progress 7 is saved as 8, one more than the bar's position.
		assertEquals(8, settings.getInt("ptz", 0));
		assertEquals("8080", settings.getString("port2", null));
		// The save button must also return RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
	}

	@Test
	public void helpOpensItsPage() {
		Intent help = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("title_center", R.string.help).putExtra("URL", "file:///android_asset/htmls/help_en.html");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
		assertEquals("file:///android_asset/htmls/help_en.html",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.myWebView)).getLastLoadedUrl());
		// The page must also exist as an asset on the test classpath.
		assertNotNull(RuntimeEnvironment.getApplication().getClassLoader().getResource("assets/htmls/help_en.html"));
	}
}
