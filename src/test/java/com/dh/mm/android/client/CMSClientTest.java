/*
 * Runs CMSClient against a local PlatformServer that serves the files in the server data folder.
 * Before each test the server starts and the CMSClient singleton is fetched; after it the client
 * logs out and the server stops, so the next test starts logged out. The tests cover login
 * results, the organization tree with progress reports, and the grant step. The grant step
 * connects the DMS client, which then gets device status and pictures and sends camera commands.
 */
package com.dh.mm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CMSClientTest {
	private PlatformServer server;
	/**
	 * Ports the server really listens on, read back from start; ports[0] takes the logins and
	 * ports[1] must equal the DMS port the client is given.
	 */
	private int[] ports;
	private CMSClient cms;

	@Before
	public void startServer() throws Exception {
		server = new PlatformServer(new File("stubs/server/data"));
		ports = server.start(0, 0, 0, 0);
		// The same instance is used by every test, which is why @After must log it out.
		cms = DHClientManager.getCMSClientSingleInstance();
	}

	@After
	public void stopServer() {
		cms.logout(-1);
		server.stop();
	}

	@Test
	public void loginAnswersPasswordLockAndNoServer() throws Exception {
		// The wrong password must give 424, and the guest account must give 426, a different code.
		assertEquals(424, cms.login("127.0.0.1", ports[0], "admin", "wrong", 5000));
		assertEquals(426, cms.login("127.0.0.1", ports[0], "guest", "guest", 5000));
		// Opening a socket on a free port and closing it again gives a port where nothing listens,
		// so the next login cannot connect and must return 1001 within its shorter 2000 ms
		// timeout.
		ServerSocket closed = new ServerSocket(0);
		int nClosedPort = closed.getLocalPort();
		closed.close();
		assertEquals(1001, cms.login("127.0.0.1", nClosedPort, "admin", "admin", 2000));
		// A correct login still succeeds after the three failures, and admin gets user id 1.
		assertEquals(0, cms.login("127.0.0.1", ports[0], "admin", "admin", 5000));
		assertEquals(1, cms.getUserId());
	}

	@Test
	public void organisationArrivesWithProgress() throws Exception {
		assertEquals(0, cms.login("127.0.0.1", ports[0], "dispatcher", "bus123", 5000));
		Vector<Integer> groups = new Vector<Integer>();
		assertEquals(0, cms.getUserGroup(groups));
		assertEquals(1, groups.size());
		final List<Integer> progress = new ArrayList<Integer>();
		cms.setGetOrganizationListener(new IGetOrganizationListener() {
			@Override
			public int onGetOrganizationProgress(int curDataLen, int totalDataLen) {
				// The callback turns the report into a whole percent with integer division, for
				// example 512 of 2048 gives 25.
				progress.add(100 * curDataLen / totalDataLen);
				return 0;
			}
		});
		DHCFLGetFileResponse.Organization[] org = new DHCFLGetFileResponse.Organization[1];
		assertEquals(0, cms.getOrganization(groups.get(0), org));
		DHCFLGetFileResponse.Department root = org[0].getDepartment();
		assertEquals(2, root.getDepartment().size());
		assertEquals("B103", root.getDepartment().get(1).getDevice().get(0).getId());
		// Polls for up to 50 × 20 ms = 1 s, so a last report that comes in after getOrganization
		// returns is still seen.
		for (int i = 0; i < 50 && !progress.contains(100); i++) {
			Thread.sleep(20);
		}
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// Asking for group 1 as this user must be refused with 531.
		assertEquals(531, cms.getOrganization(1, org));
	}

	@Test
	public void grantConnectsDmsWhichPushesStatusAndPictures() throws Exception {
		assertEquals(0, cms.login("127.0.0.1", ports[0], "admin", "admin", 5000));
		DHCFLGetFileResponse.Organization[] org = new DHCFLGetFileResponse.Organization[1];
		assertEquals(0, cms.getOrganization(1, org));
		final List<ByteBuffer> pictures = new ArrayList<ByteBuffer>();
		DMSClient dms = DHClientManager.getDMSClientSingleInstance();
		dms.setNetEventListener(new NetEventListener() {
			public int reconnect() {
				return 0;
			}

			public int disconnect() {
				return 0;
			}

			public void deviceStatusChange(String deviceID, int deviveStatus) {
			}

			public void pictureData(String deviceID, int nChannelNum, ByteBuffer pictureData) {
				// notify wakes the wait below; the list also serves as the lock that guards it.
				synchronized (pictures) {
					pictures.add(pictureData);
					pictures.notify();
				}
			}

			public void deviceGPS(String deviceID, long nTime, long lnGpsValue) {
			}
		});
		// The departments are handed over before getGrant, then the test polls for up to 100 × 50
		// ms = 5 s for the DMS link.
		cms.setMDepartments(org[0].getDepartment());
		cms.getGrant();
		for (int i = 0; i < 100 && !dms.isConnect(); i++) {
			Thread.sleep(50);
		}
		assertTrue(dms.isConnect());
		assertEquals(ports[1], dms.getDmsPort());
		// Waits until the status of B103 arrives, then checks the pushed values for two devices.
		for (int i = 0; i < 100 && !DeviceStatus.getInstance().devicesStatus.containsKey("B103"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Integer.valueOf(2), DeviceStatus.getInstance().devicesStatus.get("B201"));
		assertEquals(Integer.valueOf(1), DeviceStatus.getInstance().devicesStatus.get("B103"));

		// The lock is held across snapPicture and the empty check, so a picture that arrives in
		// between cannot notify before wait starts and leave the test blocked for the full 5 s.
		synchronized (pictures) {
			assertEquals(0, dms.snapPicture("B101", 2));
			if (pictures.isEmpty()) {
				pictures.wait(5000);
			}
		}
		byte[] expected = Files.readAllBytes(new File("stubs/server/data/frames/B101_2.jpg").toPath());
		// The pushed buffer must match the sent JPEG byte for byte.
		assertTrue(java.util.Arrays.equals(expected, pictures.get(0).array()));
		assertEquals(521, dms.snapPicture("B101", 7));

		// The exact command line the server must log when the camera command below is sent.
		String strStop = "cuCameraOperation clientid=0&operation=1&id=B101&cameraid=B101$0&channelno=0&type=1&step=0&stop=1";
		dms.cameraControl("B101", 1, "B101$0", (byte) 1, (byte) 1, (byte) 1);
		for (int i = 0; i < 100 && !server.received.contains(strStop); i++) {
			Thread.sleep(50);
		}
		assertTrue(server.received.contains(strStop));
	}
}
