/*
 * Shows a web page whose URL and title resource come from the starting Intent, and listens for
 * network events from both the DMS and CMS client singletons. Links open inside the same WebView,
 * and the page's JavaScript can call back through an object named WebViewTest. The back key walks
 * the page history before it leaves the activity. When disconnect is reported, a modal dialog is
 * posted to the main thread; once confirmed, it unregisters both listeners and finishes with
 * RESULT_CANCELED.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import java.nio.ByteBuffer;

public class WebViewActivity extends Activity  implements NetEventListener  {
	
	private WebView mWebview = null;
	
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run where
	 * views may be touched.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.mywebview);
        // Both registrations are cleared only in the disconnect dialog's confirm handler.
        DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
        final Button showListButton = (Button) findViewById(R.id.title_left);
        showListButton.setVisibility(View.GONE);
        // The extra is a string resource ID, because setText(int) treats its argument as a
        // resource ID rather than as text.
        final int title = getIntent().getIntExtra("title_center", 0);
        final TextView titleText = (TextView) findViewById(R.id.title_center);
        titleText.setText(title);
		
    	mWebview = (WebView)findViewById(R.id.myWebView);
    	//手机屏幕显示的初始比例，65％
    	mWebview.setInitialScale(65);
    	
    	
    	WebSettings webSet = mWebview.getSettings();
    	//设置WebView按比例缩放功能
    	webSet.setBuiltInZoomControls(true);
    	//设置使用JavaScript脚本
    	webSet.setJavaScriptEnabled(true);
    	//设置支持访问文件
    	webSet.setAllowFileAccess(true);
		//设置LOAD_CACHE_ELSE_NETWORK模式
		webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSet.setTextSize(WebSettings.TextSize.LARGEST);
    	
        String url = getIntent().getStringExtra("URL");
        
        Log.i("web", url);
    	
        mWebview.loadUrl(url);
        /*
         * 添加 js的接口；
         * 第一个参数：指动作类，相当于Android中利用的Java类
         * 第二个参数：在H5中定义一个对象WebViewTest来作为Object类的方法和变量， 
         *             形象的比喻就是：H5中有一个对象WebViewTest，	WebViewTest具有Object类所有的属性和方法
         */
        mWebview.addJavascriptInterface(new Object() { 
        	  // WebView calls bridge methods off the main thread, so the call back into the page
        	  // is posted to mHandler instead of being made here.
        	  public void click(String name,String success) { 
        	  //JS调用java
        		mHandler.post(new Runnable() {
      				public void run() {
      					//调用JS的方法
      					mWebview.loadUrl("javascript:wave()");
      				}
        		});
     		   if (success.equals("success")) {
     		   }
     	  } 
     	},"WebViewTest");
        
        final Activity activity = this;
        
        mWebview.setWebViewClient(new WebViewClient() {
        /*
         * 所有连接都交给WebView自己去响应,如果返回false,应用程序负责响应
         */
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             //重定向处理，如果有需要的话;
        	 
        	 	view.loadUrl(url);
         		// Returning true after loading the URL in this view keeps every followed link,
         		// redirects included, inside this WebView instead of handing it to another app.
         		return true;
         }
         /*
          * WebView开始加载页面的回调
          */
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
             // 自定义处理，如果有需要的话;
             super.onPageStarted(view, url, favicon);
         }
         /*
          * WebView加载页面结束的回调
          */
         @Override
         public void onPageFinished(WebView view, String url) {
             // 自定义处理，如果有需要的话;
             super.onPageFinished(view, url);
         }
         /*
          * 报错时的回调
          */
         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      	   
      	    Toast.makeText(activity, "There is an error" + description, Toast.LENGTH_SHORT).show();
         }
	    });
        
       
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
    	// Back first walks the WebView history. Only when there is no page to go back to does the
    	// key reach the default handling, which closes the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK && mWebview.canGoBack()){ //表示按返回键 ,则返回键回退 
    		mWebview.goBack(); //后退 
    		return true; //已处理 
    	}
    	else{
    		// RESULT_OK is set for every key not handled above, not only for back.
    		setResult(RESULT_OK,null); {
    			return super.onKeyDown(keyCode, event); 
    		}
    	} 
    }
    
    @Override
	public int disconnect() {
    	// Skipped while the activity is already finishing, so no dialog is shown on a closing
    	// window.
    	if (!this.isFinishing()) {
    		mHandler.post(new Runnable() {
 				public void run() {
 					AlertDialog.Builder builder= new AlertDialog.Builder(WebViewActivity.this);
 					builder.setMessage(R.string.breakout)
 						   .setTitle(R.string.dahua)
 						   .setCancelable(false)
 						   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
 							   public void onClick(DialogInterface dialog, int id) {							   
 								   // Both listeners are detached before finish so that neither
 								   // client calls back into the closed activity.
 								   DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
 								   DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
 								   setResult(RESULT_CANCELED, null);
 								   finish();
 							   }
 						   })
 						   .show();
 				}
	         });
    	}
		// Returns 0 at once; the dialog appears later, on the main thread.
		return 0;
	}
    
    @Override
	public int reconnect() {
    	return 0;
	}
	
    @Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {}
	
    @Override
	public void pictureData(String deviceID, int dataType, ByteBuffer data) {}

    @Override
    public void deviceGPS(String deviceID, long longitude, long latitude) {
        
    }
}
