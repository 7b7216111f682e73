/*
 * Shows up to four live video windows in a two-by-two grid, lets the user select one, fill it with
 * a stream picked in the ListTree activity, and drive pan, tilt, zoom, focus and iris on the
 * selected stream. The index mCurrentChooseId selects an entry of mSurfaceWindow, and most actions
 * (close, snapshot, sound, camera control, device list) act only on that entry. A Player is handed
 * over through the PreviewInstance singleton and installed in onActivityResult, and close or
 * closeAll stops it. Window sizes depend on mIsPortrait and mIsFullScreen and are recomputed on
 * double tap and on configuration change. Callbacks from the clients and players are posted to
 * mHandler before they touch views.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LivePreviewActivity extends Activity implements OnTouchListener, android.view.GestureDetector.OnGestureListener, NetEventListener,PlayerListener,IViewListener{
	
	/**
	 * Both mSurfaceViewRes and mSurfaceBackRes are indexed by window number in Init, so each must
	 * hold WINDOWCOUNT ids.
	 */
	private static final int WINDOWCOUNT = 4 ;
	private static final int[] mSurfaceViewRes = {R.id.preview1,R.id.preview2,R.id.preview3,R.id.preview4};
	private static final int[] mSurfaceBackRes = {R.id.preview1_back,R.id.preview2_back,R.id.preview3_back,R.id.preview4_back};
	/**
	 * Grid positions 0 to 3 match the menuGrid click cases: close the selected window, close all,
	 * snapshot, and toggle the control panel.
	 */
	private static final int[] menuGridImage = {R.drawable.menuclose,R.drawable.menucloseall,R.drawable.menucamera,R.drawable.menucontrol};
	private static final int mSurfaceChooseRes = R.drawable.dh_select_channel_h;
	private static final int mSurfaceUnChooseRes = R.drawable.dh_select_channel_n;
	private static final int mSurfaceBackChooseColor = Color.GREEN;
	private static final int mSurfaceBackUnChooseColor = Color.GRAY;
	private static final int IMAGEQUALITY = 100;
	/**
	 * Snapshot names add a yyyyMMddHHmmss stamp to this folder, so two snapshots in the same
	 * second get the same name.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	/**
	 * Filled in getViewElement; exit and onDestroy set entries back to null, which is why the
	 * lifecycle methods check each entry for null.
	 */
	private surfaceWindow[] mSurfaceWindow = new surfaceWindow[WINDOWCOUNT];
	private RelativeLayout title_include;
	private RelativeLayout textDahua;
	private Gallery gallery;
	private GridView cloudGrid;
	private LinearLayout funcLayout;
	private ImageView soundView;
	private ImageView switchView;	
	private ImageButton menuBtn1;
	private ImageButton menuBtn2;
	private ImageButton menuBtn3;
	private ImageButton menuBtn4;
	private ImageButton menuBtn5;
	/**
	 * Also used as the request code for the device list, so the chosen stream lands in the window
	 * that was selected when the list opened.
	 */
	private int mCurrentChooseId = 0;
	private GridView menuGrid;
	/**
	 * Read from the launching intent's "bottom_height" extra, 0 when absent, and subtracted from
	 * the usable height of the windows and the side menu.
	 */
	private int bootom_height;
	private LinearLayout four_previewLayout;
	private int previewWidth;
	private int previewWidth_h;
	private int previewHeight_h;
	private Button backButton;
	private PreviewInstance mPreviewInstance;
    private int screenWidth;
    private int screenHeight;
	private GestureDetector mGestureDetector;
	private boolean mIsFullScreen = false;
	private boolean mIsPortrait = true;
	/**
	 * Set by SimpleClick: true when the already selected window is clicked again, false when the
	 * selection moves. It gates opening the device list on a single tap.
	 */
	private boolean mIsChoose = false;
	private MusicTool mMusicCapture;
	private LinearLayout height_screen_menuLayout;
	/**
	 * Global sound switch; only the selected window's player is made to play sound.
	 */
	private boolean mSoundOn = false;
	/**
	 * Shared by every MyTouchListener and read by their repeat threads while the UI thread writes
	 * it, hence volatile; a release on any direction button stops all running loops.
	 */
	private volatile boolean isDown = true;
	private String deviceId;
	/**
	 * Per window "deviceId,channelId,num" text built in onActivityResult and split again in
	 * cloudFunction.
	 */
	private String[] device_num = new String[WINDOWCOUNT];
	private String channelId;
	private int num;
	/**
	 * Speed for ptzControl, read from the "dss_config" preferences key "ptz", 5 when unset.
	 */
	private int STEP;
	/**
	 * One-shot flags: the first touch on cloudGrid (isInit) or gallery (isInit_h) attaches the
	 * direction listeners to their child views.
	 */
	private boolean isInit = false;
	private boolean isInit_h = false;
	/**
	 * Created with no looper argument on the thread that builds the activity, so posted Runnables
	 * run there; it is only used for post, and handleMessage has no cases.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}
    	
    };
    /**
     * Gallery icons: positions 0 to 3 are the direction buttons bound to MyTouchListener, and
     * positions 4 to 9 are handled by the gallery's item click listener.
     */
    private Integer[] functiinIcon = 
    {
    	R.drawable.goup_select, R.drawable.godown_select ,R.drawable.goleft_select , R.drawable.goright_select ,
    	R.drawable.zoomin_select, R.drawable.zoomout_select,R.drawable.point1_select,R.drawable.point2_select,
    	R.drawable.circle1_select,R.drawable.circle2_select
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preview);
        // Both clients report to this activity; onActivityResult registers it again and the
        // disconnect dialog clears it.
        DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
        STEP = this.getSharedPreferences("dss_config", MODE_PRIVATE).getInt("ptz", 5);
        mMusicCapture = new MusicTool(this);
        mMusicCapture.SetRes(0, R.raw.capture);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Orientation is inferred from the display size alone: a width larger than the height
        // counts as landscape.
        if (screenWidth > screenHeight)
        {
        	mIsPortrait = false;
        }
	        
        bootom_height = getIntent().getIntExtra("bottom_height", 0);
        if(mIsPortrait)
        {        		
        	// Each window is its size plus a 4-pixel border, so two across fill the width: a
        	// screen 480 wide gives 236, and 2*(236+4)=480. The previewWidth values always come
        	// from the shorter side and the _h values from the longer side, so they stay valid
        	// after rotation without re-reading the display.
        	previewWidth = (screenWidth -8 )/2;
        	previewWidth_h = (screenHeight-74) /2;
        	previewHeight_h = (screenWidth -8-bootom_height)/2;
        }		        
        else
        {
        	previewWidth = (screenHeight-8 )/2;
        	previewWidth_h = (screenWidth-74)/2;
        	previewHeight_h = (screenHeight-8-bootom_height)/2;
        }
        	
        // Singleton shared with ListTree to pass the selected window's player and view there and
        // back.
        mPreviewInstance = PreviewInstance.getInstance();
        getViewElement();
		        
    }
	/**
	 * Builds one map per image under the key "itemImage", bound to menu_item_image in
	 * R.layout.menuitem, so the item position equals the array index.
	 */
	private SimpleAdapter getGridAdapter(Context context,int[] imageResourceArray)
	{
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imageResourceArray.length; i++) 
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(context, data,
				R.layout.menuitem, new String[] { "itemImage" },
				new int[] { R.id.menu_item_image });

	}
	private void closeAll()
	{
    	for(int i =0;i<WINDOWCOUNT;i++)
    	{
    		close(i);
    	}		
	}
	/**
	 * Does nothing for an empty window. Otherwise it stops sound and stream, clears the player so
	 * the slot counts as empty again, and restores the placeholder background that matches the
	 * selection.
	 */
	private void close(int index)
	{
		if(mSurfaceWindow[index].surfacePlayer != null)
		{
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop(); 
			mSurfaceWindow[index].surfacePlayer = null;
			if (index == mCurrentChooseId)
			{
				mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
			}
			else
			{
				mSurfaceWindow[index].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
			}	
		}
		
	}
	/**
	 * Looks up all views and wires their listeners; the window loop fills mSurfaceWindow, which
	 * every listener indexes, and selects window 0 as the starting state.
	 */
	private void getViewElement()
	{
		title_include = (RelativeLayout)findViewById(R.id.titie_include);
		textDahua = (RelativeLayout)findViewById(R.id.dahua);
		funcLayout = (LinearLayout)findViewById(R.id.function);
		menuGrid = (GridView)findViewById(R.id.menu);
		height_screen_menuLayout = (LinearLayout)findViewById(R.id.height_screen_menu);
		gallery = (Gallery)findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		// The gallery starts centred on the fourth icon.
		gallery.setSelection(3);
		// Returns false so the Gallery still scrolls and reports clicks; the first touch only
		// binds visible children 0 to 3 to up, down, left and right.
		gallery.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isInit_h)
				{
					isInit_h = true;
					View childUp =	gallery.getChildAt(0);
					View childDown = gallery.getChildAt(1);
					View childLeft =	gallery.getChildAt(2);
					View childRight = gallery.getChildAt(3);
					// Directions 1 to 4 with mtype 1 take the ptzControl path of cloudFunction;
					// operation and type are unused there, so they are 0.
					OnTouchListener upListener = new MyTouchListener(( byte )1, 1, 0, 0 );
					childUp.setOnTouchListener( upListener );
					OnTouchListener downListener = new MyTouchListener(( byte )2, 1, 0, 0 );
					childDown.setOnTouchListener( downListener );
					OnTouchListener leftListener = new MyTouchListener(( byte )3, 1, 0, 0 );
					childLeft.setOnTouchListener( leftListener );
					OnTouchListener rightListener = new MyTouchListener(( byte )4, 1, 0, 0 );
					childRight.setOnTouchListener( rightListener );
				}
				return false;
			}});
		gallery.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Acts only while the selected window plays. Positions pair up by operation with
				// type 1 or 2: position 4 sends operation 1 type 1, position 5 operation 1 type 2,
				// up to 9 with operation 3 type 2.
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
				{
					switch(position)
					{
						case 4:
							cloudFunction(( byte )4, 2,1,1,0);//放大
								break;
						case 5:
							cloudFunction(( byte )4, 2,1,2,0);//放小
								break;
						case 6:
							cloudFunction(( byte )4, 2,2,1,0);//变聚焦
								break;
						case 7:
							cloudFunction(( byte )4, 2,2,2,0);//变远聚焦
								break;
						case 8:
							cloudFunction(( byte )4, 2,3,1,0);//变亮
								break;
						case 9:
							cloudFunction(( byte )4, 2,3,2,0);//变暗
								break;
						default:break;
					}
				}
				
			}});
		// Portrait shows the title, brand strip and bottom menu; landscape shows the 62-pixel side
		// menu instead, sized to the shorter or longer side minus the bottom height.
		if (mIsPortrait)
		{
			title_include.setVisibility(View.VISIBLE);
			textDahua.setVisibility(View.VISIBLE);
			menuGrid.setVisibility(View.VISIBLE);
			height_screen_menuLayout.setVisibility(View.GONE);
			height_screen_menuLayout.setLayoutParams(new LinearLayout.LayoutParams(62,screenWidth-bootom_height));
			
		}
		else
		{
			title_include.setVisibility(View.GONE);
			textDahua.setVisibility(View.GONE);
			menuGrid.setVisibility(View.GONE);
			height_screen_menuLayout.setVisibility(View.VISIBLE);
			height_screen_menuLayout.setLayoutParams(new LinearLayout.LayoutParams(62,screenHeight-bootom_height));
		}
		backButton = (Button)findViewById(R.id.title_left);	
		// The title back button stays hidden; the back key is handled in onKeyDown.
		backButton.setVisibility(View.GONE);
		openFunctionDialog();
		((TextView)findViewById(R.id.title_center)).setText(R.string.preview);
		four_previewLayout = (LinearLayout)findViewById(R.id.four_preview);
		for(int i =0;i<WINDOWCOUNT;i++)
		{
			// Each window must be built before choose, since choose sets the backgrounds of the
			// views that Init looks up.
			mSurfaceWindow[i] = new surfaceWindow();
			mSurfaceWindow[i].Init(i);	
			if (0 == i)
			{
				mSurfaceWindow[i].choose();
			}
		}
		menuGrid.setAdapter(getGridAdapter(this,menuGridImage));
		menuGrid.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Case 3 swaps the brand strip and the control panel; the two are kept mutually
				// exclusive, and any other position shows the brand strip.
				switch(position)
				{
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
					if (textDahua.getVisibility() == View.GONE)
					{
						textDahua.setVisibility(View.VISIBLE);
						funcLayout.setVisibility(View.GONE);
					}
					else
					{
						textDahua.setVisibility(View.GONE);
						funcLayout.setVisibility(View.VISIBLE);
					}
					break;
				default:
					textDahua.setVisibility(View.VISIBLE);
					funcLayout.setVisibility(View.GONE);
					break;
				}
				
			}});
		soundView = (ImageView)findViewById(R.id.sound);
		soundView.setImageResource(R.drawable.sound_select);
		soundView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag flips even when the selected window is empty; SimpleClick and onResume
				// apply it later to a window that has a player.
				if (mSoundOn)
				{	
					((ImageView)v).setImageResource(R.drawable.sound_select);
					if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
					{
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.stopSound();
					}					
					mSoundOn = false;
				}
				else
				{
					((ImageView)v).setImageResource(R.drawable.sound_select_on);
					if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
					{
						mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
					}
					mSoundOn = true;
				}
					
			}});
		switchView = (ImageView)findViewById(R.id.menu_switch);
		switchView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openDeviceList();
				
			}});
		
		// The activity is the gesture listener, but all its OnGestureListener methods return
		// false; only the double-tap listener below acts. Each window's onTouch feeds this
		// detector.
		mGestureDetector = new GestureDetector(this);
		
		mGestureDetector.setOnDoubleTapListener(new OnDoubleTapListener(){

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Leaving full screen shows all four windows again at grid size and resumes
				// rendering. Entering it stops rendering and hides every other window, then
				// enlarges the selected one.
				if (mIsFullScreen)
				{
					mIsFullScreen = false;
					for(int i=0;i<WINDOWCOUNT;i++)
					{
						mSurfaceWindow[i].SurfaceBack.setVisibility(View.VISIBLE);
						mSurfaceWindow[i].SurfaceView.setVisibility(View.VISIBLE);
						resertSurfaceViewSize(i);
						if (mSurfaceWindow[i].surfacePlayer != null)
						{
							mSurfaceWindow[i].SurfaceView.enableRender(true);
						}
					}
				}
				else
				{	
					mIsFullScreen = true;
					for(int i=0;i<WINDOWCOUNT;i++)
					{
						if (i!=mCurrentChooseId)
						{
							if (mSurfaceWindow[i].surfacePlayer != null)
							{
								mSurfaceWindow[i].SurfaceView.enableRender(false);
							}
							mSurfaceWindow[i].SurfaceBack.setVisibility(View.GONE);
							mSurfaceWindow[i].SurfaceView.setVisibility(View.GONE);
						}
					}
						resertSurfaceViewSize(mCurrentChooseId);	
				}		
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Opens the device list only when the selected window is empty and SimpleClick has
				// marked the tap as landing on the already selected window.
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null && mIsChoose)
				{
					openDeviceList();
				}
				return false;
			}});
		// Slide the gallery in from the right screen edge and back out to it over 500 ms.
		Animation animLeft = new TranslateAnimation( screenWidth, 0, 0, 0);
		animLeft.setDuration(500);
		Animation animRight = new TranslateAnimation(0, screenWidth, 0, 0);
		animRight.setDuration(500);
		menuBtn1 = (ImageButton)findViewById(R.id.menu1); 
		menuBtn1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				close(mCurrentChooseId);
			}});
		menuBtn2 = (ImageButton)findViewById(R.id.menu2); 
		menuBtn2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				closeAll();
			}});
		menuBtn3 = (ImageButton)findViewById(R.id.menu3); 
		menuBtn3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SnapShot();
			}});
		menuBtn4 = (ImageButton)findViewById(R.id.menu4); 
		menuBtn4.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
					if (gallery.getVisibility() == View.GONE)
					{
						gallery.setVisibility(View.VISIBLE);
						gallery.startAnimation(animLeft);						
					}
					else
					{
						// The slide-out animation starts before the gallery is set to GONE.
						gallery.startAnimation(animRight);
						gallery.setVisibility(View.GONE);
					}		
			}});
		menuBtn5 = (ImageButton)findViewById(R.id.menu5); 
		menuBtn5.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openDeviceList();	
			}});		
	}
	/**
	 * Passes the selected window's player and view (the player may be null) to PreviewInstance
	 * before starting ListTree; the request code is the selected index.
	 */
	private void openDeviceList()
	{
		Intent i = new Intent(); 
		i.setClass(LivePreviewActivity.this,ListTree.class); 
		i.putExtra("highVersion", true);  
		mPreviewInstance.setTempPlayer(mSurfaceWindow[mCurrentChooseId].surfacePlayer);
		mPreviewInstance.setTempPreview(mSurfaceWindow[mCurrentChooseId].SurfaceView);
		startActivityForResult(i, mCurrentChooseId);
	}
    /**
     * Runs cameraControl off the UI thread. It reads the activity's deviceId, num and channelId
     * when it runs, so it uses whatever cloudFunction last stored there.
     */
    class CameraControlThread extends Thread 
    {
    	private int operation;
    	private int type;
    	public CameraControlThread(int operation,int type)
    	{
    		this.operation = operation;
    		this.type = type;
    	}
       public void run() 
       {
    	   DHClientManager.getDMSClientSingleInstance().cameraControl(deviceId,num,channelId, (byte)operation, (byte)type, (byte)0);   
        }
    }
	/**
	 * Moves the selection when another window is clicked. The placeholder background is set only
	 * on empty windows, since a playing window shows video, while the border colour always follows
	 * the selection.
	 */
	public class SimpleClick implements OnClickListener{
		@Override
		public void onClick(View v) {
            if (v!= mSurfaceWindow[mCurrentChooseId].SurfaceView)
            {
                mIsChoose = false;
            	for(int i=0;i<WINDOWCOUNT;i++)
            	{
            		if (v == mSurfaceWindow[i].SurfaceView && i != mCurrentChooseId)
            		{  
	            		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null)
	            		{
	            			mSurfaceWindow[mCurrentChooseId].SurfaceView.setBackgroundResource(mSurfaceUnChooseRes);
	            		}
	            		// Sound moves only when it is on and the new window plays: all players are
	            		// silenced, then the new one plays. If the new window is empty, other
	            		// windows' sound is left as it is.
	            		if (mSoundOn && mSurfaceWindow[i].surfacePlayer != null)
	            		{
	            			for(int j=0; j<WINDOWCOUNT;j++)
	            			{
	            				if (mSurfaceWindow[j].surfacePlayer != null)
	            				{
	            					mSurfaceWindow[j].surfacePlayer.stopSound();
	            				}
	            			}	            			
	            			mSurfaceWindow[i].surfacePlayer.playSound();
	            		}
	    		        mSurfaceWindow[mCurrentChooseId].SurfaceBack.setBackgroundColor(mSurfaceBackUnChooseColor);
	            		mCurrentChooseId = i;
	            		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer == null)
	            		{
	            			mSurfaceWindow[mCurrentChooseId].SurfaceView.setBackgroundResource(mSurfaceChooseRes);
	            		}
 
	    		        mSurfaceWindow[mCurrentChooseId].SurfaceBack.setBackgroundColor(mSurfaceBackChooseColor);

	            		return;
            		}            		
            	}
            }
            else
            {
                // A click on the already selected window marks it for onSingleTapConfirmed.
                mIsChoose = true;
            }
		}
		
	}
	/**
	 * One grid cell: the GL view, its border layout, the device id and the player, which is null
	 * while the cell is empty.
	 */
	private class surfaceWindow
	{
		public BasicGLSurfaceView SurfaceView;
		public LinearLayout SurfaceBack;
		public String deviceId;
		public Player surfacePlayer;
		/**
		 * The border layout is 4 pixels larger than the view in each dimension, leaving a 2-pixel
		 * frame on every side that shows the selection colour.
		 */
		public void Init(int i)
		{
			SurfaceBack = (LinearLayout)findViewById(mSurfaceBackRes[i]);
	    	SurfaceView = (BasicGLSurfaceView)findViewById(mSurfaceViewRes[i]);  
	    	SurfaceView.init(LivePreviewActivity.this);
	        if (mIsPortrait)
	        {  
	        	SurfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth,previewWidth));
	        	SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth+4,previewWidth+4));
	        }
	        else
	        {
	        	SurfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h,previewHeight_h));
	        	SurfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h+4,previewHeight_h+4));
	        }
	        // Touches go to the activity's onTouch and its gesture detector; clicks go to a new
	        // SimpleClick.
	        SurfaceView.setOnTouchListener(LivePreviewActivity.this); 
	        SurfaceView.setOnClickListener(new SimpleClick());
	        
		}
		public void choose()
		{
            SurfaceView.setBackgroundResource(mSurfaceChooseRes);
            SurfaceBack.setBackgroundColor(mSurfaceBackChooseColor);
		}
	}
	/**
	 * Full screen is two cells plus the 4-pixel gap between them: with previewWidth 236 the view
	 * becomes 2*236+4=476 and its border 480, the full 480-pixel width.
	 */
	private void resertSurfaceViewSize(int index){
		BasicGLSurfaceView surfaceView = mSurfaceWindow[index].SurfaceView;
		LinearLayout surfaceBack = mSurfaceWindow[index].SurfaceBack;
        if (mIsPortrait)
        {  
        	if (mIsFullScreen)
        	{
        		surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth*2+4,previewWidth*2+4));
        		surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth*2+8,previewWidth*2+8));
        	}
        	else
        	{
        		surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth,previewWidth));
        		surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth+4,previewWidth+4));
        	}
        }
        else
        {
        	if (mIsFullScreen)
        	{
        		surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h*2+4,previewHeight_h*2+4));
        		surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h*2+8,previewHeight_h*2+8));
        	}
        	else
        	{
        		surfaceView.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h,previewHeight_h));
        		surfaceBack.setLayoutParams(new LinearLayout.LayoutParams(previewWidth_h+4,previewHeight_h+4));
        	}
        }        
	}

	/**
	 * Does nothing for an empty window. It plays the capture sound before snapPicture and reports
	 * the result; unmounted storage also counts as failure.
	 */
	private void SnapShot()
	{
		if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
		{
			if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))  
			{ 
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String strFileName = PICTUREPATH + df.format(now) + ".jpg"; 
				mMusicCapture.playSound(0, 0);
				if (mSurfaceWindow[mCurrentChooseId].SurfaceView.snapPicture(strFileName,IMAGEQUALITY)) 
				{
					Toast.makeText(this, R.string.snapshot_success, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Splits device_num[mCurrentChooseId] as "deviceId,channelId,num" into the shared fields.
	 * Callers first check that the selected window has a player, and onActivityResult sets the
	 * player and this string together.
	 */
	private void cloudFunction(byte direct,int mtype,int operation,int type,int stop)
	{
		String temp[] = device_num[mCurrentChooseId].split(",");
		deviceId = temp[0];
    	channelId = temp[1];
    	num=Integer.parseInt(temp[2]);
    	// With mtype 1, the PTZ command is sent on the calling thread, with STEP as both speeds;
    	// direct is used only here. Any other mtype runs cameraControl on a new
    	// CameraControlThread, so operation and type matter only on that path.
    	if (mtype == 1)
    	{
    		DHClientManager.getDMSClientSingleInstance().ptzControl(deviceId, num, direct, (byte)STEP, (byte)STEP, (byte)stop);
    	}
    	else
    	{
        	CameraControlThread thread = new CameraControlThread(operation,type);
        	thread.start();
    	}
	}
	/**
	 * A press starts a thread that repeats the command every 100 ms until release, then one stop
	 * command follows. Returning true consumes all events on the button.
	 */
	private class MyTouchListener implements OnTouchListener{

		private byte direct;
		private int mtype;
		private int operation;
		private int type;
		public MyTouchListener(byte direct,int mtype,int operation,int type) {
			this.direct = direct;
			this.mtype = mtype;
			this.operation = operation;
			this.type = type;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking the action makes extra-finger DOWN and UP events count as a press and a
			// release.
			switch( event.getAction() & MotionEvent.ACTION_MASK )
	        {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	switch(direct)
	        	{
		        	case 1:v.setBackgroundResource(R.drawable.goup);break;
		        	case 2:v.setBackgroundResource(R.drawable.godown);break;
		        	case 3:v.setBackgroundResource(R.drawable.goleft);break;
		        	case 4:v.setBackgroundResource(R.drawable.goright);break;
		        	default:break;
	        	}
	        	// isDown must be true before the thread starts, or its loop would end at once.
	        	// Each press starts a new thread.
	        	isDown = true;
	        	if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
	        	{
		        	new Thread(){
		        		@Override
		        		public void run() {
		        	        // Sends stop 0 about ten times per second while held; the same command
		        	        // repeats, with no count of how many were sent.
		        	        while(isDown)
		        	        {
		        	        	cloudFunction(direct,mtype,operation,type,0);
		        	        	try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		        	        }
		        		}
		        	}.start();
	        	}
	        	break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:	
	        case MotionEvent.ACTION_OUTSIDE:
	        case MotionEvent.ACTION_POINTER_UP:
	        	// On release, portrait clears the pressed image and landscape shows the unpressed
	        	// icon for the direction.
	        	if (mIsPortrait)
	        	{
	        		v.setBackgroundResource(0);
	        	}
	        	else
	        	{
		        	switch(direct)
		        	{
			        	case 1:v.setBackgroundResource(R.drawable.goupun);break;
			        	case 2:v.setBackgroundResource(R.drawable.godownun);break;
			        	case 3:v.setBackgroundResource(R.drawable.goleftun);break;
			        	case 4:v.setBackgroundResource(R.drawable.gorightun);break;
			        	default:break;
		        	}
	        	}          	
	        	// The loop always stops; stop=1 is sent only if the selected window still has a
	        	// player at release.
	        	isDown = false;
	        	if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
	        	{
	        		cloudFunction(direct,mtype,operation,type,1);
	        	}
	            break;
	        case MotionEvent.ACTION_MOVE:
	           break;
	        }
			return true;
		}
		
	}
	/**
	 * Each call creates a new ImageView without reusing convertView and sets the icon as its
	 * background.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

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
			i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			return i;
		}
	}

    /**
     * Fills cloudGrid from the raw functionitems XML and wires it like the gallery: the first
     * touch binds children 0, 5, 6 and 1 to up, down, left and right.
     */
    private void openFunctionDialog()
    {
    	cloudGrid = (GridView)findViewById(R.id.cloud);
		SimpleAdapter adapter = new SimpleAdapter(this, parseDemosXml(R.raw.functionitems),
				R.layout.functionitem, new String[] { "image" },
				new int[] { R.id.function_image });
		
		cloudGrid.setAdapter(adapter);
		cloudGrid.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isInit)
				{
					isInit = true;
					View childUp =	cloudGrid.getChildAt(0);
					View childDown = cloudGrid.getChildAt(5);
					View childLeft =	cloudGrid.getChildAt(6);
					View childRight = cloudGrid.getChildAt(1);
					OnTouchListener upListener = new MyTouchListener(( byte )1, 1, 0, 0 );
					childUp.setOnTouchListener( upListener );
					OnTouchListener downListener = new MyTouchListener(( byte )2, 1, 0, 0 );
					childDown.setOnTouchListener( downListener );
					OnTouchListener leftListener = new MyTouchListener(( byte )3, 1, 0, 0 );
					childLeft.setOnTouchListener( leftListener );
					OnTouchListener rightListener = new MyTouchListener(( byte )4, 1, 0, 0 );
					childRight.setOnTouchListener( rightListener );
				}
				return false;
			}});
		cloudGrid.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
				{
					switch(position)
					{
						// Positions 2 to 4 send type 1 and positions 7 to 9 type 2, each pair with
						// the same operation: 2 and 7 use operation 1, 3 and 8 operation 2, 4 and
						// 9 operation 3.
						case 2:
							cloudFunction(( byte )4, 2,1,1,0);//放大
								break;
						case 3:
							cloudFunction(( byte )4, 2,2,1,0);//变聚焦
								break;
						case 4:
							cloudFunction(( byte )4, 2,3,1,0);//变亮
								break;
						case 7:
							cloudFunction(( byte )4, 2,1,2,0);//放小
								break;
						case 8:
							cloudFunction(( byte )4, 2,2,2,0);//变远聚焦
								break;
						case 9:
							cloudFunction(( byte )4, 2,3,2,0);//变暗
								break;
						default:break;
					}
				}
				
			}});
        
		
    }
    
    /**
     * Parses items with android.sax. One currentItem map is reused and copied at each item's end,
     * so entries don't share a map; fields are never cleared, so an item that lacks a child keeps
     * the previous item's value.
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
            public void end(String field) {
                // With a null type, getIdentifier needs the text to include the resource type
                // (such as "drawable/name"), and it yields 0 when nothing matches.
                int resId = getResources().getIdentifier(field, null, getPackageName());
                currentItem.put("image", resId);
            }
        });
        
        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String field) {
                currentItem.put("title", field);
            }
        });
        item.getChild("id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String field) {
                currentItem.put("id", Integer.parseInt(field));
            }
        });

        try {
            Xml.parse(getResources().openRawResource(resId),Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Parse and number errors from the handlers are rethrown unchecked, so a bad XML
            // resource fails the activity's creation.
            throw new RuntimeException(e);
        }
        return items;
    }
    /**
     * Landscape maps to ori 1 and portrait to 2, with keyboard state as fallback; if neither
     * matches, ori stays 0, which Snap lays out as portrait while mIsPortrait keeps its old value.
     */
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
         super.onConfigurationChanged(newConfig); 
         int ori = 0;
         if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )  
         {  
        	 mIsPortrait = false;
        	 ori = 1;
         }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)  
         {  
        	 mIsPortrait = true;
        	 ori = 2;
         } 
         else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
         {
        	 mIsPortrait = true;
         	 ori = 2;
         }
         else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
         {
        	 mIsPortrait = false;
          	 ori = 1;
         }
         Snap(ori);
    }  
    private void Snap(int ori)
    {
    	if( ori == 1 )  
        {  
        	getWidthScreen();  
        }  
        else  
        {  
        	getHeightScreen();
        }  
    }
    /**
     * Landscape layout: hides the title, brand strip, control panel and bottom menu, resizes the
     * visible windows and shows the side menu.
     */
    private void getWidthScreen()
    {
    	title_include.setVisibility(View.GONE);
		textDahua.setVisibility(View.GONE);
		funcLayout.setVisibility(View.GONE);
		menuGrid.setVisibility(View.GONE);
    	if (!mIsFullScreen)
    	{
    		for(int i =0;i<WINDOWCOUNT;i++)
    		{
    			resertSurfaceViewSize(i);	
    		}
    	}
    	else
    	{
    		resertSurfaceViewSize(mCurrentChooseId); 
    	}		
    	height_screen_menuLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Portrait layout: also hides the gallery and side menu; in full screen only the selected
     * window is resized, since the others are hidden.
     */
    private void getHeightScreen()
    {
    	title_include.setVisibility(View.VISIBLE);
		textDahua.setVisibility(View.VISIBLE);
		menuGrid.setVisibility(View.VISIBLE);
		gallery.setVisibility(View.GONE);
    	height_screen_menuLayout.setVisibility(View.GONE);
    	if (!mIsFullScreen)
    	{
    		for(int i =0;i<WINDOWCOUNT;i++)
    		{
    			resertSurfaceViewSize(i);
    		}
    	}
    	else
    	{
    		resertSurfaceViewSize(mCurrentChooseId);
    	}	
    }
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Any result except 1 registers this activity again as listener for both clients. RESULT_OK
	 * installs the player handed back through PreviewInstance into window requestCode and
	 * registers that index with the player, so playStateChange's flg names the window.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 1)
		{
			DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		}
		if(resultCode == RESULT_OK)
		{
			// The extra key is read as "deciveId".
			String deviceId = data.getExtras().getString("deciveId");
			String channelId = data.getExtras().getString("channelId");
			int num = data.getExtras().getInt("num");
			mSurfaceWindow[requestCode].SurfaceView.setBackgroundResource(0);
			mSurfaceWindow[requestCode].surfacePlayer = mPreviewInstance.getTempPlayer();
			mSurfaceWindow[requestCode].surfacePlayer.setPalyerListener(requestCode, this);
			mSurfaceWindow[requestCode].deviceId = deviceId;
			device_num[requestCode] = deviceId+","+channelId+","+num;
		}
		else if (resultCode == 1)
		{
			setResult(RESULT_CANCELED, null);
			exit();
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * exit may already have released the views and nulled the entries, hence the null check.
	 */
	@Override
	protected void onDestroy() {
		for(int i =0;i<WINDOWCOUNT;i++)
		{
			if (mSurfaceWindow[i] != null)
			{
				mSurfaceWindow[i].SurfaceView.uninit();
				mSurfaceWindow[i] = null;
			}
		}
		System.gc();
		super.onDestroy();
	}
	/**
	 * Stops all players first, then releases the sound tool and the GL views, and only then
	 * finishes.
	 */
	private void exit()
	{
		closeAll();
		mMusicCapture.clear();
		for(int i =0;i<WINDOWCOUNT;i++)
		{
			if (mSurfaceWindow[i] != null)
			{
				mSurfaceWindow[i].SurfaceView.uninit();
				mSurfaceWindow[i] = null;
			}
		}
		System.gc();//回收垃圾
		finish();		
	}
	/**
	 * Posts to the UI thread: closes all streams and shows a modal dialog whose confirm button
	 * clears both listeners and exits with RESULT_CANCELED. Skipped while finishing; always
	 * returns 0.
	 */
	@Override
	public int disconnect() {
		if(!isFinishing())
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					closeAll();
					new AlertDialog.Builder(LivePreviewActivity.this).setMessage(R.string.breakout)
					.setTitle(R.string.dahua).setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// 将事件监听对象设置成为空
									DHClientManager
											.getDMSClientSingleInstance()
											.setNetEventListener(
													null);
									DHClientManager
											.getCMSClientSingleInstance()
											.setNetEventListener(
													null);
									setResult(RESULT_CANCELED, null);
									exit();
								}
							}).show();
			}});;		
		}		
		return 0;
	}
	@Override
	public int reconnect() {
		return 0;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK to the caller and is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			setResult(RESULT_OK, null);
			exit();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}	
	/**
	 * Silences the selected window and stops rendering in every window that has a player; onResume
	 * undoes both.
	 */
	@Override
	protected void onPause() {
		if (mSoundOn)
		{
			if (mSurfaceWindow[mCurrentChooseId] != null && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
			{
				mSurfaceWindow[mCurrentChooseId].surfacePlayer.stopSound();
			}
		}
		
		for(int i =0;i<WINDOWCOUNT;i++)
		{
			if (mSurfaceWindow[i] != null && mSurfaceWindow[i].surfacePlayer != null)
			{
				mSurfaceWindow[i].SurfaceView.enableRender(false);
			}
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (mSoundOn && mSurfaceWindow[mCurrentChooseId] != null && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
		{
			mSurfaceWindow[mCurrentChooseId].surfacePlayer.playSound();
		}
		// In full screen only the selected window is visible, so only it resumes rendering.
		if (!mIsFullScreen)
		{
			for(int i =0;i<WINDOWCOUNT;i++)
			{
				if (mSurfaceWindow[i] != null && mSurfaceWindow[i].surfacePlayer != null)
				{	
					mSurfaceWindow[i].SurfaceView.enableRender(true);
				}
			}
		}
		else
		{
			if (mSurfaceWindow[mCurrentChooseId] != null && mSurfaceWindow[mCurrentChooseId].surfacePlayer != null)
			{	
				mSurfaceWindow[mCurrentChooseId].SurfaceView.enableRender(true);
			}
		}	
		super.onResume();
	}
	@Override
	public void pictureData(String deviceId, int channelId, ByteBuffer message) {
	}
	@Override
	public void deviceGPS(String deviceID, long longitude, long latitude) {
	}
	@Override
	public void deviceStatusChange(String deviceID, int status) {
		// Status 2 shows one message when any open window belongs to that device, and the break
		// stops repeats. The message is posted, because this callback comes from the network
		// thread.
		if (status == 2)
		{
			for(int i =0;i<WINDOWCOUNT;i++)
			{
				if (mSurfaceWindow[i] != null)
				{
					if(mSurfaceWindow[i].surfacePlayer != null && mSurfaceWindow[i].deviceId != null && mSurfaceWindow[i].deviceId.equals(deviceID))
					{
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(LivePreviewActivity.this, getString(R.string.device_down), 2000).show();
							}});
						break;
					}
				}
			}			
		}
	}
	/**
	 * Any state change closes the window whose index was registered as flg; playerState and
	 * detailReason are not read. Posted to the UI thread and skipped once the activity is
	 * finishing.
	 */
	@Override
	public void playStateChange(int flg, Player.PlayerState playerState,int detailReason)
	{
		final int index = flg;
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				if (isFinishing())
				{
				}
				else
				{
					close(index);
				}
			}
			
		});
		
	}
	@Override
	public void onViewMessage(int type, SurfaceView sv, int data) {
	}
}
