package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.dh.mm.android.client.CMSClient;
import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.PlatformServer;

/**
 * Test helper: the stand-in servers in-process, and a session set up as the login screen does it.
 */
class LoggedIn {
	final PlatformServer server;
	final int[] ports;
	final CMSClient cms = DHClientManager.getCMSClientSingleInstance();

	LoggedIn() throws Exception {
		// the device's card folder, which the app's snapshot folder /sdcard/snapshot is made in
		new File("/sdcard").mkdir();
		server = new PlatformServer(new File("stubs/server/data"));
		ports = server.start(0, 0, 0, 0);
	}

	/** Logs in, keeps the tree of the group and waits until the DMS has pushed device states. */
	LoggedIn login(String user, String password, int group) throws Exception {
		assertEquals(0, cms.login("127.0.0.1", ports[0], user, password, 5000));
		DHCFLGetFileResponse.Organization[] org = new DHCFLGetFileResponse.Organization[1];
		assertEquals(0, cms.getOrganization(group, org));
		cms.setMDepartments(org[0].getDepartment());
		cms.getGrant();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (DeviceStatus.getInstance().devicesStatus) {
					return DeviceStatus.getInstance().devicesStatus.containsKey("B201");
				}
			}
		});
		return this;
	}

	void stop() {
		cms.logout(-1);
		server.stop();
	}

	int count(String strPrefix) {
		int n = 0;
		synchronized (server.received) {
			for (String request : server.received) {
				n += request.startsWith(strPrefix) ? 1 : 0;
			}
		}
		return n;
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		boolean bMet = false;
		for (int i = 0; i < 500 && !(bMet = condition.call()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(bMet);
	}

	/** Waits for an alert with this message. */
	static void waitForAlert(final String strMessage) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && strMessage.equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		});
	}
}
