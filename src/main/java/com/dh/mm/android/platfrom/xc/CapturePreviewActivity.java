/*
 * Runs a four-window snapshot screen: the user picks an online device from a department tree shown
 * in a popup, requests still pictures of its channels from the DMS client, sees them in the
 * windows and saves them as JPEG files, and can also page through driver and trainman details
 * fetched from the CMS client. Each capture runs on its own thread, which calls snapPicture and
 * then waits up to 20 seconds on that channel's Event in m_lstChnEvent until pictureData stores
 * the bytes in datas and notifies it. Worker threads never touch views; they post to mHandler,
 * using the state constants as message codes and a window index from 0 to 3. The states map holds
 * each channel's progress, and checkStates reads it to turn away a second request while one is in
 * flight. onCreate must run InitLocalData before getViewElement, since the preview sizes and
 * initial states it sets are read while the windows are built.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DeviceStatus;
import com.dh.mm.android.utilty.Event;

import dh.android.protocol.dssprotocol.DHCFLGetBusInfoResponse.DriverItem;
import dh.android.protocol.dssprotocol.DHCFLGetBusInfoResponse.TrainmanItem;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Channel;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Department;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

/**
 * Registers itself as the NetEventListener of both the DMS and the CMS client in onCreate and
 * again in onActivityResult, so the disconnect and pictureData callbacks reach this instance.
 */
public class CapturePreviewActivity extends Activity implements NetEventListener {

	private ProgressDialog mProgressDialog;

	/**
	 * These values serve twice: as the per-channel entries of states and as the what field of
	 * messages sent to mHandler, so each must stay distinct. NULL marks a channel with no request
	 * yet.
	 */
	private static final int SUCCESS = 0;
	private static final int TIMEOUT = 1;
	private static final int FAILED = 2;
	private static final int CAPTUREFAILED = 3;
	private static final int CAPTURSUCCESS = 4;
	private static final int REQUESTING = 5;
	private static final int WAITTING = 6;
	private static final int NULL = 7;
	private static final int SAVEING = 8;
	/**
	 * Pixels reserved for the landscape side menu. InitLocalData subtracts it from the long side
	 * before halving it into window widths, and onConfigurationChanged uses it to place the popup
	 * just left of that menu.
	 */
	private static final int MENUHEIGHT = 62;

	private static final int FLING_MIN_DISTANCE = 40;
	private static final int FLING_MIN_VELOCITY = 100;
	private ViewPager viewPager;
	private TextView pageText;
	private ImageButton changeButton;
	private ImageButton allInfo;
	private AwesomePagerAdapter viewPagerAdapter;
	/**
	 * Pages of the bus-info ViewPager, built by getView: a blank kview page at each end, with the
	 * driver pages and then the trainman pages between them. An empty list tells menu item 4 that
	 * the info must be fetched again.
	 */
	private List<View> viewList = new ArrayList<View>();

	/**
	 * Each pair of driver and trainman lists is kept parallel by index, so entry i of the bitmaps,
	 * the views and the items describes the same person.
	 */
	private List<Bitmap> driverBitmaps = new ArrayList<Bitmap>();
	private List<Bitmap> trainmanBitmaps = new ArrayList<Bitmap>();
	private List<View> driverViews = new ArrayList<View>();
	private List<View> trainmanViews = new ArrayList<View>();
	/**
	 * Filled by getBusInfo with query type 1 for drivers and type 2 for trainmen, then cast back
	 * to DriverItem and TrainmanItem when read.
	 */
	private List<Object> driverItems = new ArrayList<Object>();
	private List<Object> trainmanItems = new ArrayList<Object>();
	private LinearLayout busInfo;
	private Bitmap bitmap = null;
	/**
	 * pictureData wakes a waiting capture thread only while this is 0, and CaptureOne sets it to 0
	 * before it starts each thread.
	 */
	private int flag = 0;

	private GridView menuGrid;
	/**
	 * The order fixes the meaning of the grid positions handled in initMenu: 0 opens the device
	 * list, 1 captures the chosen window, 2 saves it, 3 saves all windows and 4 shows the bus
	 * info.
	 */
	private static final int[] menuGridImage = { R.drawable.open_list,
			R.drawable.capture_one, R.drawable.save_one, R.drawable.save_all,
			R.drawable.change };

	/**
	 * The four window layouts, in the same order as the windows array, so layout i becomes window
	 * i.
	 */
	private static final int[] mSurfaceWidowRes = { R.id.preview1_layout,
			R.id.preview2_layout, R.id.preview3_layout, R.id.preview4_layout, };

	private static final int mSurfaceBackChooseColor = Color.GREEN;
	private static final int mSurfaceBackUnChooseColor = Color.GRAY;
	/**
	 * Indexed by on-screen position 0 to 3. Channel id is shown in window id - (currentPage - 1) *
	 * 4. WINDOWCOUNT is a compile-time constant, so using it above its declaration is legal.
	 */
	private windows[] windows = new windows[WINDOWCOUNT];

	private static final int WINDOWCOUNT = 4;
	/**
	 * Sizes both states and m_lstChnEvent, so every channel index that a capture or pictureData
	 * uses must be below it.
	 */
	private static int MAX_CHN_COUNT = 4;

	/**
	 * saveOne creates only this last directory with mkdir, so its parent must already exist or the
	 * save reports an error.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";

	/**
	 * Keyed by channel index 0 to MAX_CHN_COUNT - 1. It is written from capture threads and from
	 * the UI thread, and InitLocalData fills every key before any read.
	 */
	private HashMap<Integer, Integer> states = new HashMap<Integer, Integer>();
	/**
	 * Channel index to the latest picture bytes. The map is synchronized because pictureData
	 * writes it, capture threads read and remove entries, and saveOne and device selection read or
	 * clear it.
	 */
	private Map<Integer, byte[]> datas = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
	/**
	 * Window index to channel title for the selected device. InitDeviceData refills it, and window
	 * i shows the title stored under key i.
	 */
	private HashMap<Integer, String> channelNames = new HashMap<Integer, String>();
	/**
	 * The h_ sizes lay out a window in portrait and the w_ sizes lay it out in landscape. Both
	 * sets are computed once, so a rotation can resize the windows without measuring the screen
	 * again.
	 */
	private int h_previewWidth;
	private int h_previewHeight;
	private int w_previewWidth;
	private int w_previewHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Room left for the caption below a portrait image: it is added to h_previewHeight, and
	 * resertSurfaceViewSize subtracts it again for the ImageView.
	 */
	private int textViewHeight = 20;
	private boolean isPortrait = true;
	private boolean isFullScreen = false;
	private boolean isChoose = false;
	/**
	 * Window index 0 to 3 of the selected window. Capture and save turn it into a channel index,
	 * and double tap enlarges this window.
	 */
	private int currentChooseId = 0;
	private PopupWindow deviceListWindow;
	/**
	 * Stays null until an online device is picked in the tree. Each capture, save and bus-info
	 * action checks it first and shows the openDevice toast instead.
	 */
	private String deviceId = null;
	private LinearLayout landMenu;
	private RelativeLayout title;
	/**
	 * Popup heights: height_w is two thirds of the short side, for landscape, and height_h is half
	 * of the long side, for portrait. scerrnMax is the long side.
	 */
	private int height_w;
	private int height_h;
	private int scerrnMax;
	private int page = 0;
	/**
	 * With currentChooseId, turns a window into a channel: channel = (currentPage - 1) * 4 +
	 * window. InitDeviceData sets it back to 1 for each new device.
	 */
	private int currentPage = 1;
	private String mIp;
	private String port;

	/**
	 * Registers the listeners before anything else so callbacks from either client reach this
	 * activity. One Event per channel is added last, and CaptureOne and pictureData index
	 * m_lstChnEvent by channel number.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		setContentView(R.layout.capture);

		this.InitLocalData();
		this.getViewElement();
		viewPager = (ViewPager) this.findViewById(R.id.pager);
		pageText = (TextView) this.findViewById(R.id.page_text);
		changeButton = (ImageButton) this.findViewById(R.id.change);
		// Leaves the bus-info view and brings back the portrait title and grid menu.
		changeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				title.setVisibility(View.VISIBLE);
				menuGrid.setVisibility(View.VISIBLE);
				busInfo.setVisibility(View.GONE);

			}
		});
		allInfo = (ImageButton) this.findViewById(R.id.allinfo);
		// Opens BusInfoActivity for the selected device with request code 1. If that activity
		// returns RESULT_CANCELED, onActivityResult closes this one too.
		allInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("deviceID", deviceId);
				intent.putExtra("type", 0);
				intent.setClass(CapturePreviewActivity.this, BusInfoActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		// CaptureOne waits on these objects and pictureData notifies them, one per channel.
		for (int i = 0; i < MAX_CHN_COUNT; i++) {
			m_lstChnEvent.add(new Event(false));
		}

	}

	/**
	 * Reads the server address for photo URLs, measures the screen and computes the window and
	 * popup sizes for both orientations. It then puts every channel in the NULL state.
	 */
	public void InitLocalData() {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		SharedPreferences preferences = getSharedPreferences("dss_config", Context.MODE_PRIVATE);//获取端口
		// The port is read as a string, with "80" when unset, and loadPhtot joins it with mIp to
		// build each photo URL.
		port = preferences.getString("port2", "80");
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Example in landscape at 1280x720: w_previewWidth = (1280 - 4 - 62) / 2 = 607 and
		// w_previewHeight = (720 - 4) / 2 = 358, while the portrait values come from the short
		// side: h_previewWidth = 358 and h_previewHeight = 378.
		if (screenWidth > screenHeight) {
			w_previewWidth = (screenWidth - 4 - MENUHEIGHT) / 2;
			w_previewHeight = (screenHeight - 4) / 2;
			h_previewWidth = (screenHeight - 4) / 2;
			h_previewHeight = h_previewWidth + textViewHeight;
			// Integer division runs first, so a short side of 720 gives (720 / 3) * 2 = 480, and
			// the long side 1280 gives height_h = 640.
			height_w = (screenHeight / 3) * 2;
			height_h = screenWidth / 2;
			scerrnMax = screenWidth;
			isPortrait = false;
		} else {
			h_previewWidth = (screenWidth - 4) / 2;
			h_previewHeight = h_previewWidth + textViewHeight;
			w_previewWidth = (screenHeight - 4 - MENUHEIGHT) / 2;
			w_previewHeight = (screenWidth - 4) / 2;
			height_w = (screenWidth / 3) * 2;
			height_h = screenHeight / 2;
			scerrnMax = screenHeight;
			isPortrait = true;
		}
		// checkStates unboxes states.get(index) into an int, so every channel needs an entry from
		// the start or that unboxing throws NullPointerException.
		for (int i = 0; i < MAX_CHN_COUNT; i++) {
			states.put(i, NULL);
		}
	}

	/**
	 * The init calls must come first, because getHeightScreen and getWidthScreen toggle the title,
	 * menuGrid, landMenu and busInfo views that they and the line below look up.
	 */
	public void getViewElement() {
		this.initTitle();
		this.initMenu();
		this.initPreview();
		this.initLand();
		busInfo = (LinearLayout) findViewById(R.id.info);
		if (isPortrait) {
			getHeightScreen();
		} else {
			getWidthScreen();
		}
	}

	public void initTitle() {
		title = (RelativeLayout) this.findViewById(R.id.capture_titie);
		((TextView) title.findViewById(R.id.title_center))
				.setText(R.string.capture);
		((Button) title.findViewById(R.id.title_left)).setVisibility(View.GONE);
	}

	/**
	 * Builds the four windows in layout order. Init leaves each window unselected, so window 0 is
	 * selected afterwards to match the starting currentChooseId of 0.
	 */
	public void initPreview() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			RelativeLayout windowLayout = ((RelativeLayout) this
					.findViewById(mSurfaceWidowRes[i]));
			windows w = new windows();
			this.windows[i] = w;
			this.windows[i].Init(windowLayout);
			if (i == 0) {
				this.windows[i].choose();
			}
		}
	}

	/**
	 * Landscape variant, opened from the side-menu button.
	 */
	private void showDeviceListPopWindow_w(View v) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View deviceView = layoutInflater.inflate(R.layout.popuwindow_list, null);
		InitDeviceData(deviceView);
		deviceListWindow = null;
		int height;
		if (isPortrait) {
			height = height_h;
		} else {
			height = height_w;
		}
		// The width is a fixed 350 pixels, and the height follows the orientation as stored in
		// isPortrait.
		deviceListWindow = new PopupWindow(deviceView, 350, height);
		// With a background drawable set and focus enabled, a touch outside the popup or the Back
		// key dismisses it.
		deviceListWindow.setBackgroundDrawable(new BitmapDrawable());
		deviceListWindow.setFocusable(true);
		deviceListWindow.update();
		// A negative x offset of the popup width and a y offset of minus the anchor height place
		// the popup to the left of the button, with its top level with the button's top.
		deviceListWindow.showAsDropDown(v, -deviceListWindow.getWidth(), -v.getHeight());
		// InitDeviceData builds a new adapter each time the popup opens, so the old one is dropped
		// when the popup closes.
		deviceListWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				treeViewAdapter = null;
			}

		});

	}

	/**
	 * Portrait variant, opened from the grid menu. It is built the same way but hangs straight
	 * below the anchor.
	 */
	private void showDeviceListPopWindow(View v) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View deviceView = layoutInflater.inflate(R.layout.popuwindow_list, null);
		InitDeviceData(deviceView);
		deviceListWindow = null;
		int height;
		if (isPortrait) {
			height = height_h;
		} else {
			height = height_w;
		}
		deviceListWindow = new PopupWindow(deviceView, 350, height);
		deviceListWindow.setBackgroundDrawable(new BitmapDrawable());
		deviceListWindow.setFocusable(true);
		deviceListWindow.update();
		deviceListWindow.showAsDropDown(v);
		deviceListWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				treeViewAdapter = null;
			}

		});

	}

	/**
	 * Used after a device is chosen. It checks isShowing so that calling it with the popup already
	 * closed does nothing.
	 */
	private void hidePopWindow() {
		if (deviceListWindow != null && deviceListWindow.isShowing()) {
			deviceListWindow.dismiss();
		}
	}

	/**
	 * Wires the landscape side-menu buttons to the same actions as grid positions 0 to 3. The
	 * bus-info item has no landscape button.
	 */
	public void initLand() {
		landMenu = (LinearLayout) findViewById(R.id.land_menu);
		ImageButton openList = (ImageButton) findViewById(R.id.capture_list);
		openList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeviceListPopWindow_w(v);
			}

		});
		ImageButton captureOne = (ImageButton) findViewById(R.id.capture_single);
		captureOne.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: on page 1 with window 2 selected, (1 - 1) * 4 + 2 gives channel 2.
				int index = (currentPage - 1) * 4 + currentChooseId;
				CaptureOne(index);
			}
		});
		ImageButton captureAll = (ImageButton) findViewById(R.id.capture_all);
		captureAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureAllChannel();
			}
		});
		ImageButton captureSave = (ImageButton) findViewById(R.id.capture_save_single);
		captureSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (currentPage - 1) * 4 + currentChooseId;
				saveOne(index);
			}

		});
		ImageButton captureSaveAll = (ImageButton) findViewById(R.id.capture_save_all);
		captureSaveAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAll();
			}

		});
	}

	/**
	 * Requests one snapshot of channel id on a new thread and reports each step to its window
	 * through mHandler. The lock on the channel's Event joins this thread to pictureData.
	 */
	private void CaptureOne(final int id) {
		if (deviceId == null) {
			Toast.makeText(CapturePreviewActivity.this, R.string.openDevice, Toast.LENGTH_SHORT).show();
		} else {
			// Only channels 0 to 3 are captured; a larger id returns without a message.
			if (id < 4) {
				// A channel already requesting, waiting or saving is skipped, so repeated taps
				// start no second thread for it.
				if (!checkStates(id)) {
					flag = 0;
					// Runs on its own thread because snapPicture and the wait of up to 20 seconds
					// block.
					new Thread() {
						public void run() {
							Message m;
							Bundle b;

							// The previous picture is dropped before the request, so the SUCCESS
							// message can only carry bytes stored for this request.
							datas.remove(id);
							states.put(id, REQUESTING);
							// Messages are only posted when the channel lies on the current page.
							// On page 1 this range is channels 0 to 3, and the window index sent
							// is id - 0 = id.
							if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
								m = mHandler.obtainMessage();
								b = new Bundle();
								m.what = REQUESTING;
								b.putInt("index", id - (currentPage - 1) * 4);
								m.setData(b);
								mHandler.sendMessage(m);
							}
							// The Event's lock is held from before snapPicture until wait releases
							// it. pictureData must take the same lock to notify, so a reply that
							// arrives right after snapPicture is held back until this thread is
							// waiting, and its notify cannot be missed.
							synchronized (m_lstChnEvent.get(id)) {
								int returnCode = DHClientManager
										.getDMSClientSingleInstance().snapPicture(deviceId, id);
								// A non-zero return code goes to the handler as errorCode, where
								// 1002 and 521 get their own captions.
								if (returnCode != 0) {
									states.put(id, FAILED);
									if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
										m = mHandler.obtainMessage();
										b = new Bundle();
										m.what = FAILED;
										b.putInt("errorCode", returnCode);
										b.putInt("index", id - (currentPage - 1) * 4);
										m.setData(b);
										mHandler.sendMessage(m);
									}
								} else {
									states.put(id, WAITTING);
									if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
										m = mHandler.obtainMessage();
										b = new Bundle();
										m.what = WAITTING;
										b.putInt("index", id - (currentPage - 1) * 4);
										m.setData(b);
										mHandler.sendMessage(m);
									}

									try {
										// resetEvent runs while the lock is still held, before the
										// wait, so bSet afterwards reflects only a notify from
										// pictureData.
										m_lstChnEvent.get(id).resetEvent();
										// Waits at most 20000 ms. bSet tells a notify apart from a
										// timeout, since wait itself returns the same way in both
										// cases.
										m_lstChnEvent.get(id).wait(20000);
										// On timeout the channel is marked TIMEOUT and any bytes
										// are removed, so saveOne, which needs SUCCESS or a later
										// save state, will not save it.
										if (!m_lstChnEvent.get(id).bSet) {
											m = mHandler.obtainMessage();
											b = new Bundle();
											states.put(id, TIMEOUT);
											datas.remove(id);
											if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
												m.what = TIMEOUT;
												b.putInt("index", id - (currentPage - 1) * 4);
												m.setData(b);
												mHandler.sendMessage(m);
											}
										} else {
											// On success the bytes are copied from datas into the
											// message Bundle, so the handler does not read the
											// shared map.
											m = mHandler.obtainMessage();
											b = new Bundle();
											states.put(id, SUCCESS);
											if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
												m.what = SUCCESS;
												b.putInt("index", id - (currentPage - 1) * 4);
												b.putByteArray("data", datas.get(id));
												m.setData(b);
												mHandler.sendMessage(m);
											}
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

						}
					}.start();
				}
			}
		}
	}

	/**
	 * Starts one CaptureOne thread for each channel from 0 to 3. They run side by side because
	 * each locks only its own Event, and busy channels are skipped.
	 */
	private void CaptureAllChannel() {
		if (deviceId == null) {
			Toast.makeText(CapturePreviewActivity.this, R.string.openDevice, Toast.LENGTH_SHORT).show();
		} else {
			for (int i = 0; i < 4; i++) {
				CaptureOne(i);
			}
		}
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there. Every message
	 * carries a window index 0 to 3 under "index".
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// SUCCESS replaces the placeholder background with the decoded picture.
				int index = msg.getData().getInt("index");
				byte[] data = msg.getData().getByteArray("data");
				windows[index].previewImageView.setBackgroundResource(0);
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length - 1);
				Drawable drawable = new BitmapDrawable(bmp);
				windows[index].previewImageView.setBackgroundDrawable(drawable);
				windows[index].perviewTextView.setText(R.string.snapSuccess);
				// isCapture tells previewClick to recolour only the border, so a picture shown in
				// the window is not replaced by the placeholder.
				windows[index].isCapture = true;
				break;
			case TIMEOUT:
				int currentId = msg.getData().getInt("index");
				windows[currentId].perviewTextView.setText(R.string.timeout);
				// The placeholder comes back in its selected or unselected form, depending on
				// whether this window is the selected one.
				if (currentId == currentChooseId) {
					windows[currentId].previewImageView.setBackgroundResource(R.drawable.dh_select_channel_h);
				} else {
					windows[currentId].previewImageView.setBackgroundResource(R.drawable.dh_select_channel_n);
				}
				break;
			case FAILED:
				int id = msg.getData().getInt("index");
				int errorCode = msg.getData().getInt("errorCode");
				// Any other error code leaves the caption set by the earlier REQUESTING message.
				switch (errorCode) {
				case 1002:
					windows[id].perviewTextView.setText(R.string.request_timeout);
					break;
				case 521:
					windows[id].perviewTextView.setText(R.string.request_faild);
					break;
				default:
				}
				if (id == currentChooseId) {
					windows[id].previewImageView.setBackgroundResource(R.drawable.dh_select_channel_h);
				} else {
					windows[id].previewImageView.setBackgroundResource(R.drawable.dh_select_channel_n);
				}
				break;
			case CAPTUREFAILED:
				int id3 = msg.getData().getInt("index");
				windows[id3].perviewTextView.setText(R.string.snapshot_failed);
				break;
			case CAPTURSUCCESS:
				int id2 = msg.getData().getInt("index");
				windows[id2].perviewTextView.setText(R.string.snapshot_success);
				break;
			case REQUESTING:
				int id4 = msg.getData().getInt("index");
				windows[id4].perviewTextView.setText(R.string.requesting);
				break;
			case WAITTING:
				int id5 = msg.getData().getInt("index");
				windows[id5].perviewTextView.setText(R.string.waitting);
				break;
			default:

			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Writes the stored picture of channel id to a timestamped JPEG file. It runs on the calling
	 * thread and reports the result to the window through mHandler.
	 */
	public void saveOne(int id) {
		if (deviceId == null) {
			Toast.makeText(CapturePreviewActivity.this, getString(R.string.openDevice), 2000).show();
		} else if (!checkStates(id) && (states.get(id) == SUCCESS || states.get(id) == CAPTURSUCCESS || states.get(id) == CAPTUREFAILED)) {
			// Only a channel that is not busy and holds a finished capture or an earlier save
			// attempt is saved. Other states return with no message.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// SAVEING counts as busy, so checkStates and the device-list item refuse new work
				// on this channel while the file is written.
				states.put(id, SAVEING);
				File mfile = new File(PICTUREPATH);
				// If the directory cannot be created, the channel gets CAPTUREFAILED. Its bytes
				// stay in datas, so a later save can retry.
				if (!mfile.exists()) {
					if (!mfile.mkdir()) {
						states.put(id, CAPTUREFAILED);
						Toast.makeText(CapturePreviewActivity.this, getString(R.string.creatfiel_error), 2000).show();
						return;
					}
				}
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				// The name is a yyyyMMddHHmmss timestamp followed directly by the channel index,
				// e.g. ...2.jpg for channel 2. Two saves of one channel in the same second use the
				// same name, and the second write replaces the file.
				String strFileName = PICTUREPATH + df.format(now) + id + ".jpg";
				byte[] data = datas.get(id);
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length - 1);
				File file = new File(strFileName);
				FileOutputStream os = null;
				try {
					file.createNewFile();
					os = new FileOutputStream(file);
					// Re-encodes at quality 100. If compress returns false, the next branch marks
					// the save failed, shows the sdcard_full toast and deletes the partial file.
					if (bmp.compress(CompressFormat.JPEG, 100, os)) {
						states.put(id, CAPTURSUCCESS);
						if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
							Message m = mHandler.obtainMessage();
							Bundle b = new Bundle();
							m.what = CAPTURSUCCESS;
							b.putInt("index", id - (currentPage - 1) * 4);
							m.setData(b);
							mHandler.sendMessage(m);
						}
					} else {
						// CAPTUREFAILED still allows a later save, since saveOne accepts that
						// state.
						states.put(id, CAPTUREFAILED);
						Toast.makeText(CapturePreviewActivity.this, getString(R.string.sdcard_full), 2000).show();
						if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
							Message m = mHandler.obtainMessage();
							Bundle b = new Bundle();
							m.what = CAPTUREFAILED;
							b.putInt("index", id - (currentPage - 1) * 4);
							m.setData(b);
							mHandler.sendMessage(m);
						}
						file.delete();
					}
				} catch (IOException e) {
					// An I/O error takes the same failure path: CAPTUREFAILED, the file deleted
					// and the window told.
					states.put(id, CAPTUREFAILED);
					file.delete();
					if ((currentPage - 1) * 4 <= id && id <= (currentPage - 1) * 4 + 3) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = CAPTUREFAILED;
						b.putInt("index", id - (currentPage - 1) * 4);
						m.setData(b);
						mHandler.sendMessage(m);
					}
				} finally {
					// The stream is closed here on every path, including after compress fails.
					if (os != null) {
						try {
							os.flush();
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				Toast.makeText(CapturePreviewActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Saves windows 0 to 3 in turn. Each one is skipped by saveOne unless its channel holds a
	 * finished capture.
	 */
	public void saveAll() {
		if (deviceId == null) {
			Toast.makeText(CapturePreviewActivity.this, getString(R.string.openDevice), 2000).show();
		} else {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				saveOne(i);
			}
		}
	}

	/**
	 * Handles the portrait grid, whose positions match the order of menuGridImage.
	 */
	public void initMenu() {
		menuGrid = (GridView) this.findViewById(R.id.capture_menu);
		menuGrid.setAdapter(getGridAdapter(this, menuGridImage));
		menuGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				// The device list is refused while any channel is busy, because choosing a device
				// resets every state and clears datas.
				case 0:
					boolean isOK = true;
					for (int i = 0; i < MAX_CHN_COUNT; i++) {
						if (states.get(i) == REQUESTING
								|| states.get(i) == WAITTING
								|| states.get(i) == SAVEING) {
							Toast.makeText(CapturePreviewActivity.this,
									getString(R.string.handling), 2000)
									.show();
							isOK = false;
							break;
						}
					}
					if (isOK)
						showDeviceListPopWindow(view);
					break;
				case 1:
					// Same window-to-channel mapping as the landscape capture button.
					int index = (currentPage - 1) * 4 + currentChooseId;
					CaptureOne(index);
					break;
				case 2:
					int index2 = (currentPage - 1) * 4 + currentChooseId;
					saveOne(index2);
					break;
				case 3:
					saveAll();
					break;
				case 4:
					if (deviceId == null) {
						Toast.makeText(CapturePreviewActivity.this,
								R.string.openDevice, Toast.LENGTH_SHORT).show();
					} else {
						// Bus info is fetched only when no pages exist. Choosing a device clears
						// viewList, so the next tap loads the info for the new device.
						if (viewList == null || viewList.size() == 0) {
							mProgressDialog = ProgressDialog.show(
									CapturePreviewActivity.this,
									getString(R.string.wait),
									getString(R.string.connect));
							mProgressDialog.setCancelable(false);
							// getInfo makes blocking network calls, so it runs off the UI thread
							// while the non-cancelable dialog is shown.
							new Thread() {
								public void run() {
									getInfo();
									if (mProgressDialog != null && mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
								};
							}.start();
						}

						// The bus-info area is shown at once, while getInfo may still be loading.
						title.setVisibility(View.GONE);
						menuGrid.setVisibility(View.GONE);
						busInfo.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Runs on a worker thread. It queries drivers (type 1) and trainmen (type 2), downloads their
	 * photos, and posts all view work and error dialogs to mHandler.
	 */
	private void getInfo() {
		driverItems.clear();
		trainmanItems.clear();
		int errorCode = 0;
		int errorCode2 = 0;
		// The call fills driverItems directly. A return of 0 leaves errorCode at 0, and no driver
		// dialog is shown.
		final int nRet = DHClientManager.getCMSClientSingleInstance().getBusInfo(
				deviceId, 1, driverItems);
		if (nRet != 0) {
			// 1002 maps to the network-timeout text, 530 and 531 to noinfo, and any other non-zero
			// code to the login-timeout text.
			switch (nRet) {
			case 1002:
				errorCode = R.string.url_NET_WAIT_TIMEOUT;
				break;
			case 530:
				errorCode = R.string.noinfo;
				break;
			case 531:
				errorCode = R.string.noinfo;
				break;
			default:
				errorCode = R.string.login_WAIT_TIMEOUT;
				break;
			}
		}
		// Runs even when the driver query failed, so the trainman result gets its own dialog.
		final int nRet1 = DHClientManager.getCMSClientSingleInstance().getBusInfo(
				deviceId, 2, trainmanItems);
		if (nRet1 != 0) {
			switch (nRet1) {
			case 1002:
				errorCode2 = R.string.url_NET_WAIT_TIMEOUT;
				break;
			case 530:
				errorCode2 = R.string.noinfo;
				break;
			case 531:
				errorCode2 = R.string.noinfo;
				break;
			default:
				errorCode2 = R.string.login_WAIT_TIMEOUT;
				break;
			}
		}
		// Final copies let the Runnables below read the chosen string resources.
		final int driverErrorRes = errorCode;
		final int trainmanErrorRes = errorCode2;
		// With no items at all the pager is hidden, and one dialog appears for each query that
		// failed. If both succeed with nothing found, no dialog appears.
		if (driverItems.size() == 0 && trainmanItems.size() == 0) {
			mHandler.post(new Runnable() {
				public void run() {
					viewPager.setVisibility(View.INVISIBLE);
					pageText.setVisibility(View.INVISIBLE);
					if (nRet != 0) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						new AlertDialog.Builder(CapturePreviewActivity.this)
								.setMessage(
										getString(R.string.surch_driver)
												+ getString(driverErrorRes))
								.setPositiveButton(R.string.confirm, null)
								.show();
					}

					if (nRet1 != 0) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						new AlertDialog.Builder(CapturePreviewActivity.this)
								.setMessage(
										getString(R.string.surch_trainman)
												+ getString(trainmanErrorRes))
								.setPositiveButton(R.string.confirm, null)
								.show();
					}
				}
			});
		} else {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			// The parallel lists are emptied before they are rebuilt, so index i in each list
			// again refers to item i.
			driverBitmaps.clear();
			trainmanBitmaps.clear();
			viewList.clear();
			driverViews.clear();
			trainmanViews.clear();
			mHandler.post(new Runnable() {
				public void run() {
					viewPager.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			});

			// Each driver gets a page view and exactly one bitmap slot. An empty photo string
			// stores null, which getView shows as the default person image.
			for (int i = 0; i < driverItems.size(); i++) {
				DriverItem driverItem = (DriverItem) driverItems.get(i);
				View child = View.inflate(this, R.layout.simple_info, null);
				driverViews.add(child);
				String photoString = driverItem.getPhoto();
				if ("".equals(photoString)) {
					driverBitmaps.add(i, null);
				} else {
					loadPhtot(photoString, i, driverBitmaps, "driver");
				}
			}
			for (int i = 0; i < trainmanItems.size(); i++) {
				TrainmanItem trainmanItem = (TrainmanItem) trainmanItems.get(i);
				View child = View.inflate(this, R.layout.simple_info, null);
				trainmanViews.add(child);
				String photoString = trainmanItem.getPhoto();
				if ("".equals(photoString)) {
					trainmanBitmaps.add(i, null);
				} else {
					loadPhtot(photoString, i, trainmanBitmaps, "trainman");
				}
			}
			// Pages are assembled only after every photo download above has finished, and then on
			// the UI thread.
			mHandler.post(new Runnable() {
				public void run() {
					getView();
					if (nRet != 0) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						new AlertDialog.Builder(CapturePreviewActivity.this)
								.setMessage(
										getString(R.string.surch_driver)
												+ getString(driverErrorRes))
								.setPositiveButton(R.string.confirm, null)
								.show();
					}

					if (nRet1 != 0) {
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						new AlertDialog.Builder(CapturePreviewActivity.this)
								.setMessage(
										getString(R.string.surch_trainman)
												+ getString(trainmanErrorRes))
								.setPositiveButton(R.string.confirm, null)
								.show();
					}

				}
			});
		}

	}

	/**
	 * Builds the pager pages from the parallel lists and installs a new adapter. It must run on
	 * the UI thread after getInfo has filled them.
	 */
	private void getView() {
		LayoutInflater mInflater = getLayoutInflater();
		// A blank page at each end acts as a bumper: setAdpater's listener jumps back whenever one
		// of them is selected.
		viewList.add(mInflater.inflate(R.layout.kview, null));
		for (int i = 0; i < driverItems.size(); i++) {
			final DriverItem driverItem = (DriverItem) driverItems.get(i);

			((TextView) driverViews.get(i).findViewById(R.id.name_text))
					.setText(R.string.dname);
			TextView name = (TextView) driverViews.get(i).findViewById(R.id.name);
			name.setText(driverItem.getName());

			final TextView phone = (TextView) driverViews.get(i).findViewById(
					R.id.phone);

			phone.setText(driverItem.getPhone());
			ImageButton phoneButton = (ImageButton) driverViews.get(i)
					.findViewById(R.id.phone_button);
			// Places a call with the number shown in the row, read when the button is tapped.
			phoneButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String telNum = phone.getText().toString();
					Intent intent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + telNum));
					startActivity(intent);
				}

			});

			ImageView photo = (ImageView) driverViews.get(i).findViewById(
					R.id.photo);

			// A null slot means no photo or a failed download, so the default person drawable is
			// used.
			if (driverBitmaps.get(i) == null) {
				photo.setBackgroundResource(R.drawable.person);
			} else {
				photo.setImageBitmap(driverBitmaps.get(i));
			}
			viewList.add(driverViews.get(i));
		}
		for (int i = 0; i < trainmanItems.size(); i++) {
			final TrainmanItem trainmanItem = (TrainmanItem) trainmanItems
					.get(i);

			((TextView) trainmanViews.get(i).findViewById(R.id.name_text))
					.setText(R.string.tname);
			TextView name = (TextView) trainmanViews.get(i).findViewById(R.id.name);
			name.setText(trainmanItem.getName());

			final TextView phone = (TextView) trainmanViews.get(i).findViewById(
					R.id.phone);
			phone.setText(trainmanItem.getPhone());
			ImageButton phoneButton = (ImageButton) trainmanViews.get(i)
					.findViewById(R.id.phone_button);
			phoneButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String telNum = phone.getText().toString();
					Intent intent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + telNum));
					startActivity(intent);
				}

			});

			ImageView photo = (ImageView) trainmanViews.get(i).findViewById(
					R.id.photo);

			if (trainmanBitmaps.get(i) == null) {
				photo.setBackgroundResource(R.drawable.person);
			} else {
				photo.setImageBitmap(trainmanBitmaps.get(i));
			}
			viewList.add(trainmanViews.get(i));
		}
		viewList.add(mInflater.inflate(R.layout.kview, null));
		// The count leaves out the two blank pages. Example: 2 drivers and 1 trainman give 5 views
		// and the text "1/3".
		pageText.setText("1/" + (viewList.size() - 2));
		viewPagerAdapter = new AwesomePagerAdapter();
		viewPager.setAdapter(viewPagerAdapter);
		setAdpater(viewList, viewPager, pageText);

	}

	/**
	 * Opens on page 1, the first real page, and keeps the user off the two blank end pages while
	 * updating the page counter.
	 */
	public void setAdpater(final List<View> listView, final ViewPager viewPager, final TextView textView) {

		viewPager.setCurrentItem(1);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Example with 5 views: selecting 0 jumps to page 1 and shows "1/3", selecting 4
				// jumps back to 3 and shows "3/3", and pages 1 to 3 show their own number.
				if (position == 0) {
					viewPager.setCurrentItem(position + 1);
					textView.setText(position + 1 + "/" + (listView.size() - 2));
				} else if (position == (listView.size() - 1)) {
					viewPager.setCurrentItem(position - 1);
					textView.setText(position - 1 + "/" + (listView.size() - 2));
				} else {
					textView.setText(position + "/" + (listView.size() - 2));
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page from the current
		// viewList.
		viewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Downloads one photo over HTTP on the calling thread and always adds exactly one entry at
	 * index i: the bitmap, or null after any failure.
	 */
	public void loadPhtot(final String photoUrl, final int i,
			final List<Bitmap> bitmaps, String type) {
		String photoString = "http://" + mIp + ":" + port + "/dss/photo/" + type + "/" + photoUrl;
		Bitmap mBitmapS = null;
		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			URL url = new URL(photoString);
			URLConnection connection = null;
			connection = url.openConnection();
			connection.connect();
			is = connection.getInputStream();
			byte buffer[] = readStream(is);
			// Responses over 1024 * 1024 = 1048576 bytes are decoded with inSampleSize 10 to keep
			// the bitmap small; smaller ones are decoded at full size.
			if (buffer.length > 1024 * 1024) {
				options.inSampleSize = 10;
			}
			mBitmapS = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Running out of memory while decoding is caught here too, so the slot is filled with
			// null like the other failures.
			Log.d("outofmemory", "outofmemory");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// getInfo calls this with i rising by one and adds one entry for every index, so add(i,
		// ...) always appends at the end.
		bitmaps.add(i, mBitmapS);
	}

	/**
	 * Reads the whole stream in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	private byte[] readStream(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int len = -1;
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		outputStream.close();
		inputStream.close();
		return outputStream.toByteArray();
	}

	/**
	 * Returns true while channel index is requesting, waiting for its picture or being saved. The
	 * index must have a states entry.
	 */
	public boolean checkStates(int index) {
		int state = states.get(index);
		return state == REQUESTING || state == WAITTING || state == SAVEING;
	}

	/**
	 * Fills the popup's list with the department tree and handles taps: an online device row
	 * (level 1) selects that device, and other rows expand or collapse.
	 */
	public void InitDeviceData(View view) {
		mTreeList = (ListView) view.findViewById(R.id.popuListTree);
		Department rootD = DHClientManager.getCMSClientSingleInstance()
				.getMDepartments();
		// With no department tree, both clients' listeners are cleared. The adapter is still built
		// over whatever deportmentsList already holds.
		if (rootD == null) {
			DHClientManager.getDMSClientSingleInstance().setNetEventListener(
					null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(
					null);
		} else {
			getChannelByDepart(rootD);
		}
		// The adapter shows deportmentsList, the rows currently visible; devicesList holds every
		// node that can be expanded into view.
		treeViewAdapter = new TreeViewAdapter(this,
				R.layout.popuwindow_changel_item, deportmentsList);
		mTreeList.setAdapter(treeViewAdapter);
		mTreeList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View itemView,
					int position, long itemId) {
				// Offline devices are neither selected nor expanded, since the expand branch below
				// also requires getIsOnline() == 1.
				if (deportmentsList.get(position).getLevel() == 1 && deportmentsList.get(position).getIsOnline() == 1) {

					deviceId = deportmentsList.get(position).getId();
					int index = 0;
					channelNames.clear();
					currentPage = 1;
					// Every channel starts over, so no state of the last device outlives its
					// pictures, which are cleared below.
					for (int i = 0; i < MAX_CHN_COUNT; i++) {
						states.put(i, NULL);
					}
					// Index 0 is skipped; it always holds the first department added by
					// getChannelByDepart. Children are numbered in list order, e.g. a device with
					// 3 channels fills names 0 to 2 and leaves window 3 without a caption.
					for (int i = 1; i <= devicesList.size() - 1; i++) {
						ListElement elements = devicesList.get(i);
						String p = elements.getParent();
						String pId = deportmentsList.get(position).getId();
						if (p != null && p.equals(pId)) {
							channelNames.put(index, elements.getOutlineTitle());
							states.put(index, NULL);
							index++;

						}
					}
					hidePopWindow();
					// Called from onItemClick, which is already on the UI thread, so runOnUiThread
					// runs this at once.
					runOnUiThread(new Runnable() {
						public void run() {
							for (int i = 0; i < WINDOWCOUNT; i++) {
								windows[i].perviewTextView.setVisibility(View.VISIBLE);
								if (channelNames.get(i) != null) {
									windows[i].perviewTextView.setText(channelNames.get(i));
								} else {
									windows[i].perviewTextView.setText(null);
								}
								if (i == currentChooseId) {
									windows[i].choose();
								} else {
									windows[i].unChoose();
								}

							}
						}
					});
					// Old pictures and bus-info pages belonged to the previous device, so saves
					// and menu item 4 start over for the new one.
					datas.clear();
					if (viewList != null) {
						viewList.clear();
					}

				} else if (deportmentsList.get(position).isExpanded()) {
					// Collapsing removes the rows that follow, stopping at the first row whose
					// level is not deeper than this one, so only its own subtree disappears.
					deportmentsList.get(position).setExpanded(false);
					ListElement inElement = deportmentsList.get(position);
					ArrayList<ListElement> temp = new ArrayList<ListElement>();

					for (int i = position + 1; (i < deportmentsList.size())
							&& (inElement.getLevel() < deportmentsList.get(i)
									.getLevel()); i++) {
						temp.add(deportmentsList.get(i));
					}
					deportmentsList.removeAll(temp);
					treeViewAdapter.notifyDataSetChanged();

				} else if (deportmentsList.get(position).getIsOnline() == 1) {
					// Each child is given level parent + 1 and starts collapsed. Because the
					// children are inserted at position + 1 in reverse order, they end up in their
					// devicesList order.
					deportmentsList.get(position).setExpanded(true);
					int position_level = deportmentsList.get(position)
							.getLevel();
					int nextlevel = position_level + 1;
					int action = 1;
					// children are walked backwards and each one is inserted right below the parent
					for (int i = devicesList.size() - 1; i > 0; i--) {
						ListElement elements = devicesList.get(i);
						String p = elements.getParent();
						String pId = deportmentsList.get(position).getId();
						if (p != null && p.equals(pId)) {
							elements.setLevel(nextlevel);
							elements.setExpanded(false);
							deportmentsList.add(position + action, elements);
						}
					}
					treeViewAdapter.notifyDataSetChanged();
				}

			}

		});

	}

	/**
	 * Flattens a department tree depth first into devicesList (departments, devices and channels)
	 * and deportmentsList (departments only). tempMap skips ids already added, so opening the
	 * popup again adds only new nodes.
	 */
	private void getChannelByDepart(Department rootD) {
		Stack<Device> devices = rootD.getDevice();
		int len = devices.size();
		int level = 0;
		// A department is listed only if it has devices directly under it. Every department gets
		// level 0, whatever its depth.
		if (len > 0 && !tempMap.containsKey(rootD.getId())) {
			ListElement deparment = new ListElement(rootD.getId(), null,
					rootD.getName(), false, true, null, level, false, 1);

			deportmentsList.add(deparment);
			devicesList.add(deparment);
			tempMap.put(rootD.getId(), 1);
		}
		for (int i = 0; i < len; i++) {
			Device device = devices.get(i);
			Stack<Channel> channels = device.getChannel();
			int clen = channels.size();
			boolean hasChannel = false;
			if (clen > 0) {
				hasChannel = true;
			}

			// 2 is kept when DeviceStatus has no entry for this device. Rows are treated as online
			// only when the value is 1.
			int s = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				Iterator<Entry<String, Integer>> iter = DeviceStatus.getInstance().devicesStatus.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Entry<String, Integer> entry = iter.next();
					if (entry.getKey().equals(device.getId())) {
						if (s != entry.getValue()) {
							s = entry.getValue();
						}
					}
				}
			}
			if (!tempMap.containsKey(device.getId())) {
				// Devices reporting a channel count of zero are left out of the tree, though their
				// channels below may still be added.
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(), null,
							device.getTitle(), true, hasChannel, rootD.getId(),
							level + 1, false, s);

					devicesList.add(deviceEle);
					tempMap.put(device.getId(), 1);
				}
			}

			for (int j = 0; j < clen; j++) {
				Channel channel = channels.get(j);
				// Channels are listed at level 2 with the device as parent and are always online.
				if (!tempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(),
							channel.getNum(), channel.getTitle(), true, false,
							device.getId(), level + 2, false, 1);

					devicesList.add(channelEle);
					tempMap.put(channel.getId(), 1);
				}
			}

		}
		// Sub-departments are walked after this department's own devices, so their rows follow in
		// devicesList.
		Stack<Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart(otherDs.get(j));
			}
		}

	}

	/**
	 * Filled in onCreate with one Event per channel.
	 */
	private List<Event> m_lstChnEvent = new ArrayList<Event>();

	/**
	 * One map per icon, whose "itemImage" value binds to menu_item_image in each grid cell, so the
	 * cell order follows the array.
	 */
	private SimpleAdapter getGridAdapter(Context context,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imageResourceArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(context, data,
				R.layout.menuitem_one, new String[] { "itemImage" },
				new int[] { R.id.menu_item_image });
	}

	@Override
	protected void onDestroy() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity with RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, null);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers again on return so both clients report to this activity. A RESULT_CANCELED child,
	 * like the one disconnect leaves, finishes this activity as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sizes one window for the orientation in isPortrait. Example in portrait at width 720: a
	 * normal window has a 358x358 image inside a 360x380 frame, and full screen gives 718x738
	 * inside 720x760.
	 */
	private void resertSurfaceViewSize(RelativeLayout previewBack,
			ImageView previewImageView) {
		if (isPortrait) {
			if (isFullScreen) {
				previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(h_previewWidth * 2 + 2,
						h_previewHeight * 2 - textViewHeight + 2));
				previewBack.setLayoutParams(new LinearLayout.LayoutParams(h_previewWidth * 2 + 4,
						h_previewHeight * 2 + 4));
			} else {
				previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(h_previewWidth,
						h_previewHeight - textViewHeight));
				previewBack.setLayoutParams(new LinearLayout.LayoutParams(h_previewWidth + 2,
						h_previewHeight + 2));
			}
		} else {
			if (isFullScreen) {
				previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(w_previewWidth * 2 + 2,
						w_previewHeight * 2 - textViewHeight + 2));
				previewBack.setLayoutParams(new LinearLayout.LayoutParams(w_previewWidth * 2 + 4,
						w_previewHeight * 2 + 4));
			} else {
				previewImageView.setLayoutParams(new RelativeLayout.LayoutParams(w_previewWidth,
						w_previewHeight - textViewHeight));
				previewBack.setLayoutParams(new LinearLayout.LayoutParams(w_previewWidth + 2,
						w_previewHeight + 2));
			}
		}
	}

	/**
	 * Recomputes nothing. It swaps the menu layout, moves an open popup and resizes the four
	 * windows from the sizes InitLocalData stored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWidthScreen();
			isPortrait = false;
			// In landscape the popup sits at the top, just left of the side menu: x = scerrnMax -
			// popup width - MENUHEIGHT.
			if (deviceListWindow != null && deviceListWindow.isShowing()) {
				deviceListWindow.update(scerrnMax - deviceListWindow.getWidth() - MENUHEIGHT, 0,
						deviceListWindow.getWidth(), height_w);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getHeightScreen();
			isPortrait = true;
			// In portrait the popup sits at the left edge, below the grid menu.
			if (deviceListWindow != null && deviceListWindow.isShowing()) {
				deviceListWindow.update(0, menuGrid.getHeight(),
						deviceListWindow.getWidth(), height_h);
			}
		}
		// isPortrait is already updated above, and resertSurfaceViewSize reads it, so this loop
		// must stay after those assignments.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			resertSurfaceViewSize(windows[i].previewBack, windows[i].previewImageView);
		}
	}

	/**
	 * Landscape layout: only the side menu is shown, and any bus-info view is closed.
	 */
	public void getWidthScreen() {
		title.setVisibility(View.GONE);
		menuGrid.setVisibility(View.GONE);
		landMenu.setVisibility(View.VISIBLE);
		busInfo.setVisibility(View.GONE);
	}

	/**
	 * Portrait layout: the title and grid menu are shown, and the side menu and bus info are
	 * hidden.
	 */
	public void getHeightScreen() {
		title.setVisibility(View.VISIBLE);
		menuGrid.setVisibility(View.VISIBLE);
		landMenu.setVisibility(View.GONE);
		busInfo.setVisibility(View.GONE);
	}

	/**
	 * One preview cell: its frame, image and caption, plus whether the image currently shows a
	 * captured picture.
	 */
	class windows {
		public RelativeLayout previewBack;
		public ImageView previewImageView;
		public TextView perviewTextView;
		public boolean isCapture;

		public void Init(View v) {
			previewBack = (RelativeLayout) v;
			previewImageView = ((ImageView) v.findViewById(R.id.capture_preview));
			resertSurfaceViewSize(previewBack, previewImageView);

			// Every gesture callback returns false, so the detector leaves the touch unhandled and
			// the click listener below can still fire.
			mGestureListener listener = new mGestureListener();
			mGestureDetectorClass detector = new mGestureDetectorClass(
					CapturePreviewActivity.this, listener);
			mDoubleTapListener douListener = new mDoubleTapListener();
			detector.setOnDoubleTapListener(douListener);
			previewImageView.setOnTouchListener(detector);
			previewImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					windows.this.previewClick(v);
				}

			});
			perviewTextView = ((TextView) v.findViewById(R.id.capture_text));

			// A new window shows no picture and starts unselected. initPreview selects window 0
			// afterwards.
			isCapture = false;
			unChoose();
		}

		/**
		 * Moves the selection to the tapped window. Tapping the window that is already selected
		 * only sets isChoose.
		 */
		public void previewClick(View v) {
			if (v == windows[currentChooseId].previewImageView) {
				isChoose = true;
			} else {
				isChoose = false;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (v == windows[i].previewImageView) {
						if (i != currentChooseId) {
							// A captured window keeps its picture and only its border turns gray.
							// An uncaptured one also gets the unselected placeholder.
							if (windows[currentChooseId].isCapture) {
								windows[currentChooseId].previewBack
										.setBackgroundColor(mSurfaceBackUnChooseColor);
							} else {
								windows[currentChooseId].previewBack
										.setBackgroundColor(mSurfaceBackUnChooseColor);
								windows[currentChooseId].previewImageView
										.setBackgroundResource(R.drawable.dh_select_channel_n);
							}
							currentChooseId = i;
							if (windows[currentChooseId].isCapture) {
								windows[currentChooseId].previewBack
										.setBackgroundColor(mSurfaceBackChooseColor);
							} else {
								windows[currentChooseId].previewBack
										.setBackgroundColor(mSurfaceBackChooseColor);
								windows[currentChooseId].previewImageView
										.setBackgroundResource(R.drawable.dh_select_channel_h);
							}
							break;
						}
					}
				}
			}
		}

		/**
		 * Green border and the selected placeholder. Used when a window gets the selection without
		 * a picture to keep.
		 */
		public void choose() {
			previewBack.setBackgroundColor(mSurfaceBackChooseColor);
			previewImageView
					.setBackgroundResource(R.drawable.dh_select_channel_h);
		}

		public void unChoose() {
			previewBack.setBackgroundColor(mSurfaceBackUnChooseColor);
			previewImageView
					.setBackgroundResource(R.drawable.dh_select_channel_n);
		}
	}

	/**
	 * Double tap toggles full screen for the selected window.
	 */
	private class mDoubleTapListener implements OnDoubleTapListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Leaving full screen resizes all four windows back to normal and shows them again.
			if (isFullScreen) {
				isFullScreen = false;
				for (int i = 0; i < 4; i++) {
					resertSurfaceViewSize(windows[i].previewBack,
							windows[i].previewImageView);
					windows[i].previewBack.setVisibility(View.VISIBLE);
					windows[i].previewImageView.setVisibility(View.VISIBLE);
				}
			} else {
				// isFullScreen is set before resizing, so resertSurfaceViewSize uses the doubled
				// size; the other three windows are set to GONE.
				isFullScreen = true;
				resertSurfaceViewSize(windows[currentChooseId].previewBack,
						windows[currentChooseId].previewImageView);
				for (int i = 0; i < 4; i++) {
					if (i != currentChooseId) {
						windows[i].previewBack.setVisibility(View.GONE);
						windows[i].previewImageView.setVisibility(View.GONE);
					}
				}
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

	}

	private class mGestureListener implements OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	/**
	 * Serves as both the gesture detector and the windows' touch listener.
	 */
	private class mGestureDetectorClass extends GestureDetector implements OnTouchListener {

		public mGestureDetectorClass(Context context, OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only single-pointer events reach the detector. Multi-touch events are returned
			// unhandled.
			if (event.getPointerCount() <= 1) {
				return onTouchEvent(event);
			} else {
				return false;
			}
		}

		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	/**
	 * Pages come straight from viewList.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so a rebuilt
		 * viewList is shown in full.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Called by a client on disconnect. Unless the activity is already finishing, it closes the
	 * progress dialog and posts a non-cancelable notice to the UI thread.
	 */
	@Override
	public int disconnect() {
		if (!this.isFinishing()) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			///////和线程通信。
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(CapturePreviewActivity.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Confirming stops both clients reporting here and
											// finishes with RESULT_CANCELED, which the caller's
											// onActivityResult can act on.
											DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
											DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
											setResult(RESULT_CANCELED, null);
											finish();
										}
									}).show();
				}

			});
		}
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {
	}

	/**
	 * Stores the picture for channelNum and wakes the thread waiting for it.
	 */
	@Override
	public void pictureData(String deviceID, int channelNum, ByteBuffer data) {
		// array() returns the buffer's backing array itself, so it needs a buffer that has one.
		byte[] bytes = data.array();
		// The bytes are stored before the notify below, so a woken capture thread finds them in
		// datas.
		datas.put(channelNum, bytes);
		if (flag == 0) {
			Log.d("pic", "rep:" + channelNum);
			// Taking the Event's lock means this waits until the capture thread has entered wait,
			// so its notify is not lost.
			synchronized (m_lstChnEvent.get(channelNum)) {
				m_lstChnEvent.get(channelNum).bSet = true;
				m_lstChnEvent.get(channelNum).notify();
			}
		}
	}

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long Latidude) {
	}

	/**
	 * Shows deportmentsList as an indented tree with expand icons for departments and online or
	 * offline icons for devices.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.micon;
		private int mIconExpand = R.drawable.icon_choose;

		public TreeViewAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is the number of visible tree
		 * elements.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reads the field directly, so a change to deportmentsList shows up after
			// notifyDataSetChanged.
			return deportmentsList.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.popuwindow_changel_item, null);

				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView
						.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.changel_icon);

				holder.textTitle = (TextView) convertView
						.findViewById(R.id.changel_item_desc);
				holder.chooseIcon = (ImageView) convertView
						.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A reused row may have had its expand icon hidden, so it is made visible again before
			// the row type is checked.
			convertView.setVisibility(View.VISIBLE);
			holder.Expandicon.setVisibility(View.VISIBLE);

			ListElement l = deportmentsList.get(position);
			int level = l.getLevel();
			// Indents 35 pixels per level, e.g. level 2 gets a left padding of 70.
			holder.Expandicon.setPadding(35 * level, holder.Expandicon
					.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
			holder.textTitle.setText(deportmentsList.get(position).getOutlineTitle());
			// Rows without a parent are departments: they get the department icon and an expand or
			// collapse arrow.
			if (!l.isMhasParent()) {
				holder.deviceIcon
						.setBackgroundResource(R.drawable.dss_department);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);

				} else {
					holder.Expandicon.setImageResource(mIconExpand);

				}
			} else {
				// Rows with both a parent and children get an online or offline icon from
				// getIsOnline, and the arrow is hidden.
				if (l.isMhasChild()) {
					if (l.getIsOnline() == 1) {
						holder.deviceIcon
								.setBackgroundResource(R.drawable.dss_main_normal);
					} else {
						holder.deviceIcon
								.setBackgroundResource(R.drawable.dss_main_down);
					}
					holder.Expandicon.setVisibility(View.INVISIBLE);
				}

			}
			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon;
			ImageView deviceIcon;
			TextView textTitle;
			ImageView chooseIcon;
		}
	}

	/**
	 * Visible rows in display order, and the list the adapter and the click handler index by
	 * position.
	 */
	private ArrayList<ListElement> deportmentsList = new ArrayList<ListElement>();
	/**
	 * Every node found so far, in depth-first order. Selection and expansion find a row's children
	 * here by parent id.
	 */
	private ArrayList<ListElement> devicesList = new ArrayList<ListElement>();
	/**
	 * Ids already added to the lists. The lists and this map are kept while the activity lives, so
	 * entries are never added twice.
	 */
	private HashMap<String, Integer> tempMap = new HashMap<String, Integer>();

	/**
	 * Recreated by InitDeviceData whenever the popup opens, and set to null when it closes.
	 */
	private TreeViewAdapter treeViewAdapter = null;

	private ListView mTreeList;

}
