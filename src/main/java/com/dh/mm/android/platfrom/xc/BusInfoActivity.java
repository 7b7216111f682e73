/*
 * Shows a bus device's driver, trainman and car records in three tabs, fetched from the CMS client
 * and laid out as swipeable pages. onCreate builds the tabs and, when the intent carries a device
 * id, starts a background thread that runs getInfo. getInfo makes three getBusInfo calls,
 * downloads each photo over HTTP and posts message 1 to mHandler, whose getView fills the views on
 * the UI thread. A popup tree of departments and devices, built from the CMS department tree by
 * getChannelByDepart, lets the user pick another device and rerun the same load; the refresh
 * button reruns it for the current device. The item, bitmap and view lists are shared fields
 * written by the loader thread and read by getView, and they stay index-aligned: bitmap i and view
 * i belong to item i.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLGetBusInfoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Shows driver, trainman and car information of a bus device.
 */
public class BusInfoActivity extends TabActivity implements NetEventListener
{
	// screen width
	private int screenWidth;

	// screen height
	private int screenHeight;

	/**
	 * driver and trainman are the tab contents holding the pagers and are hidden when their list
	 * is empty; car is the scrolling car tab, filled in place because only one car record is
	 * shown.
	 */
	private LinearLayout driver;
	private LinearLayout trainman;
	private LinearLayout menuView;
	private ScrollView car;

	/**
	 * Page labels of the form "page/total"; the refresh button parses the number before the slash
	 * to find which photo to release.
	 */
	private TextView driverPageTextView;
	private TextView trainmanePageTextView;
	private ViewPager driverViewPager;
	private ViewPager trainmanViewPager;

	/**
	 * Pages handed to the pagers: for drivers and trainmen a blank kview page sits at each end
	 * around the real pages, so N records give N + 2 entries. carViewList only ever holds the car
	 * view, added after a successful fill, and the tab listener reads its size to tell whether car
	 * data exists.
	 */
	private List<View> driverViewList = new ArrayList<View>();
	private List<View> trainmanViewList = new ArrayList<View>();
	private List<View> carViewList = new ArrayList<View>();

	/**
	 * Raw response items of getBusInfo kinds 1, 2 and 3, cleared and refilled by each getInfo run
	 * on a background thread.
	 */
	private List<Object> driverItems = new ArrayList<Object>();
	private List<Object> trainmanItems = new ArrayList<Object>();
	private List<Object> carItems = new ArrayList<Object>();

	/**
	 * Inflated detail views, one per driver or trainman item in the same order; getView fills them
	 * by item index and copies them into the pager lists.
	 */
	private List<View> driverViews = new ArrayList<View>();
	private List<View> trainmanViews = new ArrayList<View>();

	/**
	 * Decoded photos, one entry per item, null when the photo string is empty or the download or
	 * decode failed, so index i always matches item i.
	 */
	private List<Bitmap> driverBitmap = new ArrayList<Bitmap>();
	private List<Bitmap> trainmanBitmap = new ArrayList<Bitmap>();
	private List<Bitmap> carBitmap = new ArrayList<Bitmap>();

	private TabHost tabHost;

	/**
	 * Device whose info is loaded; null when the intent carried none, and then nothing loads until
	 * a device is picked from the tree.
	 */
	private String deviceID;

	/**
	 * mIp and port build the photo URLs in loadPhoto; port is read from preferences in onCreate
	 * and defaults to "80".
	 */
	private String mIp;
	private ProgressDialog mProgressDialog;
	/**
	 * deportmentsList holds the rows the popup tree shows, departments plus devices inserted under
	 * an expanded department; devicesList holds every department, device and channel node; tempMap
	 * records each id already added, so reopening the popup adds no duplicates.
	 */
	private ArrayList<ListElement> deportmentsList = new ArrayList<ListElement>();
	private ArrayList<ListElement> devicesList = new ArrayList<ListElement>();
	private HashMap<String, Integer> tempMap = new HashMap<String, Integer>();
	
	/**
	 * Rebuilt by InitDeviceData on every popup open and dropped on dismiss.
	 */
	private TreeViewAdapter treeViewAdapter = null;
	private PopupWindow deviceListWindow;
	private ListView mTreeList = null;
	private String port = "80";
	/**
	 * Stays true until a device is picked from the tree; together with type it decides whether the
	 * tab listener hides empty tabs.
	 */
	private boolean isFirst = true;
	// 获取屏幕方向
	private boolean isPortrait = true;
	/** Half of the shorter screen side */
	private int height_w;
	/** Half of the longer screen side */
	private int height_h;

	/**
	 * Read from the intent's "type" extra; the tab listener treats 1 and 0 differently while
	 * isFirst holds.
	 */
	private int type = 1;
	/**
	 * -1 means the last getInfo run found no error for that kind; any other value is the string
	 * resource id of the message to toast.
	 */
	private int driverErrorCode = -1;
	private int trainmanErrorCode = -1;
	private int carErrorCode = -1;

	/**
	 * Blocks a second refresh while one is running: set false when a refresh starts and true again
	 * when its thread dismisses the dialog.
	 */
	private boolean mCanClick = true;

	/**
	 * Passed to setAdpater, which creates and installs a fresh adapter when given null and only
	 * notifies when given one.
	 */
	private AwesomePagerAdapter driverAdapter = null;
	private AwesomePagerAdapter trainmanAdapter = null;

	/**
	 * Every department of the CMS tree, flattened by getDepartments with the root first; getView
	 * searches it to turn a coding into a department name.
	 */
	private Stack<DHCFLGetFileResponse.Department> departments = new Stack<DHCFLGetFileResponse.Department>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.businfo);

		// Set DMS client event listener
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		// Set CMS Client
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);

		Display display = getWindowManager().getDefaultDisplay();
		// getExtras must be non-null here; a missing "type" extra reads as 0.
		deviceID = this.getIntent().getExtras().getString("deviceID");
		type = this.getIntent().getExtras().getInt("type");

		// Get screen height and width
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// height_h and height_w end up as half the longer and half the shorter side whatever the
		// starting orientation: 480x800 and 800x480 both give height_h 400 and height_w 240. They
		// size the popup later.
		if (screenHeight > screenWidth)
		{
			isPortrait = true;
			height_h = screenHeight / 2;
			height_w = screenWidth / 2;
		}
		else
		{
			isPortrait = false;
			height_h = screenWidth / 2;
			height_w = screenHeight / 2;
		}
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		// The photo port lives under "port2" in the "dss_config" preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("dss_config", MODE_PRIVATE);
		port = sharedPreferences.getString("port2", "80");

		// Organizational architecture
		DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
		// The root is pushed before the recursion so it comes first in departments.
		departments.add(rootD);
		getDepartments(rootD);
		tabHost = getTabHost();

		// Each tab's tag is its localized title; the change listener below compares tabId against
		// the same strings.
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.driver_info)).setIndicator(
				getString(R.string.driver_info),
				getResources().getDrawable(R.drawable.driverinfo)).setContent(R.id.driver));

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.trainman_info)).setIndicator(
				getString(R.string.trainman_info),
				getResources().getDrawable(R.drawable.trainmaninfo)).setContent(R.id.trainman));

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.car_info)).setIndicator(
				getString(R.string.car_info),
				getResources().getDrawable(R.drawable.carinfo)).setContent(R.id.car));

		tabHost.setBackgroundColor(Color.argb(150, 22, 70, 150));
		tabHost.setBackgroundResource(R.drawable.login_background);
		// Tab 0 is selected before the listener is attached, so this first selection runs none of
		// its checks.
		tabHost.setCurrentTab(0);

		// On a tab switch, an empty driver or trainman list hides that tab's content and toasts
		// its stored error. While isFirst holds with type 1 those checks are skipped and the car
		// tab is simply hidden; with type 0 the car tab is hidden when no device id came in or no
		// car data was shown. After a device is picked, every empty tab is hidden.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				if (getString(R.string.driver_info).equals(tabId))
				{
					if (!(isFirst && type == 1))
					{
						if (driverViewList != null && driverViewList.size() == 0)
						{
							driver.setVisibility(View.INVISIBLE);
							if (driverErrorCode != -1)
							{
								Toast.makeText(BusInfoActivity.this, getString(driverErrorCode), 2000).show();
							}
						}
					}
				}
				else if (getString(R.string.trainman_info).equals(tabId))
				{
					if (!(isFirst && type == 1))
					{
						if (trainmanViewList != null && trainmanViewList.size() == 0)
						{
							trainman.setVisibility(View.INVISIBLE);
							if (trainmanErrorCode != -1)
							{
								Toast.makeText(BusInfoActivity.this, getString(trainmanErrorCode), 2000).show();
							}
						}
					}
				}
				else
				{
					if (isFirst)
					{
						if (type == 1)
						{
							car.setVisibility(View.INVISIBLE);
						}
						else if (type == 0)
						{
							if (deviceID == null)
							{
								car.setVisibility(View.INVISIBLE);
							}
							else
							{
								if (carViewList.size() == 0)
								{
									car.setVisibility(View.INVISIBLE);
									if (carErrorCode != -1)
									{
										Toast.makeText(BusInfoActivity.this, getString(carErrorCode), 2000).show();
									}
								}
							}
						}
					}
					else
					{
						if (carViewList.size() == 0)
						{
							car.setVisibility(View.INVISIBLE);
							if (carErrorCode != -1)
							{
								Toast.makeText(BusInfoActivity.this, getString(carErrorCode), 2000).show();
							}
						}
					}
				}
			}
		});

		// These lookups run after the tabs exist; the content ids were passed to setContent above.
		driver = (LinearLayout)findViewById(R.id.driver);
		driverViewPager = (ViewPager)findViewById(R.id.driver_pager);
		trainman = (LinearLayout)findViewById(R.id.trainman);
		trainmanViewPager = (ViewPager)findViewById(R.id.trainman_pager);
		car = (ScrollView)findViewById(R.id.car);
		// Menu bar settings
		if (deviceID == null)
		{
			car.setVisibility(View.INVISIBLE);
		}
		menuView = (LinearLayout)findViewById(R.id.businfo_menu);

		// Opens the device tree popup anchored below the menu bar, which is the button's parent.
		ImageButton list = (ImageButton)menuView.findViewById(R.id.bus_device_list);
		list.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Channel Tree
				showDeviceListPopWindow((View)view.getParent());
			}
		});
		ImageButton fresh = (ImageButton)menuView.findViewById(R.id.fresh);
		fresh.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Refresh only when no refresh is running and a device is selected.
				if(mCanClick && deviceID != null)
				{
					mProgressDialog = ProgressDialog.show(BusInfoActivity.this,
							getString(R.string.wait),
							getString(R.string.connect));
					mCanClick = false;
					mProgressDialog.setCancelable(false);
					// Before reloading, the photo on the visible page is detached from its
					// ImageView. The page number comes from the label: "2/3" gives 2, so
					// driverViews index 1. A label that is unset or cannot be parsed throws, which
					// is only logged.
					switch(tabHost.getCurrentTab())
					{
						case 0: // Driver page
							try
							{
								Integer nIndex = Integer.parseInt(driverPageTextView.getText().toString().split("/")[0]);
								// Release memory
								((ImageView)driverViews.get(nIndex-1).findViewById(R.id.driver_photo)).setImageBitmap(null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						case 1: // Trainman page, on success the car photo is released as well
							try
							{
								Integer nIndex = Integer.parseInt(trainmanePageTextView.getText().toString().split("/")[0]);
								// Release memory
								((ImageView)trainmanViews.get(nIndex-1).findViewById(R.id.trainman_photo)).setImageBitmap(null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								break;
							}
						case 2: // vehicle
							try
							{
								((ImageView)car.findViewById(R.id.car_photo)).setImageBitmap(null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							break;
						default:
							break;
					}
					
					// getInfo blocks on network calls, so it runs off the UI thread and its result
					// reaches the UI through mHandler. Only the driver error is toasted here; the
					// other kinds are toasted when their tab is chosen.
					new Thread()
					{
						@Override
						public void run()
						{
							getInfo();

							if (mProgressDialog != null && mProgressDialog.isShowing())
							{
								mCanClick = true;
								mProgressDialog.dismiss();
								if (driverErrorCode != -1)
								{
									mHandler.post(new Runnable()
									{
										public void run()
										{
											Toast.makeText(BusInfoActivity.this, getString(driverErrorCode), 2000).show();
										}
									});
								}
							}
						};
					}.start();
				}
			}
		});

		// Initial load when the intent named a device; the same flow as the refresh button,
		// without the click guard.
		if (deviceID != null)
		{
			mProgressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.connect));
			mProgressDialog.setCancelable(false);
			
			new Thread()
			{
				@Override
				public void run()
				{
					getInfo();

					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
						if (driverErrorCode != -1)
						{
							mHandler.post(new Runnable()
							{
								public void run()
								{
									Toast.makeText(BusInfoActivity.this, getString(driverErrorCode), 2000).show();
								}
							});
						}
					}
				};
			}.start();
		}
	}

	

	/**
	 * Appends every descendant of rootD to departments in depth-first pre-order, each child before
	 * its own children. A root R with children A (which has child A1) and B yields R, A, A1, B. A
	 * department without children just returns.
	 */
	private void getDepartments(DHCFLGetFileResponse.Department rootD)
	{
		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();

		if (otherDs.size() > 0)
		{
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++)
			{
				departments.add(otherDs.get(j));
				getDepartments(otherDs.get(j));
			}
		}
		else
		{
			return;
		}
	}

	/**
	 * Inflates the tree layout, fills it through InitDeviceData and shows it 350 pixels wide below
	 * v, height_h tall in portrait and height_w in landscape.
	 */
	private void showDeviceListPopWindow(View v)
	{

		LayoutInflater mInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

		View deviceView = mInflater.inflate(R.layout.popuwindow_list, null);
		InitDeviceData(deviceView);
		deviceListWindow = null;
		int height = height_h;
		if(!isPortrait)
		{
			height = height_w;
		}
		deviceListWindow = new PopupWindow(deviceView, 350, height);
		// A background drawable together with focusability lets a touch outside the popup or the
		// back key dismiss it.
		deviceListWindow.setBackgroundDrawable(new BitmapDrawable());
		deviceListWindow.setFocusable(true);
		deviceListWindow.update();
		deviceListWindow.showAsDropDown(v);
		deviceListWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss()
			{
				// The next open builds a new adapter over the same deportmentsList, so departments
				// left expanded stay expanded.
				treeViewAdapter = null;
			}
		});
	}

	/**
	 * 
	 * Hide popup window
	 * 
	 */
	private void hidePopWindow()
	{
		if (deviceListWindow != null && deviceListWindow.isShowing())
		{
			deviceListWindow.dismiss();
		}
	}

	/** 初始化设备树 */
	public void InitDeviceData(View view)
	{
		// Binds the popup's list to deportmentsList and handles clicks: a level 1 row selects that
		// device and reloads, any other row opens or closes its department.
		mTreeList = (ListView)(view.findViewById(R.id.popuListTree));

		// Get Device List
		DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
		
		// With no department tree both clients lose this listener; the list then shows only rows
		// kept from earlier calls.
		if(rootD == null)
		{
			DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		}
		else
		{
			// Adds only nodes whose ids are not yet in tempMap, so running this on every popup
			// open keeps earlier rows and their state.
			getChannelByDepart(rootD);
		}

		treeViewAdapter = new TreeViewAdapter(this, R.layout.popuwindow_changel_item, deportmentsList);
		mTreeList.setAdapter(treeViewAdapter);

		mTreeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				// Departments are level 0 and devices become level 1 when inserted under an
				// expanded department, so level 1 means a device.
				if (deportmentsList.get(position).getLevel() == 1)
				{
					// Clearing isFirst makes later tab switches hide any empty tab.
					deviceID = deportmentsList.get(position).getId();
					isFirst = false;
					hidePopWindow();
					mProgressDialog = ProgressDialog.show(BusInfoActivity.this,
							getString(R.string.wait),
							getString(R.string.connect));
					mProgressDialog.setCancelable(false);
					
					new Thread()
					{
						@Override
						public void run()
						{
							getInfo();

							if (mProgressDialog != null && mProgressDialog.isShowing())
							{
								mProgressDialog.dismiss();
								if (driverErrorCode != -1)
								{
									mHandler.post(new Runnable()
									{
										public void run()
										{
											Toast.makeText(BusInfoActivity.this, getString(driverErrorCode), 2000).show();
										}
									});
								}
							}
						};
					}.start();
					
				}
				else
				{
					// Collapse removes the following rows of deeper level, stopping at the first
					// row whose level is not greater. With a department at 2 (level 0), devices at
					// 3 and 4 (level 1) and another department at 5, rows 3 and 4 are removed.
					if (deportmentsList.get(position).isExpanded())
					{
						deportmentsList.get(position).setExpanded(false);
						// Get the child elements below the current position of the
						// device
						ListElement deviceElement = deportmentsList.get(position);
						ArrayList<ListElement> temp = new ArrayList<ListElement>();
						int i = position + 1;
						while (i < deportmentsList.size() && deviceElement.getLevel() < deportmentsList.get(i).getLevel())
						{
							temp.add(deportmentsList.get(i));
							i++;
						}
						deportmentsList.removeAll(temp);
						treeViewAdapter.notifyDataSetChanged();
					}
					else
					{
						// Only rows with status 1 expand; getChannelByDepart gives every
						// department 1, so any department can open.
						if(deportmentsList.get(position).getIsOnline() == 1)
						{
							deportmentsList.get(position).setExpanded(true);

							// Get the child elements below the current position of the
							// device

							int level = deportmentsList.get(position).getLevel();

							int nextLevel = level + 1;
							// Inserts the devicesList nodes whose parent is this row's id, that is
							// its devices, each set to level 1 and collapsed; channels name a
							// device as parent, so they never land under a department. For devices
							// A then B of a department at position 2, B goes in at 3 first, then A
							// at 3, giving A, B.
							int i = devicesList.size()-1;
							// Walking backwards and always inserting right after the parent keeps the original order
							int j = 1;
							while (i > 0)
							{
								ListElement deviceElement = devicesList.get(i);

								String p = deviceElement.getParent();

								String pId = deportmentsList.get(position).getId();
								if (p != null && p.equals(pId))
								{
									deviceElement.setLevel(nextLevel);
									deviceElement.setExpanded(false);
									deportmentsList.add(position + j, deviceElement);
								}
								i--;
							}
							treeViewAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	/**
	 * Row adapter for the popup tree; it counts and reads rows straight from deportmentsList, so
	 * rows added or removed there appear after notifyDataSetChanged. getItem returns the position
	 * itself.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object>
	{
		private int mIconCollapse = R.drawable.micon;
		private int mIconExpand = R.drawable.icon_choose;
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context, int textViewResourceId, List objects)
		{
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return deportmentsList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			// View-holder reuse: a new row is inflated and its child views cached in the tag,
			// while a recycled row gets them back from the tag.
			if (convertView == null)
			{

				convertView = mInflater.inflate(R.layout.popuwindow_changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView)convertView.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView)convertView.findViewById(R.id.changel_icon);
				holder.textTitle = (TextView)convertView.findViewById(R.id.changel_item_desc);
				holder.chooseIcon = (ImageView)convertView.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			convertView.setVisibility(View.VISIBLE);
			holder.Expandicon.setVisibility(View.VISIBLE);
			ListElement l = deportmentsList.get(position);
			int level = l.getLevel();
			// Indents 35 pixels per level, so level 0 rows start flush and level 1 rows 35 pixels
			// in.
			holder.Expandicon.setPadding(level * 35,
					holder.Expandicon.getPaddingTop(),
					0,
					holder.Expandicon.getPaddingBottom());
			holder.textTitle.setText(deportmentsList.get(position).getOutlineTitle());

			// Department rows, which getChannelByDepart creates with false as the parent flag, get
			// the department icon and an expand state icon; rows with a parent and children get
			// the channel icon and no expand icon.
			if (!l.isMhasParent())
			{
				holder.deviceIcon.setBackgroundResource(R.drawable.dss_department);

				if (!l.isExpanded())// Collapsed state
				{
					holder.Expandicon.setImageResource(mIconCollapse);
				}
				else
				// Expand status
				{
					holder.Expandicon.setImageResource(mIconExpand);
				}
			}
			// Device
			else if (l.isMhasChild())
			{
				holder.deviceIcon.setBackgroundResource(R.drawable.dh_device_channel);
				holder.Expandicon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder
		{
			ImageView Expandicon;
			ImageView chooseIcon;
			ImageView deviceIcon;
			TextView textTitle;
		}
	}

	/** Load View */
	public void setAdpater(final AwesomePagerAdapter adapter, final List<View> listView, final ViewPager viewPager, final TextView textView)
	{
		// Attaches listView to viewPager, starts on page 1, the first real page after the blank
		// end page, and keeps swipes inside the real pages, since selecting a blank end page jumps
		// back to its neighbour. With 3 records the list has 5 pages: selecting 0 moves to 1 and
		// shows "1/3", selecting 4 moves to 3 and shows "3/3".
		AwesomePagerAdapter pageadapter;

		// The new adapter keeps a reference to listView itself, so later clears and refills of
		// that list are what it shows.
		if (adapter == null)
		{
			pageadapter = new AwesomePagerAdapter(listView);
			viewPager.setAdapter(pageadapter);
		}
		else
		{
			pageadapter = adapter;
			adapter.notifyDataSetChanged();
		}

		viewPager.setCurrentItem(1);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				if (position == 0)
				{
					viewPager.setCurrentItem(position + 1);
					textView.setText(new StringBuilder(String.valueOf(position + 1)).append("/").append(listView.size() - 2).toString());
				}
				else if (position == listView.size() - 1)
				{
					viewPager.setCurrentItem(position - 1);
					textView.setText(new StringBuilder(String.valueOf(position - 1)).append("/").append(listView.size() - 2).toString());
				}
				else
				{
					textView.setText(new StringBuilder(String.valueOf(position)).append("/").append(listView.size() - 2).toString());
				}
			}

			public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2)
			{
			}

			public void onPageScrollStateChanged(int paramInt)
			{
			}
		});
		// Because the adapter answers POSITION_NONE, this notify rebuilds every page from the
		// refilled list.
		pageadapter.notifyDataSetChanged();
	}

	/**
	 * Walks the department tree recursively and records each node once, keyed by id in tempMap. A
	 * department with devices becomes a level 0 row in both lists; a device with a nonzero channel
	 * count goes into devicesList at level 1 with its department as parent and its status; each
	 * channel goes in at level 2 under its device. Departments without devices get no row, and
	 * level restarts at 0 in every call, so nested departments are all level 0.
	 */
	private void getChannelByDepart(DHCFLGetFileResponse.Department rootD)
	{

		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		int level = 0;
		if (len > 0 && !tempMap.containsKey(rootD.getId()))
		{
			ListElement deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null, level, false, 1);
			deportmentsList.add(deparment);
			devicesList.add(deparment);
			tempMap.put(rootD.getId(), 1);
		}

		for (int i = 0; i < len; i++)
		{

			DHCFLGetFileResponse.Device device = devices.get(i);
			Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
			int clen = channels.size();
			boolean hasChannel = false;
			if (clen > 0)
			{
				hasChannel = true;
			}

			// Status starts at 2 and takes the value DeviceStatus holds for this device id, if
			// any; the map is read while holding its lock.
			int s = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus)
			{
				Iterator<Map.Entry<String, Integer>> it = DeviceStatus.getInstance().devicesStatus.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, Integer> entry = it.next();
					if (entry.getKey().equals(device.getId()))
					{
						if (s != entry.getValue())
							s = entry.getValue();
					}
				}
			}

			if (!tempMap.containsKey(device.getId()) && device.getChannelCount() != 0)
			{
				ListElement deviceEle = new ListElement(device.getId(), null, device.getTitle(), true, hasChannel, rootD.getId(), level + 1, false, s);
				devicesList.add(deviceEle);
				tempMap.put(device.getId(), 1);
			}
			for (int j = 0; j < clen; j++)
			{

				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (!tempMap.containsKey(channel.getId()))
				{
					ListElement channelEle = new ListElement(channel.getId(), channel.getNum(), channel.getTitle(), true, false, device.getId(), level + 2, false, 1);
					devicesList.add(channelEle);
					tempMap.put(channel.getId(), 1);
				}

			}

		}
		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();

		if (otherDs.size() > 0)
		{
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++)
			{
				getChannelByDepart(otherDs.get(j));
			}
		}
		else
		{
			return;
		}

	}

	/** Loading data */
	public void getInfo()
	{
		// Runs on a worker thread. Resets the three item lists and error codes, fetches kinds 1, 2
		// and 3, then rebuilds photos and the driver and trainman views before handing off to the
		// UI thread.
		driverItems.clear();
		trainmanItems.clear();
		carItems.clear();
		driverErrorCode = -1;
		trainmanErrorCode = -1;
		carErrorCode = -1;
		
		// A nonzero return becomes a message id: 530 and 531 both give noinfo, 1002 gives
		// url_NET_WAIT_TIMEOUT, anything else login_WAIT_TIMEOUT. The same mapping follows for the
		// other two kinds, and a failure does not stop the later fetches.
		int nRet = DHClientManager.getCMSClientSingleInstance().getBusInfo(deviceID, 1, driverItems);
		if (nRet != 0)
		{
			switch (nRet)
			{
			case 530:
				driverErrorCode = R.string.noinfo;
				break;
			case 531:
				driverErrorCode = R.string.noinfo;
				break;
			case 1002:
				driverErrorCode = R.string.url_NET_WAIT_TIMEOUT;
				break;
			default:
				driverErrorCode = R.string.login_WAIT_TIMEOUT;
				break;
			}
		}
		int nRet1 = DHClientManager.getCMSClientSingleInstance().getBusInfo(deviceID, 2, trainmanItems);

		if (nRet1 != 0)
		{
			switch (nRet1)
			{
			case 530:
				trainmanErrorCode = R.string.noinfo;
				break;
			case 531:
				trainmanErrorCode = R.string.noinfo;
				break;
			case 1002:
				trainmanErrorCode = R.string.url_NET_WAIT_TIMEOUT;
				break;
			default:
				trainmanErrorCode = R.string.login_WAIT_TIMEOUT;
				break;
			}
		}


		int nRet2 = DHClientManager.getCMSClientSingleInstance().getBusInfo(deviceID, 3, carItems);

		if (nRet2 != 0)
		{
			switch (nRet2)
			{
			case 530:
				carErrorCode = R.string.noinfo;
				break;
			case 531:
				carErrorCode = R.string.noinfo;
				break;
			case 1002:
				carErrorCode = R.string.url_NET_WAIT_TIMEOUT;
				break;
			default:
				carErrorCode = R.string.login_WAIT_TIMEOUT;
				break;
			}
		}
		
		// Bitmaps from the previous load are left to the collector, not recycled: the pages
		// still show them until getView has run with the refilled lists.
		driverBitmap.clear();
		trainmanBitmap.clear();
		carBitmap.clear();
		
		driverViews.clear();
		trainmanViews.clear();
		
		// Each pass adds exactly one view and one bitmap entry, keeping index i of driverViews and
		// driverBitmap tied to driverItems i; loadPhoto adds null itself on failure. Photos
		// download one at a time, so load time grows with the number of records.
		for (int i = 0; i < driverItems.size(); i++)
		{
			DHCFLGetBusInfoResponse.DriverItem driverItem = (DHCFLGetBusInfoResponse.DriverItem)driverItems.get(i);
			
			final View child = View.inflate(this, R.layout.driver, null);
			driverViews.add(child);
			String photoString = driverItem.getPhoto();

			if ("".equals(photoString))
			{
				driverBitmap.add(null);
			}
			else
			{
				loadPhoto(photoString, i, driverBitmap, "driver");
			}

		}

		for (int i = 0; i < trainmanItems.size(); i++)
		{

			DHCFLGetBusInfoResponse.TrainmanItem trainmanItem = (DHCFLGetBusInfoResponse.TrainmanItem)trainmanItems.get(i);
			final View child = View.inflate(this, R.layout.trainman, null);
			trainmanViews.add(child);

			String photoString = trainmanItem.getPhoto();

			if ("".equals(photoString))
			{
				trainmanBitmap.add(null);
			}
			else
			{
				loadPhoto(photoString, i, trainmanBitmap, "trainman");
			}

		}

		// Car items get bitmaps but no inflated views; getView fills the single car tab from item
		// 0.
		for (int i = 0; i < carItems.size(); i++)
		{
			DHCFLGetBusInfoResponse.CarItem carItem = (DHCFLGetBusInfoResponse.CarItem)carItems.get(i);
			String photoString = carItem.getPhoto();
			if ("".equals(photoString))
			{
				carBitmap.add(null);
			}
			else
			{
				loadPhoto(photoString, i, carBitmap, "car");
			}
		}
		// getView touches views, so it has to run on the UI thread; message 1 carries it there.
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run
	 * there. Message 1 fills all tabs and returns to the driver tab; other message codes do
	 * nothing.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					getView();
					tabHost.setCurrentTab(0);
					break;
			}
			super.handleMessage(msg);
		};
	};

	/** Download photos */
	public void loadPhoto(String photoUrl, int i, List<Bitmap> bitmaps, String type)
	{
		// The URL joins the CMS ip, the preference port, the kind ("driver", "trainman" or "car")
		// and the photo string under the /dss/photo path.
		String photoString = String.format("http://%s:%s/dss/photo/%s/%s", mIp, port, type, photoUrl);

		Bitmap mBitmapS = null;
		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try
		{
			URL url = new URL(photoString);
			URLConnection connection = url.openConnection();
			connection.connect();
			is = connection.getInputStream();
			byte[] data = readStream(is);
			// Payloads over 1048576 bytes (1 MiB) are decoded with a sample size of 10, so the
			// decoder skips pixels and returns a much smaller bitmap; smaller payloads decode at
			// full size.
			if(data.length > 1048576)
			{
				Log.d("outofmemory", "outofmemory");
				options.inSampleSize = 10;
				mBitmapS = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			else
			{				
				mBitmapS = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			Log.d("outofmemory", "outofmemory");
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// One entry is added on every path, null after any failure, keeping the list aligned with
		// the items.
		bitmaps.add(mBitmapS);
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and returns the bytes; 2500 bytes arrive as
	 * 1024, 1024 and 452. It closes the stream too, and the caller's finally closes it again.
	 */
	private byte[] readStream(InputStream inputStream) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1)
		{
			bos.write(buffer, 0, len);
		}
		bos.close();
		inputStream.close();
		return bos.toByteArray();
	}

	/**
	 * Pager adapter over ready-made views: each page is the view itself, added to the pager when
	 * needed and removed when dropped.
	 */
	private class AwesomePagerAdapter extends PagerAdapter
	{
		public List<View> viewList;

		public AwesomePagerAdapter(List<View> viewList)
		{
			this.viewList = viewList;
		}

		@Override
		public int getCount()
		{
			return viewList.size();
		}

		@Override
		public Object instantiateItem(View collection, int position)
		{
			((ViewPager)collection).addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			Log.d("abc", String.valueOf(position));
			((ViewPager)collection).removeView((View)view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// A page matches its key only when both are the same view, because instantiateItem
			// returns the view as the key.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
			// pages, which is how refreshed views replace the old ones.
			return POSITION_NONE;
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// Nothing is saved, so the pager has no stored state to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}
	}

	/** Fill the driver, trainman and car views with the loaded data */
	public void getView()
	{
		
		// Runs on the UI thread through mHandler after getInfo. For each kind it shows the tab and
		// fills its views when items exist, and otherwise hides the tab content.
		LayoutInflater mInflater = getLayoutInflater();

		long startTime = System.currentTimeMillis();

		// The pages are refilled here on the UI thread, which the pagers read them on.
		driverViewList.clear();
		trainmanViewList.clear();
		carViewList.clear();

		// The pager list gets a blank kview page, each driver's view, then another blank; 2
		// drivers give 4 pages and the label "1/2".
		if (driverItems.size() != 0)
		{
			driver.setVisibility(View.VISIBLE);

			driverViewList.add(mInflater.inflate(R.layout.kview, null));
			for (int i = 0; i < driverItems.size(); i++)
			{
				DHCFLGetBusInfoResponse.DriverItem driverItem = (DHCFLGetBusInfoResponse.DriverItem)driverItems.get(i);
				
				TextView dName = (TextView)driverViews.get(i).findViewById(R.id.dname);
				TextView driverName = (TextView)driverViews.get(i).findViewById(R.id.driver_name);
				driverName.setText(driverItem.getName());
				dName.setText(driverItem.getName());

				TextView driverSex = (TextView)driverViews.get(i).findViewById(R.id.driver_sex);

				// Gender "1" shows male and "2" female; any other value leaves the field as
				// inflated.
				if (driverItem.getGender().equals("1"))
				{
					driverSex.setText(R.string.male);
				}
				else if (driverItem.getGender().equals("2"))
				{
					driverSex.setText(R.string.female);
				}
				TextView driverPsd = (TextView)driverViews.get(i).findViewById(R.id.driver_psd);
				driverPsd.setText(driverItem.getPSD());

				TextView driverCulture = (TextView)driverViews.get(i).findViewById(R.id.driver_culture);
				driverCulture.setText(driverItem.getCulture());

				TextView driverIdCode = (TextView)driverViews.get(i).findViewById(R.id.driver_idCode);
				driverIdCode.setText(driverItem.getIDCard());

				TextView driverBirthday = (TextView)driverViews.get(i).findViewById(R.id.driver_birthday);
				// changeTime keeps the text before the first space, dropping any time part; a null
				// value leaves the field empty.
				if (changeTime(driverItem.getBirthday()) != null)
				{
					driverBirthday.setText(changeTime(driverItem.getBirthday()));
				}

				TextView driverAddr = (TextView)driverViews.get(i).findViewById(R.id.driver_addr);
				driverAddr.setText(driverItem.getAddress());

				TextView driverPostcode = (TextView)driverViews.get(i).findViewById(R.id.driver_postcode);
				driverPostcode.setText(driverItem.getPostCode());

				TextView driverBloodtyp = (TextView)driverViews.get(i).findViewById(R.id.driver_bloodtype);

				// Blood type is a numeric string: 1 is O, 2 A, 3 B, 4 AB. Other numbers and
				// non-numeric text leave the field unset.
				switch (parseCode(driverItem.getBloodType()))
				{
				case 1:
					driverBloodtyp.setText(R.string.o);
					break;
				case 2:
					driverBloodtyp.setText(R.string.a);
					break;
				case 3:
					driverBloodtyp.setText(R.string.b);
					break;
				case 4:
					driverBloodtyp.setText(R.string.ab);
					break;
				default:
					break;
				}

				TextView driverDepart = (TextView)driverViews.get(i).findViewById(R.id.driver_depart);
				// Every department is compared without stopping, so when several share a coding
				// the last match in the stack's order is shown.
				for (int j = 0; j < departments.size(); j++)
				{
					if (driverItem.getCoding().equals(departments.get(j).getCoding()))
					{
						driverDepart.setText(departments.get(j).getName());
					}
				}

				TextView driverNo = (TextView)driverViews.get(i).findViewById(R.id.driver_iccard);
				driverNo.setText(driverItem.getNumber());

				final TextView driverTelPhone = (TextView)driverViews.get(i).findViewById(R.id.driver_telPhone);
				driverTelPhone.setText(driverItem.getPhone());

				ImageButton call1 = (ImageButton)driverViews.get(i).findViewById(R.id.driver_call1);
				call1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String telNum = driverTelPhone.getText().toString();
						// ACTION_CALL dials the number currently in the text view at once, without
						// a dialer step, and needs the call permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
						startActivity(intent);
					}
				});

				final TextView driverPhone = (TextView)driverViews.get(i).findViewById(R.id.driver_phone);
				driverPhone.setText(driverItem.getTelPhone());

				ImageButton call2 = (ImageButton)driverViews.get(i).findViewById(R.id.driver_call2);
				call2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String telNum = driverPhone.getText().toString();
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
						startActivity(intent);
					}
				});

				TextView driverRecruitDate = (TextView)driverViews.get(i).findViewById(R.id.driver_recruitDate);
				if (changeTime(driverItem.getRecruitDate()) != null)
				{
					driverRecruitDate.setText(changeTime(driverItem.getRecruitDate()));
				}

				TextView driverLinkman = (TextView)driverViews.get(i).findViewById(R.id.driver_linkman);
				driverLinkman.setText(driverItem.getLinkMan());

				TextView relation = (TextView)driverViews.get(i).findViewById(R.id.driver_relation);
				relation.setText(driverItem.getRelation());

				TextView driverPassdate = (TextView)driverViews.get(i).findViewById(R.id.driver_passdate);
				if (changeTime(driverItem.getPassDate()) != null)
				{
					driverPassdate.setText(changeTime(driverItem.getPassDate()));
				}

				TextView driverBrandtype = (TextView)driverViews.get(i).findViewById(R.id.driver_driverbrandtype);
				driverBrandtype.setText(driverItem.getDriverBrandType());

				TextView driverType = (TextView)driverViews.get(i).findViewById(R.id.driver_drivertype);

				// Driver type "1" shows main, "2" copilot, "3" other; other numbers, text or null
				// leave the field unset.
				switch (parseCode(driverItem.getDriverType()))
				{
				case 1:
					driverType.setText(getString(R.string.main_driver));
					break;
				case 2:
					driverType.setText(getString(R.string.copilot_driver));
					break;
				case 3:
					driverType.setText(getString(R.string.other_driver));
					break;
				default:
					break;
				}

				TextView driveCard = (TextView)driverViews.get(i).findViewById(R.id.driver_drivecard);
				driveCard.setText(driverItem.getDriverCard());

				TextView drivecarGetdate = (TextView)driverViews.get(i).findViewById(R.id.driver_drivecargetdate);
				if (changeTime(driverItem.getDriveCargetDate()) != null)
				{
					drivecarGetdate.setText(changeTime(driverItem.getDriveCargetDate()));

				}

				TextView drivercarVaildate = (TextView)driverViews.get(i).findViewById(R.id.driver_drivercarvaildate);
				if (changeTime(driverItem.getDriverCarvaildate()) != null)
				{
					drivercarVaildate.setText(changeTime(driverItem.getDriverCarvaildate()));
				}

				TextView driverServicecard = (TextView)driverViews.get(i).findViewById(R.id.driver_servicecard);
				driverServicecard.setText(driverItem.getServiceCard());

				TextView driverServicecardgetdate = (TextView)driverViews.get(i).findViewById(R.id.driver_servicecardgetdate);
				if (changeTime(driverItem.getServiceCardGetDate()) != null)
				{
					driverServicecardgetdate.setText(changeTime(driverItem.getServiceCardGetDate()));
				}

				TextView driverServicecardvaildate = (TextView)driverViews.get(i).findViewById(R.id.driver_servicecardvaildate);
				if (changeTime(driverItem.getServiceCardVaildate()) != null)
				{
					driverServicecardvaildate.setText(changeTime(driverItem.getServiceCardVaildate()));
				}

				TextView driverServicecardrecord = (TextView)driverViews.get(i).findViewById(R.id.driver_servicecardrecord);
				driverServicecardrecord.setText(driverItem.getServiceCardRecord());

				TextView driverInitpoint = (TextView)driverViews.get(i).findViewById(R.id.driver_initpoint);
				driverInitpoint.setText(driverItem.getInitPoine());

				TextView driverLastpoint = (TextView)driverViews.get(i).findViewById(R.id.driver_lastpoint);
				driverLastpoint.setText(driverItem.getLastPoint());

				TextView driverResume = (TextView)driverViews.get(i).findViewById(R.id.driver_resume);
				driverResume.setText(driverItem.getResume());

				TextView driverMemo = (TextView)driverViews.get(i).findViewById(R.id.driver_memo);
				driverMemo.setText(driverItem.getMemo());

				ImageView driverPhoto = (ImageView)driverViews.get(i).findViewById(R.id.driver_photo);
				// A missing photo shows the person placeholder as the image; the trainman tab sets
				// it as background instead.
				if (driverBitmap.get(i) == null)
				{
					driverPhoto.setImageResource(R.drawable.person);
				}
				else
				{
					driverPhoto.setImageBitmap(driverBitmap.get(i));
				}
				// The same view object sits in both driverViews and the pager list.
				driverViewList.add(driverViews.get(i));
			}
			driverViewList.add(mInflater.inflate(R.layout.kview, null));

			driverPageTextView = (TextView)findViewById(R.id.driver_page_text);
			// The label starts at "1/N", matching the pager's initial item 1 set in setAdpater.
			driverPageTextView.setText("1" + "/" + (driverViewList.size() - 2));

			long endTime = System.currentTimeMillis();
			Log.d("aa", "time: " + (endTime - startTime));
			setAdpater(driverAdapter, driverViewList, driverViewPager, driverPageTextView);
		}
		else
		{
			driver.setVisibility(View.INVISIBLE);
		}

		if (trainmanItems.size() != 0)
		{
			trainman.setVisibility(View.VISIBLE);
			// Same page layout as drivers: a blank page, one view per trainman, then a blank page.
			trainmanViewList.add(mInflater.inflate(R.layout.kview, null));

			for (int i = 0; i < trainmanItems.size(); i++)
			{

				DHCFLGetBusInfoResponse.TrainmanItem trainmanItem = (DHCFLGetBusInfoResponse.TrainmanItem)trainmanItems.get(i);

				TextView tName = (TextView)trainmanViews.get(i).findViewById(R.id.tname);
				TextView trainmanName = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_name);
				trainmanName.setText(trainmanItem.getName());
				tName.setText(trainmanItem.getName());

				TextView trainmanSex = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_sex);
				if (trainmanItem.getGender().equals("1"))
				{
					trainmanSex.setText(R.string.male);
				}
				else if (trainmanItem.getGender().equals("2"))
				{
					trainmanSex.setText(R.string.female);
				}

				TextView trainmanPsd = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_psd);
				trainmanPsd.setText(trainmanItem.getPSD());

				TextView trainmanCulture = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_culture);
				trainmanCulture.setText(trainmanItem.getCulture());

				TextView trainmanIdCode = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_idCode);
				trainmanIdCode.setText(trainmanItem.getIDCard());

				TextView trainmanBirthday = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_birthday);
				if (changeTime(trainmanItem.getBirthday()) != null)
				{
					trainmanBirthday.setText(changeTime(trainmanItem.getBirthday()));
				}

				TextView trainmanAddr = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_addr);
				trainmanAddr.setText(trainmanItem.getAddress());

				TextView trainmanPostcode = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_postcode);
				trainmanPostcode.setText(trainmanItem.getPostCode());

				TextView trainmanBloodtyp = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_bloodtype);

				switch (parseCode(trainmanItem.getBloodType()))
				{
				case 1:
					trainmanBloodtyp.setText(R.string.o);
					break;
				case 2:
					trainmanBloodtyp.setText(R.string.a);
					break;
				case 3:
					trainmanBloodtyp.setText(R.string.b);
					break;
				case 4:
					trainmanBloodtyp.setText(R.string.ab);
					break;
				default:
					break;
				}

				TextView trainmanDepart = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_depart);
				for (int j = 0; j < departments.size(); j++)
				{
					if (trainmanItem.getCoding().equals(departments.get(j).getCoding()))
					{
						trainmanDepart.setText(departments.get(j).getName());
					}
				}

				TextView trainmanNo = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_iccard);
				// The trainman card field shows getCardNo where drivers use getNumber.
				trainmanNo.setText(trainmanItem.getCardNo());

				final TextView trainmanTelPhone = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_telPhone);
				trainmanTelPhone.setText(trainmanItem.getPhone());

				ImageButton call1 = (ImageButton)trainmanViews.get(i).findViewById(R.id.trainman_call1);
				call1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String telNum = trainmanTelPhone.getText().toString();
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
						startActivity(intent);
					}
				});

				final TextView trainmanPhone = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_phone);
				trainmanPhone.setText(trainmanItem.getTelPhone());
				ImageButton call2 = (ImageButton)trainmanViews.get(i).findViewById(R.id.trainman_call2);
				call2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String telNum = trainmanPhone.getText().toString();
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
						startActivity(intent);
					}
				});

				TextView trainmanRecruitDate = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_recruitDate);
				if (changeTime(trainmanItem.getRecruitDate()) != null)
				{
					trainmanRecruitDate.setText(changeTime(trainmanItem.getRecruitDate()));
				}

				TextView trainmanLinkman = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_linkman);
				trainmanLinkman.setText(trainmanItem.getLinkMan());

				TextView trainmanrelation = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_relation);
				trainmanrelation.setText(trainmanItem.getRelation());

				TextView trainmanResume = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_resume);
				trainmanResume.setText(trainmanItem.getResume());

				TextView trainmanMemo = (TextView)trainmanViews.get(i).findViewById(R.id.trainman_memo);
				trainmanMemo.setText(trainmanItem.getMemo());

				ImageView trainmanPhoto = (ImageView)trainmanViews.get(i).findViewById(R.id.trainman_photo);
				if (trainmanBitmap.get(i) == null)
				{
					trainmanPhoto.setBackgroundResource(R.drawable.person);
				}
				else
				{
					trainmanPhoto.setImageBitmap(trainmanBitmap.get(i));
				}
				trainmanViewList.add(trainmanViews.get(i));
			}
			trainmanViewList.add(mInflater.inflate(R.layout.kview, null));
			trainmanePageTextView = (TextView)findViewById(R.id.trainman_page_text);
			trainmanePageTextView.setText("1" + "/" + (trainmanViewList.size() - 2));

			setAdpater(trainmanAdapter, trainmanViewList, trainmanViewPager, trainmanePageTextView);
		}
		else
		{
			trainman.setVisibility(View.INVISIBLE);
		}

		if (carItems.size() != 0)
		{
			car.setVisibility(View.VISIBLE);

			// Only the first car item is shown.
			DHCFLGetBusInfoResponse.CarItem carItem = (DHCFLGetBusInfoResponse.CarItem)carItems.get(0);

			TextView department = (TextView)car.findViewById(R.id.car_depart);
			for (int j = 0; j < departments.size(); j++)
			{
				if (carItem.getCoding().equals(departments.get(j).getCoding()))
				{
					department.setText(departments.get(j).getName());
				}
			}
			TextView trade = (TextView)car.findViewById(R.id.car_trade);
			trade.setText(carItem.getTrade());

			TextView carid = (TextView)car.findViewById(R.id.car_name);
			TextView cid = (TextView)car.findViewById(R.id.cname);
			carid.setText(carItem.getCarId());
			cid.setText(carItem.getCarBrandNo());

			TextView carcolor = (TextView)car.findViewById(R.id.car_color);
			carcolor.setText(carItem.getCarColor());

			TextView carnative = (TextView)car.findViewById(R.id.car_carnative);
			carnative.setText(carItem.getCarNative());

			TextView cartype = (TextView)car.findViewById(R.id.car_cartype);
			cartype.setText(carItem.getCarType());

			TextView cartechlevel = (TextView)car.findViewById(R.id.car_cartechlevel);
			cartechlevel.setText(carItem.getCarTechLevel());

			TextView carbrandno = (TextView)car.findViewById(R.id.car_carbrandno);
			carbrandno.setText(carItem.getCarBrandNo());

			TextView carbrandnosecond = (TextView)car.findViewById(R.id.car_carbrandnosecond);
			carbrandnosecond.setText(carItem.getCarBrandNoSecond());

			TextView carbrandcolor = (TextView)car.findViewById(R.id.car_carbrandcolor);
			carbrandcolor.setText(carItem.getCarBrandColor());

			TextView carbrandtype = (TextView)car.findViewById(R.id.car_carbrandtype);
			carbrandtype.setText(carItem.getCarBrandType());

			TextView factorybrandtype = (TextView)car.findViewById(R.id.car_factorybrandtype);
			factorybrandtype.setText(carItem.getFactoryBrandType());

			TextView farecard = (TextView)car.findViewById(R.id.car_farecard);
			farecard.setText(carItem.getFareCard());

			TextView blankoutdate = (TextView)car.findViewById(R.id.car_blankoutdate);
			if (changeTime(carItem.getBlankoutDate()) != null)
			{
				blankoutdate.setText(changeTime(carItem.getBlankoutDate()));
			}

			TextView fareregion = (TextView)car.findViewById(R.id.car_fareregion);
			fareregion.setText(carItem.getFareRegion());

			TextView ownername = (TextView)car.findViewById(R.id.car_ownername);
			ownername.setText(carItem.getOwnerName());

			TextView ownerphone = (TextView)car.findViewById(R.id.car_ownerphone);
			ownerphone.setText(carItem.getOwnerPhone());

			TextView linetype = (TextView)car.findViewById(R.id.car_linetype);
			linetype.setText(carItem.getLineType());

			TextView seat = (TextView)car.findViewById(R.id.car_seat);
			seat.setText(String.valueOf(carItem.getSeat()));

			TextView carwidth = (TextView)car.findViewById(R.id.car_carwidth);
			carwidth.setText(String.valueOf(carItem.getCarWidth()));

			TextView oilboxcubage = (TextView)car.findViewById(R.id.car_oilboxcubage);
			oilboxcubage.setText(String.valueOf(carItem.getOilboxCubage()));

			TextView expendoil = (TextView)car.findViewById(R.id.car_expendoil);
			expendoil.setText(String.valueOf(carItem.getExpendOil()));

			TextView carfee = (TextView)car.findViewById(R.id.car_carfee);
			carfee.setText(String.valueOf(carItem.getCarFee()));

			TextView insurancefee = (TextView)car.findViewById(R.id.car_insurancefee);
			insurancefee.setText(String.valueOf(carItem.getInsurancefee()));

			TextView productdate = (TextView)car.findViewById(R.id.car_productdate);
			if (changeTime(carItem.getProductDate()) != null)
			{
				productdate.setText(changeTime(carItem.getProductDate()));
			}

			TextView buydate = (TextView)car.findViewById(R.id.car_buydate);
			if (changeTime(carItem.getBuyDate()) != null)
			{
				buydate.setText(changeTime(carItem.getBuyDate()));
			}

			TextView usedate = (TextView)car.findViewById(R.id.car_usedate);
			if (changeTime(carItem.getUseDate()) != null)
			{
				usedate.setText(changeTime(carItem.getUseDate()));
			}

			TextView insurancedate = (TextView)car.findViewById(R.id.car_insurancedate);
			if (changeTime(carItem.getInsuranceDate()) != null)
			{
				insurancedate.setText(changeTime(carItem.getInsuranceDate()));
			}

			TextView enroldate = (TextView)car.findViewById(R.id.car_enroldate);
			if (changeTime(carItem.getEnrolDate()) != null)
			{
				enroldate.setText(changeTime(carItem.getEnrolDate()));
			}

			TextView oiltype = (TextView)car.findViewById(R.id.car_oiltype);
			oiltype.setText(carItem.getOilType());

			TextView isinsurance = (TextView)car.findViewById(R.id.car_isinsurance);
			// "1" shows yes and "0" shows no; other values leave the field unset.
			if (carItem.getIsInsurance().equals("1"))
			{
				isinsurance.setText(R.string.yes);
			}
			else if (carItem.getIsInsurance().equals("0"))
			{
				isinsurance.setText(R.string.no);
			}

			TextView insurancetype = (TextView)car.findViewById(R.id.car_insurancetype);
			insurancetype.setText(carItem.getInsuranceType());

			TextView insurancecompany = (TextView)car.findViewById(R.id.car_insurancecompany);
			insurancecompany.setText(carItem.getInsuranceCompany());

			TextView carrackno = (TextView)car.findViewById(R.id.car_carrackno);
			carrackno.setText(carItem.getCarRackNo());

			TextView engineno = (TextView)car.findViewById(R.id.car_engineno);
			engineno.setText(carItem.getEngineNo());

			TextView dealer = (TextView)car.findViewById(R.id.car_dealer);
			dealer.setText(carItem.getDealer());

			TextView invoiceno = (TextView)car.findViewById(R.id.car_invoiceno);
			invoiceno.setText(carItem.getInvoiceNo());

			TextView potno = (TextView)car.findViewById(R.id.car_potno);
			potno.setText(carItem.getPotNo());

			TextView potchechdate = (TextView)car.findViewById(R.id.car_potchechdate);
			if (changeTime(carItem.getPotChechDate()) != null)
			{
				potchechdate.setText(changeTime(carItem.getPotChechDate()));
			}

			TextView potannualdate = (TextView)car.findViewById(R.id.car_potannualdate);
			if (changeTime(carItem.getPotAnnualDate()) != null)
			{
				potannualdate.setText(changeTime(carItem.getPotAnnualDate()));
			}

			ImageView carPhoto = (ImageView)car.findViewById(R.id.car_photo);
			// Index 0 exists whenever carItems is non-empty, since getInfo adds one bitmap entry
			// per item.
			if (carBitmap.get(0) == null)
			{
				carPhoto.setBackgroundResource(R.drawable.car);
			}
			else
			{
				carPhoto.setImageBitmap(carBitmap.get(0));
			}
			// Adding the car view marks car data as present for the tab listener.
			carViewList.add(car);
		}
		else
		{
			car.setVisibility(View.INVISIBLE);
		}
	}

	/** The number in s, or 0, which no type has, when s is empty or not a number */
	private static int parseCode(String s)
	{
		// Integer.parseInt also throws NumberFormatException on null, so null gives 0 as well.
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private String changeTime(String time)
	{
		// Returns the text before the first space, so "ab cd" gives "ab"; a string without a space
		// comes back whole, and null stays null.
		if (time == null)
		{
			return null;
		}
		else
		{
			return time.split(" ")[0];
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Marks the result OK before the default back handling closes the activity.
			setResult(RESULT_OK, null);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Called only when the activity handles orientation changes itself; an open popup is then
		// resized to the height for the new orientation, keeping its width.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{ // 横屏
			isPortrait = false;
			if (deviceListWindow != null && deviceListWindow.isShowing())
			{
				deviceListWindow.update(deviceListWindow.getWidth(), height_w);
			}
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{ // 竖屏
			isPortrait = true;
			if (deviceListWindow != null && deviceListWindow.isShowing())
			{
				deviceListWindow.update(deviceListWindow.getWidth(), height_h);
			}
		}
	}
	/**
	 * Status, GPS and picture events from the clients are ignored by this screen.
	 */
	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus)
	{
		
	}
	@Override
	public void deviceGPS(String strDeviceID, long longtitude, long latitude)
	{
	}
	
	@Override
	public void pictureData(String deviceId, int channelNum, ByteBuffer data)
	{
	}
	@Override
	public int disconnect()
	{
		// Network event callback. Unless the activity is already closing, it dismisses any
		// progress dialog and shows, on the UI thread, an uncancelable dialog whose confirm
		// unregisters from both clients and finishes with RESULT_CANCELED. Returns 0 on both
		// paths.
		if (!isFinishing())
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			mHandler.post(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(BusInfoActivity.this)
					.setMessage(R.string.breakout)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Unregistering before finishing stops further events from reaching a
							// closed activity.
							DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
							DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
							
							BusInfoActivity.this.setResult(RESULT_CANCELED, null);
							BusInfoActivity.this.finish();
						}
					}).show();
				}
			});
		}
		return 0;
	}
	@Override
	public int reconnect()
	{
		// Reconnection needs no action from this screen.
		return 0;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Instance state is not saved
	}
}
