/*
 * Drives the two live preview screens under Robolectric against the in-process PlatformServer that
 * LoggedIn starts and logs into before each test, and checks the requests the screens send. Each
 * test builds a preview activity and picks a Bus 101 channel through pickChannel. It then clicks
 * menus or dispatches touches and waits with LoggedIn.waitFor until the server's recorded
 * requests, counted by prefix, reach the expected number. Setup stores a PTZ step of 7 before
 * login, which is why every expected cuPtz request carries stepX, stepY and step of 7.
 */
package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.mm.android.avplaysdk.render.BasicSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
	/**
	 * A new session and server are made for each test, so every count() below sees only that
	 * test's requests.
	 */
	private LoggedIn platform;

	@Before
	public void login() throws Exception {
		// Written before any preview is built, so the screens read 7 as their PTZ step.
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_config", Context.MODE_PRIVATE).edit()
				.putInt("ptz", 7).commit();
		// Snapshots go under /sdcard/snapshot, which the first test reads back; the card must
		// report mounted for that.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Returns only once device states have arrived, so no screen is built before the device
		// status table is filled.
		platform = new LoggedIn().login("admin", "admin", 1);
	}

	@After
	public void logout() {
		// Logs out and stops the server, so the next test starts a fresh server.
		platform.stop();
	}

	/**
	 * Reads the expected picture for a channel from the server's data folder; the tests compare
	 * saved snapshots with it byte for byte.
	 */
	private static byte[] frame(String strName) throws Exception {
		return Files.readAllBytes(new File("stubs/server/data/frames/" + strName + ".jpg").toPath());
	}

	/** The switch icon opens ListTree; Line 1, then Bus 101, then its channel (0-based) is picked. */
	private void pickChannel(Activity live, int nChannel) throws Exception {
		// The shadow records the ListTree request instead of starting it, so the test builds
		// ListTree from the recorded intent itself.
		live.findViewById(R.id.menu_switch).performClick();
		ShadowActivity.IntentForResult request = shadowOf(live).getNextStartedActivityForResult();
		final ListTree tree = Robolectric.buildActivity(ListTree.class, request.intent).setup().get();
		ListView list = (ListView) tree.findViewById(R.id.listTree);
		// The list expands as it is clicked: row 0 and then row 1 are opened, and the channel rows
		// follow, so channel 1 is row 3.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(2 + nChannel);
		// The tree closes itself after the pick; waitFor idles the main looper between checks so
		// that can happen.
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tree.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(tree).getResultCode());
		// Hands ListTree's result back to the preview as the system would, which is what makes the
		// preview play the picked channel.
		shadowOf(live).receiveResult(request.intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
	}

	private static MotionEvent touch(int nAction) {
		// Down time and event time are both now, and the point is (1, 1) inside the view, with no
		// meta keys.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), nAction, 1, 1, 0);
	}

	/** Opens the PTZ grid, whose first touch attaches the direction listeners. */
	private static GridView openPtz(Activity live) throws Exception {
		// Item 3 of the bottom menu shows the PTZ grid.
		shadowOf((GridView) live.findViewById(R.id.menu)).performItemClick(3);
		final GridView cloud = (GridView) live.findViewById(R.id.cloud);
		// The grid's ten children must be laid out before getChildAt can return the arrows used by
		// the tests.
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cloud.getChildCount() == 10;
			}
		});
		cloud.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		return cloud;
	}

	@Test
	public void pickedChannelPlaysAndSnapshotSavesItsPicture() throws Exception {
		final LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		// Channel 1 of B101 matches the B101_1 frame and the /B101/1 stream path checked below.
		pickChannel(live, 1);
		final GridView menu = (GridView) live.findViewById(R.id.menu);
		final File folder = new File("/sdcard/snapshot");
		final byte[] expected = frame("B101_1");
		// A one-element array lets the anonymous Callable pass the found file back out.
		final File[] saved = new File[1];
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The snapshot is clicked again on every poll, because early clicks can come
				// before a frame has been decoded; polling stops only when the success toast and a
				// matching file are both there.
				shadowOf(menu).performItemClick(2);
				if (!live.getString(R.string.snapshot_success).equals(ShadowToast.getTextOfLatestToast())) {
					return false;
				}
				// The folder may hold other pictures, so only a file equal to the expected frame
				// counts.
				for (File file : folder.listFiles()) {
					if (Arrays.equals(expected, Files.readAllBytes(file.toPath()))) {
						saved[0] = file;
						return true;
					}
				}
				return false;
			}
		});
		// Deleted so a later run cannot match this file instead of its own.
		saved[0].delete();

		shadowOf(menu).performItemClick(0);
		// Item 0 closes the window, which must send exactly one RTSP TEARDOWN to the media server
		// port (ports[2]) for this stream and one cuStopVideo.
		assertEquals(1, platform.count("TEARDOWN rtsp://127.0.0.1:" + platform.ports[2] + "/B101/1?token="));
		assertEquals(1, platform.count("cuStopVideo "));
	}

	@Test
	public void directionHoldSendsPtzAndZoomSendsCameraOperation() throws Exception {
		LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		pickChannel(live, 0);
		GridView cloud = openPtz(live);
		// Child 0 sends direct=1.
		View up = cloud.getChildAt(0);
		up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		// Two or more stop=0 requests show that the move repeats while the arrow is held.
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return platform.count("cuPtz direct=1&stepX=7&stepY=7&step=7&clientid=1&channelno=0&id=B101&stop=0") >= 2;
			}
		});
		// Releasing sends a single stop=1 request, which the next wait checks is not repeated.
		up.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return platform.count("cuPtz direct=1&stepX=7&stepY=7&step=7&clientid=1&channelno=0&id=B101&stop=1") == 1;
			}
		});

		// Grid item 2 must send one cuCameraOperation for camera B101$0 on channel 0.
		shadowOf(cloud).performItemClick(2);
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return platform.count("cuCameraOperation clientid=0&operation=1&id=B101&cameraid=B101$0&channelno=0&type=1") == 1;
			}
		});
	}

	/** A direction held while its window is closed stops repeating once released, in both previews. */
	@Test
	public void releaseAfterCloseEndsTheRepeatedPtz() throws Exception {
		// The same steps run on both preview classes, since each has its own PTZ handling.
		for (Class<? extends Activity> screen : Arrays.asList(LivePreviewActivity.class, LivePreviewActivity_one.class)) {
			Activity live = Robolectric.buildActivity(screen).setup().get();
			pickChannel(live, 0);
			View up = openPtz(live).getChildAt(0);
			up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
			final String strMove = "cuPtz direct=1&stepX=7&stepY=7&step=7&clientid=1&channelno=0&id=B101&stop=0";
			// At least one move shows that the hold had started before the window is closed.
			LoggedIn.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return platform.count(strMove) >= 1;
				}
			});
			// Item 0 closes the window while the arrow is still held down.
			shadowOf((GridView) live.findViewById(R.id.menu)).performItemClick(0);
			up.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
			// The first pause lets requests already in flight arrive; the count must then stay the
			// same for another half second, proving the repeat stopped.
			Thread.sleep(300);
			int nMoves = platform.count(strMove);
			Thread.sleep(500);
			assertEquals(nMoves, platform.count(strMove));
		}
	}

	/** Result 1 from the device list closes the preview; the resume that follows finds no windows. */
	@Test
	public void deviceListResultOneClosesThePreview() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(LivePreviewActivity.class, LivePreviewActivity_one.class)) {
			// The controller is kept so that pause and resume can be driven by hand around the
			// result.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			Activity live = controller.get();
			live.findViewById(R.id.menu_switch).performClick();
			ShadowActivity.IntentForResult request = shadowOf(live).getNextStartedActivityForResult();
			// Pause, then result, then resume is the order the system uses when a screen opened
			// for a result returns.
			controller.pause();
			shadowOf(live).receiveResult(request.intent, 1, null);
			controller.resume();
			assertTrue(live.isFinishing());
			// A finishing preview is expected to leave a result code of 0 (RESULT_CANCELED).
			assertEquals(0, shadowOf(live).getResultCode());
		}
	}

	/** In landscape the side menu opens the PTZ strip; each arrow held sends its own direction. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void landscapeStripArrowsSendTheirDirections() throws Exception {
		// The qualifiers give a 640 by 360 dp landscape screen, whose layout has the side menu and
		// the gallery.
		LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		pickChannel(live, 0);
		live.findViewById(R.id.menu4).performClick();
		// Idling lets the opened menu be laid out before its position is read.
		shadowOf(Looper.getMainLooper()).idle();
		View menu = live.findViewById(R.id.height_screen_menu);
		int[] location = new int[2];
		menu.getLocationOnScreen(location);
		// The menu's right edge must lie within the 640 wide screen.
		assertTrue(location[0] + menu.getWidth() <= 640);

		Gallery gallery = (Gallery) live.findViewById(R.id.gallery);
		// A tap on the gallery comes first, like the first touch on the PTZ grid in openPtz.
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		for (int i = 0; i < 4; i++) {
			// Arrow i sends direct=i+1; for example, the third arrow (i = 2) must send direct=3.
			final String strPtz = "cuPtz direct=" + (i + 1) + "&stepX=7&stepY=7&step=7&clientid=1&channelno=0&id=B101&stop=";
			View arrow = gallery.getChildAt(i);
			// Checks that child i is adapter position i, so the child-to-direction mapping above
			// holds.
			assertEquals(i, gallery.getPositionForView(arrow));
			arrow.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
			LoggedIn.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return platform.count(strPtz + "0") >= 1;
				}
			});
			arrow.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
			LoggedIn.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return platform.count(strPtz + "1") == 1;
				}
			});
		}
	}

	@Test
	public void closeAllAndLostMediaLinkCloseTheWindows() throws Exception {
		final LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		pickChannel(live, 0);
		// Selecting the second window makes the next pick play there, so two streams are open when
		// item 1 closes them all.
		live.findViewById(R.id.preview2).performClick();
		pickChannel(live, 2);
		shadowOf((GridView) live.findViewById(R.id.menu)).performItemClick(1);
		assertEquals(2, platform.count("TEARDOWN "));
		assertEquals(2, platform.count("cuStopVideo "));

		pickChannel(live, 3);
		// The status change is delivered from another thread, and status 2 must bring the
		// device_down toast.
		new Thread() {
			public void run() {
				live.deviceStatusChange("B101", 2);
			}
		}.start();
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return live.getString(R.string.device_down).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Cutting the media link must make the preview close the channel 3 window itself, giving
		// the third cuStopVideo overall.
		platform.server.dropMedia();
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return platform.count("cuStopVideo ") == 3;
			}
		});
	}

	@Test
	public void apiSevenPreviewPlaysOnItsOwnViewAndBackClosesIt() throws Exception {
		LivePreviewActivity_one live = Robolectric.buildActivity(LivePreviewActivity_one.class).setup().get();
		pickChannel(live, 3);
		// snapPicture returns whether a picture was written, and polling repeats it until the
		// rendered frame equals B101_3.
		final BasicSurfaceView view = (BasicSurfaceView) live.findViewById(R.id.preview1);
		final File snapshot = File.createTempFile("snap", ".jpg");
		final byte[] expected = frame("B101_3");
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return view.snapPicture(snapshot.getPath(), 100) && Arrays.equals(expected, Files.readAllBytes(snapshot.toPath()));
			}
		});
		snapshot.delete();
		// Back must finish the screen and tear down its one stream; after that there is nothing to
		// snap, so snapPicture returns false.
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(live.isFinishing());
		assertEquals(1, platform.count("TEARDOWN "));
		assertFalse(view.snapPicture(snapshot.getPath(), 100));
	}
}
