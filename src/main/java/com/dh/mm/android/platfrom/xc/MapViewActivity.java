/*
 * Shows one vehicle's GPS position on a Google map and lets the user pick which vehicle to follow
 * from a department, device and channel tree in a popup. The tree is built recursively from the
 * CMS client's department data into devicesList, while deportmentsList holds only the rows on
 * screen, growing and shrinking as rows expand and collapse. Picking an online device sets
 * mDeviceID. GPS alarms for that device then arrive in onAlarmMessage, which converts speed and
 * coordinates and posts a marker update to the UI thread. The activity registers as network and
 * alarm listener on creation and again on return from a child, and a confirmed disconnect ends it
 * with RESULT_CANCELED.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IAlarmListener;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.gps.GPSErrorCorrect;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import dh.android.protocol.dssprotocol.DHCFLDeviceAlarmRequest;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MapViewActivity extends MapActivity implements  NetEventListener, IAlarmListener{

	private MapView mapView;
	private RelativeLayout title;
	/**
	 * Orientation as last seen, which decides whether the popup takes height_h or height_w.
	 */
	private boolean isPortrait=true;
	private LinearLayout menu;
	private LinearLayout buttonLayout;
	private LinearLayout speedLayout;
	private TextView speedTextView;
	/**
	 * True while the speed panel is visible; the info button toggles it.
	 */
	private boolean isShow=false;
	private MapController mc;
	private Drawable drawable;
	private MyItemizedOverlay itemizedOverlay;
	private List<Overlay> mapOverlays;
	/**
	 * Device whose GPS alarms move the marker; null until an online device is picked in the tree.
	 */
	private String mDeviceID=null;
	/**
	 * Last speed as a rounded km/h string; it stays empty until the first GPS fix, and while empty
	 * the speed panel will not open.
	 */
	private String carSpeed="";
	
	// elements currently shown in the tree list
	private ArrayList<ListElement> deportmentsList = new ArrayList<ListElement>();
	// all known departments, devices and channels
	private ArrayList<ListElement> devicesList = new ArrayList<ListElement>();
	/**
	 * Ids already turned into list elements; only the keys matter, so reopening the popup adds
	 * nothing twice.
	 */
	private HashMap<String, Integer> tempMap=new HashMap<String, Integer>();
	private TreeViewAdapter treeViewAdapter=null;
	private PopupWindow deviceListWindow;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Half of the larger screen side, measured once in getViewElement; the popup height in
	 * portrait.
	 */
	private int height_h;
	/**
	 * Half of the smaller screen side; the popup height in landscape.
	 */
	private int height_w;
	private ListView mTreeList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		// The same activity listens on both clients, so a disconnect from either one shows the
		// dialog in disconnect().
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getDMSClientSingleInstance().addAlarmListener(DHCFLDeviceAlarmRequest.ALARM_TYPE_GPS, this);
		
		getViewElement();
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(false);
		mapView.setSatellite(false);
		mapOverlays = mapView.getOverlays();
		drawable=this.getResources().getDrawable(R.drawable.map_icon);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		itemizedOverlay = new MyItemizedOverlay(drawable);
		// One overlay holds the car marker; each fix only replaces its item.
		mapOverlays.add(itemizedOverlay);
		mc=mapView.getController();
		mc.setZoom(15);
	}

	public void getViewElement(){
		initTitle();
		initMenu();
		speedTextView=(TextView) findViewById(R.id.car_speed);
		speedLayout=(LinearLayout) findViewById(R.id.car_speed_layout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonlayout);
		buttonLayout.bringToFront();
		Button satelite = (Button) findViewById(R.id.satelite_style);
		satelite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.setSatellite(true);
			}
		});
		Button mapButton = (Button) findViewById(R.id.map_style);
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.setSatellite(false);
			}
		});
		// Width and height reflect the orientation at start, so the comparison decides which half
		// goes where; 480x800 gives height_w 240 and height_h 400, and 800x480 gives the same
		// pair.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		if (screenWidth > screenHeight) {
			height_w = screenHeight / 2;
			height_h = screenWidth / 2; 
			isPortrait=false;
			getWidthScreen();
		} else {
			height_w = screenWidth / 2;
			height_h = screenHeight / 2; 	
			isPortrait=true;
			getHeightScreen();
		}
		
	}
	public void initTitle(){
		title=(RelativeLayout) findViewById(R.id.map_titie);
		((TextView) title.findViewById(R.id.title_center)).setText(R.string.busLocation);
		((Button) title.findViewById(R.id.title_left)).setVisibility(View.GONE);
	}
	
	public void initMenu(){
		menu=(LinearLayout) findViewById(R.id.map_menu);
		ImageButton list=(ImageButton) menu.findViewById(R.id.device_list);
		list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeviceListPopWindow(v);
			}
		});
		ImageButton simpleInfo=(ImageButton) menu.findViewById(R.id.car_info);
		simpleInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A first press shows the panel only once carSpeed holds a value; the next press
				// hides it.
				if(isShow){
					speedLayout.setVisibility(View.GONE);
					isShow=false;
				}else if(!carSpeed.equals("")){
					speedLayout.setVisibility(View.VISIBLE);
					speedTextView.setText(getString(R.string.currentspeed)+carSpeed+"km/h");
					isShow=true;
				}
			}
		});
		ImageButton carInfo=(ImageButton) menu.findViewById(R.id.car_info2);
		carInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bus details need a selected device, so without one only a toast is shown.
				if (mDeviceID == null) {
					Toast.makeText(MapViewActivity.this,
							getString(R.string.openDevice), 2000).show();
					return;
				}
				Intent intent2 = new Intent();
				intent2.setClass(MapViewActivity.this, BusInfoActivity.class);
				intent2.putExtra("deviceID", mDeviceID);
				intent2.putExtra("type", 0);
				// A RESULT_CANCELED answer from the child makes onActivityResult finish this
				// screen as well.
				startActivityForResult(intent2, 1);
			}
		});
	}
	
	/** Shows the device tree as a drop-down below the given view. */
	private void showDeviceListPopWindow(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View deviceView = inflater.inflate(R.layout.popuwindow_list, null);
		// The tree is filled before the window is built, so the list already holds rows when it
		// appears.
		InitDeviceData(deviceView);
		deviceListWindow = null;
		int height;
		// Portrait takes half the longer side and landscape half the shorter, so in either case
		// the list is half the current screen height.
		if(isPortrait){
			height=height_h;
		}else{
			height=height_w;
		}
		deviceListWindow = new PopupWindow(deviceView, 350, height);
		// a background is needed so that touches outside dismiss the window
		deviceListWindow.setBackgroundDrawable(new BitmapDrawable());
		deviceListWindow.setFocusable(true);
		deviceListWindow.update();
		deviceListWindow.showAsDropDown(v);
		deviceListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {	
			@Override
			public void onDismiss() {
				// Only the adapter is dropped; deportmentsList keeps its rows, so the next open
				// shows the same expanded state.
				treeViewAdapter=null;
			}
		});
				
	}
	/**
	 * Created together with the activity on the main thread, so messages and runnables sent from
	 * network callbacks run on the UI thread; message 1 reports a GPS alarm that came without
	 * data.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				Toast.makeText(MapViewActivity.this, R.string.nogps,1000).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	public void InitDeviceData(View view) {
		mTreeList = (ListView) view.findViewById(R.id.popuListTree);
		DHCFLGetFileResponse.Department rootD=DHClientManager.getCMSClientSingleInstance().getMDepartments();
		// Without department data the listeners are cleared and the list shows whatever rows it
		// already holds, possibly none.
		if (rootD==null) {
			DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		}else {
			getChannelByDepart(rootD);
		}
		
		treeViewAdapter=new TreeViewAdapter(this, R.layout.popuwindow_changel_item,deportmentsList);
		mTreeList.setAdapter(treeViewAdapter);
		mTreeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// an online device selects it and closes the list
				if (deportmentsList.get(position).getLevel() == 1
						&& deportmentsList.get(position).getIsOnline() == 1) {
					mDeviceID=deportmentsList.get(position).getId();
					hidePopWindow();
				} else {
					// collapse: remove all deeper elements that follow
					if (deportmentsList.get(position).isExpanded()) {
						deportmentsList.get(position).setExpanded(false);
						ListElement deviceElement = deportmentsList
								.get(position);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						// The loop stops at the first row on the same or a higher level, so only
						// this row's descendants go; collapsing a level-0 department removes its
						// level-1 devices and any level-2 channels under them.
						for (int i = position + 1; i < deportmentsList.size()&& deviceElement.getLevel()< deportmentsList.get(i).getLevel(); i++) {
							temp.add(deportmentsList.get(i));
						}
						deportmentsList.removeAll(temp);
						treeViewAdapter.notifyDataSetChanged();
						return;
					} else {// expand: insert the children right after the element
						// An offline row neither expands nor changes, and the click does nothing.
						if (deportmentsList.get(position).getIsOnline() == 1) {
							deportmentsList.get(position).setExpanded(true);
							int level = deportmentsList.get(position).getLevel();
							int nextLevel = level + 1;
							// Each match is inserted at position+1 while walking devicesList from
							// the end, so the children end up in their devicesList order.
							for (int i = devicesList.size() - 1; i > 0; i--) {
								int offSet = 1;
								ListElement deviceElement = devicesList.get(i);
								String parentId = deviceElement.getParent();
								String pId = deportmentsList.get(position).getId();
								if (parentId != null && parentId.equals(pId)) {
									// The level is set to the parent's level plus one at each
									// insert, so the child is indented one step beyond its parent.
									deviceElement.setLevel(nextLevel);
									deviceElement.setExpanded(false);
									deportmentsList.add(position + offSet, deviceElement);
									offSet++;
								}
							} 
							treeViewAdapter.notifyDataSetChanged();
							return;
						}
						
					}
				}
			}
		});
		
	}
	
	/**
	 * Draws the visible tree rows; it counts and reads deportmentsList directly, not the item list
	 * handed to ArrayAdapter.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.micon;
		private int mIconExpand = R.drawable.icon_choose;

		public TreeViewAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return deportmentsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the element; getView looks the element up on its
			// own.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.popuwindow_changel_item, null);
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
			final ListElement l = deportmentsList.get(position);
			int level = l.getLevel();

			// The indent grows by 35 px per level; a channel at level 2 gets 70 px of left
			// padding.
			holder.Expandicon.setPadding(35 * level,
					holder.Expandicon.getPaddingTop(), 0,
					holder.Expandicon.getPaddingBottom());

			holder.textTitle
					.setText(deportmentsList.get(position).getOutlineTitle());

			// Rows without a parent get the department icon and an expand or collapse arrow; rows
			// with children get the device icon, the down icon when not online, and no arrow.
			if (!l.isMhasParent()) { // department
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_department);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
			} else {// device
				if (l.isMhasChild()) {
					holder.deviceIcon.setBackgroundResource(R.drawable.dss_main_normal);
					if (l.getIsOnline() != 1)
						holder.deviceIcon.setBackgroundResource(R.drawable.dss_main_down);
					holder.Expandicon.setVisibility(View.INVISIBLE);
				} 
			}
			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon;
			ImageView deviceIcon;
			ImageView chooseIcon;
			TextView textTitle;
		}
	}

	
	/**
	 * Does nothing when no popup exists or it is already closed.
	 */
	private void hidePopWindow() {
		if (null != deviceListWindow && deviceListWindow.isShowing()) {
			deviceListWindow.dismiss();
		}
	}
	/**
	 * Depth-first walk of the department tree: a department gets a row only if it has devices,
	 * devices go in at level 1 under the department id and channels at level 2 under the device
	 * id. tempMap keeps each id from being added twice across calls.
	 */
	private void getChannelByDepart(DHCFLGetFileResponse.Department rootD) {
		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		if (len > 0) {
			if (!tempMap.containsKey(rootD.getId())) {
				ListElement deparment = new ListElement(
						rootD.getId(), null, rootD.getName(), false, true,
						null, 0, false, 1);
				deportmentsList.add(deparment);
				devicesList.add(deparment);
				tempMap.put(rootD.getId(), 1);
			}
		}
		for(int i=0;i<len;i++){
			DHCFLGetFileResponse.Device device = devices.get(i);
			Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
			int channelCount = channels.size();
			boolean hasChannel = false;
			if (channelCount > 0) {
				hasChannel = true;
			}
			// Status starts at 2 and is replaced by the value of a DeviceStatus entry whose key
			// matches this device id.
			int status=2;
			synchronized (com.dh.mm.android.utilty.DeviceStatus.getInstance().devicesStatus) {
				for (Map.Entry<String, Integer> entry : com.dh.mm.android.utilty.DeviceStatus.getInstance().devicesStatus
						.entrySet()) {
					if (entry.getKey().equals(device.getId())
							&& status != entry.getValue()) {
						status = entry.getValue();
					}
				}
			}
			// A device whose channel count is zero gets no row of its own.
			if (!tempMap.containsKey(device.getId()) && device.getChannelCount() != 0) {
				ListElement deviceEle = new ListElement(device.getId(), null,
						device.getTitle(), true, hasChannel, rootD.getId(), 1,
						false, status);
				devicesList.add(deviceEle);
				tempMap.put(device.getId(), 1);
			}
			for (int j = 0; j < channelCount; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (!tempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(
							channel.getId(), channel.getNum(),
							channel.getTitle(), true, false, device.getId(), 2,
							false, 1);
					devicesList.add(channelEle);
					tempMap.put(channel.getId(), 1);
				}
			}
		}
		// walk the sub-departments
		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			for (int j = 0, oLen = otherDs.size(); j < oLen; j++) {
				getChannelByDepart(otherDs.get(j));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registers again on return so network and GPS events reach this screen after the child
		// closes.
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getDMSClientSingleInstance().addAlarmListener(DHCFLDeviceAlarmRequest.ALARM_TYPE_GPS, this);
		
		// RESULT_CANCELED is also what a child returns when it sets no result.
		// This activity sets it itself after a disconnect, so a disconnect closes each activity in
		// the chain.
		if(resultCode == RESULT_CANCELED)
		{
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		DHClientManager.getDMSClientSingleInstance().removeAlarmListener(DHCFLDeviceAlarmRequest.ALARM_TYPE_GPS, this);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title, the menu and the popup, leaving the map on its own; portrait
		// brings the title and menu back, and the popup picks its height from isPortrait the next
		// time it opens.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			getWidthScreen();
			isPortrait=false;
			hidePopWindow();
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			getHeightScreen();
			isPortrait=true;
		}
	}
	
	public void getWidthScreen(){
		title.setVisibility(View.GONE);
		menu.setVisibility(View.GONE);
	}
	
	public void getHeightScreen(){
		title.setVisibility(View.VISIBLE);
		menu.setVisibility(View.VISIBLE);
	}


	/**
	 * Holds the marker items for the map; addOverlay calls populate() so ItemizedOverlay reads
	 * size() and createItem() again.
	 */
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		
		public MyItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker's bottom centre on the point, so the pin's tip
			// marks the position.
			super(boundCenterBottom(defaultMarker));
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
		@Override
		public int size() {
			return mOverlays.size();
		}
		@Override
		protected boolean onTap(int index) {
		  OverlayItem item = mOverlays.get(index);
		  String title=item.getTitle();
		  String desc=item.getSnippet();
		  // Returning true marks the tap as handled.
		  return true;
		}
		public void addOverlay(OverlayItem overlay) {
		    mOverlays.add(overlay);
		    populate();
		}
		
		/**
		 * Does not call populate(); onAlarmMessage always follows it with addOverlay, which does.
		 */
		public void clearOverlay(){
			mOverlays.clear();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RESULT_OK differs from the RESULT_CANCELED that the disconnect path returns.
			setResult(RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public int disconnect() {
		// Once the activity is finishing, no dialog is posted; the method returns 0 either way.
		if(!this.isFinishing()){
		// Posted through mHandler so the dialog is built on the UI thread whatever thread calls
		// this.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MapViewActivity.this)
						.setMessage(R.string.breakout)
						.setTitle(R.string.dahua)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Both listeners are cleared before finishing so no
										// further events reach this screen; RESULT_CANCELED is the
										// code onActivityResult treats as a reason to finish too.
										DHClientManager.getDMSClientSingleInstance()
												.setNetEventListener(null);
										DHClientManager.getCMSClientSingleInstance()
										.setNetEventListener(null);	
										MapViewActivity.this.setResult(RESULT_CANCELED, null);
										MapViewActivity.this.finish();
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

	@Override
	public void deviceGPS(String strDeviceID, long Longitude, long Latidude) {

	}

	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data) {

	}

	
	@Override
	public void onAlarmMessage(String deviceID,int nMsgType,DHCFLDeviceAlarmRequest.AlarmMessage alarmMsg) {
		// A null message shows the no-GPS toast through the handler.
		if(alarmMsg==null){
			mHandler.sendEmptyMessage(1);
		}else if (mDeviceID != null&& mDeviceID.equals(deviceID) && nMsgType == 8) {
			DHCFLDeviceAlarmRequest.GPSAlarmMessage alarmMessage=(DHCFLDeviceAlarmRequest.GPSAlarmMessage) alarmMsg;
			// knots (scaled by 1000) to km/h
			double speed = alarmMessage.getSpeed() / 1000.0 * 1.852;
			// For getSpeed 10000: 10 knots, 18.52 km/h, and "#0" formats it as "19".
			DecimalFormat format = new DecimalFormat("#0");
			carSpeed = format.format(speed);
			// The corrected longitude and latitude come back as value1 and value2 in degrees.
			GPSErrorCorrect.GPSValuePair gpsValuePair=GPSErrorCorrect.instance().getCorrectlnglat(alarmMessage.getLongitude(),alarmMessage.getLatidude());
			// GeoPoint takes whole microdegrees, so 116.397 degrees becomes 116397000; intValue
			// cuts off any remaining fraction.
			final int longitude= Double.valueOf(gpsValuePair.value1*1E6).intValue();
			final int latidude= Double.valueOf(gpsValuePair.value2*1E6).intValue();	
			// Speed text, marker and camera are changed on the UI thread; the final locals carry
			// the numbers into the runnable.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					speedTextView.setText(getString(R.string.currentspeed)+ carSpeed + "km/h");
					GeoPoint carPoint = new GeoPoint(latidude,longitude);
					OverlayItem overlayitem = new OverlayItem(carPoint,"a", "");
					// Clearing first leaves exactly one marker, the latest fix.
					itemizedOverlay.clearOverlay();
			
					itemizedOverlay.addOverlay(overlayitem);
					// Pans smoothly to the fix at the zoom set in onCreate.
					mc.animateTo(carPoint);
				}
			});
		}
	}
}
