/*
 * Shows the app's main menu as a list built from an XML raw resource and opens a different screen
 * for each entry's numeric id. On creation the activity registers itself as the network event
 * listener of both the DMS and CMS client singletons. It registers again whenever a child screen
 * returns with any result other than cancelled. It closes through the back key, which logs out of
 * CMS on a worker thread, through a lost connection, which asks the user before finishing, or when
 * resuming finds no department tree loaded.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ListActivity implements NetEventListener{
	/**
	 * Dialog id for the exit confirmation built in onCreateDialog.
	 */
	private final static int BACK = 111;
	/**
	 * Created on the UI thread, so runnables posted here from network callbacks run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by LoginOut; its worker thread and disconnect both dismiss it only while it is showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Cached in onCreate and compared in onListItemClick to pick the live preview screen for API
	 * level 7 (ECLAIR_MR1).
	 */
	private int sdk;
	private int screenHeight;
	private View mainLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both clients report to this activity; onActivityResult reinstalls these after child
		// screens, and the disconnect prompt clears them.
		DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		setContentView(R.layout.main);
		// Each map from parseDemosXml feeds an image resource id and a title string to the row
		// views; its id entry is not displayed and is read back on click.
		SimpleAdapter adapter = new SimpleAdapter(this,parseDemosXml(), R.layout.item, new String[] {  
		        "image", "title" }, new int[] { R.id.item_image,  
		        R.id.item_desc });
		setListAdapter(adapter);
		sdk = Build.VERSION.SDK_INT;
		mainLayout = findViewById(R.id.main_view);
	}  
  
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        getSharedPreferences("dss_config", MODE_PRIVATE);
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>)  
                this.getListAdapter().getItem(position); 
		
        // The id comes from the item's id element in the XML; the switch below maps it to a
        // screen, and ids with no case, such as 2, fall to the default.
        int id_1 = (Integer) item.get("id"); 
        String language = Locale.getDefault().getLanguage(); // 获取语言信息
        switch(id_1){
        case 1:         //实况预览
        	Intent i = new Intent();
        	Rect rect = new Rect();
        	// The display height minus the layout height minus the visible frame's top offset
        	// gives the space below the main layout; for example an 800 pixel display, a 38 pixel
        	// top and a 700 pixel layout give 62.
        	mainLayout.getWindowVisibleDisplayFrame(rect);
			Display display = getWindowManager().getDefaultDisplay(); 
			screenHeight = display.getHeight(); 
			i.putExtra("bottom_height", screenHeight - mainLayout.getHeight() - rect.top);
        	// API level 7 gets a separate preview activity; every other level gets
        	// LivePreviewActivity.
        	if(sdk != Build.VERSION_CODES.ECLAIR_MR1){
        		i.setClass(this, LivePreviewActivity.class);
        	}else{
        		i.setClass(this, LivePreviewActivity_one.class);
        	}
        	// Each child is started with its menu id as the request code, though onActivityResult
        	// treats every code alike.
        	startActivityForResult(i, 1);
        	break;
        case 3:
        	Intent i3 = new Intent();
        	i3.setClass(this, CapturePreviewActivity.class);
        	startActivityForResult(i3, 3);
        	break;
        case 4:         //地图监控
        	// Without the Google Maps package installed, a web based map screen opens instead.
        	if(!checkGoogleMap()){
            	Intent it = new Intent();
            	it.setClass(this, WebMapViewActivity.class);
            	startActivityForResult(it, 4);
        	} else{
            	Intent i4 = new Intent();
            	i4.setClass(this, MapViewActivity.class);
            	startActivityForResult(i4, 4);
        	}	
        	break;
        case 5:
        	// The bus info screen receives a null device id with type 1.
        	String dId = null;
        	Intent i5 = new Intent();
        	i5.setClass(this, BusInfoActivity.class);
        	i5.putExtra("deviceID", dId);
        	i5.putExtra("type", 1);
        	startActivityForResult(i5, 5);
        	break;
        case 6:			//我的收藏
        	Intent i6 = new Intent();
        	i6.setClass(this, FavoriteList.class);
        	startActivityForResult(i6, 6);
        	break;
        case 7:			//本地设置
        	Intent i7 = new Intent();
        	i7.setClass(this, LocalConfig.class);
        	startActivityForResult(i7, 7);
        	break;
        case 8:			//帮助
        	Intent i8 = new Intent();
        	i8.putExtra("title_center", R.string.help);
        	// Only the language code is compared, so any Chinese locale gets help.html and every
        	// other language gets the English page.
        	if(language.equals("zh")){
        		i8.putExtra("URL", "file:///android_asset/htmls/help.html");
        	}else{
        		i8.putExtra("URL", "file:///android_asset/htmls/help_en.html");
        	}
        	i8.setClass(this, WebViewActivity.class);
        	startActivityForResult(i8, 8);
        	break;
        case 9:			//关于
        	Intent i9 = new Intent();
        	i9.putExtra("title_center", R.string.about);
        	if(language.equals("zh")){
        		i9.putExtra("URL", "file:///android_asset/htmls/about.html");
        	}else{
        		i9.putExtra("URL", "file:///android_asset/htmls/about_en.html");
        	}
        	i9.setClass(this, WebViewActivity.class);
        	startActivityForResult(i9, 9);
        	break;
		default:
			super.onListItemClick(l, v, position, id);
        }  
	}
	
	//设备上是否安装Google地图
	protected boolean checkGoogleMap() {
		// Flags 0 request basic package info for every installed package.
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0); 
	    boolean isInstallGMap = false; 
	    for(int i=0;i<packs.size();i++){
	    	PackageInfo p = packs.get(i); 
	    	// Packages without a version name are skipped before their name is checked.
	    	if(p.versionName==null){
	    		continue;
	    	}
	    	if ("com.google.android.apps.maps".equals(p.packageName)) {
	    		isInstallGMap = true;
	    		break;
	    	}
	    }
	    return isInstallGMap;
	}
    private List<Map<String,Object>> parseDemosXml() {    
        final List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();    
        // The child element listeners fill one scratch map, which is copied into the list at each
        // item end. Because it is never cleared, an element missing from one item keeps the
        // previous item's value.
        final Map<String,Object> currentItem = new HashMap<String,Object>();    
        RootElement root = new RootElement("items");        
        Element item = root.getChild("item");    
        item.setEndElementListener(new EndElementListener(){    
            public void end() {    
                items.add(new HashMap<String, Object>(currentItem));    
            }    
        });    

        item.getChild("image").setEndTextElementListener(new EndTextElementListener(){    
            public void end(String value) {    
                // No default type is passed, so the text must name a resource together with its
                // type, such as drawable/icon; the app package is the default package, and an
                // unknown name gives 0.
                int resId = getResources().getIdentifier(value, null, getPackageName());  
                currentItem.put("image", resId);
            }    
        });    
        item.getChild("title").setEndTextElementListener(new EndTextElementListener(){    
            public void end(String value) {
                int resId = getResources().getIdentifier(value, null, getPackageName());                
                // A title naming no existing string makes getString throw, which aborts the whole
                // parse.
                String title = getString(resId);    
                currentItem.put("title", title);
            }    
        });  
        item.getChild("id").setEndTextElementListener(new EndTextElementListener(){    
            public void end(String value) {    
            	currentItem.put("id", Integer.parseInt(value));
            }    
        }); 
	    
	    try {  
	        // Any parse or resource failure becomes an unchecked exception, so onCreate fails
	        // rather than showing a partial menu.
	        Xml.parse(this.getResources().openRawResource(R.raw.listitems),  
	                Xml.Encoding.UTF_8, root.getContentHandler());  
	    } catch (Exception e) {  
	        throw new RuntimeException(e);  
	    }  
	    return items;  
	}  
	
	/**
	 * Back never reaches the default handler; it always starts the logout in LoginOut and reports
	 * the event as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LoginOut();
			return true;
		} else {
			return (super.onKeyDown(keyCode, event));
		}
	}
	
	private void LoginOut() {
		// The non-cancelable dialog keeps the user waiting until the worker thread below dismisses
		// it.
		progressDialog=ProgressDialog.show(MainActivity.this, getString(R.string.wait), getString(R.string.disConnect));
		progressDialog.setCancelable(false);
		com.dh.mm.android.utilty.DeviceStatus.clear();
		// Logout runs off the UI thread; that thread then dismisses the dialog and finishes the
		// activity.
		new Thread(){
			@Override
			public void run() {
				DHClientManager.getCMSClientSingleInstance().logout();
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				MainActivity.this.finish();
			}
			
		}.start();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Confirming finishes the activity; cancelling only closes the dialog.
		case BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.main_dialog_mess)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			// 得到一个警告
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child returning RESULT_CANCELED closes this menu too. Otherwise this
		// activity takes back the network listeners.
		if(resultCode == RESULT_CANCELED){
			finish();
		}else {
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
			DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
		} 		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int disconnect() {
		// The progress dialog from LoginOut is dismissed first, and an activity that is already
		// finishing gets no prompt.
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		if (this.isFinishing()) {
			return 0;
		}
		// The prompt is built through mHandler so that it appears on the UI thread. Confirming
		// detaches both listeners before finishing, so no further events reach the closed
		// activity.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(R.string.breakout)
						.setTitle(R.string.dahua)
						.setCancelable(false)
						.setPositiveButton(
								R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
										DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
										MainActivity.this.finish();
									}
								}).show();
			}
		});
		return 0;
	}

	@Override
	public int reconnect() {
		// Reconnect events are answered with 0 and need no action here.
		return 0;
	}
	
	@Override
	protected void onResume() {
		// A missing department tree from CMS means no usable session, so the activity logs out and
		// closes.
		DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
		if(rootD==null){
			DHClientManager.getCMSClientSingleInstance().logout();
			finish();
		}
		super.onResume();
	}

	/**
	 *设备状态变化
	 */
	@Override
	public void deviceStatusChange(String deviceID,int deviceStatus) {
		
	}

	@Override
	protected void onDestroy() {
		// Every destruction ends the CMS session, whatever path led here, and then requests
		// garbage collection.
		DHClientManager.getCMSClientSingleInstance().logout();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Picture data is ignored on this screen.
	 */
	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer chunk) {
		
	}

	/**
	 * GPS updates are ignored on this screen.
	 */
	@Override
	public void deviceGPS(String deviceId, long longitude, long latitude) {
		
	}

}
