/*
 * Shows four video preview windows, one of which is selected at a time, and lets the user open
 * devices into them, take snapshots and steer the camera behind the selected window. Choosing a
 * device runs openDeviceList, which parks the selected window's player and view in PreviewInstance
 * and starts ListTree with the window index as request code. onActivityResult then installs the
 * returned player in that window and stores a "deviceId,channelId,num" string in device_num. The
 * gallery, the cloud grid and the MyTouchListener buttons all send camera commands through
 * cloudFunction, which splits that string for mCurrentChooseId. Double tap toggles full screen for
 * the selected window, orientation changes rebuild the layout, and network and player callbacks
 * close windows through mHandler.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.Player;
import com.dh.mm.android.client.PlayerListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicSurfaceView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity itself is the touch listener of every surface view, the net listener of both
 * DHClientManager clients and the listener of each installed player. Its callbacks post their view
 * work to mHandler.
 */
public class LivePreviewActivity_one extends Activity implements OnTouchListener,
		OnGestureListener, NetEventListener, PlayerListener, IViewListener {
	/**
	 * Sizes mSurfaceWindow and device_num and bounds every per-window loop, so it must not exceed
	 * the four entries in mSurfaceViewRes and mSurfaceBackRes, which Init indexes by window
	 * number.
	 */
	private static final int WINDOWCOUNT = 4;
	private GestureDetector mGestureDetector;
	/**
	 * Parallel to mSurfaceBackRes: entry i is the video view of window i, and the matching entry
	 * there is the frame layout around it.
	 */
	private static final int mSurfaceViewRes[] = { R.id.preview1, R.id.preview2, R.id.preview3,
			R.id.preview4 };
	private static final int mSurfaceBackRes[] = { R.id.preview1_back, R.id.preview2_back,
			R.id.preview3_back, R.id.preview4_back };
	/**
	 * An empty window shows mSurfaceChooseRes or mSurfaceUnChooseRes as its background depending
	 * on selection. Its frame gets the green or gray colour below.
	 */
	private static final int mSurfaceChooseRes = R.drawable.dh_select_channel_h;
	private static final int mSurfaceUnChooseRes = R.drawable.dh_select_channel_n;
	private static final int mSurfaceBackChooseColor = Color.GREEN;
	private static final int mSurfaceBackUnChooseColor = Color.GRAY;

	/**
	 * Slots are filled in getViewElement and set back to null by exit and onDestroy, which is why
	 * the lifecycle methods null-check them.
	 */
	private surfaceWindow[] mSurfaceWindow = new surfaceWindow[WINDOWCOUNT];
	/**
	 * Besides picking the target of every menu action, this value is passed as the request code to
	 * startActivityForResult, so the result lands in the window that was selected when the list
	 * opened.
	 */
	private int mCurrentChooseId = 0;
	private LinearLayout four_previewLayout;
	/**
	 * Read from the "bottom_height" intent extra (0 if absent) and subtracted from the landscape
	 * preview height and the side menu height.
	 */
	private int bootom_height;
	private int previewWidth;
	private int previewHeight_h;
	private int previewWidth_h;
	// 判断全屏和4画面切换
	private boolean mIsFullScreen = false;
	private boolean mIsPortrait = true;
	/**
	 * Set by SimpleClick to true only when a click lands on the already-selected window;
	 * onSingleTapConfirmed opens the device list only in that case and only if the window is
	 * empty.
	 */
	private boolean mIsChoose = false;
	private static final int IMAGEQUALITY = 100;
	/**
	 * Portrait windows are previewWidth wide and previewWidth minus this value tall, for example
	 * 236 by 216.
	 */
	private static final int EXTHIGHT = 20;
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private Button backButton;
	private PreviewInstance mPreviewInstance;
	private MusicTool mMusicCapture;
	private LinearLayout funcLayout;
	private boolean mSoundOn = false;
	private int screenWidth;
	private int screenHeight;
	private int index = 0;
	/**
	 * Written on the UI thread by MyTouchListener and read by its repeat threads, hence volatile.
	 * It is one flag shared by every direction button.
	 */
	private volatile boolean isDown = true;
	private GridView menuGrid;
	private GridView cloudGrid;
	private LinearLayout height_screen_menuLayout;
	private RelativeLayout title_include;
	private RelativeLayout textDahua;

	/**
	 * One entry per window, null until onActivityResult stores a device there. cloudFunction
	 * splits the selected entry on commas.
	 */
	private String[] device_num = new String[WINDOWCOUNT];
	/**
	 * These three fields are overwritten on every cloudFunction call. CameraControlThread reads
	 * them when it runs, so it uses the most recent values.
	 */
	private String channelId;
	private String deviceId;
	private int num;
	/**
	 * Read from the "dss_config" preferences key "ptz", default 5, and narrowed to a byte for both
	 * speed arguments of ptzControl.
	 */
	private int STEP;
	private ImageButton menuBtn1;
	private ImageButton menuBtn2;
	private ImageButton menuBtn3;
	private ImageButton menuBtn4;
	private ImageButton menuBtn5;
	private ImageView soundView;
	private ImageView switchView;
	private static final int[] menuGridImage = { R.drawable.menuclose, R.drawable.menucloseall,
			R.drawable.menucamera, R.drawable.menucontrol };
	private Gallery gallery;
	private boolean isInit = false;
	private boolean isInit_h = false;
	/**
	 * Runnables posted by disconnect and playStateChange run here, on the thread that created the
	 * activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			super.handleMessage(msg);
		}
	};
	/**
	 * Ten gallery images; adapter position indexes this array. Touch listeners are attached to the
	 * gallery's first four children, and item clicks act on positions 4 to 9.
	 */
	private Integer[] functiinIcon = { R.drawable.goup_select, R.drawable.godown_select,
			R.drawable.goleft_select, R.drawable.goright_select, R.drawable.zoomin_select,
			R.drawable.zoomout_select, R.drawable.point1_select, R.drawable.point2_select,
			R.drawable.circle1_select, R.drawable.circle2_select };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_one);

		// Both clients report to this activity from the start. onActivityResult registers it again
		// after the device list returns.
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		STEP = this.getSharedPreferences("dss_config", MODE_PRIVATE).getInt("ptz", 5);
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		// The sizes are taken once here. Later orientation changes only flip mIsPortrait and reuse
		// the preview sizes computed below.
		Display display = this.getWindowManager().getDefaultDisplay();
		this.screenWidth = display.getWidth();
		this.screenHeight = display.getHeight();
		// A square display counts as portrait.
		if (this.screenWidth > this.screenHeight) {
			mIsPortrait = false;
		}
		Intent intent = getIntent();
		bootom_height = intent.getIntExtra("bottom_height", 0);
		if (mIsPortrait) {
			// The division is integer division, so results are truncated. Example: a 480x800
			// portrait screen with bottom_height 0 gives previewWidth (480-8)/2 = 236,
			// previewWidth_h (800-74)/2 = 363 and previewHeight_h (480-8)/2 = 236. Landscape sizes are worked out from the swapped sides, so both sets
			// exist whatever the starting orientation.
			previewWidth = (this.screenWidth - 8) / 2;
			previewWidth_h = (this.screenHeight - 74) / 2;
			previewHeight_h = (this.screenWidth - 8 - bootom_height) / 2;
		} else {
			previewWidth = (this.screenHeight - 8) / 2;
			previewWidth_h = (this.screenWidth - 74) / 2;
			previewHeight_h = (this.screenHeight - 8 - bootom_height) / 2;
		}
		mPreviewInstance = PreviewInstance.getInstance();
		// Must run after the preview sizes are set, because surfaceWindow.Init lays out each
		// window from previewWidth, previewWidth_h and previewHeight_h.
		getViewElement();
	}

	/**
	 * Builds one map per image under the key "itemImage" and binds it to R.id.menu_item_image in
	 * R.layout.menuitem_one, so grid position equals the array index.
	 */
	private SimpleAdapter getGridAdapter(Context context, int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imageResourceArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(context, data, R.layout.menuitem_one,
				new String[] { "itemImage" }, new int[] { R.id.menu_item_image });
	}

	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i);
		}
	}

	/**
	 * Does nothing for an empty window. Otherwise it stops sound before stopping the player and
	 * drops the reference, which is what every later null check reads as "window empty". It then
	 * restores the empty-window background that matches the window's selection state.
	 */
	private void close(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
			if (index == mCurrentChooseId) {
				mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
			} else {
				mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
			}
		}
	}

	/**
	 * Finds the views of R.layout.preview_one and wires every listener, so it depends on
	 * setContentView having run. It also creates the four surfaceWindow entries.
	 */
	private void getViewElement() {
		title_include = (RelativeLayout) this.findViewById(R.id.titie_include);
		textDahua = (RelativeLayout) this.findViewById(R.id.dahua);
		funcLayout = (LinearLayout) this.findViewById(R.id.function);
		menuGrid = (GridView) this.findViewById(R.id.menu);
		height_screen_menuLayout = (LinearLayout) this.findViewById(R.id.height_screen_menu);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setSelection(3);
		gallery.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Listeners are attached once, on the first touch, because the gallery has no
				// child views before layout. getChildAt counts the children on screen at that
				// moment, not adapter positions.
				if (!isInit_h) {
					isInit_h = true;
					View childUp = gallery.getChildAt(0);
					View childDown = gallery.getChildAt(1);
					View childLeft = gallery.getChildAt(2);
					View childRight = gallery.getChildAt(3);
					// All four buttons use mtype 1, so each repeated cloudFunction call goes
					// straight to ptzControl.
					MyTouchListener upListener = new MyTouchListener((byte) 1, 1, 0, 0);
					childUp.setOnTouchListener(upListener);
					MyTouchListener downListener = new MyTouchListener((byte) 2, 1, 0, 0);
					childDown.setOnTouchListener(downListener);
					MyTouchListener leftListener = new MyTouchListener((byte) 3, 1, 0, 0);
					childLeft.setOnTouchListener(leftListener);
					MyTouchListener rightListener = new MyTouchListener((byte) 4, 1, 0, 0);
					childRight.setOnTouchListener(rightListener);
				}
				return false;
			}
		});
		// Positions 0-3 are handled by their touch listeners, and 4-9 send camera commands through
		// CameraControlThread. Nothing is sent while the selected window is empty.
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					switch (arg2) {
					case 4:
						// Traced: position 4 gives mtype 2, so cloudFunction starts a
						// CameraControlThread with operation 1 and type 1. direct and stop are not
						// used on that path.
						cloudFunction((byte) 4, 2, 1, 1, 0);
						break;
					case 5:
						cloudFunction((byte) 4, 2, 1, 2, 0);
						break;
					case 6:
						cloudFunction((byte) 4, 2, 2, 1, 0);
						break;
					case 7:
						cloudFunction((byte) 4, 2, 2, 2, 0);
						break;
					case 8:
						cloudFunction((byte) 4, 2, 3, 1, 0);
						break;
					case 9:
						cloudFunction((byte) 4, 2, 3, 2, 0);
						break;
					default:
						break;
					}
				}
			}
		});
		// Portrait shows the title, the top panel and the menu grid, and hides the 62-pixel side
		// menu. Landscape does the reverse.
		if (mIsPortrait) {
			title_include.setVisibility(View.VISIBLE);
			textDahua.setVisibility(View.VISIBLE);
			menuGrid.setVisibility(View.VISIBLE);
			height_screen_menuLayout.setVisibility(View.GONE);
			// The side menu's height is taken from screenWidth, the side that becomes the height
			// after rotating from portrait, minus bootom_height.
			height_screen_menuLayout.setLayoutParams(new LinearLayout.LayoutParams(62,
					screenWidth - bootom_height));
		} else {
			title_include.setVisibility(View.GONE);
			textDahua.setVisibility(View.GONE);
			menuGrid.setVisibility(View.GONE);
			height_screen_menuLayout.setVisibility(View.VISIBLE);
			height_screen_menuLayout.setLayoutParams(new LinearLayout.LayoutParams(62,
					screenHeight - bootom_height));
		}
		backButton = (Button) this.findViewById(R.id.title_left);
		backButton.setVisibility(View.GONE);
		// Sets up the cloud grid, which is part of funcLayout, before the preview windows are
		// created.
		openFunctionDialog();
		((TextView) this.findViewById(R.id.title_center)).setText(R.string.preview);
		four_previewLayout = (LinearLayout) this.findViewById(R.id.four_preview);
		// Window 0 is marked chosen to match the initial mCurrentChooseId of 0.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			mSurfaceWindow[i] = new surfaceWindow();
			mSurfaceWindow[i].Init(i);

			if (i == 0) {
				mSurfaceWindow[i].choose();
			}
		}
		menuGrid.setAdapter(getGridAdapter(this, menuGridImage));
		menuGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow menuGridImage: 0 closes the selected window, 1 closes all
				// windows, 2 takes a snapshot and 3 switches the top area between its two panels.
				switch (position) {
				case 0:
					close(mCurrentChooseId);
					break;
				case 1:
					closeAll();
					break;
				case 2:
					SnapShot();
					break;
				case 3:
					// Only one of the two top panels is visible at a time. Showing one hides
					// funcLayout, and hiding it shows funcLayout with the cloud grid.
					if (textDahua.getVisibility() == View.GONE) {
						textDahua.setVisibility(View.VISIBLE);
						funcLayout.setVisibility(View.GONE);
					} else {
						textDahua.setVisibility(View.GONE);
						funcLayout.setVisibility(View.VISIBLE);
					}
					break;
				default:
					textDahua.setVisibility(View.VISIBLE);
					funcLayout.setVisibility(View.GONE);
					break;
				}
			}
		});
		soundView = (ImageView) this.findViewById(R.id.sound);
		soundView.setImageResource(R.drawable.sound_select);
		soundView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mSoundOn flips even when the selected window is empty, and SimpleClick reads it
				// later to start sound on a newly selected window. Only the selected window's
				// player is started or stopped here.
				if (mSoundOn) {
					((ImageView) v).setImageResource(R.drawable.sound_select);
					if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.stopSound();
					}
					mSoundOn = false;
				} else {
					((ImageView) v).setImageResource(R.drawable.sound_select_on);
					if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
					}
					mSoundOn = true;
				}
			}
		});
		switchView = (ImageView) this.findViewById(R.id.menu_switch);
		switchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openDeviceList();
			}
		});
		// 手势识别
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {
			public boolean onDoubleTap(MotionEvent e) {
				// Leaving full screen shows all four windows, restores their normal size and turns
				// rendering back on only for windows that have a player.
				if (mIsFullScreen) {
					mIsFullScreen = false;
					for (int i = 0; i < WINDOWCOUNT; i++) {
						mSurfaceWindow[i].SurfaceBack.setVisibility(View.VISIBLE);
						mSurfaceWindow[i].SurfaceView.setVisibility(View.VISIBLE);
						resertSurfaceViewSize(i);
						if (mSurfaceWindow[i].surfacePlayer != null) {
							mSurfaceWindow[i].SurfaceView.enableRender(true);
						}
					}
					return false;
				} else {
					// Entering full screen hides every other window and stops its rendering, then
					// resizes the selected window to fill four_previewLayout.
					mIsFullScreen = true;
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (i != mCurrentChooseId) {
							if (mSurfaceWindow[i].surfacePlayer != null) {
								mSurfaceWindow[i].SurfaceView.enableRender(false);
							}
							mSurfaceWindow[i].SurfaceBack.setVisibility(View.GONE);
							mSurfaceWindow[i].SurfaceView.setVisibility(View.GONE);
						}
					}
					resertSurfaceViewSize(mCurrentChooseId);
					return false;
				}
			}

			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			// Opens the device list for an empty selected window. mIsChoose makes this happen only
			// when the tap landed on the window that was already selected.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null
						&& mIsChoose) {
					openDeviceList();
				}
				return false;
			}
		});
		// The gallery slides in from, or out to, the right edge over 500 ms. The distance is the
		// screenWidth taken in onCreate.
		final Animation animLeft = new TranslateAnimation(this.screenWidth, 0, 0, 0);
		animLeft.setDuration(500);
		final Animation animRight = new TranslateAnimation(0, this.screenWidth, 0, 0);
		animRight.setDuration(500);
		menuBtn1 = (ImageButton) this.findViewById(R.id.menu1);
		menuBtn1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				close(mCurrentChooseId);
			}
		});
		menuBtn2 = (ImageButton) this.findViewById(R.id.menu2);
		menuBtn2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				closeAll();
			}
		});
		menuBtn3 = (ImageButton) this.findViewById(R.id.menu3);
		menuBtn3.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SnapShot();
			}
		});
		menuBtn4 = (ImageButton) this.findViewById(R.id.menu4);
		menuBtn4.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Toggles the landscape gallery of camera controls. getHeightScreen hides it again
				// whenever the layout returns to portrait.
				if (gallery.getVisibility() == View.GONE) {
					gallery.setVisibility(View.VISIBLE);
					gallery.startAnimation(animLeft);
				} else {
					gallery.startAnimation(animRight);
					gallery.setVisibility(View.GONE);
				}
			}
		});
		menuBtn5 = (ImageButton) this.findViewById(R.id.menu5);
		menuBtn5.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				openDeviceList();
			}
		});
	}

	/**
	 * The current player and view, possibly null, are handed to PreviewInstance before the list
	 * starts. onActivityResult later takes the player for the window back from getTempPlayer.
	 */
	private void openDeviceList() {
		Intent i = new Intent();
		i.setClass(LivePreviewActivity_one.this, ListTree.class);
		i.putExtra("highVersion", false);
		mPreviewInstance.setTempPlayer(mSurfaceWindow[mCurrentChooseId].surfacePlayer);
		mPreviewInstance.setTempPreview(mSurfaceWindow[mCurrentChooseId].SurfaceView);
		this.startActivityForResult(i, mCurrentChooseId);
	}

	/**
	 * Full screen makes the view 4 pixels smaller than four_previewLayout in each direction and
	 * gives the frame the full size. Otherwise portrait uses previewWidth by previewWidth-20 and
	 * landscape uses previewWidth_h by previewHeight_h, each with a frame 4 larger. For example,
	 * 236 gives a 236 by 216 view inside a 240 by 220 frame.
	 */
	private void resertSurfaceViewSize(int index) {
		BasicSurfaceView surfaceView = mSurfaceWindow[index].SurfaceView;
		LinearLayout surfaceBack = mSurfaceWindow[index].SurfaceBack;
		if (mIsFullScreen) {
			surfaceView.setLayoutParams(new LinearLayout.LayoutParams(
					four_previewLayout.getWidth() - 4, four_previewLayout.getHeight() - 4));
			surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(
					four_previewLayout.getWidth(), four_previewLayout.getHeight()));
		} else {
			if (mIsPortrait) {
				surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth,
						previewWidth - EXTHIGHT));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth + 4,
						previewWidth - EXTHIGHT + 4));
			} else {
				surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h,
						previewHeight_h));
				surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h + 4,
						previewHeight_h + 4));
			}
		}

	}

	/**
	 * Acts only when the selected window has a player. The name is a 14-digit timestamp to the
	 * second, so two snapshots taken in the same second share a file name. The capture sound plays
	 * before snapPicture, and an unmounted card also shows the failure toast.
	 */
	private void SnapShot() {
		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

				String strFileName = PICTUREPATH + df.format(now) + ".jpg";
				mMusicCapture.playSound(0, 0);
				if (mSurfaceWindow[mCurrentChooseId].SurfaceView.snapPicture(strFileName,
						IMAGEQUALITY)) {
					Toast.makeText(this, R.string.snapshot_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.snapshot_failed,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * The selected window's device_num entry must be non-null with at least three comma-separated
	 * fields, and the third must parse as an int. Otherwise this throws. With mtype 1, ptzControl
	 * runs on the caller's thread. Any other mtype starts a new CameraControlThread.
	 */
	private void cloudFunction(byte direct, int mtype, int operation, int type, int stop) {
		// Traced: "d1,c2,3" sets deviceId "d1", channelId "c2" and num 3. The values stay in the
		// shared fields, where CameraControlThread reads them later.
		String[] temp = device_num[mCurrentChooseId].split(",");
		deviceId = temp[0];
		channelId = temp[1];
		num = Integer.parseInt(temp[2]);
		if (mtype == 1) {
			// With mtype 1, the direction and the stop flag go out along with STEP as both speeds.
			// The player and channelId are not used on this path.
			DHClientManager.getDMSClientSingleInstance().ptzControl(deviceId, num, direct,
					(byte) STEP, (byte) STEP, (byte) stop);
		} else {
			new CameraControlThread(operation, type).start();
		}
	}

	/**
	 * Narrows operation and type to bytes and always sends 0 as the last argument. Device, channel
	 * and num come from the outer fields at run time.
	 */
	class CameraControlThread extends Thread {
		private int operation;
		private int type;

		public CameraControlThread(int operation, int type) {
			this.operation = operation;
			this.type = type;
		}

		public void run() {
			DHClientManager.getDMSClientSingleInstance().cameraControl(deviceId, num, channelId,
					(byte) operation, (byte) type, (byte) 0);
		}
	}

	/**
	 * Fills the cloud grid from the items parsed out of R.raw.functionitems, showing only each
	 * item's "image" value. Touch listeners are bound to grid children 0, 5, 6 and 1 as directions
	 * 1 to 4. Item clicks handle positions 2 to 4 and 7 to 9.
	 */
	private void openFunctionDialog() {
		cloudGrid = (GridView) this.findViewById(R.id.cloud);
		SimpleAdapter adapter = new SimpleAdapter(this, parseDemosXml(R.raw.functionitems),
				R.layout.functionitem, new String[] { "image" },
				new int[] { R.id.function_image });
		cloudGrid.setAdapter(adapter);
		cloudGrid.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isInit) {
					isInit = true;
					View childUp = cloudGrid.getChildAt(0);
					View childDown = cloudGrid.getChildAt(5);
					View childLeft = cloudGrid.getChildAt(6);
					View childRight = cloudGrid.getChildAt(1);
					MyTouchListener upListener = new MyTouchListener((byte) 1, 1, 0, 0);
					childUp.setOnTouchListener(upListener);
					MyTouchListener downListener = new MyTouchListener((byte) 2, 1, 0, 0);
					childDown.setOnTouchListener(downListener);
					MyTouchListener leftListener = new MyTouchListener((byte) 3, 1, 0, 0);
					childLeft.setOnTouchListener(leftListener);
					MyTouchListener rightListener = new MyTouchListener((byte) 4, 1, 0, 0);
					childRight.setOnTouchListener(rightListener);
				}
				return false;
			}
		});
		cloudGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					switch (arg2) {
					// Positions 2, 3 and 4 send type 1 with operations 1, 2 and 3. Positions 7, 8
					// and 9 send the same operations with type 2.
					case 2:
						cloudFunction((byte) 4, 2, 1, 1, 0);
						break;
					case 3:
						cloudFunction((byte) 4, 2, 2, 1, 0);
						break;
					case 4:
						cloudFunction((byte) 4, 2, 3, 1, 0);
						break;
					case 7:
						cloudFunction((byte) 4, 2, 1, 2, 0);
						break;
					case 8:
						cloudFunction((byte) 4, 2, 2, 2, 0);
						break;
					case 9:
						cloudFunction((byte) 4, 2, 3, 2, 0);
						break;
					default:
						break;
					}
				}

			}
		});
	}

	/**
	 * Parses with android.sax. One map, currentItem, is reused, and a copy is added at each
	 * closing item tag, so a child missing from an item keeps the previous item's value. An image
	 * name that getIdentifier cannot resolve is stored as 0. A non-numeric id, or any parse error,
	 * is thrown from Xml.parse and rethrown as a RuntimeException.
	 */
	private List<Map<String, Object>> parseDemosXml(int resId) {
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		final Map<String, Object> currentItem = new HashMap<String, Object>();
		RootElement root = new RootElement("items");
		Element item = root.getChild("item");
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				items.add(new HashMap<String, Object>(currentItem));
			}
		});
		item.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				int resId = getResources().getIdentifier(value, null, getPackageName());
				currentItem.put("image", resId);
			}
		});
		item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				currentItem.put("title", value);
			}
		});
		item.getChild("id").setEndTextElementListener(new EndTextElementListener() {
			public void end(String value) {
				currentItem.put("id", Integer.parseInt(value));
			}
		});
		try {
			Xml.parse(this.getResources().openRawResource(resId), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return items;
	}

	// 横竖屏切换事件捕获
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// a records the new layout: 1 for landscape and 2 for portrait. A keyboard change is used
		// only when the orientation is neither. If nothing matches, a stays 0 and mIsPortrait is
		// left unchanged.
		super.onConfigurationChanged(newConfig);
		int a = 0;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
			a = 1;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
			a = 2;
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			mIsPortrait = true;
			a = 2;
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			mIsPortrait = false;
			a = 1;
		}
		Snap(a);
	}

	/**
	 * Any value other than 1, including 0, takes the portrait layout.
	 */
	private void Snap(int ori) {
		if (ori == 1) {
			getWidthScreen();
		} else {
			getHeightScreen();
		}
	}

	/**
	 * Leaves the gallery's visibility as it was and resizes either all four windows or only the
	 * full-screen one.
	 */
	private void getWidthScreen() {
		title_include.setVisibility(View.GONE);
		textDahua.setVisibility(View.GONE);
		funcLayout.setVisibility(View.GONE);
		menuGrid.setVisibility(View.GONE);
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				resertSurfaceViewSize(i);
			}
		} else {
			resertSurfaceViewSize(mCurrentChooseId);
		}
		height_screen_menuLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the landscape path, this also hides the gallery.
	 */
	private void getHeightScreen() {
		title_include.setVisibility(View.VISIBLE);
		textDahua.setVisibility(View.VISIBLE);
		menuGrid.setVisibility(View.VISIBLE);
		gallery.setVisibility(View.GONE);
		height_screen_menuLayout.setVisibility(View.GONE);
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				resertSurfaceViewSize(i);
			}
		} else {
			resertSurfaceViewSize(mCurrentChooseId);
		}
	}

	/**
	 * Gesture callbacks that do nothing. The double-tap handling lives in the listener installed
	 * in getViewElement.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Feeds each surface view's touches to the gesture detector. When this returns false, the
	 * view's own handling still runs, which is what delivers the SimpleClick click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 1 asks this screen to close. Any other result registers the activity again as
		// the net listener of both clients.
		if (resultCode != 1) {
			DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		}
		if (resultCode == RESULT_OK) {
			// The key is read as spelled, "deciveId". With RESULT_OK, data must be non-null.
			String deviceId = data.getExtras().getString("deciveId");
			String channelId = data.getExtras().getString("channelId");
			int num = data.getExtras().getInt("num");
			mSurfaceWindow[requestCode].SurfaceView.setBackgroundResource(0);
			// The returned player is registered with the window index as its flag, so
			// playStateChange knows which window to close.
			mSurfaceWindow[requestCode].surfacePlayer = mPreviewInstance.getTempPlayer();
			mSurfaceWindow[requestCode].surfacePlayer.setPalyerListener(requestCode, this);
			// Produces strings like "d1,c2,3", the format cloudFunction splits.
			device_num[requestCode] = deviceId + "," + channelId + "," + num;

		} else if (resultCode == 1) {
			setResult(RESULT_CANCELED, null);
			exit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Null checks skip windows that exit has already released.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null) {
				mSurfaceWindow[i].SurfaceView.uninit();
				mSurfaceWindow[i] = null;
			}
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * closeAll must run while the window entries still exist, because close dereferences them. The
	 * entries are uninitialised and nulled afterwards.
	 */
	private void exit() {
		closeAll();
		mMusicCapture.clear();
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null) {
				mSurfaceWindow[i].SurfaceView.uninit();
				mSurfaceWindow[i] = null;
			}
		}
		System.gc();
		finish();
	}

	/**
	 * Groups a window's video view, its frame and its player. A null surfacePlayer means the
	 * window is empty.
	 */
	private class surfaceWindow {
		public BasicSurfaceView SurfaceView;
		public Player surfacePlayer;
		public LinearLayout SurfaceBack;

		/**
		 * Applies the same non-full-screen sizes as resertSurfaceViewSize, using the orientation
		 * known at creation.
		 */
		public void Init(int i) {
			SurfaceBack = (LinearLayout) findViewById(mSurfaceBackRes[i]);
			SurfaceView = (BasicSurfaceView) findViewById(mSurfaceViewRes[i]);
			SurfaceView.init(LivePreviewActivity_one.this);
			if (mIsPortrait) {
				SurfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth,
						previewWidth - EXTHIGHT));
				SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth + 4,
						previewWidth - EXTHIGHT + 4));
			} else {
				SurfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h,
						previewHeight_h));
				SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h + 4,
						previewHeight_h + 4));
			}
			SurfaceView.setOnTouchListener(LivePreviewActivity_one.this);
			SurfaceView.setOnClickListener(new SimpleClick());
		}

		/**
		 * Marks a window as selected. SimpleClick does the reverse by hand when the selection
		 * moves.
		 */
		public void choose() {
			SurfaceView.setBackgroundResource(mSurfaceChooseRes);
			SurfaceBack.setBackgroundColor(mSurfaceBackChooseColor);
		}
	}

	/**
	 * Compares views by reference. Clicking the selected window only sets mIsChoose. Clicking
	 * another window moves the selection, resets the old window's empty background and frame
	 * colour, and applies the chosen look to the new one.
	 */
	public class SimpleClick implements OnClickListener {
		public void onClick(View v) {
			if (v != mSurfaceWindow[mCurrentChooseId].SurfaceView) {
				mIsChoose = false;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (v == mSurfaceWindow[i].SurfaceView) {
						if (i != mCurrentChooseId) {
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
								mSurfaceWindow[mCurrentChooseId].SurfaceView
										.setBackgroundResource(mSurfaceUnChooseRes);
							}
							// With sound on and a player in the new window, sound is stopped on
							// every player and started on the new one. If the new window is empty,
							// no player's sound is changed.
							if (mSoundOn && mSurfaceWindow[i].surfacePlayer != null) {
								for (int j = 0; j < WINDOWCOUNT; j++) {
									if (mSurfaceWindow[j].surfacePlayer != null) {
										mSurfaceWindow[j].surfacePlayer.stopSound();
									}
								}
								mSurfaceWindow[i].surfacePlayer.playSound();
							}
							mSurfaceWindow[mCurrentChooseId].SurfaceBack
									.setBackgroundColor(mSurfaceBackUnChooseColor);

							mCurrentChooseId = i;
							if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null) {
								mSurfaceWindow[mCurrentChooseId].SurfaceView
										.setBackgroundResource(mSurfaceChooseRes);
							}
							mSurfaceWindow[mCurrentChooseId].SurfaceBack
									.setBackgroundColor(mSurfaceBackChooseColor);
						}
						break;
					}
				}
			} else {
				mIsChoose = true;
			}
		}
	}

	// 退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reports RESULT_OK and closes every window before finishing, as
			// LivePreviewActivity does.
			setResult(RESULT_OK, null);
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Stops sound only, and leaves mSoundOn set, so onResume can restart it. Rendering is
		// switched off for every window with a player.
		if (mSoundOn) {
			if (mSurfaceWindow[mCurrentChooseId] != null
					&& mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChooseId].surfacePlayer.stopSound();
			}
		}
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null && mSurfaceWindow[i].surfacePlayer != null) {
				mSurfaceWindow[i].SurfaceView.enableRender(false);
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mSoundOn) {
			if (mSurfaceWindow[mCurrentChooseId] != null && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
			}
		}
		// In full screen only the selected window is visible, so only it gets rendering back.
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mSurfaceWindow[i] != null && mSurfaceWindow[i].surfacePlayer != null) {
					mSurfaceWindow[i].SurfaceView.enableRender(true);
				}
			}
		} else {
			if (mSurfaceWindow[mCurrentChooseId] != null && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(true);
			}
		}
		super.onResume();
	}

	public int disconnect() {
		// Returns 0 at once and posts the work. A finishing activity is skipped. The posted
		// runnable closes every window and shows a dialog that cannot be cancelled. Confirming it
		// clears both clients' listeners, reports RESULT_CANCELED and exits.
		if (!this.isFinishing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					closeAll();
					new AlertDialog.Builder(LivePreviewActivity_one.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											DHClientManager.getDMSClientSingleInstance()
													.setNetEventListener(null);
											DHClientManager.getCMSClientSingleInstance()
													.setNetEventListener(null);
											setResult(RESULT_CANCELED, null);
											exit();
										}
									}).show();
				}
			});
		}
		return 0;
	}

	public int reconnect() {
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	@Override
	public void playStateChange(int flg, Player.PlayerState playerState, int detailReason) {
		// flg is the window index given to setPalyerListener, and any state change closes that
		// window whatever playerState is. The isFinishing check matters because exit sets the
		// window entries to null before finish, and close would dereference them.
		final int index = flg;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!LivePreviewActivity_one.this.isFinishing()) {
					close(index);
				}
			}
		});
	}

	@Override
	public void onViewMessage(int arg0, SurfaceView arg1, int arg2) {

	}

	@Override
	public void deviceGPS(String arg0, long arg1, long arg2) {

	}

	@Override
	public void pictureData(String arg0, int arg1, ByteBuffer arg2) {

	}

	/**
	 * Builds a new ImageView for each position from functiinIcon and ignores convertView.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		// 返回图片的数量
		public int getCount() {
			return functiinIcon.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			i.setBackgroundResource(functiinIcon[position]);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return i;
		}
	}

	/**
	 * On press, it sets the pressed image for direct 1 to 4. If the selected window has a player,
	 * it starts a thread that calls cloudFunction about every 100 ms while isDown stays true. On
	 * release, it sets the released image and sends one final command with stop 1. Because isDown
	 * is shared, releasing any button ends every loop after its current pass.
	 */
	private class MyTouchListener implements OnTouchListener {
		private byte direct;
		private int mtype;
		private int operation;
		private int type;

		public MyTouchListener(byte direct, int mtype, int operation, int type) {
			super();
			this.direct = direct;
			this.mtype = mtype;
			this.operation = operation;
			this.type = type;
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				switch (direct) {
				case 1:
					v.setBackgroundResource(R.drawable.goup);
					break;
				case 2:
					v.setBackgroundResource(R.drawable.godown);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.goleft);
					break;
				case 4:
					v.setBackgroundResource(R.drawable.goright);
					break;

				default:
					break;
				}
				isDown = true;
				// An empty window at press time starts no thread, though release still checks the
				// window again before sending stop.
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					// 按住期间持续发送云台控制命令
					new Thread() {
						@Override
						public void run() {
							// cloudFunction runs on this background thread. With mtype 1,
							// ptzControl is called from here, and it re-reads device_num for
							// whatever window is selected at each pass. For example, holding for
							// about 350 ms gives roughly four commands with stop 0.
							while (isDown) {
								cloudFunction(direct, mtype, operation, type, 0);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
					}.start();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
				// Portrait clears the background, and landscape shows the released image for the
				// direction.
				if (mIsPortrait) {
					v.setBackgroundResource(0);
				} else {
					switch (direct) {
					case 1:
						v.setBackgroundResource(R.drawable.goupun);
						break;
					case 2:
						v.setBackgroundResource(R.drawable.godownun);
						break;
					case 3:
						v.setBackgroundResource(R.drawable.goleftun);
						break;
					case 4:
						v.setBackgroundResource(R.drawable.gorightun);
						break;

					default:
						break;
					}
				}
				// On release the loop flag is cleared; with a player, a final command is sent with
				// stop 1.
				isDown = false;
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null) {
					cloudFunction(direct, mtype, operation, type, 1);
				}
				break;
			default:
				break;
			}
			return true;
		}
	}
}
