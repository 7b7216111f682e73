/*
 * Drives the capture and bus info screens with Robolectric while logged in as admin to a local
 * PlatformServer. Buses are picked from the popup tree that a list button opens. Windows are
 * checked by label text and by comparing the shown bitmap with the frame file the server sends.
 * Tests cover capturing one channel or all of them, saving to external storage, switching bus,
 * opening the crew info screen, and the call intent.
 */
package com.dh.mm.android.platfrom.xc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes BitmapFactory decode real pixels, so the width and pixel checks below
 * mean something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureBusInfoTest {
	/**
	 * Window n of label and assertShows is WINDOWS[n].
	 */
	private static final int[] WINDOWS = { R.id.preview1_layout, R.id.preview2_layout, R.id.preview3_layout, R.id.preview4_layout };
	private LoggedIn platform;

	@Before
	public void login() throws Exception {
		platform = new LoggedIn().login("admin", "admin", 1);
		// Written before any activity is built: the fourth server port goes into dss_config under
		// port2.
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_config", Context.MODE_PRIVATE).edit()
				.putString("port2", String.valueOf(platform.ports[3])).commit();
		// Storage starts mounted; one test unmounts it for a moment and mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void logout() {
		platform.stop();
	}

	/** Picks a bus of Line 1 (0 Bus 101, 1 Bus 102) from the popup tree the list button shows. */
	private static void pickBus(View listButton, int nBus) {
		// On a GridView, menu item 0 opens the tree; any other view is simply clicked.
		if (listButton instanceof GridView) {
			shadowOf((GridView) listButton).performItemClick(0);
		} else {
			listButton.performClick();
		}
		ListView tree = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popuListTree);
		if (tree.getAdapter().getCount() == 1) {
			shadowOf(tree).performItemClick(0);
		}
		shadowOf(tree).performItemClick(1 + nBus);
	}

	private static String label(CapturePreviewActivity capture, int nWindow) {
		return ((TextView) capture.findViewById(WINDOWS[nWindow]).findViewById(R.id.capture_text)).getText().toString();
	}

	private static Bitmap frame(String strName) throws Exception {
		byte[] jpeg = Files.readAllBytes(new File("stubs/server/data/frames/" + strName + ".jpg").toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static void assertShows(CapturePreviewActivity capture, int nWindow, String strFrame) throws Exception {
		ImageView image = (ImageView) capture.findViewById(WINDOWS[nWindow]).findViewById(R.id.capture_preview);
		// Only the width and one pixel at (80, 20) are compared, because the shown bitmap is
		// decoded separately from the file.
		Bitmap shown = ((BitmapDrawable) image.getBackground()).getBitmap();
		Bitmap sent = frame(strFrame);
		assertEquals(sent.getWidth(), shown.getWidth());
		assertEquals(sent.getPixel(80, 20), shown.getPixel(80, 20));
	}

	@Test
	public void captureOneShowsAndSavesThePictureOfThatChannel() throws Exception {
		final CapturePreviewActivity capture = Robolectric.buildActivity(CapturePreviewActivity.class).setup().get();
		GridView menu = (GridView) capture.findViewById(R.id.capture_menu);
		pickBus(menu, 0);
		// Tapping window 2 selects it; menu item 1 then captures into that window.
		capture.findViewById(WINDOWS[2]).findViewById(R.id.capture_preview).performClick();
		shadowOf(menu).performItemClick(1);
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return capture.getString(R.string.snapSuccess).equals(label(capture, 2));
			}
		});
		assertShows(capture, 2, "B101_2");

		// With storage removed, the save item must only show the no_sdcard toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(menu).performItemClick(2);
		assertEquals(capture.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File("/sdcard/snapshot");
		File[] before = folder.exists() ? folder.listFiles() : new File[0];
		shadowOf(menu).performItemClick(2);
		File[] after = folder.listFiles();
		assertEquals(before.length + 1, after.length);
		for (File file : after) {
			// Only the new file for channel 2 is checked and then deleted. It must decode to 160
			// pixels wide, end with the JPEG end marker 0xFF 0xD9, and contain no second start
			// marker 0xFF 0xD8 after byte 0, so it holds a single picture.
			if (file.getName().endsWith("2.jpg") && !java.util.Arrays.asList(before).contains(file)) {
				byte[] jpeg = Files.readAllBytes(file.toPath());
				file.delete();
				assertEquals(160, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
				assertEquals((byte) 0xd9, jpeg[jpeg.length - 1]);
				for (int i = 2; i < jpeg.length - 1; i++) {
					assertTrue("one picture per file", !(jpeg[i] == (byte) 0xff && jpeg[i + 1] == (byte) 0xd8));
				}
			}
		}
		// After the save, window 2's label changes to snapshot_success.
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return capture.getString(R.string.snapshot_success).equals(label(capture, 2));
			}
		});
	}

	@Test
	public void captureAllFillsWindowsAndAnotherBusStartsOver() throws Exception {
		final CapturePreviewActivity capture = Robolectric.buildActivity(CapturePreviewActivity.class).setup().get();
		GridView menu = (GridView) capture.findViewById(R.id.capture_menu);
		pickBus(menu, 0);
		// Capture all is done once every one of the four windows shows snapSuccess.
		capture.findViewById(R.id.capture_all).performClick();
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < 4; i++) {
					if (!capture.getString(R.string.snapSuccess).equals(label(capture, i))) {
						return false;
					}
				}
				return true;
			}
		});
		assertShows(capture, 3, "B101_3");

		// Picking another bus resets the windows: window 1 shows the Rear label, window 3 is
		// blank, and menu item 3 must then add no file to the folder.
		pickBus(menu, 1);
		assertEquals("Rear", label(capture, 1));
		assertEquals("", label(capture, 3));
		File folder = new File("/sdcard/snapshot");
		int nBefore = folder.exists() ? folder.listFiles().length : 0;
		shadowOf(menu).performItemClick(3);
		assertEquals(nBefore, folder.exists() ? folder.listFiles().length : 0);
	}

	@Test
	public void captureShowsTheCrewOfTheBus() throws Exception {
		final CapturePreviewActivity capture = Robolectric.buildActivity(CapturePreviewActivity.class).setup().get();
		GridView menu = (GridView) capture.findViewById(R.id.capture_menu);
		pickBus(menu, 0);
		// Menu item 4 loads the crew, and the page text reads 1/3 once it has loaded.
		shadowOf(menu).performItemClick(4);
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1/3".equals(((TextView) capture.findViewById(R.id.page_text)).getText().toString());
			}
		});
		capture.findViewById(R.id.allinfo).performClick();
		Intent info = shadowOf(capture).getNextStartedActivity();
		assertEquals(BusInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("B101", info.getStringExtra("deviceID"));
	}

	@Test
	public void busInfoShowsDriverCarAndCalls() throws Exception {
		// Opens the info screen directly for B101 with type 0, without going through the capture
		// screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusInfoActivity.class).putExtra("deviceID", "B101")
				.putExtra("type", 0);
		final BusInfoActivity info = Robolectric.buildActivity(BusInfoActivity.class, intent).setup().get();
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "ZJ-A10101".equals(((TextView) info.findViewById(R.id.car_carbrandno)).getText().toString());
			}
		});
		ViewGroup pager = (ViewGroup) info.findViewById(R.id.driver_pager);
		View driver = null;
		// The pager may hold several driver pages, so the one for the expected driver is found by
		// its name field.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.driver_name);
			if (name != null && "Wang Li".equals(name.getText().toString())) {
				driver = pager.getChildAt(i);
			}
		}
		assertEquals("1980-1-1", ((TextView) driver.findViewById(R.id.driver_birthday)).getText().toString());
		assertEquals("2015-2-1", ((TextView) info.findViewById(R.id.car_buydate)).getText().toString());
		Bitmap photo = ((BitmapDrawable) ((ImageView) driver.findViewById(R.id.driver_photo)).getDrawable()).getBitmap();
		assertEquals(60, photo.getWidth());
		assertEquals(80, photo.getHeight());
		// The car photo must be 80 pixels wide, since 80 × 3 / 2 = 120.
		assertEquals(120, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.car_photo)).getDrawable()).getBitmap().getWidth() * 3 / 2);

		// The first call button must start an ACTION_CALL with the driver's tel: number.
		driver.findViewById(R.id.driver_call1).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000101", call.getDataString());

		// Bus 102 has no info and shows the noinfo toast; going back to bus 101 must show the car
		// and trainman views again.
		pickBus(info.findViewById(R.id.bus_device_list), 1);
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.getString(R.string.noinfo).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		pickBus(info.findViewById(R.id.bus_device_list), 0);
		LoggedIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.findViewById(R.id.car).getVisibility() == View.VISIBLE
						&& info.findViewById(R.id.trainman).getVisibility() == View.VISIBLE;
			}
		});
	}
}
