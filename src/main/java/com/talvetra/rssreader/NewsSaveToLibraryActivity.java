/*
 * Shows a form for editing the title and description of one news item and picking its tags before
 * the item is saved in the background. onCreate loads the item through the service chosen by the
 * "type" extra, using the "news_id" extra, fills the edit boxes and wires both buttons. Ok checks
 * the input, writes it into mNews and, if a stored setting asks for it on a non-Wi-Fi connection,
 * first asks for confirmation. Starting the save disables the buttons, posts a notification that
 * opens TaskReportActivity, hands mNews and the tag ids to a NewSavingTaskItem and closes the
 * form. A Handler turns result codes from a message bundle into a toast and broadcast, a plain
 * close or a retry dialog.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.NewSavingTaskItem;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;

public class NewsSaveToLibraryActivity extends BaseActivity {

	/**
	 * The item being edited: created and loaded in onCreate, then given the user's title and
	 * description in the Ok handler before the save task receives it.
	 */
	private RssNews mNews = null;
	/**
	 * Kept so the handler can return the launching intent as the result data with RESULT_OK.
	 */
	private Intent mIntent;
	private TagListView mTagListView;
	
	/**
	 * Cancel leaves mNews unsaved and reports RESULT_CANCELED to the caller.
	 */
	private View.OnClickListener OnBtnCancelClick()	{
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	}
	
	private View.OnClickListener OnBtnOkClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {		
				EditText et = (EditText) findViewById(R.id.EditText_Title);
				String title = et.getText().toString().trim();
				// The title is trimmed before the check, so a title of only spaces counts as
				// empty, and the dialog is shown and focus moved back without saving.
				if(title.length() == 0) {
					new AlertDialog.Builder(NewsSaveToLibraryActivity.this)
					.setTitle(R.string.IDS_DLG_DOC_PROPERTIES_INPUT_TITLE)
					.setPositiveButton(R.string.IDS_OK, null)
					.show();
					
					et.requestFocus();
					
					return;
				}
				
				// Get Desc Information
				String desc = ((EditText) findViewById(R.id.EditText_Desc)).getText().toString().trim();
				if(desc.length() == 0) {
					desc = "";
				}
				
				// get Tag and check
				ArrayList<Integer> IdArrayList = mTagListView.getAdapter().getCheckedIdArrayList();
				// At least one tag must stay checked; onCreate checks the first entry, but the
				// user can clear it.
				if(IdArrayList.size() == 0) {
					new AlertDialog.Builder(NewsSaveToLibraryActivity.this)
					.setTitle(R.string.IDS_SELECT_TAG)
					.setPositiveButton(R.string.IDS_OK, null)
					.show();
					return;
				}
				
				// The fields change only after both checks pass, so a rejected attempt leaves
				// mNews as loaded.
				mNews.setTitle(title);
				mNews.setDesc(desc);
				
				// 1599: mobile (non-Wi-Fi) connection
				if(RegData.getInstance().getConnectNetworkConfirm() == true
				&& NetworkUtils.isWifiConnect(NewsSaveToLibraryActivity.this) == Attribute.ID_NETWORK_OTHER) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsSaveToLibraryActivity.this);
					final View alertDialogView = LayoutInflater.from(NewsSaveToLibraryActivity.this).inflate(R.layout.network_confirm, null);
					builder.setView(alertDialogView);
					builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
					// The dialog message repeats the current title text.
					builder.setMessage(et.getText());
					// Copied into a final local so the anonymous positive-button listener can read
					// it.
					final ArrayList<Integer> tagIDArray = IdArrayList;  

					builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CheckBox box = (CheckBox) alertDialogView.findViewById(R.id.CheckBox);
							// Ticking the box stores false in RegData, so later saves skip this
							// confirmation.
							if(box.isChecked() == true) {
								RegData.getInstance().setConnectNetworkConfirm(false);
							}
							
							// Change Button State
							changeButtonEnabled(false);
							
							// Start Background Work
							Intent intent = new Intent(NewsSaveToLibraryActivity.this, TaskReportActivity.class);
							// FLAG_ACTIVITY_NEW_TASK lets the notification launch
							// TaskReportActivity from outside this activity; the extra passes 0
							// under "Tab_Focus".
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("Tab_Focus", 0);
							PendingIntent pi = PendingIntent.getActivity(NewsSaveToLibraryActivity.this, 0, intent, 0);
							
							// start notify
							Notification noti = new Notification();
							noti.icon = R.drawable.notification_anim;
							noti.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
							noti.defaults = Notification.DEFAULT_SOUND;
							noti.setLatestEventInfo(NewsSaveToLibraryActivity.this, getString(R.string.IDS_TASK_NOTIFY_TITLE), getString(R.string.IDS_TASK_NOTIFY_MSG), pi);
							NotificationManager notiManger = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
							// Both branches post with id 0x1234, so a new save replaces an earlier
							// notification with that id instead of adding another.
							notiManger.notify(0x1234, noti);
							
							// start task
							NewSavingTaskItem saveItem = new NewSavingTaskItem("News Save to Lib", 80, 0);
							// The task gets the mNews object itself and the checked tag ids, and
							// broadcasting is switched on before startProcess.
							saveItem.setItem(mNews);
							saveItem.setTagList(tagIDArray);
							saveItem.setBroadcast(true);
							saveItem.startProcess();
							// The form closes at once; the save goes on in the task without this
							// activity waiting for it.
							finish();							
						}
					}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog; the buttons stay enabled, so the user can
						// press Ok again.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				else {
					// Change Button State
					changeButtonEnabled(false);
				
					// Start Background Work
					Intent intent = new Intent(NewsSaveToLibraryActivity.this, TaskReportActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("Tab_Focus", 0);
					PendingIntent pi = PendingIntent.getActivity(NewsSaveToLibraryActivity.this, 0, intent, 0);
					
					// start notify
					Notification noti = new Notification();
					noti.icon = R.drawable.notification_anim;
					noti.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
					noti.defaults = Notification.DEFAULT_SOUND;
					// Same steps as the confirmed path, but the notification title here is a fixed
					// string rather than the title resource.
					noti.setLatestEventInfo(NewsSaveToLibraryActivity.this, "RssReader", getString(R.string.IDS_TASK_NOTIFY_MSG), pi);
					NotificationManager notiManger = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					notiManger.notify(0x1234, noti);
					
					// start task
					NewSavingTaskItem saveItem = new NewSavingTaskItem("News Save to Lib", 80, 0);
					saveItem.setItem(mNews);
					saveItem.setTagList(IdArrayList);
					saveItem.setBroadcast(true);
					saveItem.startProcess();
					finish();					
				}
			}
		};
	}
	
	/**
	 * Enables or disables both buttons and dims their icons: alpha 255 when enabled, 100 of 255
	 * when disabled.
	 */
	private void changeButtonEnabled(boolean enabled) {
		int alpha = 100;
		if(enabled == true) {
			alpha = 255;
		}
		// change Ok Button
	    Button btn = (Button) findViewById(R.id.Button_Ok);
	    btn.setEnabled(enabled);
	    
	    Drawable dw = getResources().getDrawable(R.drawable.ok);
		// setCompoundDrawables draws with the drawable's own bounds, so the icon is sized to 24 by
		// 24 before it is attached.
		dw.setBounds(0, 0, 24, 24);
		dw.setAlpha(alpha);
		btn.setCompoundDrawables(dw, null, null, null);
		
		// change Cancel Button
		btn = (Button) findViewById(R.id.Button_Cancel);
	    btn.setEnabled(enabled);
	    
	    dw = getResources().getDrawable(R.drawable.cancel);
		dw.setBounds(0, 0, 24, 24);
		dw.setAlpha(alpha);
		btn.setCompoundDrawables(dw, null, null, null);
	}
	
	/**
	 * Reads the int under "SaveFinished" from the message data; a missing key gives 0 and, like
	 * any code other than 2052, 2053 or 2054, is ignored.
	 */
	Handler onMessageHandler= new Handler() {
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			int result = b.getInt("SaveFinished");
    		if(result == 2052) {
    			EditText editText = (EditText) findViewById(R.id.EditText_Title);
    			// The toast adds the title currently in the edit box, for example "(Morning
    			// news)".
    			String strOK = getString(R.string.IDS_PROCESS_SUCCESS) + " (" + editText.getText() + ")";
    			Toast.makeText(NewsSaveToLibraryActivity.this, strOK, Toast.LENGTH_LONG).show();
    			
    			Intent i = new Intent("SaveFinished");
    			i.putExtra("SaveFinished", true);
    			// Other receivers learn of the save through an intent with action "SaveFinished"
    			// and a true extra of the same name.
    			NewsSaveToLibraryActivity.this.sendBroadcast(i);
    			
    			NewsSaveToLibraryActivity.this.setResult(RESULT_OK, mIntent);
    			finish();
    		}
    		else if(result == 2053) {
    			NewsSaveToLibraryActivity.this.setResult(RESULT_OK, mIntent);
    			finish();
    		}
    		else if(result == 2054) {
    			// The activity closes only when the user presses Ok on this dialog.
    			new AlertDialog.Builder(NewsSaveToLibraryActivity.this)
    			.setTitle(R.string.IDS_NETWOTK_FAILED)
    			.setMessage(R.string.IDS_NETWORK_RETRY)
    			.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
    			.show();
    		}
		}
	};
	
	public void onCreate(Bundle savedInstanceState)	{
		// BaseActivity sets the content view from the layout id, so findViewById below can find
		// the form's views.
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.library_doc_properties);

		mIntent = this.getIntent();
		
		// set favorite icon type visible = false;
		ImageButton btnfavorite = (ImageButton) findViewById(R.id.Favorites_Type);
    	// The favorites type button from the shared layout is hidden on this form.
    	btnfavorite.setVisibility(View.GONE);

		
		// Init TabHost
		TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		mTabHost.setup();
		TabHost.TabSpec tSpec = mTabHost.newTabSpec("TAG");
		tSpec.setIndicator(getString(R.string.IDS_WATCH_TAG));
		tSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new ListView(NewsSaveToLibraryActivity.this);
			}});
		mTabHost.addTab(tSpec);	
		// The tab is built but the whole TabHost is then hidden.
		mTabHost.setVisibility(View.GONE);
	    
	    // Init Buttons
	    Button btn = (Button) findViewById(R.id.Button_Ok);
	    btn.setOnClickListener(OnBtnOkClick());
	    btn = (Button) findViewById(R.id.Button_Cancel);
	    btn.setOnClickListener(OnBtnCancelClick());
	    // Starts both buttons enabled with full-alpha icons.
	    changeButtonEnabled(true);
	    
	    // Setup Tag List View	
	    mTagListView = (TagListView)findViewById(R.id.TagListView);
      	// Multiple choice lets several tags be checked; 128 and false are passed through to
      	// TagListView as they are.
      	mTagListView.init(ListView.CHOICE_MODE_MULTIPLE,
      					  128,
      					  false);
      	mTagListView.getAdapter().setCheckedByPosition(0, true);
      	mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The one-argument call changes the checked state at the tapped position, and
				// notifyDataSetChanged redraws the rows to show it.
				mTagListView.getAdapter().setCheckedByPosition(position);
				mTagListView.getAdapter().notifyDataSetChanged();
			}
      	});
		
	    // The launching intent must carry extras, since getExtras returns null otherwise.
	    Bundle b = getIntent().getExtras();
    	int type =  b.getInt("type");
    	int id = b.getInt("news_id");
    	
    	Service service = ServiceAgent.getInstance().takeService(type);
    	mNews = new RssNews();
    	mNews.setId(id);
    	// The service picked by type fills mNews in place, starting from the id set above.
    	service.loadSingleItemAction(mNews);

    	ImageView icon = (ImageView) findViewById(R.id.Icon);
    	if(mNews != null) {
    		// init edit box
        	EditText editText = (EditText) findViewById(R.id.EditText_Title);
        	editText.setText(mNews.getTitle());  
        	editText = (EditText) findViewById(R.id.EditText_Desc); 	
        	editText.setText(mNews.getDesc());
        	
        	// init list icon
        	Rect cellRect = RegData.getInstance().getLargeButtonIconSize(NewsSaveToLibraryActivity.this);		
        	// The icon is the "html" file type icon scaled to the large button cell size from
        	// RegData.
        	Bitmap bitmap = BitmapUtils.bitmapScale1(getResources(), FileType.getIconId("html"), cellRect.width(), cellRect.height());
    		icon.setImageBitmap(bitmap);
    	} else {
    		icon.setVisibility(View.GONE);
    	}
	    	
		// Keeps the soft keyboard hidden when the form opens, even though it has edit boxes.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	
}
