/*
 * Runs the playlist screen for RSS enclosures, handing play, pause, seek and track changes to the
 * MediaPlayerController singleton and reflecting its state in the views. Work from the player
 * callbacks, the timer task and the progress thread is funnelled into mediaPlayerHandler as
 * Message codes, so view changes run on the thread that created the handler in initialize.
 * onCreate must run initialize before it registers mHandler with the controller and rebuilds the
 * playlist, because mHandler is created there. Surface callbacks then start or re-attach playback,
 * and onPrepared switches between the cover image for audio and the SurfaceView for video.
 * Playback state is shared through the singleton, and the activity releases it in onDestroy.
 */
package com.talvetra.rssreader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.rssreader.library.adapter.PlaylistDataAdapter;
import com.talvetra.rssreader.library.mediaplayer.controller.MediaPlayerController;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.view.MyToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the surface callback in onResume and passes itself to the controller in
 * initMediaPlayer, so both surface events and player events come back to these methods.
 */
public class MediaPlayerActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, 
																 MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Key under which the playback position is kept in saveStatus as a decimal string.
	 */
	private static final String STATUS_CURRENT_POSITION = "CurrentPosition";
	/**
	 * The action extra from the launching intent; only the play action builds a playlist and
	 * adapter in onCreate.
	 */
	private String mAction = "";
	private String mName = "";
	private String mImage = "";
	private String mMediaType = "";
	/**
	 * Starting position from the intent extras; it indexes the playlist after sort-order
	 * rebuilding, not the list as it was received.
	 */
	private int mIndex = 0;
	/**
	 * Only read by RESET_STATUS, where it picks the pause icon when true and the play icon when
	 * false.
	 */
	private boolean mPlayingTag = false;
	private TextView mSongNameText;
	private TextView mNowPlayingText;
	/**
	 * Polls the playback position; setupController replaces it on each pass into state 710 and
	 * stops it on 720 and 730.
	 */
	private ProgressThread mThread = null;
	private SurfaceView mSurfaceView; 
	private ImageView mImageView;
	private static final String MEDIA_TAG = "talveTra-Media";
	
	/**
	 * Public codes that mediaPlayerHandler routes to setupController, a view reset and
	 * errorHandling, so code outside this class can post them to the handler.
	 */
	public static final int STATE_CHANGE = 7000;
	public static final int ERROR_HANDLING = 9000;
	public static final int REFRESH_INFO = 7001;
		
	/**
	 * Private message codes posted within this class and switched on in
	 * mediaPlayerHandler.handleMessage.
	 */
	private final int INIT_STATUS = 2000;
	private final int UPDATE_STATUS = 2001;   
	private final int MEDIA_SEEKING = 2002;   
	private final int RESTART_STATUS = 2003;
	private final int PAUSE_STATUS = 2004;
	private final int ORIENTATION_CHANGE = 2010;    
	private final int SHOW_CONTROLLER_HIDE = 2011;
	private final int SHOW_CONTROLLER_SHOW = 2012;
	private final int RESET_STATUS = 2999;
    
	private SeekBar mBar = null;			  		// Progress bar	
	private TextView mCurrentTime = null; 			// Time into current song(StartTime)
	private TextView endTime = null; 				// Song duration(EndTime)
	
	/**
	 * Created in initialize and handed to the controller and each ProgressThread; every view
	 * update from a background thread goes through it.
	 */
	private Handler mHandler = null;		
	private SurfaceHolder mSurfaceHolder = null;
	protected ArrayList<RssNews> mPlaylist = null;
	/**
	 * Hides the controls after a delay; displayController cancels it and builds a new one each
	 * time, since a cancelled Timer cannot schedule again.
	 */
	private Timer _timer = null;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume rebuilds the surface wiring when
	 * it is false.
	 */
	private boolean mHasSurface = false;
	
	// Save player Status
	private HashMap<String, String> saveStatus = null;
	
	private MyToggleButton repeatToggle = null;
	
	// When true, the video fills the screen while its size is unknown
	private boolean mAutoScale = true;
	/**
	 * Lets only the first surfaceCreated start playback from scratch; later ones re-attach at the
	 * old position.
	 */
	private boolean mFirst = true;
	/**
	 * When true, changeSurfaceViewSize stretches the surface over the whole area below the title,
	 * ignoring the aspect ratio.
	 */
	private boolean mFullScreen = false;
		
	private BaseAdapter mAdapter = null;
	
	/**
	 * Stops the progress loop by clearing its flag rather than interrupting it, then releases the
	 * shared controller.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveStatus = null;

		mBar.setProgress(0);

		if(mThread != null) {
			mThread.setPlaying(false);
		}

		MediaPlayerController.getInstance().release();
	}

	/**
	 * Highlights the current track in the list only while the list is shown, and sets the
	 * full-screen button's visibility from the current item's enclosure type either way.
	 */
	private void setListViewCurrentItem() {
		ListView arrayLv = (ListView)findViewById(R.id.ListView);
		if(arrayLv.getVisibility() == View.VISIBLE) {
			int idx = MediaPlayerController.getInstance().getCurrentPlayIndex();
			((PlaylistDataAdapter)arrayLv.getAdapter()).setCurrentItem(idx);
			((PlaylistDataAdapter)arrayLv.getAdapter()).notifyDataSetChanged();	 
		}
		
		mMediaType = MediaPlayerController.getInstance().getNowPlaying().getEnclosureType();
		if(mMediaType.startsWith("audio")) {
			((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.GONE);
		} else {
			((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Sizes the SurfaceView to the video's aspect ratio inside the area below the title, and
	 * stretches the control layout over that whole area.
	 */
	private void changeSurfaceViewSize() {
		int titleHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		
		// Get the screen area below the title
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight()-titleHeight;

		// A width of zero or less means the size is not known yet, which leads to the else branch.
		int videoWidth = MediaPlayerController.getInstance().getVideoWidth();
		int videoHeight = MediaPlayerController.getInstance().getVideoHeight();

		// Scale the video to the screen width, or to the screen height if it would be too tall
		if(videoWidth > 0) {			
			// Equals screenWidth * videoHeight / videoWidth in integer math. For a 480x750 area
			// and a 320x240 video, (480 - 320) * 240 / 320 + 240 = 360, so the surface is 480x360.
			videoHeight = (screenWidth - videoWidth) * videoHeight / videoWidth + videoHeight;					
			if(videoHeight > screenHeight) {
				// Shrinks the width in proportion when the scaled height overflows. For a 240x480
				// video in 480x750, the height becomes 960, then (750 - 960) * 480 / 960 + 480 =
				// 375, so the surface is 375x750.
				videoWidth = (screenHeight - videoHeight) * screenWidth / videoHeight + screenWidth;
				videoHeight = screenHeight;
			} else {
				videoWidth = screenWidth;
			}
		} else {
			// With no known video size, fills the area only while mAutoScale is set; otherwise the
			// raw size from the controller is used.
			if(mAutoScale) {
				videoHeight = screenHeight;
				videoWidth = screenWidth;
			}
		}

		// Full screen overrides any ratio computed above.
		if(mFullScreen) {
			videoHeight = screenHeight;
			videoWidth = screenWidth;
		}
		
		// Centred in the FrameLayout, so any unused space is split evenly on both sides.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(videoWidth, videoHeight);
		layoutParams.gravity = Gravity.CENTER;
		mSurfaceView.setLayoutParams(layoutParams);
		
		FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		layoutParams.gravity = Gravity.CENTER;
		((LinearLayout)findViewById(R.id.controlLayout)).setLayoutParams(controlParams);
	}
	
	/**
	 * A 0x0 size turns autoscale on before resizing, so the surface fills the area instead of
	 * being zero-sized.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if((width == 0) && (height == 0)) {
			mAutoScale = true;
		}
		changeSurfaceViewSize();
	}

	/**
	 * Runs on the Timer's own thread, so it only posts SHOW_CONTROLLER_HIDE and leaves the view
	 * changes to the handler.
	 */
	private class DisableController extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = SHOW_CONTROLLER_HIDE;
			mHandler.sendMessage(msg);
		}
    }
	
	/**
	 * Keeps the screen on for as long as this surface is shown.
	 */
	private void initMediaPlayer(SurfaceHolder holder) {
		MediaPlayerController.getInstance().setListener(this);
		MediaPlayerController.getInstance().setWakeMode(this);
		holder.setKeepScreenOn(true);
	}

	/**
	 * Loads every control icon at the size given by RegData and attaches the click handlers; it
	 * runs once, from initialize.
	 */
	private void initialButton() {
		Rect buttonSize = RegData.getInstance().getButtonIconSize(this);
		ImageButton btn = (ImageButton) findViewById(R.id.PlayNPause);
		btn.setImageBitmap(
				BitmapUtils.bitmapScale1(
						getResources(), 
						R.drawable.mp_play, 
						buttonSize.width(), 
						buttonSize.height()));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// State code 710 is the one in which this button pauses; in any other state it
				// plays and closes the list.
				if(MediaPlayerController.getInstance().getStateCode() != 710) {
					MediaPlayerController.getInstance().play();
					closeListView();
				} else {
					MediaPlayerController.getInstance().pause();
				}
			}

		});

		btn = (ImageButton) findViewById(R.id.Stop);
		btn.setImageBitmap(
				BitmapUtils.bitmapScale1(
						getResources(), 
						R.drawable.mp_stop, 
						buttonSize.width(), 
						buttonSize.height()));
		// Only stops playback; the icon and progress are reset when the controller reports the new
		// state through STATE_CHANGE.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaPlayerController.getInstance().stop();
			}
		});

		btn = (ImageButton) findViewById(R.id.Next);
		btn.setImageBitmap(
				BitmapUtils.bitmapScale1(
						getResources(), 
						R.drawable.mp_next, 
						buttonSize.width(), 
						buttonSize.height()));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaPlayerController.getInstance().next();

				// After skipping, the list highlight is refreshed, and the list is closed only if
				// the controller is in state 710.
				ListView arrayLv = (ListView)findViewById(R.id.ListView);
				if(arrayLv.getVisibility() == View.VISIBLE) {
					setListViewCurrentItem();

					if(MediaPlayerController.getInstance().getStateCode() == 710) {
						closeListView();
					}			
				}
			}
		});

		btn = (ImageButton) findViewById(R.id.Previous);
		btn.setImageBitmap(
				BitmapUtils.bitmapScale1(
						getResources(), 
						R.drawable.mp_previous, 
						buttonSize.width(), 
						buttonSize.height()));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Same follow-up as the Next button, going back one item.
				MediaPlayerController.getInstance().prevoius();
				ListView arrayLv = (ListView)findViewById(R.id.ListView);
				if(arrayLv.getVisibility() == View.VISIBLE) {
					setListViewCurrentItem();

					if(MediaPlayerController.getInstance().getStateCode() == 710) {
						closeListView();
					}	
				}
			}
		});

		btn = (ImageButton) findViewById(R.id.Show_List);
		btn.setImageBitmap(
				BitmapUtils.bitmapScale1(
						getResources(), 
						R.drawable.mp_list, 
						buttonSize.width(), 
						buttonSize.height()));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView arrayLv = (ListView)findViewById(R.id.ListView);
				// Toggles the list. Opening it hides both the surface and the cover image, then
				// shows the controls with no hide timeout.
				if(arrayLv.getVisibility() == View.VISIBLE) {
					closeListView();
				} else {
					Animation listAnim = AnimationUtils.loadAnimation(MediaPlayerActivity.this, R.anim.media_player_in);
					arrayLv.setAnimation(listAnim);
					arrayLv.setVisibility(View.VISIBLE);

					if(mSurfaceView.getVisibility() == View.VISIBLE) {
						mSurfaceView.setVisibility(View.GONE);
					}

					if(mImageView.getVisibility() == View.VISIBLE) {
						Animation arrowAnim = AnimationUtils.loadAnimation(MediaPlayerActivity.this, R.anim.arrow_out);
						mImageView.setAnimation(arrowAnim);
						mImageView.setVisibility(View.GONE);
					}
					setListViewCurrentItem();
					// A timeout of 0 keeps the controls shown while the list is open.
					displayController(0);
				}
			}
		});
		
		btn = (ImageButton) findViewById(R.id.Full_Screen);
		btn.setImageBitmap(
				BitmapUtils.bitmapScale1(
						getResources(), 
						R.drawable.mp_full_screen, 	
						buttonSize.width(), 
						buttonSize.height()));
		// Flips mFullScreen, swaps the icon for the other mode, resizes the surface, and shows the
		// controls for three seconds.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rect buttonSize = RegData.getInstance().getButtonIconSize(MediaPlayerActivity.this);
				ImageButton btn = (ImageButton)findViewById(R.id.Full_Screen);
				
				if(mFullScreen == true) {
					// Original screen
					mFullScreen = false;
					btn.setImageBitmap(
							BitmapUtils.bitmapScale1(
									getResources(), 
									R.drawable.mp_full_screen, 	
									buttonSize.width(), 
									buttonSize.height()));
					changeSurfaceViewSize();
				} else {
					// Full screen
					mFullScreen = true;
					btn.setImageBitmap(
							BitmapUtils.bitmapScale1(
									getResources(), 
									R.drawable.mp_original_screen, 	
									buttonSize.width(), 
									buttonSize.height()));
					changeSurfaceViewSize();
				}
				
				displayController(3000);
			}
		});
		
		showScaleButton(false);
	}

	/**
	 * Applies a state code from STATE_CHANGE to the buttons and progress thread, then refreshes
	 * the title and track counter from the current item whatever the code is.
	 */
	private void setupController(int stateCode) {
		ImageButton btnPlay = (ImageButton) findViewById(R.id.PlayNPause);
		ImageButton btnStop = (ImageButton) findViewById(R.id.Stop);
		ImageButton btnNext = (ImageButton) findViewById(R.id.Next);
		ImageButton btnPrevious = (ImageButton) findViewById(R.id.Previous);

		Rect buttonSize = RegData.getInstance().getButtonIconSize(MediaPlayerActivity.this);

		switch(stateCode) {
		case 700:
			btnPlay.setEnabled(true);
			btnStop.setEnabled(true);

			// A single-item playlist leaves nothing to skip to, so Next and Previous are disabled
			// and dimmed with ImageView.setAlpha on its 0 to 255 scale.
			if(MediaPlayerController.getInstance().getPlaylist().size() == 1) {
				btnNext.setEnabled(false);
				btnNext.setAlpha(100);
				btnPrevious.setEnabled(false);
				btnPrevious.setAlpha(100);
			} else {
				btnNext.setEnabled(true);
				btnPrevious.setEnabled(true);
			}
			
			break;

		case 710:
			// Clears the controller's unsupported-file count, so errorHandling counts only
			// failures that happen with no 710 state between them.
			MediaPlayerController.getInstance().resetUnSupportCnt();
			btnPlay.setImageBitmap(
					BitmapUtils.bitmapScale1(
							getResources(), 
							R.drawable.mp_pause, 
							buttonSize.width(), 
							buttonSize.height()));

			// Stops any earlier poller first so two threads never post positions at the same time.
			if(mThread != null) {
				mThread.setPlaying(false);
				mThread = null;
			}
			
			mThread = new ProgressThread(mHandler);
			mThread.start();
			break;

		// Stops polling without resetting the position, and leaves the controls on screen with no
		// timeout.
		case 720:
			btnPlay.setImageBitmap(
					BitmapUtils.bitmapScale1(
							getResources(),
							R.drawable.mp_play, 
							buttonSize.width(), 
							buttonSize.height()));

			if(mThread != null) {
				mThread.setPlaying(false);
				mThread = null;
			}

			// Keep the controller shown while paused
			displayController(0);
			break;

		// Like 720, but the time label and bar go back to zero.
		case 730:
			btnPlay.setImageBitmap(
					BitmapUtils.bitmapScale1(
							getResources(), 
							R.drawable.mp_play, 
							buttonSize.width(), 
							buttonSize.height()));

			if(mThread != null) {
				mThread.setPlaying(false);
				mThread = null;
			}

			mCurrentTime.setText("00:00");
			mBar.setProgress(0);
			displayController(0);	
			break;
		
		}

		RssNews news = MediaPlayerController.getInstance().getNowPlaying();
		mSongNameText.setText(news.getTitle());
		mNowPlayingText.setText(getNowPlayingText());
	}
	
	/**
	 * Choosing a different row stops the player, moves the index and plays; choosing the current
	 * row only closes the list.
	 */
	private AdapterView.OnItemClickListener onListViewItemClick() {
		return (new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(MediaPlayerController.getInstance().getCurrentPlayIndex() != position) {
				
					// Stop playback
					MediaPlayerController.getInstance().stop();
					MediaPlayerController.getInstance().setCurrentPlayIndex(position);
					MediaPlayerController.getInstance().play();
				}

				closeListView();
			}
		});
	}

	/**
	 * Close List View
	 */
	private void closeListView() {
		// Does nothing unless the list is shown. Otherwise it hides the list and shows the cover
		// image for audio or the surface for video, using the current item's enclosure type; other
		// types get neither view.
		ListView arrayLv = (ListView)findViewById(R.id.ListView);
		if(arrayLv.getVisibility() == View.VISIBLE) {
			RssNews news = MediaPlayerController.getInstance().getNowPlaying();
			mMediaType = news.getEnclosureType();
			
			Animation listAnim = AnimationUtils.loadAnimation(this, R.anim.media_player_out);
			arrayLv.setAnimation(listAnim);
			arrayLv.setVisibility(View.GONE);

			Animation arrowAnim = AnimationUtils.loadAnimation(this, R.anim.arrow_in);
			// Audio keeps the controls up with no timeout; video starts the three-second hide.
			if(mMediaType.startsWith("audio")) {
				showImage();
				
				// Show controller
				displayController(0);
				
				mSurfaceView.setVisibility(View.GONE);
				mImageView.setAnimation(arrowAnim);
				mImageView.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.GONE);
			} else if(mMediaType.startsWith("video")) {
				// Show controller
				displayController(3000);
				
				mImageView.setAnimation(null);
				mImageView.setVisibility(View.GONE);
				
				mSurfaceView.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Decodes the image file named by mImage. When that yields no bitmap, it falls back to a
	 * 220x220 built-in background, with bottom padding in portrait.
	 */
	private void showImage() {
		Bitmap bm = BitmapFactory.decodeFile(mImage);
		if(bm == null) {
			// The values of orientations as follow
			// 1.ORIENTATION_PORTRAIT  2.ORIENTATION_LANDSCAPE 3.ORIENTATION_SQUARE

			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				mImageView.setPadding(0, 0, 0, 40);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
			case Configuration.ORIENTATION_SQUARE:
				mImageView.setPadding(0, 0, 0, 0);
				break;
			default:
				break;
			}

			bm = BitmapUtils.bitmapScale1(getResources(), R.drawable.mp_background, 220, 220);
		}

		mImageView.setImageBitmap(bm);
	}
	
	private void showScaleButton(boolean isShown) {
		ImageButton viewMode = (ImageButton) findViewById(R.id.ViewMode);
		if(isShown) {
			viewMode.setVisibility(View.GONE);
		} else {
			viewMode.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Brings the three control layouts to the front and shows them, then schedules the hide only
	 * when timeOut is nonzero, the player is playing, the item is not audio and the list is
	 * hidden.
	 */
	private void displayController(int timeOut) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.topLayout);
		((FrameLayout) findViewById(R.id.FrameLayout01)).bringChildToFront(layout);
		layout.setVisibility(View.VISIBLE);

		layout = (LinearLayout) findViewById(R.id.bottomLayout);
		((FrameLayout) findViewById(R.id.FrameLayout01)).bringChildToFront(layout);
		layout.setVisibility(View.VISIBLE);
		
		layout = (LinearLayout) findViewById(R.id.centerLayout);
		((FrameLayout) findViewById(R.id.FrameLayout01)).bringChildToFront(layout);
		layout.setVisibility(View.VISIBLE);

		// Cancelling drops any pending hide, so a new touch restarts the countdown instead of the
		// controls vanishing early.
		if(_timer != null){
			_timer.cancel();
			_timer.purge();
			
			// We need to show controller immediately
			Message msg = new Message();
			msg.what = SHOW_CONTROLLER_SHOW;
			mHandler.sendMessage(msg);
		}
		
		ListView arrayLv = (ListView)findViewById(R.id.ListView);

		if((timeOut != 0) && MediaPlayerController.getInstance().isPlaying() && 
		   !mMediaType.startsWith("audio") && (arrayLv.getVisibility() != View.VISIBLE)) {
			// A daemon Timer, so its thread does not keep the process alive.
			_timer = new Timer(true);
			_timer.schedule(new DisableController(), timeOut);
		}
	}

	/**
	 * Looks up the views, creates mHandler and an unstarted ProgressThread, then builds the
	 * buttons; mHandler must exist before any message is posted.
	 */
	private void initialize() {
		((LinearLayout)findViewById(R.id.bottomLayout)).setVisibility(View.INVISIBLE);

		mBar = (SeekBar) findViewById(R.id.ProgressBar01);
		mBar.setProgress(0);
		// Every touch event, including each move, posts a seek. Returning false leaves the
		// SeekBar's own touch handling in place.
		mBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Fraction of the bar's width under the finger; a touch at x = 150 on a 600-pixel
				// bar gives 0.25.
				float percentage = event.getX() / mBar.getWidth();
				
				Message msg = new Message();
				msg.what = MEDIA_SEEKING;
				msg.obj = percentage;
				mHandler.sendMessage(msg);

				// Keep the video controller shown while the bar is touched
				if(mMediaType.startsWith("video")) {	
					// While the finger is down the controls stay up; lifting it restarts the
					// three-second hide. Audio items skip this, since their controls have no
					// timeout.
					if((event.getAction() == MotionEvent.ACTION_UP) || 
					   (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
						displayController(3000);
					} else {
						displayController(0);
					}
				}

				return false;
			}
		});

		mCurrentTime = (TextView) findViewById(R.id.StartTime);
		endTime = (TextView) findViewById(R.id.EndTime);
		
		mHandler = new mediaPlayerHandler();

		// Not started here; setupController starts a fresh thread on state 710.
		if(mThread == null) {
			mThread = new ProgressThread(mHandler);
		}

		mSongNameText = (TextView) findViewById(R.id.SongNameText);
		
		mSurfaceView = (SurfaceView) this.findViewById(R.id.MediaSurface);
		
		mImageView = (ImageView) this.findViewById(R.id.AudioImage);
		
		mNowPlayingText = (TextView) this.findViewById(R.id.NowPlayingText);
		
		initialButton();
	}
	
	/**
	 * Stores the current position as a string; a non-null saveStatus makes onResume and
	 * surfaceCreated post RESTART_STATUS instead of starting over.
	 */
	private void saveState() {
		saveStatus = new HashMap<String, String>();

		saveStatus.put(STATUS_CURRENT_POSITION,
				String.valueOf(MediaPlayerController.getInstance().getCurrentPosition()));
	}
	
	/**
	 * Seeks back to the saved position once, then clears the map so later resumes do not seek
	 * again.
	 */
	private void restoreState() {
		if(saveStatus != null) {
			long currentPosition = Long.valueOf(saveStatus.get(STATUS_CURRENT_POSITION));
			
			MediaPlayerController.getInstance().seekTo((int)currentPosition);
			saveStatus = null;
		}
	}
	
	protected void selectPlayType() {
		selectPlayType(null);
	}
	
	/**
	 * With a null type, reads the current item's enclosure type into mMediaType first. Types that
	 * start with neither "audio" nor "video" change nothing.
	 */
	protected void selectPlayType(String mimeType) {
		if(mimeType == null) {
			RssNews news = MediaPlayerController.getInstance().getNowPlaying();
			mMediaType = news.getEnclosureType();
			mimeType = mMediaType;
		}
		
		if(mimeType.startsWith("audio")) {
			//Show image
			showImage();
			
			displayController(0);				
			mSurfaceView.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);

			((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.GONE);
			showScaleButton(false);
		} else if(mimeType.startsWith("video")) { 
			
			// Video gets a three-second control timeout; audio keeps the controls shown.
			displayController(3000);	
			mImageView.setVisibility(View.GONE);
			mSurfaceView.setVisibility(View.VISIBLE);

			((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.VISIBLE);
			showScaleButton(true);
		}
	}	

	/**
     * Handles player state, progress and controller messages.
     */
	@SuppressLint("HandlerLeak") 
    private class mediaPlayerHandler extends Handler {
        /**
         * Runs on the thread that created the handler in initialize, which lets posts from the
         * timer, the progress thread and the player callbacks touch views.
         */
        @Override 
        public void handleMessage(Message msg) {
        	Rect buttonSize = RegData.getInstance().getButtonIconSize(MediaPlayerActivity.this);
        	switch(msg.what) {
        		case RESET_STATUS:
        		{
        			mBar.setProgress(0);
                	endTime.setText("00:00");
                	mCurrentTime.setText("00:00");
                	
                	ImageButton btn = (ImageButton) findViewById(R.id.PlayNPause);
            		btn.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), 
            													mPlayingTag ? R.drawable.mp_pause : R.drawable.mp_play, 
            													buttonSize.width(), 
            													buttonSize.height()));
        		}
        		break;
        		
        		case INIT_STATUS:        		
        		{ 	
        			// arg1 carries the duration in milliseconds and obj the title; setting the
        			// bar's max to the duration lets UPDATE_STATUS positions go straight into
        			// setProgress.
        			int duration = msg.arg1;
        			String name = (String)msg.obj;
        			mBar.setMax(duration);
                	endTime.setText(millisecondsToString(duration));
                	mSongNameText.setText(name);
                	mNowPlayingText.setText(getNowPlayingText());
                }
        		break;
        	
	            case UPDATE_STATUS:        		
	            {
		            // Get the current timestamp from the message
		            int progress = msg.arg1; 
		            mBar.setProgress(progress);
		            mCurrentTime.setText(millisecondsToString(progress));
	            }
	            break;
	            
	            // obj is the Float fraction from the bar's touch listener. A fraction of 0.25 with
	            // a 200000 ms duration seeks to 50000 ms.
	            case MEDIA_SEEKING:
	            {
	            	float percentage = Float.valueOf(msg.obj.toString());
	            	
	            	int targetPosition = (int)(percentage * 
							   MediaPlayerController.getInstance().getDuration());
	            	
	            	MediaPlayerController.getInstance().seekTo(targetPosition);
				}
	            break;
	            
	            case RESTART_STATUS:
	            	restoreState();
				break;
				
	            case ORIENTATION_CHANGE:
	            	changeSurfaceViewSize();
	            	break;
	            	
	            // Posted by DisableController when the hide delay runs out; SHOW_CONTROLLER_SHOW
	            // reverses it.
	            case SHOW_CONTROLLER_HIDE:
	            	((LinearLayout)findViewById(R.id.topLayout)).setVisibility(View.INVISIBLE);
	            	((LinearLayout)findViewById(R.id.bottomLayout)).setVisibility(View.INVISIBLE);
	            	((LinearLayout)findViewById(R.id.centerLayout)).setVisibility(View.INVISIBLE);
	            	break;
	            	
	            case SHOW_CONTROLLER_SHOW:
	            	((LinearLayout)findViewById(R.id.topLayout)).setVisibility(View.VISIBLE);
	            	((LinearLayout)findViewById(R.id.bottomLayout)).setVisibility(View.VISIBLE);
	            	((LinearLayout)findViewById(R.id.centerLayout)).setVisibility(View.VISIBLE);
	            	break;

	            case STATE_CHANGE:	            	
	            	setupController(msg.arg1);
	            	break;
	            	
	            // Clears the times and shows the new title from obj. A max of 100 stands until
	            // INIT_STATUS sets the real duration.
	            case REFRESH_INFO:
	            	endTime.setText("00:00");
                	mCurrentTime.setText("00:00");
                	mSongNameText.setText((String)msg.obj);
                	mNowPlayingText.setText(getNowPlayingText());
                    mBar.setMax(100);
                    mBar.setProgress(0);
                    break;
	            	
	            case ERROR_HANDLING:
	            	errorHandling(msg.arg1);	            	
	            	break;
	            
	            default: 
	            	break;
            }
       }
    };
   
   /**
    * Posts the player position to the handler every 600 ms until setPlaying(false). The flag is
    * volatile because it is written from the main thread and read in this loop.
    */
   private class ProgressThread extends Thread {
    	private Handler mHandler = null; 
		private volatile boolean mPlaying = true;

		public ProgressThread(Handler h) {
			mHandler = h;
		}
		
		public void run() {
			int progress = 0;
			// If the player is not playing when the thread starts, it exits at once and posts
			// nothing.
			if(!MediaPlayerController.getInstance().isPlaying()) { return; }

			// The position of Progressbar and TextView
			synchronized(mSurfaceHolder) {
				try {
					while(mPlaying) {					
						progress = MediaPlayerController.getInstance().getCurrentPosition();
						Message msg = new Message(); 
						msg.what = UPDATE_STATUS;						
						msg.arg1 = progress;
						mHandler.sendMessage(msg);
						// An interrupt while sleeping ends the thread through the catch below.
						sleep(600);
					}
				} catch (InterruptedException e) { 
					return; 
				}
			}
		}
		
		public void setPlaying(boolean b) {
			this.mPlaying = b;
		}
	}

	/**
	 * Splits milliseconds into fields, showing hours only when nonzero. 125000 gives "02:05" and
	 * 3725000 gives "01:02:05"; hours wrap at 24.
	 */
	private String millisecondsToString(int duration) {
		int seconds = duration / 1000 % 60;
		int minutes = duration / (60 * 1000) % 60;		
		int hours = (duration / (60 * 60 * 1000)) % 24; 
		return hours == 0 ? 
			String.format("%02d:%02d", minutes, seconds) : 
			String.format("%02d:%02d:%02d",	hours, minutes, seconds);
	}

	/**
	 * Puts " (index/total)" in front of the last character of the resource text, with the index
	 * counted from 1. If any step throws, the unformatted resource text is returned.
	 */
	private String getNowPlayingText() {
		int index = 0;
		int total = 0;
		String text = getString(R.string.IDS_MEDIA_NOW_PLAYING);

		try {
			index = MediaPlayerController.getInstance().getCurrentPlayIndex() + 1;
			total = MediaPlayerController.getInstance().getPlaylist().size();		
			text = String.format("%s (%d/%d)%s", 
					     text.substring(0, text.length() - 1), 
					     index,	
					     total, 	
					     text.substring(text.length() - 1));
		} catch(Exception e) {}
		
		return text;
	}
	
	/**
	 * Codes not handled by the two cases below are ignored.
	 */
	public void errorHandling(int errorCode) {		
		switch(errorCode) {
			case 901:
			{
				// Once the count reaches the playlist size, every item has failed, so a dialog is
				// shown; confirming it stops, skips ahead and resets the count.
				int unSupportedCnt = MediaPlayerController.getInstance().incUnSupportedCnt();
				if(unSupportedCnt == MediaPlayerController.getInstance().getPlaylist().size()) {
					CommonDialog.createNormalOkConfirm(
							this, 
							R.string.IDS_DLG_FILE_NOT_SUPPORT,
							null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Reset All
									MediaPlayerController.getInstance().stop();
									MediaPlayerController.getInstance().next();
									MediaPlayerController.getInstance().resetUnSupportCnt();
								}
							}).show();						
					break;
				} else {
					boolean autoStop = true;
					String msg = "";
					
					// A single-item playlist skips this block, so autoStop stays true and playback
					// stops with the audio layout shown.
					if(MediaPlayerController.getInstance().getPlaylist().size() != 1) {
						autoStop = false;
						// Read before next() moves the index, since both depend on the current
						// position.
						boolean isLast = MediaPlayerController.getInstance().isLast();
						boolean isLoop = MediaPlayerController.getInstance().isLooping();
						MediaPlayerController.getInstance().next();
						
						// Stops on the last item when not looping; otherwise the toast names the
						// next track, read after next() has moved on.
						if(!isLoop && isLast) {
							autoStop = true;
							msg = String.format("%s", 
									getResources().getString(R.string.IDS_DLG_FILE_NOT_SUPPORT));
						} else {
							autoStop = false;
							msg = String.format("%s-%s (%s)", 
									getResources().getString(R.string.IDS_DLG_FILE_NOT_SUPPORT),
									getResources().getString(R.string.IDS_MEDIA_NEXT),
									MediaPlayerController.getInstance().getNowPlaying().getTitle());
						}
						
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					}
					
					if(autoStop) {
						// Reset All
						MediaPlayerController.getInstance().stop();
						selectPlayType("audio");
					}
				}
			}
			break;
			
			// Shows a dialog and stops playback only when the user confirms it.
			case 902:
			{
				CommonDialog.createNormalOkConfirm(
						this, 
						R.string.IDS_DLG_FILE_NOT_FOUND,
						null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Reset All
								MediaPlayerController.getInstance().stop();
							}
						}).show();
			}
			break;
			
			default:
			{
			}
			break;
		}
	}

	@Override 
	protected void onPause() { 
		super.onPause();
				
    	Message msg = new Message();
		msg.what = PAUSE_STATUS;
		mHandler.sendMessage(msg);
	}

	/**
	 * Re-wires the surface when nothing is saved or no surface exists; otherwise it only posts
	 * RESTART_STATUS to restore the saved position.
	 */
	@Override
	protected void onResume() {
		super.onResume();		

		if((saveStatus == null) || (mHasSurface == false)) {			
			mSurfaceView = (SurfaceView) this.findViewById(R.id.MediaSurface);
			mSurfaceHolder = mSurfaceView.getHolder();
	    	FrameLayout parent = (FrameLayout) findViewById(R.id.FrameLayout01);  		
	    	// Any touch on the frame shows the controls and restarts the three-second hide;
	    	// returning false lets child views still get the event.
	    	parent.setOnTouchListener(new View.OnTouchListener() {
	    		@Override
	    		public boolean onTouch(View v, MotionEvent event) {
	    			displayController(3000);
	    			return false;
	    		}
	        });
	    	
			// Registering the callback makes surfaceCreated run, which is where playback starts.
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
			MediaPlayerController.getInstance().setDisplay(mSurfaceHolder);
		} else {
			Message msg = new Message();
			msg.what = RESTART_STATUS;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * initialize has to come first, because the play branch registers mHandler with the
	 * controller.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 1, 
					   R.layout.media_player, true);		
		
		initialize();

		Bundle bundle = getIntent().getExtras(); 
		mAction = bundle.getString(MediaPlayerController.MEDIA_KEY_ACTION);

		if(mAction.equals(MediaPlayerController.MEDIA_ACTION_VIEW)) {
			if(MediaPlayerController.getInstance().isPlaying()) {
				
			}
		} else if(mAction.equals(MediaPlayerController.MEDIA_ACTION_PLAY)) {
			MediaPlayerController.getInstance().setHandler(mHandler);
			MediaPlayerController.getInstance().init();
			
			Bundle extras = getIntent().getExtras();
			// The play action needs the list, index and image path extras; the list is read as a
			// serialized ArrayList of RssNews.
			mPlaylist = (ArrayList<RssNews>)extras.getSerializable(
					   MediaPlayerController.MEDIA_KEY_LIST);
			mIndex = extras.getInt(MediaPlayerController.MEDIA_KEY_INDEX);
			mImage = extras.getString(MediaPlayerController.MEDIA_KEY_IMG_PATH);
			
			if(mPlaylist.size() == 1) {
				((ImageButton) findViewById(R.id.Show_List)).setVisibility(View.GONE);
			}
			
			// For type 16 the first item's id goes to RegData, and the back key resets it to -1.
			if(extras.containsKey(MediaPlayerController.MEDIA_KEY_TYPE)) {
				int type = extras.getInt(MediaPlayerController.MEDIA_KEY_TYPE);
				if(type == 16) {
					RssNews news = mPlaylist.get(0);
					RegData.getInstance().setReservePodcastItemId(news.getId());
				}
			}
			
			// Set before setPlaylist; the index refers to the rebuilt playlist order below.
			MediaPlayerController.getInstance().setCurrentPlayIndex(mIndex);
			
			ArrayList<RssNews> playlist = new ArrayList<RssNews>();
			int index = 0;
			// Rebuilds the playlist by sort order. -1 appends. An order past the current end is
			// clamped to the end. ArrayList.add needs 0 <= index <= size,
			// so orders below -1 must not occur. For example, orders 0, -1, 1 give items A, B, C
			// the order A, C, B.
			for(RssNews news : mPlaylist) {
				index = news.getSortOrder();
				
				if(index == -1) {
					index = playlist.size();
				}
				
				if(index > playlist.size()) {
					index = playlist.size();
				}
				
				playlist.add(index, news);				
			}
						
			mName = playlist.get(mIndex).getTitle();
			mMediaType = playlist.get(mIndex).getEnclosureType();			
			mSongNameText.setText(mName);
			mNowPlayingText.setText(getNowPlayingText());
			
			repeatToggle = (MyToggleButton)findViewById(R.id.repeatToggle);
			repeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					MediaPlayerController.getInstance().setIsLooping(isChecked);
				}
			});

			// The adapter and the controller share the same rebuilt list, so list rows and player
			// indices match.
			mAdapter = new PlaylistDataAdapter(this, playlist);
			ListView arrayLv = (ListView)findViewById(R.id.ListView);
			arrayLv.setAdapter(mAdapter);
			arrayLv.setOnItemClickListener(onListViewItemClick());
			arrayLv.setVisibility(View.GONE);
		
			((ImageButton) findViewById(R.id.Full_Screen)).setVisibility(View.GONE);
			
			MediaPlayerController.getInstance().setPlaylist(playlist);
			displayController(5000);
		}
		
		// Runs for every action, so playback starts without looping until the repeat toggle is
		// checked.
		MediaPlayerController.getInstance().setIsLooping(false);
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() { 
		super.onRestart();

		// Only creates the thread object; it is not started here.
		if(mThread == null) {
			mThread = new ProgressThread(mHandler);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);                    
		
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {      
		} else { 
		}
		
		// The resize is deferred to the handler, so it runs after this callback has returned.
		Message msg = new Message();
		msg.what = ORIENTATION_CHANGE;
		mHandler.sendMessage(msg);
    }
	
	/**
	 * Moves to the next item when the current one finishes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		MediaPlayerController.getInstance().next();
	}
	
	/**
	 * Returning false tells MediaPlayer the error was not handled here.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Picks the image or the surface only while the list is hidden; with the list open it just
	 * updates the highlight. It then posts the duration and title for INIT_STATUS.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		ListView arrayLv = (ListView)findViewById(R.id.ListView);
		if(arrayLv.getVisibility() != View.VISIBLE) {
			selectPlayType();
		} else {
			setListViewCurrentItem();
		}
		
		int duration = MediaPlayerController.getInstance().getDuration();	
		Message msg = new Message(); 
		msg.what = INIT_STATUS;
		msg.obj = MediaPlayerController.getInstance().getNowPlaying().getTitle();
		msg.arg1 = duration;
		mHandler.sendMessage(msg);
	}

	/**
	 * Back closes an open list first; only a second back clears the reserved podcast id and
	 * finishes. Both paths consume the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:	
				ListView arrayLv = (ListView)findViewById(R.id.ListView);
				if(arrayLv.getVisibility() == View.VISIBLE) {
					closeListView();
				} else {
					RegData.getInstance().setReservePodcastItemId(-1);
					finish();
				}
				isConsumed = true;
	            break;

			default:
				isConsumed = super.onKeyDown(keyCode, event);
			break;
		}

		return isConsumed;
	}

	/**
	 * Re-attaches the controller to the new holder, then either restores a saved position or
	 * starts or resumes playback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		if(!mHasSurface) {
			mHasSurface = true;
		}
		
		mSurfaceHolder = holder;
		initMediaPlayer(holder);
				
		if(saveStatus != null) {
			Message msg = new Message();
			msg.what = RESTART_STATUS;
			mHandler.sendMessage(msg);		
		} else {
			// Read before any stop() below, so the re-attach can seek back to it.
			int currentPlayingPosition = MediaPlayerController.getInstance().getCurrentPosition();
			
			if(!MediaPlayerController.getInstance().isPlaying()) {
				// The first creation plays and hides both views, leaving onPrepared to show the
				// right one.
				if(mFirst) {
					MediaPlayerController.getInstance().play();
					changeSurfaceViewSize();
					
					mSurfaceView.setVisibility(View.GONE);
					mImageView.setVisibility(View.GONE);
					mFirst = false;
				} else {
					// Later creations in any state except 730 restart the item at the old position
					// and pause it, so it comes back paused.
					if(MediaPlayerController.getInstance().getStateCode() != 730) {
						MediaPlayerController.getInstance().stop();
						MediaPlayerController.getInstance().play();
						MediaPlayerController.getInstance().seekTo(currentPlayingPosition);
						MediaPlayerController.getInstance().pause();
					}
				}
			} else {	
				// If playback is already running, play is called again and the position is
				// restored.
				MediaPlayerController.getInstance().play();
				MediaPlayerController.getInstance().seekTo(currentPlayingPosition);
			}		
		}		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {		
		
		// Reloads the cover image when the surface changes for an audio item.
		if(mMediaType.startsWith("audio")) {
			//show image
			showImage();
		}
	}

	/**
	 * Clearing the flag makes the next onResume re-wire the surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}
}
