/*
 * Shows a vehicle's position on a map page loaded from the app's assets into a WebView, and
 * recenters it as GPS alarm messages arrive for the device picked from a popup tree. onCreate
 * registers this activity as network and GPS-alarm listener, restores the last saved center and
 * builds a three-button menu. Menu item 0 opens a popup whose rows getChannelByDepart builds from
 * the client's department tree into deportmentsList and devicesList, and whose rows
 * InitDeviceData's click handler expands or collapses in place. Selecting an online device sets
 * mDeviceID, which onAlarmMessage then matches to update carSpeed, save the center and move the
 * map on the UI thread through mHandler.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IAlarmListener;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DeviceStatus;
import com.dh.mm.android.utilty.gps.GPSErrorCorrect;

import dh.android.protocol.dssprotocol.DHCFLDeviceAlarmRequest;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Serves as both the connection listener and the GPS alarm listener for the shared clients;
 * callbacks that touch views are posted through mHandler.
 */
public class WebMapViewActivity extends Activity implements NetEventListener,
		IAlarmListener {

	private LinearLayout speedLayout;
	/**
	 * True while the speed panel is visible; only menu item 1 toggles it.
	 */
	private boolean isShow = false;
	private WebView webView;
	private String mDeviceID = null;
	/**
	 * Lets onPageFinished apply the saved center once; later page loads do not recenter.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Rounded speed text from the latest matching GPS message; it stays empty until one arrives,
	 * which keeps the speed panel hidden.
	 */
	private String carSpeed = "";
	private TextView speedTextView;
	/**
	 * Saved JavaScript call that restores the previous center; it defaults to center(0,0) when
	 * nothing was stored.
	 */
	private String centerURL;
	private PopupWindow deviceListWindow;
	private boolean isPortrait = true;
	/**
	 * height_h holds half the longer screen side and height_w half the shorter, used as popup
	 * heights; e.g. 480x800 gives 400 and 240.
	 */
	private int height_h;
	private int height_w;
	private ListView mTreeList;
	private GridView menu;
	private RelativeLayout title;
	/**
	 * Rows currently shown in the popup, in display order; expansion inserts into it, collapse
	 * removes from it, and it persists between popups.
	 */
	private ArrayList<ListElement> deportmentsList = new ArrayList<ListElement>();
	/**
	 * Every department, device and channel element collected from the tree, the pool from which
	 * expansion picks children by parent id.
	 */
	private ArrayList<ListElement> devicesList = new ArrayList<ListElement>();
	/**
	 * Used as a set of ids already turned into elements (values are always 1), so rebuilding the
	 * tree on each popup adds nothing twice.
	 */
	private HashMap<String, Integer> tempMap = new HashMap<String, Integer>();

	/**
	 * Non-null only while a popup exists; cleared on dismiss.
	 */
	private TreeViewAdapter treeViewAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webmapview);
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getDMSClientSingleInstance().addAlarmListener(DHCFLDeviceAlarmRequest.ALARM_TYPE_GPS, this);
		// 读取上次保存的地图中心位置
		SharedPreferences settings = getSharedPreferences("dss_config",
				MODE_PRIVATE);
		centerURL = settings.getString("url", "javascript:center(0,0)");
		initTitle();
		speedTextView = (TextView) findViewById(R.id.web_car_speed);
		speedLayout = (LinearLayout) findViewById(R.id.web_car_speed_layout);
		menu = (GridView) this.findViewById(R.id.webMap_menu);
		// Grid positions follow menuImage order, so the switch below maps 0 to the device list, 1
		// to the speed panel and 2 to the detail screen.
		menu.setAdapter(getGridAdapter(this, menuImage));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					showDeviceListPopWindow(view);
					break;
				case 1:
					if (isShow) {
						speedLayout.setVisibility(View.GONE);
						isShow = false;
					} else {
						// Without a received speed the panel stays hidden and isShow stays false,
						// so the next tap tries again.
						if (!carSpeed.equals("")) {
							speedLayout.setVisibility(View.VISIBLE);
							speedTextView.setText(getString(R.string.currentspeed)
									+ carSpeed + "km/h");
							isShow = true;
						}
					}
					break;
				case 2:
					// The detail screen needs a selected device; until one is picked from the
					// popup, a tap only shows a toast.
					if (mDeviceID == null) {
						Toast.makeText(WebMapViewActivity.this,
								getString(R.string.openDevice), 2000).show();
						return;
					}
					Intent intent = new Intent();
					intent.setClass(WebMapViewActivity.this,
							BusInfoActivity.class);
					intent.putExtra("deviceID", mDeviceID);
					intent.putExtra("type", 0);
					// The request code is not checked on return; any RESULT_CANCELED from the
					// child is handled the same way.
					startActivityForResult(intent, 2);
				default:
					break;
				}
			}
		});
		webView = (WebView) this.findViewById(R.id.web_mapView);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The center call is JavaScript run against the loaded page, so it waits for the
				// first onPageFinished.
				if (isFirstLoad) {
					webView.loadUrl(centerURL);
				}
				isFirstLoad = false;
			}
		});

		String MAP_URL = "file:///android_asset/simple-android-map.html";
		webView.loadUrl(MAP_URL);

		// Orientation at start sets both half heights and decides whether title and menu show;
		// e.g. an 800x480 display gives height_w 240 and height_h 400 and hides them.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		if (screenWidth > screenHeight) {
			height_w = screenHeight / 2;
			height_h = screenWidth / 2;
			isPortrait = false;
			getWidthScreen();
		} else {
			height_w = screenWidth / 2;
			height_h = screenHeight / 2;
			isPortrait = true;
			getHeightScreen();
		}
	}

	
	/**
	 * Must run before getWidthScreen or getHeightScreen, which use the title field it sets.
	 */
	public void initTitle() {
		title = (RelativeLayout) findViewById(R.id.webMap_titie);
		TextView tvTitle = (TextView) title.findViewById(R.id.title_center);
		tvTitle.setText(R.string.busLocation);
		Button buttonBack = (Button) title.findViewById(R.id.title_left);
		buttonBack.setVisibility(View.GONE);
	}

	@Override
	// 在子activity完成后的调用
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 重新注册本界面的监听
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getDMSClientSingleInstance().addAlarmListener(DHCFLDeviceAlarmRequest.ALARM_TYPE_GPS, this);
		super.onActivityResult(requestCode, resultCode, data);
		// This activity also sets RESULT_CANCELED when the connection drops, so a
		// cancelled child closes this screen too.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Only the alarm listener is removed here; the net event listeners are left as they are.
		DHClientManager.getDMSClientSingleInstance().removeAlarmListener(DHCFLDeviceAlarmRequest.ALARM_TYPE_GPS, this);
		super.onDestroy();
	}

	// 显示设备树列表
	private void showDeviceListPopWindow(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View deviceView = inflater.inflate(R.layout.popuwindow_list, null);
		// The list gets its rows and adapter before the window is created.
		InitDeviceData(deviceView);
		int height;
		if (deviceListWindow != null) {
			deviceListWindow = null;
		}
		// Portrait uses the longer half and landscape the shorter, so the popup covers half the
		// screen height in both cases.
		if (isPortrait) {
			height = height_h;
		} else {
			height = height_w;
		}

		deviceListWindow = new PopupWindow(deviceView, 350, height);
		// A background drawable combined with setFocusable lets a touch outside or the back key
		// dismiss the popup.
		deviceListWindow.setBackgroundDrawable(new BitmapDrawable());
		deviceListWindow.setFocusable(true);
		deviceListWindow.update();
		deviceListWindow.showAsDropDown(v);
		deviceListWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// The next InitDeviceData builds a fresh adapter.
						treeViewAdapter = null;
					}
				});
	}

	public void InitDeviceData(View view) {
		mTreeList = (ListView) view.findViewById(R.id.popuListTree);

		DHCFLGetFileResponse.Department rootD = DHClientManager
				.getCMSClientSingleInstance().getMDepartments();
		// Without a department tree the listeners are detached, and the list keeps whatever rows
		// it already holds, possibly none.
		if (rootD == null) {
			DHClientManager.getDMSClientSingleInstance()
					.setNetEventListener(null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(
					null);
		} else {
			getChannelByDepart(rootD);
		}

		treeViewAdapter = new TreeViewAdapter(this,
				R.layout.popuwindow_changel_item, deportmentsList);
		mTreeList.setAdapter(treeViewAdapter);
		mTreeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Level-1 rows are devices; an online one (status 1) becomes the tracked device
				// and closes the popup.
				if (deportmentsList.get(position).getLevel() == 1
						&& deportmentsList.get(position).getIsOnline() == 1) {
					mDeviceID = deportmentsList.get(position).getId();
					hidePopWindow();
				} else {
					if (deportmentsList.get(position).isExpanded()) {
						deportmentsList.get(position).setExpanded(false);
						ListElement deviceElement = deportmentsList
								.get(position);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						// Collapse removes the run of deeper rows right after this one; e.g. a
						// department at position 0, devices at 1 to 3 and another department at 4
						// loses rows 1 to 3.
						int i = position + 1;
						for (; i < deportmentsList.size(); i++) {
							if (deviceElement.getLevel() < deportmentsList.get(
									i).getLevel()) {
								temp.add(deportmentsList.get(i));
							} else {
								break;
							}
						}
						deportmentsList.removeAll(temp);

						treeViewAdapter.notifyDataSetChanged();
						return;
					} else if (deportmentsList.get(position).getIsOnline() == 1) {
						deportmentsList.get(position).setExpanded(true);
						int level = deportmentsList.get(position).getLevel();
						int nextLevel = level + 1;
						// Each element whose parent id matches gets the next level and is inserted
						// directly after the row; walking backwards keeps the inserted rows in
						// devicesList order.
						for (int i = devicesList.size() - 1; i > 0; i--) {
							int j = 1;
							ListElement deviceElement = devicesList.get(i);
							String p = deviceElement.getParent();
							String pId = deportmentsList.get(position).getId();
							if (p != null && p.equals(pId)) {
								deviceElement.setLevel(nextLevel);
								deviceElement.setExpanded(false);
								deportmentsList.add(position + j, deviceElement);
								j++;
							}
						}
						treeViewAdapter.notifyDataSetChanged();
						return;
					} else {
						return;
					}
				}
			}
		});
	}

	private  void hidePopWindow() {
		if (deviceListWindow != null && deviceListWindow.isShowing()) {
			deviceListWindow.dismiss();
		}
	}

	private void getChannelByDepart(DHCFLGetFileResponse.Department rootD) {
		// Recurses depth first through sub-departments; level restarts at 0 in each call, so
		// nested departments show at the same depth as their parent.
		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		int level = 0;
		// A department gets a row only if it owns devices and was not added before.
		if (len > 0 && !tempMap.containsKey(rootD.getId())) {
			ListElement deparment = new ListElement(rootD.getId(), null,
					rootD.getName(), false, true, null, level, false,
					1);
			deportmentsList.add(deparment);
			devicesList.add(deparment);
			tempMap.put(rootD.getId(), 1);

		}
		for (int i = 0; i < len; i++) {
			DHCFLGetFileResponse.Device device = devices.get(i);
			Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
			int clen = channels.size();
			boolean hasChannel = false;
			if (clen > 0) {
				hasChannel = true;
			}
			// Status defaults to 2 and takes the value stored for this device id in DeviceStatus,
			// read under that map's lock; elsewhere only 1 counts as online.
			int s = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				Iterator<Map.Entry<String, Integer>> iterator = DeviceStatus
						.getInstance().devicesStatus.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Integer> entry = iterator.next();
					if (entry.getKey().equals(device.getId())
							&& s != entry.getValue()) {
						s = entry.getValue();
					}
				}
			}
			// Devices reporting zero channels get no row, but their channels are still visited
			// below.
			if (!tempMap.containsKey(device.getId())
					&& device.getChannelCount() != 0) {
				ListElement deviceEle = new ListElement(device.getId(), null,
						device.getTitle(), true, hasChannel, rootD.getId(),
						level + 1, false, s);
				devicesList.add(deviceEle);
				tempMap.put(device.getId(), 1);
			}

			// 有儿子的话，就添加进去
			for (int j = 0; j < clen; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (!tempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(),
							channel.getNum(), channel.getTitle(), true, false,
							device.getId(), level + 2, false,
							1);
					devicesList.add(channelEle);
					tempMap.put(channel.getId(), 1);
				}
			}
		}
		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			for (int j = 0, oLen = otherDs.size(); j < oLen; j++) {
				getChannelByDepart(otherDs.get(j));
			}
		}
	}

	/**
	 * Array order fixes the grid positions handled in onCreate.
	 */
	private static final int[] menuImage = { R.drawable.open_list,
			R.drawable.simple_info, R.drawable.goto_info};

	/**
	 * Builds one map per image under the key itemImage, which the adapter binds to menu_item_image
	 * in each grid cell.
	 */
	private SimpleAdapter getGridAdapter(Context context, int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		int i = 0;
		for (; i < imageResourceArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(context, data,
				R.layout.menuitem_one, new String[] { "itemImage" },
				new int[] { R.id.menu_item_image });
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves with RESULT_OK, so only the disconnect dialog reports RESULT_CANCELED.
			setResult(RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private int screenWidth;
	private int screenHeight;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides title, menu and any open popup; portrait shows title and menu again but
		// does not reopen the popup, and height_w and height_h keep their start values.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWidthScreen();
			isPortrait = false;
			hidePopWindow();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getHeightScreen();
			isPortrait = true;
		}
	}

	public void getWidthScreen() {
		title.setVisibility(View.GONE);// 不显示title
		menu.setVisibility(View.GONE);// 不显示底部菜单
	}

	public void getHeightScreen() {
		title.setVisibility(View.VISIBLE);
		menu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAlarmMessage(String deviceID, int nMsgType,
			DHCFLDeviceAlarmRequest.AlarmMessage alarmMsg) {
		// A null message means no GPS data; handler message 1 shows the nogps toast on the UI
		// thread.
		if (alarmMsg == null) {
			mHandler.sendEmptyMessage(1);
		} else if (mDeviceID != null && mDeviceID.equals(deviceID)
				&& nMsgType == 8) {
			// Only type 8 messages for the selected device are used, and they are cast to
			// GPSAlarmMessage.
			DHCFLDeviceAlarmRequest.GPSAlarmMessage alarmMessage = (DHCFLDeviceAlarmRequest.GPSAlarmMessage) alarmMsg;
			// The raw value is divided by 1000 and multiplied by 1.852, the knots-to-km/h factor;
			// e.g. 10000 gives 18.52, shown as 19.
			double speed = alarmMessage.getSpeed() / 1000.0 * 1.852;
			// 取整显示
			carSpeed = new DecimalFormat("#0").format(speed);

			// Coordinates pass through GPSErrorCorrect before use; value1 is read as longitude and
			// value2 as latitude.
			GPSErrorCorrect.GPSValuePair gpsValuePair = GPSErrorCorrect.instance()
					.getCorrectlnglat(alarmMessage.getLongitude(),
							alarmMessage.getLatidude());

			double longitude = gpsValuePair.value1;
			double latidude = gpsValuePair.value2;

			// Live updates call centerAt, while the saved string calls center, which
			// onPageFinished replays on the next start.
			final String centerURL = "javascript:centerAt(" + latidude + ","
					+ longitude + ")";
			SharedPreferences settings = getSharedPreferences("dss_config",
					MODE_PRIVATE);
			final String URL = "javascript:center(" + latidude + ","
					+ longitude + ")";
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("url", URL);
			// commit writes synchronously on the thread running this callback.
			editor.commit();

			// 采用 javascript要到ui线程中去做，其他子线程无法加载ui，需通过post()等方法在ui线程中使其生效
			mHandler.post(new Runnable() {
				public void run() {
					speedTextView.setText(getString(R.string.currentspeed)
							+ carSpeed + "km/h");
					webView.loadUrl(centerURL);
				}
			});
		}
	}

	@Override
	public int disconnect() {
		// No dialog appears once the activity is finishing; the dialog is built on the UI thread
		// and cannot be cancelled, so confirm is the only way out.
		if (!this.isFinishing()) {
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(WebMapViewActivity.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua).setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Listeners are detached before finishing so no
											// further callbacks reach this activity.
											DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
											DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
											WebMapViewActivity.this.setResult(
													RESULT_CANCELED, null);
											WebMapViewActivity.this.finish();
										}
									}).show();
				}
			});

		}
		return 0;
	}

	@Override
	public int reconnect() {
		// Returns 0 like disconnect and does nothing else.
		return 0;
	}

	/**
	 * Created during activity construction on the UI thread, so posted runnables and the what==1
	 * toast run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(WebMapViewActivity.this, R.string.nogps, 1000)
						.show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * This, deviceGPS and pictureData are empty; position and speed come only through
	 * onAlarmMessage.
	 */
	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long Latidude) {
	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {
	}

	/**
	 * Reads deportmentsList directly for count and rows, so notifyDataSetChanged after editing
	 * that list refreshes the popup; getItem and getItemId both return the position.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private int mIconCollapse = R.drawable.micon;
		private int mIconExpand = R.drawable.icon_choose;
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return deportmentsList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused through a ViewHolder kept as the view's tag; row and expand-icon
			// visibility are reset first because a reused row keeps its last settings.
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

			convertView.setVisibility(View.VISIBLE);
			holder.Expandicon.setVisibility(View.VISIBLE);

			ListElement l = deportmentsList.get(position);
			int level = l.getLevel();
			// Indent is 35 pixels per level; e.g. a device at level 1 gets 35 pixels of left
			// padding.
			holder.Expandicon.setPadding(level * 35,
					holder.Expandicon.getPaddingTop(), 0,
					holder.Expandicon.getPaddingBottom());

			holder.textTitle.setText(deportmentsList.get(position)
					.getOutlineTitle());

			// Rows without a parent are departments and show the collapse or expand icon; rows
			// with both a parent and children are devices, with a normal or down icon by status
			// and no expand icon.
			if (!l.isMhasParent()) {
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_department);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
			} else if (l.isMhasChild()) {
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_main_normal);
				if (l.getIsOnline() != 1) {
					holder.deviceIcon.setBackgroundResource(R.drawable.dss_main_down);
				}
				holder.Expandicon.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView textTitle;
			ImageView Expandicon;
			ImageView deviceIcon;
			ImageView chooseIcon;
		}
	}
}
