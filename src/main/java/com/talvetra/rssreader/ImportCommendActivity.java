/*
 * Lets the user pick a language, downloads that language's default channel list from a server,
 * shows it as a checkable folder tree, and hands the checked channels to a database-writing
 * worker. Loading is a chain: loadDefultChannel(int) resolves the server address on a worker
 * thread and posts 2014, the handler then calls loadDefultChannel(), which requests the list and
 * starts an HTTP download, and the finished download goes to parseData, which parses the file into
 * mFolder on another worker and posts 2016 so the list view is rebuilt. mFolder, mLangId, mUrl and
 * httpClient are shared between these threads and the handler, and mProgressDialog is reused
 * across the steps. Leaving by Cancel, Back or a failed connection goes through OnCanceled, which
 * returns RESULT_CANCELED.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.online.commands.FindDefaultChannel;
import com.talvetra.rssreader.library.online.data.CmdDataPack;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.ChannelExpandableListView;
import com.talvetra.rssreader.view.ChannelExpandableListView.OnChannelClickListener;
import com.talvetra.rssreader.view.ChannelExpandableListView.OnFolderClickListener;

import java.io.File;
import java.util.ArrayList;

public class  ImportCommendActivity extends ImportActivity{
	/**
	 * Gates the spinner listener: a language change only starts a download once network use has
	 * been allowed.
	 */
	private boolean mImportFromNet =false;
	private boolean mAdvance =false;
	private boolean mShowTitle =false;
	/**
	 * Stays true unless the caller passed a "ConnectNetwotk" extra, in which case onCreate takes
	 * the network choice from that extra instead of asking.
	 */
	private boolean mConnectNetworkConfirm=true;
	/**
	 * Created lazily in loadDefultChannel() and set back to null after each parse, so the next
	 * download builds a fresh client bound to the current progress dialog.
	 */
	private MyHttpClient httpClient = null;
	/**
	 * Server address from NetworkUtils.checkServerAddress(); once found it is kept, so later
	 * language changes skip the lookup. While null, loadDefultChannel() shows the not-connected
	 * dialog.
	 */
	private String mUrl=null;
	/**
	 * The chosen language's value from mSpinnerValueArray, not its spinner position; it is sent to
	 * the server and stamped on mFolder after parsing.
	 */
	private int mLangId = 0;	
	/**
	 * Parallel to the spinner labels: index i holds the value for label i of IDA_IMPORT_LOCALE,
	 * filled in onCreate from IDA_IMPORT_LOCALE_VALUE.
	 */
	private ArrayList<Integer> mSpinnerValueArray    = null;
	private int mSelectCount    = 0;
	private int mTotalCount    = 0;
	/**
	 * Auto-refresh option, hidden until a list is loaded; its state becomes mAutoRefresh when
	 * writing starts.
	 */
	private CheckBox checkBox;

	private OnClickListener OnCancelClick(){
		return new OnClickListener(){
			public void onClick(View v) {
				OnCanceled();
			}
		};
	}

	private OnClickListener OnOkClick(){
		return new OnClickListener(){
			public void onClick(View v) {
				// Only tests whether at least one channel is checked: nCount ends as 0 or 1
				// because the loops stop at the first checked channel. The full count is left to
				// getCheckCount().
				int nCount =0;
				RssFolder folder =null;	
				RssChannel channel =null;
				for(int i =0;i<mFolder.getFolderCount();i++){
					folder =mFolder.getFolderByIndex(i);
					if(folder.getChannelCount()>0){
						for(int j=0;j<folder.getChannelCount();j++){
							channel =folder.getChannelByIndex(j);
							if(channel.getChecked()){
								nCount++;
								break;
							}else{
								if(nCount >0) break;
							}
						}												
					}
					if(nCount >0) break;
				}
				if(nCount >0){
					WriteDBThread();
				}else{	
					new AlertDialog.Builder(ImportCommendActivity.this)
						.setTitle(R.string.IDS_DLG_IMPORT_NOT_SELECTED)
						.setPositiveButton(R.string.IDS_OK, null)
						.show();
				}
			}
		};
	}

	/**
	 * After checking every channel, the spinner label is refreshed so its (selected/total) suffix
	 * matches.
	 */
	private void OnSelectAllClick(){
		ChannelExpandableListView listView =(ChannelExpandableListView)findViewById(R.id.ListView);
		listView.selectAll();		
		reSetSpinnerText();
	}
	
	/**
	 * After clearing every check the suffix disappears, because reSetSpinnerText only appends it
	 * when the selected count is above zero.
	 */
	private void OnSelectNoneClick(){
		ChannelExpandableListView listView =(ChannelExpandableListView)findViewById(R.id.ListView);
		listView.selectNone();
		reSetSpinnerText();
	}
	
	/**
	 * Restores the plain labels without counts; called before a new language is loaded, since the
	 * counts belong to the old list.
	 */
	private void initSpinnerText(){
		Spinner spinner =(Spinner)findViewById(R.id.Spinner_Locale);
		ArrayAdapter<String> adapter =(ArrayAdapter<String>)spinner.getAdapter();	
		adapter.clear();
		String[] strArray =getResources().getStringArray(R.array.IDA_IMPORT_LOCALE);
		for(int i=0;i<strArray.length;i++){
			adapter.add(strArray[i]);
		}
	}
	

	/**
	 * Second step of the load chain, run on the UI thread by the handler after the address lookup.
	 * With a known server it sends a FindDefaultChannel request for mType and mLangId; an INFO
	 * response yields the URL that MyHttpClient downloads, reporting back to onMessageHandler with
	 * ID_HTTPCLIENT_FINISHED. Any other response, or no server address, closes the progress dialog
	 * and shows the not-connected dialog, whose OK ends the activity.
	 */
	private void loadDefultChannel(){
		if(mUrl != null){
			FindDefaultChannel ch =new FindDefaultChannel(mType,true,mLangId);
			CmdDataPack pack = new CmdDataPack();
			ch.setDataPack(pack);
			ch.setServerUrl(mUrl);
			ch.execute();

			if (pack.getType() == OnlineCmdAttribute.ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE){				
				String url = ch.getPath();
				// MyHttpClient is built with the progress dialog, so one must exist before the
				// client is created.
				if(mProgressDialog == null){
					mProgressDialog = new ProgressDialog(this);
				}
				if(httpClient == null)
					httpClient = new MyHttpClient(this, onMessageHandler, mProgressDialog);
				httpClient.get(url);
			}
			else
			{
				closeProgressDialog();
				showImportNotConnectDialog();
			}
			
		}else{
			closeProgressDialog();
			showImportNotConnectDialog();
		}
	}
	
	/**
	 * First step of the load chain: records the language, shows a non-cancelable progress dialog
	 * and resolves the server address on a worker thread. The finally block posts 2014 even if the
	 * lookup throws, so the handler always moves on to loadDefultChannel(), which reports the
	 * failure when mUrl is still null.
	 */
	private void loadDefultChannel(int id){		
		mLangId =id;
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);		
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_NETWORK_SEND_MESSAGE));	
		mProgressDialog.show();
		
        Thread downloader=new Thread(){
            public void run(){		            	
  	            try{
		        	if(mUrl == null){
		        		mUrl = NetworkUtils.checkServerAddress();
		        	}
	            }catch(Exception e){
	            }finally{
	            	Message m = new Message();
	            	m.what = 2014;
	            	onMessageHandler.sendMessage(m);
	            }
            }   
        };           
        downloader.start();	

	}
	
    /**
     * Runs on the UI thread once parsing has posted 2016. All groups are collapsed and only the
     * first is expanded, so after any reload just the first folder is open; the auto-refresh
     * checkbox is shown now that there is a list to import.
     */
    private void loadXmlToListView(){
        ChannelExpandableListView listView =(ChannelExpandableListView)findViewById(R.id.ListView);
        listView.load(mFolder, mType);

		for (int i=0;i<mFolder.getFolderCount();i++) {
			listView .collapseGroup(i);
		}
		if(mFolder.getFolderCount()>0){
			listView .expandGroup(0);
		}
		checkBox.setVisibility(View.VISIBLE);
    }

    
    /**
     * Parses an in-memory XML string when xmlData is non-null, otherwise the given file, into
     * mFolder on a worker thread. mFolder is cleared first so channels from a previously loaded
     * language do not remain. The finally block runs whether or not parsing throws: it tags the
     * folder with mLangId, which reSetSpinnerText uses to pick the label that gets counts, deletes
     * the download, drops httpClient and posts 2016.
     */
    private void loadXmlToParse(final String xmlData,final File file){
     	if(mProgressDialog == null){
    		mProgressDialog = new ProgressDialog(this);
    	}
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
    	mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_PARSE_DATA));
    	mProgressDialog.show();
    
        Thread downloader=new Thread(){
            public void run(){		            	
            	boolean result=false;
  	            try{
  		            mFolder.clear();	            	
	            	if(xmlData != null)
		            	result = RssUtils.parse(xmlData, mFolder);
	            	else
	            		result = RssUtils.parse(file, mFolder);
	            }catch(Exception e){
	            	
	            }finally{
	            	mFolder.setId(mLangId);
			        if(httpClient != null){
						  httpClient.deleteContentFile();
						  httpClient =null;
					}
		            closeProgressDialog();
		            
			        Bundle b = new Bundle();
			        b.putBoolean("result", result);
			        Message m = new Message();
			        m.what = 2016;
			        m.setData(b);
	        		onMessageHandler.sendMessage(m);				
	            }
            }
        };          
        downloader.start();	
    }

    /**
     * Only an HTTP 200 leads on to parsing the saved download; any other status deletes the file
     * and shows the not-connected dialog.
     */
    private void parseData(Bundle bundle){
        if(bundle.getInt("HTTP_Result") == 200){
        	try {
        		loadXmlToParse(null,new File(httpClient.getContentFileName()));
			} catch (Exception e) {
			}
        }else{
			httpClient.deleteContentFile();
			showImportNotConnectDialog();
        }
    }

	/**
	 * Rebuilds every spinner label. Only the label whose value equals mFolder.getId(), the
	 * language of the loaded list, gets a suffix, and only when something is checked: with 3 of 12
	 * channels checked it becomes "label  (3/12)", with 0 checked all labels are plain.
	 * mSpinnerValueArray must hold at least one value per label.
	 */
	private void reSetSpinnerText(){
		getTotalCount();
		ChannelExpandableListView listView =(ChannelExpandableListView)findViewById(R.id.ListView);
		mSelectCount =listView.getChannelCheckedCount();
		mTotalCount =listView.getChannelTotalCount();
		
		Spinner spinner =(Spinner)findViewById(R.id.Spinner_Locale);
		ArrayAdapter<String> adapter =(ArrayAdapter<String>)spinner.getAdapter();	
		adapter.clear();
		String[] strArray =getResources().getStringArray(R.array.IDA_IMPORT_LOCALE);
		for(int i=0;i<strArray.length;i++){
			String str =strArray[i];
			if((mSpinnerValueArray.get(i) ==mFolder.getId()) && (mSelectCount >0))
				str +="  (" + mSelectCount + "/" + mTotalCount +")";
			adapter.add(str);
		}
	}
	
	/**
	 * The dialog's own checkbox, if ticked when OK is pressed, stores in RegData that this
	 * question should no longer be asked. OK enables network import and starts loading mLangId
	 * directly; Cancel leads to the not-connected dialog and so ends the activity.
	 */
	private void showConnectNetworkConfirm(){
		final AlertDialog.Builder builder =new AlertDialog.Builder(this);
		final View alertDialogView =LayoutInflater.from(this).inflate(R.layout.network_confirm, null);
		builder.setView(alertDialogView);
		builder.setCancelable(false);		
		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		builder.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);		
		builder.setPositiveButton(R.string.IDS_OK,new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which){
		    	if(((CheckBox)alertDialogView.findViewById(R.id.CheckBox)).isChecked()){
		    		RegData.getInstance().setConnectNetworkConfirm(false);
		    	}
				// mImportFromNet lets later spinner changes reload, and mConnectNetwork is what
				// OnCanceled reports back to the caller.
				mImportFromNet =true;
				mConnectNetwork =true;
				loadDefultChannel(mLangId);
				((CheckBox)findViewById(R.id.CheckBox)).setChecked(true);
		      }
		});
		builder.setNegativeButton(R.string.IDS_CANCEL,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				showImportNotConnectDialog();
			}    		
		});		
		builder.show();
	}
	
	/**
	 * Shared exit for every connection failure: its OK cancels the activity rather than leaving an
	 * empty list on screen.
	 */
	private void showImportNotConnectDialog(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.IDS_DLG_IMPORT_NOT_CONNECT)
			.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					OnCanceled();
				}
			})
			.show();	
	}

	/**
	 * Returns the type and the network flag under the same "ConnectNetwotk" key that onCreate
	 * reads from its extras.
	 */
	protected void OnCanceled(){
		mIntent.putExtra("type", mType);
		mIntent.putExtra("ConnectNetwotk", mConnectNetwork);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
	
	/**
	 * Starts importing the checked channels: a horizontal progress dialog whose maximum is
	 * getCheckCount() (5 checked channels give a maximum of 5), then a thread that sets the title
	 * key and auto-refresh flag before starting DoWriteDBThread.
	 */
	protected void WriteDBThread(){
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_WRITE_DATA));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
		mProgressDialog.setMax(getCheckCount());
		mProgressDialog.setProgress(0);
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(R.string.IDS_CANCEL), 
				new DialogInterface.OnClickListener(){
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  // The mCancel guard makes the button act once: the first press tells
		        	  // mTaskItem to stop and shows a cancelling dialog, and later presses do
		        	  // nothing.
		        	  if(!mCancel){
		        		  mCancel =true;
			        	  mTaskItem.setCancel(mCancel);
		        		  mExitProgressDialog =new ProgressDialog(mContext);
		        		  mExitProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		        		  mExitProgressDialog.setMessage(getString(R.string.IDS_PROCESS_CANCEL));   
		        		  mExitProgressDialog.setCancelable(false);		          
		        		  mExitProgressDialog.show();
		        	  }
		          }
		        }
		);
		mProgressDialog.show();
		
        Thread downloader=new Thread(){
            public void run(){
		       	mKeyTitle =getString(R.string.IDS_CHANNEL_ADD_COMMEND);
		       	// Both values are assigned before DoWriteDBThread starts, so the writer sees them.
		       	mAutoRefresh = checkBox.isChecked(); 
	        	(new DoWriteDBThread()).start();	        	
            }   
        };           
        downloader.start();			
	}
	
	/**
	 * Counts every checked channel in every folder, unlike the OK handler's early-exit test;
	 * returns 0 when nothing is loaded or nothing is checked.
	 */
	public int getCheckCount() {
		int nCount =0;
		RssFolder folder =null;	
		RssChannel channel =null;
		
		for(int i =0;i<mFolder.getFolderCount();i++){
			folder =mFolder.getFolderByIndex(i);
			if(folder.getChannelCount()>0){
				for(int j=0;j<folder.getChannelCount();j++){
					channel =folder.getChannelByIndex(j);
					if(channel.getChecked()){
						nCount++;										
					}
				}												
			}
		}
		return nCount;		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreateWithLayoutResId(savedInstanceState, R.layout.import_default_opml);
		 mContext =this;
		 mIntent =getIntent();
		 // The launching intent must carry extras including "type"; "Advance", "title" and
		 // "ConnectNetwotk" are optional.
		 mType =mIntent.getExtras().getInt("type");
		 	
		 mSpinnerValueArray =new ArrayList<Integer>();
		 
		 if(mIntent.getExtras().containsKey("Advance")){
			 mAdvance  =mIntent.getExtras().getBoolean("Advance");
		 }
		 if(mIntent.getExtras().containsKey("title")){
			 mShowTitle  =mIntent.getExtras().getBoolean("title");
		 }

		 if(mIntent.getExtras().containsKey("ConnectNetwotk")){
			 mConnectNetworkConfirm=false;
			 mConnectNetwork =mIntent.getExtras().getBoolean("ConnectNetwotk");
		 }

		 mAdvance =true;
		 
		 ImageView iconTitle =(ImageView)findViewById(R.id.Icon_Title);
		 TextView title =(TextView)findViewById(R.id.TextView_Title);
		 EditText edit =(EditText)findViewById(R.id.EditText);
		 if(mShowTitle){
			 int resource=0;
			 int strId=0;
			 // Type 8 picks the rss drawable and title string, every other type the podcast ones;
			 // the same rule picks the small icon below.
			 if(mType ==8){
				 resource =R.drawable.rss;
				 strId =R.string.IDS_DLG_IMPORT_DEFAULT_RSS;	 
			 }else{
				 resource =R.drawable.podcast;
				 strId =R.string.IDS_DLG_IMPORT_DEFAULT_PODCAST; 
			 }
			Rect rect  =RegData.getInstance().getButtonIconSize(this);
		    iconTitle.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), resource, rect.width(), rect.height()));    
	    	title.setText(strId);
		 }else{
			 iconTitle.setVisibility(View.GONE);
			 title.setVisibility(View.GONE);
			 edit.setVisibility(View.GONE);
		 }

		 int resource=0;
		 if(mType ==8){
			 resource =R.drawable.rss;
		 }else{
			 resource =R.drawable.podcast;
		 }
		 
	     ImageView icon =(ImageView)findViewById(R.id.Icon);
	     icon.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), resource, 32, 32));
		 	

		 final Spinner spinner =(Spinner)findViewById(R.id.Spinner_Locale);
	     final ArrayAdapter<String> adapter =new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		 
		 spinner.setAdapter(adapter);	
		 // This listener starts loads after a language change, but only while mImportFromNet is
		 // set. When the confirm dialog is showing, the initial selection is ignored here and the
		 // dialog's OK starts the load itself.
		 spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> adapterView, View v,int position, long id) {
				if(mImportFromNet){
					initSpinnerText();
					mLangId  =mSpinnerValueArray.get(position);
					loadDefultChannel(mLangId);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {					
			}
		});
		 
				 
		String[] strArray =getResources().getStringArray(R.array.IDA_IMPORT_LOCALE);
		int[] values	  =getResources().getIntArray(R.array.IDA_IMPORT_LOCALE_VALUE);
		
		// Labels and values are read in the same order so position i maps to values[i]; the value
		// array must be at least as long as the label array.
		for(int i=0;i<strArray.length;i++){
			adapter.add(strArray[i]);     		
			mSpinnerValueArray.add(values[i]);
			mSelectCount =0;
			mTotalCount =0;
		}
		ChannelExpandableListView listView =(ChannelExpandableListView)findViewById(R.id.ListView);
		// Folder and channel clicks both refresh the spinner counts.
		listView.setOnFolderClickedListener(new OnFolderClickListener(){
			public void onClick(RssFolder folder, boolean selected) {			 
				reSetSpinnerText();
			}
		});
		listView.setOnChannelClickListener(new OnChannelClickListener(){
			public void onClick(RssChannel channel, boolean selected) {			 
				reSetSpinnerText();
			}
		});
		
		Button button =(Button)findViewById(R.id.Button_Ok);
		button.setText(R.string.IDS_OK);
		button.setOnClickListener(OnOkClick());
		Drawable drawable =getResources().getDrawable(R.drawable.ok);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		drawable.setAlpha(255);
		button.setCompoundDrawables(drawable, null, null, null);

		button =(Button)findViewById(R.id.Button_Cancel);
		button.setOnClickListener(OnCancelClick());	
		drawable =getResources().getDrawable(R.drawable.cancel);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		drawable.setAlpha(255);
		button.setCompoundDrawables(drawable, null, null, null);

		
		// Initial language: the value stored in RegData if it is in the list, otherwise 1033 if
		// present; if neither is found, no selection is made here.
		boolean nMatchLang =false;
		RegData data =RegData.getInstance(this);
		int nLang =data.getChannelLangId();
		for(int i=0;i<mSpinnerValueArray.size();i++){
			if(mSpinnerValueArray.get(i) ==nLang){
				mLangId =mSpinnerValueArray.get(i);
				nMatchLang =true;
				spinner.setSelection(i);
				break;
			}
		}
		
		if(!nMatchLang){
			for(int i=0;i<mSpinnerValueArray.size();i++){
				if(mSpinnerValueArray.get(i) ==1033){	//English-United States
					mLangId =mSpinnerValueArray.get(i);
					spinner.setSelection(i);
					break;
				}
			}		
		}
		
		 // The "from network" checkbox is hidden but still set below to mirror mImportFromNet.
		 CheckBox fromNet =(CheckBox)findViewById(R.id.CheckBox);
		 fromNet.setVisibility(View.GONE);
		 checkBox =(CheckBox)findViewById(R.id.CBAutoRefresh);
		 checkBox.setChecked(true);
		 checkBox.setVisibility(View.GONE);
		 
		 
		 // Since mAdvance is set true above, this branch does not run.
		 if(!mAdvance){
			 TextView Locale=(TextView)findViewById(R.id.TextView_Locale);
			 TextView content =(TextView)findViewById(R.id.TextView_Content);
			 Locale.setVisibility(View.GONE);
			 content.setVisibility(View.GONE);
			 icon.setVisibility(View.GONE);
			 spinner.setVisibility(View.GONE);
		 }
		 // With no network extra from the caller, confirmation is asked only when RegData still
		 // wants it and NetworkUtils.isWifiConnect reports Attribute.ID_NETWORK_OTHER; otherwise
		 // network import is enabled at once. When the caller passed the extra, its value decides
		 // and no dialog appears.
		 if(mConnectNetworkConfirm){
			 if(RegData.getInstance().getConnectNetworkConfirm() && (NetworkUtils.isWifiConnect(this)==Attribute.ID_NETWORK_OTHER)){
				 showConnectNetworkConfirm();
			 }else{
				 mImportFromNet =true;
				 mConnectNetwork =true;
				 fromNet.setChecked(true);
			 }
		 }else{
			 mImportFromNet =mConnectNetwork;
			 fromNet.setChecked(mImportFromNet);
		 }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
		Rect rect =RegData.getInstance().getMenuIconSize(this);
			
		menu.add(Menu.NONE,0, Menu.NONE, R.string.IDS_SELECT_ALL)
		.setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_all, rect.width(), rect.height()));
		
		menu.add(Menu.NONE,1, 1, R.string.IDS_SELECT_NONE)
		.setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_none, rect.width(), rect.height()));
		
		return super.onCreateOptionsMenu(menu);
	}  

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always ends the activity through OnCanceled and consumes the key; other keys go to
		// the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			OnCanceled();
		}else{	
			return super.onKeyDown(keyCode, event);
		}
		return true;
		
	}

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
         switch(item.getItemId())
         {
         case 0:
        	 OnSelectAllClick();
             break;
         case 1:
             OnSelectNoneClick();
             break;
         }
        return super.onOptionsItemSelected(item);
    }
	
    /**
     * Created with the activity on the UI thread, so work posted by the worker threads runs there:
     * a finished download goes to parseData, 2016 after parsing goes to loadXmlToListView, and
     * 2014 after the address lookup goes to loadDefultChannel().
     */
    Handler onMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
		    switch(msg.what){
		        case MyHttpClient.ID_HTTPCLIENT_FINISHED:
		        	parseData(msg.getData());
		        	break;
		        case 2016:
		        	loadXmlToListView();
		        	break;
		        case 2014:
		        	loadDefultChannel();
		        	break;
		    }
            super.handleMessage(msg);
        } 
    };    
    

}
