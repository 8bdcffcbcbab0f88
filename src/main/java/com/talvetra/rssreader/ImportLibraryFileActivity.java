/*
 * Imports an e-book file into the library in two steps, driven by mStep. In step 1 the user picks
 * a file in the browser, and Next calls loadFile. loadFile parses the file on a worker thread and
 * posts the outcome to onMessageHandler. On success the handler shows the book's details and moves
 * to step 2. In step 2, Next opens a tag dialog, and its OK button writes the item and its tags
 * through the service on another worker thread; ID_FINISH then closes the activity with RESULT_OK.
 * The worker threads and the UI thread share mURL, mFileType, mEncoding and the parsed data
 * fields, and only the UI thread touches views.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.ebook.adapter.EncodingSpinnerAdapter;
import com.talvetra.rssreader.library.ebook.adapter.ebookInfoAdapter;
import com.talvetra.rssreader.library.ebook.epub.epubUtils;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.mobi.mobiUtils;
import com.talvetra.rssreader.library.ebook.mobi.model.mobiData;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.ebook.pdb.pdbUtils;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.view.FileBrowserView;
import com.talvetra.rssreader.view.TagListView;

import java.io.File;
import java.util.Calendar;

public class ImportLibraryFileActivity extends BaseActivity {	
	/**
	 * Message codes sent to onMessageHandler: a directory was analysed, a file was analysed, and
	 * the import was written.
	 */
	private static final int ID_ANALYZER_DIRECTORY = 1001;
	private static final int ID_ANALYZER_FILE = 1002;
	private static final int ID_FINISH = 1003;
	/**
	 * Records whether the last browser pick was a directory or a file, so loadFile knows whether
	 * there is anything to parse.
	 */
	private static final int FT_DIRECTORY = 1;
	private static final int FT_FILE = 2;
	
	/**
	 * Result codes placed in the "result" entry of an ID_ANALYZER_FILE message's bundle.
	 */
	private static final int PS_SUCCESS = 1;
	private static final int PS_FAILED = 2;
	private static final int PS_FILE_EXISTS = 3;
	/**
	 * Document id handed to epubUtils for the temporary epub path that load fills and that cancel,
	 * back and the write step delete.
	 */
	private static final int TEMP_DOC_ID = -1;
	
	/**
	 * Next runs loadFile in STEP_1 and opens the tag dialog in STEP_2.
	 */
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	
	
	private Intent mIntent = null;
	private int mSelectFileType;
	/**
	 * Absolute path of the last browser pick; it is empty until the user selects something.
	 */
	private String mURL;
	private ProgressDialog mProgressDialog;
	private TagListView mTagListView;
	private AlertDialog mAlertDialogTagList; 
	/**
	 * Format code set by loadFile (21 epub, 20 pdb, 22 mobi); the write thread compares it to
	 * choose which metadata to copy.
	 */
	private int mFileType;
	private int mStep = STEP_1;
	/**
	 * Parsed book data; loadFile clears all three before parsing a new file, so the handler's
	 * if-chain picks the one just filled.
	 */
	private epubData mEpubData = null;
	private pdbData mPdbData = null;
	private mobiData mMobiData = null;
	/**
	 * Text encoding passed to the pdb and mobi loaders and chosen with the encoding spinner.
	 */
	private String mEncoding = "ASCII";
	
	
	
	/**
	 * The Handler is created when the activity is constructed on the main thread, so handleMessage
	 * runs there, and worker threads reach the views only by posting to it.
	 */
	Handler onMessageHandler = new Handler(){
		public void handleMessage(Message msg) {
			String type;
							
            switch (msg.what) {
            case ID_ANALYZER_DIRECTORY:
            	// A directory has nothing to import, so the progress dialog is just closed.
            	closeProgressDialog();
            	break;
            case ID_ANALYZER_FILE:
            	closeProgressDialog();
            	// The loader thread puts one PS_* code under "result" and, only on success, the
            	// extension under "type".
            	switch(msg.getData().getInt("result")){
            	case PS_SUCCESS:
            		type = msg.getData().getString("type");
            		
            		((FileBrowserView)findViewById(R.id.FileBrowser)).setVisibility(View.GONE);
            		ListView view = (ListView)findViewById(R.id.ContentInfo);
            		view.setVisibility(View.VISIBLE);
            		RssNews news = new RssNews();
            		news.setFileType(type);
            		// Only the format parsed last is non-null, because loadFile reset the others
            		// first.
            		if (mEpubData != null){
            			news.setEbookData(mEpubData);
            		} else if (mPdbData != null){
            			news.setEbookData(mPdbData);
            		} else if (mMobiData != null){
            			news.setEbookData(mMobiData);
            		}
            		view.setAdapter(new ebookInfoAdapter(ImportLibraryFileActivity.this, news, true));
            		processSuccess(type);
            		break;
            	case PS_FAILED:
            		processFailed();
            		break;
            	case PS_FILE_EXISTS:
            		processFileExists();
            		break;
            	}
              	break;
            // Sent by the write thread after the item, tags and ebook data are stored.
            case ID_FINISH:
            	closeProgressDialog();
            	setResult(RESULT_OK);
    			finish();
            	break;
            // a file or directory was picked in the file browser
            case 1098:
            	messageHandler_selectFile((File)msg.obj);
            	break;
            default:
                // Any other code falls through to the default Handler behaviour.
                super.handleMessage(msg);
            }
        };
	} ;			
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.import_library_file);
		mIntent = getIntent();
		FileBrowserView v = (FileBrowserView)findViewById(R.id.FileBrowser);

		// Restricts the browser to these extensions. A prc file can be picked, but loadFile has no
		// branch for it, so it ends as PS_FAILED.
		v.setExtensionFileter("epub, pdb, mobi, prc");
		v.setVisibility(View.VISIBLE);
		v.setOnFileSelectedListener(new FileBrowserView.OnFileSelectedListener() {
			@Override
			public void onDirectorySelected(File directory) {
				// Null picks are dropped, so messageHandler_selectFile always receives a File.
				if(directory != null){
					Message message = new Message();
					message.what = 1098;
					message.obj = directory;
					onMessageHandler.sendMessage(message);
				}
			}

			@Override
			public void onFileSelected(File file) {
				if(file != null){
					Message message = new Message();
					message.what = 1098;
					message.obj = file;
					onMessageHandler.sendMessage(message);
				}
			}
		});
    	
		Button btn = (Button) findViewById(R.id.Button_Prior);
    	btn.setOnClickListener(OnPriorClick());
    	btn.setText(getString(R.string.IDS_PRIOR));
    	
    	Drawable drawable = getResources().getDrawable(R.drawable.previous);
        drawable.setAlpha(255);
        drawable.setBounds(RegData.getInstance().getButtonIconSize(this)); 
        btn.setCompoundDrawables(drawable, null, null, null);        
        // Prior stays hidden until processSuccess enters step 2.
        btn.setVisibility(View.GONE);

        btn = (Button) findViewById(R.id.Button_Ok);
    	btn.setOnClickListener(OnOkClick());
    	btn.setText(getString(R.string.IDS_NEXT));
    	
    	drawable = getResources().getDrawable(R.drawable.next);
        drawable.setAlpha(255);
        drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
        btn.setCompoundDrawables(drawable, null, null, null);       
        
        btn = (Button) findViewById(R.id.Button_Cancel);
    	btn.setOnClickListener(OnCancelClick());
    	
    	drawable = getResources().getDrawable(R.drawable.cancel);
        drawable.setAlpha(255);
        drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
        btn.setCompoundDrawables(drawable, null, null, null);
    	
    	EditText edit = (EditText)findViewById(R.id.EditText_URL);
    	edit.setHint(R.string.IDS_FILE_PATH);
    	
     	mTagListView = new TagListView(this, null);
    	mTagListView.init(ListView.CHOICE_MODE_MULTIPLE, 128, false);
    	mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A row click updates the adapter's check state and redraws it; the checked ids
				// become the tags linked to the imported item.
				mTagListView.getAdapter().setCheckedByPosition(position);
				mTagListView.getAdapter().notifyDataSetChanged();
    		}
		});
    	
    	Spinner spinner = (Spinner) findViewById(R.id.Spinner_Encoding);
    	final EncodingSpinnerAdapter adapter = new EncodingSpinnerAdapter(this);
 
    	spinner.setAdapter(adapter);
    	
    	spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
    		@Override
			public void onItemSelected(AdapterView<?> listView, View view, int position,
					long id) {
    			// Picking an encoding reloads the file with it. A Spinner also reports its first
    			// selection at layout, and loadFile returns at once while no path has been picked.
    			mEncoding = adapter.getEncoding(position);
    			adapter.setEncoding(mEncoding);
    			loadFile();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

    	// Syncs the adapter with the default "ASCII" before any user choice.
    	adapter.setEncoding(mEncoding);    	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  boolean result;
	  // Back behaves like Cancel: it removes the temporary epub data and returns RESULT_CANCELED.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
		  epubUtils.deleteTempEbookPath(TEMP_DOC_ID);
		  setResult(RESULT_CANCELED, mIntent);
		  //	Close this activity and report the cancellation to the caller
		  finish();
		  result = true;
	  }
	  else
	  {
	    //	While other keys are handled as normal
	    result = super.onKeyDown(keyCode, event);
	  }
	  // True tells the system the back press was consumed here.
	  return result;
	}
	
	private View.OnClickListener OnPriorClick(){
		return new View.OnClickListener() {
            public void onClick(View v) {
            	// Returns to the browser and hides the encoding controls. mURL and the parsed data
            	// are kept until the next load replaces them.
            	mStep = STEP_1;
            	
            	findViewById(R.id.Button_Prior).setVisibility(View.GONE);
            	((EditText)findViewById(R.id.EditText_URL)).requestFocus();
            	findViewById(R.id.ContentInfo).setVisibility(View.GONE);
        		findViewById(R.id.FileBrowser).setVisibility(View.VISIBLE);
        		findViewById(R.id.TextView_Encoding).setVisibility(View.GONE);
        		findViewById(R.id.Spinner_Encoding).setVisibility(View.GONE);
            }
        };		
	}
	
	private View.OnClickListener OnOkClick(){
		return new View.OnClickListener() {
            public void onClick(View v) {
            	// One Next button serves both steps: it loads the picked file, then opens the tag
            	// dialog.
            	switch(mStep){
            	case STEP_1:
            		loadFile();
            		break;
            	case STEP_2:
            		showTagSelectDialog();
            		break;
            	}
            }
        };		
	}
	
	private View.OnClickListener OnCancelClick(){
		return new View.OnClickListener() {
            public void onClick(View v) {
            	// Clears the temporary epub extraction before leaving, since nothing was imported.
            	epubUtils.deleteTempEbookPath(TEMP_DOC_ID);
                setResult(RESULT_CANCELED, mIntent);
                //	Close this activity and report the cancellation to the caller
                finish();
            }
        };
	}
	
	private void loadFile(){
		// Nothing has been picked yet, so no dialog or thread is started.
		if(mURL == null || mURL.trim().length() == 0)
			return;
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_LOAD_DATA));
		// The dialog cannot be dismissed by the user; closeProgressDialog closes it when the
		// handler receives the thread's message.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		final Thread thread = new Thread() {
			public void run() {
				// The extension is the text after the last dot, e.g. "/sdcard/Book.EPUB" gives
				// "EPUB", which matches "epub" because the check ignores case. A path with no dot
				// gives index -1 and so the whole path, which then matches no branch.
				int lastIndexOfDotPosition = mURL.lastIndexOf(".");
			    String extName = mURL.substring(lastIndexOfDotPosition+1);
			    
				// A directory pick only closes the progress dialog; nothing is parsed.
				if(mSelectFileType == FT_DIRECTORY){
					Message message = onMessageHandler.obtainMessage(ID_ANALYZER_DIRECTORY);
					onMessageHandler.sendMessage(message);
				}else{
			    
					// Starts as failed, so an unknown extension or a loader returning false
					// reports PS_FAILED.
					int state = PS_FAILED;
					RssNews item = new RssNews();
	   				item.setHtmlURL(mURL);
					// A path the service already knows is not parsed again and reports
					// PS_FILE_EXISTS.
					if(ServiceAgent.getInstance().takeService(128).eb_fileExists(item) == false){
						// drop data left over from a previously loaded book
						mEpubData = null;
						mPdbData = null;
						mMobiData = null;
				    	if(extName.equalsIgnoreCase("epub")){
				    		// The data object is attached to item before load, so the loader fills
				    		// the same instance the handler and write thread later read.
				    		mFileType = 21;
				    		mEpubData = new epubData();
				    		item.setEbookData(mEpubData);
				    		// Epub content goes under TEMP_DOC_ID; the write step deletes it once
				    		// the metadata is copied.
				    		if(epubUtils.load(mURL, true, item, TEMP_DOC_ID, true))
				    			state = PS_SUCCESS;
				    	}else if(extName.equalsIgnoreCase("pdb")){
				    		mFileType = 20;
				    		mPdbData = new pdbData();
				    		item.setEbookData(mPdbData);
				    		if(pdbUtils.load(mURL, false, item, mEncoding))
				    			state = PS_SUCCESS;
				    	}else if(extName.equalsIgnoreCase("mobi")){
				    		mFileType = 22;
				    		mMobiData = new mobiData();
				    		item.setEbookData(mMobiData);
				    		if(mobiUtils.load(mURL, false, item, mEncoding))
				    			state = PS_SUCCESS;
				    	}
					}else
						state = PS_FILE_EXISTS;
					
					Bundle data = new Bundle();
					data.putInt("result", state);
					// "type" is only present on success; processSuccess uses it to decide whether
					// to show the encoding controls.
					if(state == PS_SUCCESS)
						data.putString("type", extName);
		
			    	Message message = onMessageHandler.obtainMessage(ID_ANALYZER_FILE);
			    	message.setData(data);
			    	onMessageHandler.sendMessage(message);
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Safe to call when no dialog is open; the field is nulled so a repeat call does nothing.
	 */
	private void closeProgressDialog(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}		
	}
	
    private void messageHandler_selectFile(File file){
		// A pick only records the path and its kind; parsing waits for Next or an encoding change.
		String selectFile = file.getAbsolutePath();
		((EditText) findViewById(R.id.EditText_URL)).setText(selectFile);
		mURL = selectFile;
		if(file.isDirectory())
			mSelectFileType = FT_DIRECTORY;
		else
			mSelectFileType = FT_FILE;
	}
	
	private void processFailed(){
		TextView textView = (TextView)findViewById(R.id.TextView_Status);
		textView.setVisibility(View.VISIBLE);
		// The status line shows the shared prefix joined by " : " to the failure reason.
		String msg = getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS) + " : ";
		msg += getString(R.string.IDS_FILE_FAILED);
		textView.setText(msg);
	}
	
	private void processFileExists(){
		TextView textView = (TextView)findViewById(R.id.TextView_Status);
		textView.setVisibility(View.VISIBLE);
		String msg = getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS) + " : ";
		msg += getString(R.string.IDS_EBOOK_FILE_EXISTS);
		textView.setText(msg);
	}	
	
	private void processSuccess(String type){
		// Success enables step 2, clears any earlier status and offers Prior.
		mStep = STEP_2;
		findViewById(R.id.TextView_Status).setVisibility(View.GONE);
		findViewById(R.id.Button_Prior).setVisibility(View.VISIBLE);
		
		// Only pdb shows the encoding choice, so a change there reloads the pdb with the new
		// encoding.
		if(type.equalsIgnoreCase("pdb")){
			findViewById(R.id.TextView_Encoding).setVisibility(View.VISIBLE);
			findViewById(R.id.Spinner_Encoding).setVisibility(View.VISIBLE);
		}
	}
	
	private void showNoTagMessage(){
		new AlertDialog.Builder(ImportLibraryFileActivity.this)
 			.setTitle(R.string.IDS_WATCH_NO_TAG)
 			.setPositiveButton(R.string.IDS_OK,
 					new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int whatButton) {
 					showTagSelectDialog();
 				}
 			}).show();
	}
	
	private void showTagSelectDialog(){
		// If no tag is checked, the first row is pre-checked, so the dialog opens with a default
		// selection.
		if(mTagListView.getAdapter().getCheckdCount() == 0)
			mTagListView.getAdapter().setCheckedByPosition(0, true);		
		
		// The dialog is built once and reused; later openings only refresh the list so it reflects
		// the current checks.
		if(mAlertDialogTagList == null){
			mAlertDialogTagList = new AlertDialog.Builder(ImportLibraryFileActivity.this).create();
			mAlertDialogTagList.setTitle(R.string.IDS_SELECT_FOLDER);
			mAlertDialogTagList.setView(mTagListView);
			mAlertDialogTagList.setButton(getString(R.string.IDS_OK), 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// OK with no tags checked shows a notice whose OK button reopens this
							// dialog, so the user cannot import without a tag.
							if(mTagListView.getAdapter().getCheckdCount() == 0){
								showNoTagMessage();
							}else{
								mProgressDialog = new ProgressDialog(ImportLibraryFileActivity.this);
								mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
								mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_WRITE_DATA));
								mProgressDialog.setCancelable(false);
								mProgressDialog.show();
								final Thread thread = new Thread() {
									public void run() {
										RssNews item = new RssNews();
						    			item.setHtmlURL(mURL);
						    			// The path is kept in the HTML URL field, while the file
						    			// path field is set empty.
						    			item.setFilePath("");
						    			// The file name is the text after the last separator, e.g.
						    			// "/sdcard/books/a.epub" gives "a.epub".
						    			int lastIndexOfSeparatorPosition = mURL.lastIndexOf(File.separator);
						    			item.setFileName(mURL.substring(lastIndexOfSeparatorPosition+1));
						    			// The update time is stored in whole seconds since the
						    			// epoch.
						    			item.setLastUpdateTime(Calendar.getInstance().getTimeInMillis()/1000);
							    		if(mFileType == 21){
							    			item.setFileType("epub");
							    			// Missing epub metadata fields are stored as empty
							    			// strings rather than null.
							    			item.setTitle(mEpubData.content.metaData.title == null ? "" : mEpubData.content.metaData.title);
							    			item.setDesc(mEpubData.content.metaData.description == null?"":mEpubData.content.metaData.description);
							    			item.setItunesAuthor(mEpubData.content.metaData.creator == null?"":mEpubData.content.metaData.creator);
											item.setSource(mEpubData.content.metaData.source == null?"":mEpubData.content.metaData.source);
											item.setSubject(mEpubData.content.metaData.subject == null?"":mEpubData.content.metaData.subject);
								    		// The temporary epub data is removed once its metadata
								    		// has been copied into item.
								    		epubUtils.deleteTempEbookPath(TEMP_DOC_ID);
							    		} else if(mFileType == 20){
							    			item.setFileType("pdb");
							    			item.setTitle(mPdbData.header.name == null ? "" : mPdbData.header.name);
							    			item.setItunesAuthor(mPdbData.header.creator == null ? "" :  mPdbData.header.creator);
							    			item.setDesc("");
											// For pdb, the encoding used to parse the file is
											// saved in the source field.
											item.setSource(mEncoding);
											item.setSubject("");
							    		}

										Service service = ServiceAgent.getInstance().takeService(128);
				    					// The item is added first, then its tags are linked with
				    					// the checked ids, and then the format-specific ebook data
				    					// is stored.
				    					service.addItemAction(item);
						    			service.doAddTagbyNews(item, mTagListView.getAdapter().getCheckedIdArrayList());
							    		if(mFileType == 21){
											item.setEbookData(mEpubData);
							    			service.eb_addEpub(item);
							    		} else if(mFileType == 20){
											item.setEbookData(mPdbData);
							    			service.eb_addPdb(item);
							    		} else {
							    			item.setEbookData(mMobiData);
							    		}
							    		
				    					// The handler closes the progress dialog and finishes with
				    					// RESULT_OK.
				    					Message message = onMessageHandler.obtainMessage(ID_FINISH);
				    					onMessageHandler.sendMessage(message);
									}
								};
								
								thread.start();
							}
						}
					});
			mAlertDialogTagList.setButton2(getString(R.string.IDS_CANCEL), 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Cancel clears every check, so the next opening starts again from the
							// default first row.
							mTagListView.getAdapter().setAllChecked(false); 
						}
			});
		}else{
			// The reused dialog's list is redrawn to show the checks made by the code above.
			mTagListView.getAdapter().notifyDataSetChanged();
		}
		mAlertDialogTagList.show();
	}
}
