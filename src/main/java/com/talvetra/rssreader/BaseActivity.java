/*
 * Common base for the app's activities. It requests the window feature, sets the layout and fills
 * the custom title bar, and one broadcast receiver handles app exit, connectivity loss,
 * task-manager start and end, and rejected sync requests. While the task manager is busy, a small
 * title image blinks through chained fade-out and fade-in animations. A click flag with a delayed
 * reset lets subclasses ignore repeated taps, and onResume and onPause track whether the activity
 * is in front. Subclasses call one of the onCreate variants so that the receiver gets registered.
 */
package com.talvetra.rssreader;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.task.TaskManager;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;
import com.talvetra.rssreader.notifies.DownloadNotify;

public class BaseActivity extends Activity {
	private static final int ANIMATION_DURATION = 500;
	private static final int RELEASE_BUTTONCLICKED_DELAY = 500;
	private static final int ID_RELEASE_BUTTONCLICKED = 8001;
	private boolean mBtnClicked = false;
	/**
	 * Direction of the current blink step: 1 while a fade-out runs and 0 while a fade-in runs; it
	 * starts at 1 to match the first fade-out in showTaskBusyImage.
	 */
	private byte mImageViewAnimation = 1; 
	/**
	 * -1 means no value was given; onCreateComm then uses the custom title feature, and it sets a
	 * layout only when mLayoutResId is not -1.
	 */
	private int mFeatureId = -1;
	private int mLayoutResId = -1;
	/**
	 * True between onResume and onPause; the SyncReject dialog depends on it.
	 */
	protected boolean mIsFocus = false;
	
	protected BroadcastReceiver mBaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	BaseActivity.this.processReceive(context, intent);
        }
    };
    
    Handler onMessageHandler = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			switch (msg.what) {
  			case ID_RELEASE_BUTTONCLICKED:
  				mBtnClicked = false;
  				break;
  			}
  			super.handleMessage(msg);
  		}
  	};
    
	private Animation.AnimationListener OnAnimationListener(){
    	return new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation animationNext;
				// Each finished step starts the opposite one. After the first fade-out (flag 1)
				// the flag becomes 0 and a fade-in runs, then it becomes 1 and a fade-out runs
				// again, so the image keeps blinking until hideTaskBusyImage clears the animation.
				if(mImageViewAnimation==0){
					mImageViewAnimation = 1;
					animationNext = new AlphaAnimation(1,0);
				}else{
					mImageViewAnimation = 0;
					animationNext = new AlphaAnimation(0,1); 
				}
				animationNext.setDuration(ANIMATION_DURATION); 
				animationNext.setAnimationListener(OnAnimationListener());
				((ImageView)findViewById(R.id.ImageView_window_title)).setAnimation(animationNext);
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}};
    }
	
	/**
	 * requestWindowFeature has to come before setContentView, because Android throws if a feature
	 * is requested after the content is set.
	 */
	private void onCreateComm(){
		if(mFeatureId!=-1){
			requestWindowFeature(mFeatureId);
		}else{
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		if(mLayoutResId!=-1){
			setContentView(mLayoutResId);
		}
		// The title text and the busy image are set up only for the default custom title; a
		// subclass that passes its own feature gets neither.
		if(mFeatureId==-1){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			((TextView)findViewById(R.id.TextView_window_title)).setText("Reader Mobile");
			// A task that is already running when the screen opens gets the busy image here,
			// because a TASKMANAGER_START sent before this receiver was registered never reaches
			// it.
			if(TaskManager.getInstance(this).isBusy()){
				showTaskBusyImage();
			}
		}
		registerReceiverComm();
	}
	
	private void registerReceiverComm(){
		// One receiver is registered under five filters, and the single unregisterReceiver call in
		// onDestroy removes all of them.
		registerReceiver(mBaseReceiver, new IntentFilter("Exit_talveTra"));
		registerReceiver(mBaseReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(mBaseReceiver, new IntentFilter("TASKMANAGER_START"));
		registerReceiver(mBaseReceiver, new IntentFilter("TASKMANAGER_END"));
		registerReceiver(mBaseReceiver, new IntentFilter("SyncReject"));
	}
	
	protected void hideProgress(){
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_window_title);
		if(progressBar!=null){
			progressBar.setVisibility(View.GONE);
		}
	}
	
	protected void hideTaskBusyImage(){
		ImageView imageView = (ImageView) findViewById(R.id.ImageView_window_title);
		if(imageView!=null){
			imageView.setAnimation(null);
			imageView.setVisibility(View.GONE);
		}
	}
	
	protected boolean isBtnClicked() {
		return mBtnClicked;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// This variant sets no layout or title, but it still registers the receiver so that
		// onDestroy can unregister it.
		registerReceiverComm();
	}
	
	protected void onCreate(Bundle savedInstanceState,int featureId,int layoutResId) {
		mLayoutResId = layoutResId;
		mFeatureId = featureId;
		super.onCreate(savedInstanceState);
		onCreateComm();
	}
	
	protected void onCreate(Bundle savedInstanceState,int featureId,int layoutResId,boolean isFullScreen) {
		mLayoutResId = layoutResId;
		mFeatureId = featureId;
		super.onCreate(savedInstanceState);
		if(isFullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		onCreateComm();
	}
	
	protected void onCreateWithFeatureId(Bundle savedInstanceState,int featureId) {
		mFeatureId = featureId;
		super.onCreate(savedInstanceState);
		onCreateComm();
	}

	protected void onCreateWithLayoutResId(Bundle savedInstanceState,int layoutResId) {
		mLayoutResId = layoutResId;
		super.onCreate(savedInstanceState);
		onCreateComm();
	}

	@Override
	protected void onDestroy() {
		if(mBaseReceiver!=null){
			unregisterReceiver(mBaseReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();		
		mIsFocus = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		RegData.getInstance().setCurrentContext(this);
		mIsFocus = true;
	}

	protected void processReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	// Exit_talveTra closes every open BaseActivity that receives it.
    	if(action.equals("Exit_talveTra")){
    		finish();
    	}else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
    		// Only a lost connection matters here; a connectivity broadcast that arrives while a
    		// connection is present does nothing.
    		if(!NetworkUtils.hasNetworkConnection(this)){
    			DownloadManager downloadManager = DownloadManager.getInstance();
    			String strSFileName = "";
    			// The file name is read from the first download before cancelDownload runs, and it
    			// stays empty if nothing is downloading.
    			if(downloadManager.hasDownload()){
    				strSFileName = downloadManager.getDownloadItem(0).getFetch().getFileBeans().getSFileName();
    			}
    			// The notice and toast appear only when cancelDownload returns true. Notification
    			// 0 is cleared first, then a DownloadNotify that opens DownloadReportActivity
    			// reports the file name and the disconnect status.
    			if(downloadManager.cancelDownload()){
					
    				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(0);
				
					Bundle bundle = new Bundle();
					bundle.putString(DownloadManager.DOWNLOAD_FILENAME, strSFileName);
					bundle.putString(DownloadManager.DOWNLOAD_STATUS, context.getString(R.string.IDS_NETWORK_DISCONNECT));
					DownloadNotify downloadNotify = new DownloadNotify(context, DownloadReportActivity.class, 
							 				   bundle, "Reader", R.drawable.cancel);
					downloadNotify.executeNotify();
					Toast.makeText(context, 
							context.getResources().getString(R.string.IDS_NETWORK_DISCONNECT) + " " +
							context.getResources().getString(R.string.IDS_FILE_STATUS_CANCELED), Toast.LENGTH_SHORT).show();
    			}    			
    		}
    	}else if(action.equals("TASKMANAGER_START")){
    		showTaskBusyImage();
    	}else if(action.equals("TASKMANAGER_END")){
    		hideTaskBusyImage();
    	}else if(action.equals("SyncReject") & mIsFocus){
    		CommonDialog.createNormalOkConfirm(this, R.string.IDS_SYNC_PROCESS, getString(R.string.IDS_TASK_IS_PROCESSING), null).show();
    	}
    }
	
	/**
	 * The handler clears mBtnClicked 500 ms later. For example, a tap at 0 ms calls setBtnClicked,
	 * and a second tap at 300 ms still sees isBtnClicked return true.
	 */
	protected void releaseBtnClicked(){
		Message msg = onMessageHandler.obtainMessage(ID_RELEASE_BUTTONCLICKED);
		onMessageHandler.sendMessageDelayed(msg, RELEASE_BUTTONCLICKED_DELAY);	
	}
	
	protected void setBtnClicked() {
		this.mBtnClicked = true;
	}
	
	protected void setTitleEx(String strTitle){
		TextView textView = (TextView) findViewById(R.id.TextView_window_title);
		if(textView!=null){
			textView.setText(strTitle);
		}
	}
	
	protected void showProgress(){
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_window_title);
		if(progressBar!=null){
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Loads the icon scaled to 16 by 16 and starts the first fade-out, from alpha 1 to 0 over 500
	 * ms; the listener then chains the following steps.
	 */
	protected void showTaskBusyImage(){
		ImageView imageView = (ImageView) findViewById(R.id.ImageView_window_title);
		if(imageView!=null){		
			imageView.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.picasa, 16, 16));
			AlphaAnimation animation = new AlphaAnimation(1, 0); 
			animation.setDuration(ANIMATION_DURATION); 
			animation.setAnimationListener(OnAnimationListener());			
			imageView.setAnimation(animation);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
