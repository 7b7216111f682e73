/*
 * Plays live video through CMSClient and the player against a local PlatformServer, logged in as
 * admin before each test. The tests check fallback across refused URLs, that the first frame shown
 * matches the file the server streams, and the messages stop sends. They also check how a dropped
 * media link is reported, and the errors for bad channels and null handles.
 */
package com.dh.mm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private PlatformServer server;
	private int[] ports;
	private CMSClient cms;

	@Before
	public void login() throws Exception {
		server = new PlatformServer(new File("stubs/server/data"));
		ports = server.start(0, 0, 0, 0);
		// Run before the client singleton is fetched.
		DHClientManager.init("com.dh.mm.android.platfrom.xc");
		cms = DHClientManager.getCMSClientSingleInstance();
		assertEquals(0, cms.login("127.0.0.1", ports[0], "admin", "admin", 5000));
	}

	@After
	public void logout() {
		cms.logout(-1);
		server.stop();
	}

	/**
	 * Tries for up to 100 × 50 ms = 5 s until a snapshot of the view matches the expected JPEG
	 * byte for byte.
	 */
	private boolean snapUntil(BasicGLSurfaceView view, File file, byte[] expected) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (view.snapPicture(file.getPath(), 100) && Arrays.equals(expected, Files.readAllBytes(file.toPath()))) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** A second URL is tried when the first refuses; the stream's pictures reach the player. */
	@Test
	public void playsSnapsAndStops() throws Exception {
		StringBuffer url = new StringBuffer();
		int[] session = new int[1];
		assertEquals(0, cms.getVideoURL("B102", 2, (byte) 0, 0, url, session));
		ServerSocket refused = new ServerSocket(0);
		// The list is split by '|'. The first entry has no port and the second points at a closed
		// port, so the player must get past two failures before it reaches the real URL at the
		// end.
		String strDead = "rtsp://127.0.0.1/none|rtsp://127.0.0.1:" + refused.getLocalPort() + "/none|";
		refused.close();
		BasicGLSurfaceView view = new BasicGLSurfaceView(RuntimeEnvironment.getApplication());
		Player player = cms.createPlayer(strDead + url, view, session[0], true);
		assertEquals(0, player.play());

		File snapshot = File.createTempFile("snap", ".jpg");
		byte[] frame = Files.readAllBytes(new File("stubs/server/data/frames/B102_1.jpg").toPath());
		assertTrue(snapUntil(view, snapshot, frame));
		assertTrue(server.received.contains("PLAY " + url));

		player.stop();
		// Gives the TEARDOWN and cuStopVideo messages time to reach the server before the checks.
		Thread.sleep(300);
		assertTrue(server.received.contains("TEARDOWN " + url));
		assertTrue(server.received.contains("cuStopVideo sessionid=" + session[0]));
		// Once stopped, the view has no picture left to snap.
		assertFalse(view.snapPicture(snapshot.getPath(), 100));
	}

	@Test
	public void mediaLinkDropStopsTheWindow() throws Exception {
		StringBuffer url = new StringBuffer();
		int[] session = new int[1];
		assertEquals(0, cms.getVideoURL("B101", 1, (byte) 0, 0, url, session));
		Player player = cms.createPlayer(url.toString(), new BasicGLSurfaceView(RuntimeEnvironment.getApplication()), session[0], true);
		// The array holds the value and is also the lock. The callback stores flg × 10 + code, so
		// the expected 32 means flg 3, the kind given to setPalyerListener, with code 2.
		final int[] state = { -1 };
		player.setPalyerListener(3, new PlayerListener() {
			@Override
			public void playStateChange(int flg, Player.PlayerState playerState, int code) {
				synchronized (state) {
					state[0] = flg * 10 + code;
					state.notify();
				}
			}
		});
		assertEquals(0, player.play());
		// dropLinks is called while the lock is held, so the callback's notify can only land once
		// wait has released it.
		synchronized (state) {
			server.dropLinks();
			state.wait(5000);
		}
		assertEquals(32, state[0]);
		player.stop();
	}

	@Test
	public void unknownChannelAndBadParameters() {
		// B102 has no channel 3, so the request must be refused with 400.
		assertEquals(400, cms.getVideoURL("B102", 3, (byte) 0, 0, new StringBuffer(), new int[1]));
		// A null handle with valid data must give an illegal-parameter error, and so must a null
		// open; pause on a null handle must report an invalid handle.
		assertFalse(AVPlaySDK.inputData(null, new byte[4], 0, 4));
		assertEquals(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, AVPlaySDK.getLastError());
		assertNull(AVPlaySDK.openStream(null, 500, AVPlaySDK.AV_STREAM_MODE_PLAY_BACK, false, null));
		assertEquals(AVPlaySDK.AVPLAY_ILLEGAL_PARAM, AVPlaySDK.getLastError());
		assertFalse(AVPlaySDK.pause(null, true));
		assertEquals(AVPlaySDK.AVPLAY_INVALID_HANDLE, AVPlaySDK.getLastError());
	}
}
