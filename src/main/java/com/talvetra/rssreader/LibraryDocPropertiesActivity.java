/*
 * Shows and edits the properties of one library document, then saves them. onCreate loads the
 * record named by the "id" extra through service 128 and, for epub, pdb or mobi files, parses
 * ebook data into it. It then fills in the title, description, file-type icon, favourite toggle
 * and a tag checklist. The checked tags start from the parent id plus the stored tag mappings. OK
 * checks the input, writes the item and replaces its tag mappings, then returns RESULT_OK with a
 * flag telling the caller whether the document left the folder tag it was opened from. Cancel
 * returns RESULT_CANCELED.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.ebook.adapter.ebookInfoAdapter;
import com.talvetra.rssreader.library.ebook.epub.epubUtils;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.mobi.mobiUtils;
import com.talvetra.rssreader.library.ebook.mobi.model.mobiData;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.ebook.pdb.pdbUtils;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;

public class LibraryDocPropertiesActivity extends BaseActivity {

	private Intent mIntent;
	private int mFolderId;
	private int mDocId;
	private RssNews mNews;
	private long mDocLastUpdateTime;
	private TagListView mTagListView;	
	private boolean mFavouriteClick = false;

	private Bitmap favouriteIcon_on, favouriteIcon_off;	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.library_doc_properties);
		
		//check bundle
        mIntent = getIntent();
        Bundle b = getIntent().getExtras();
        // The folder tag the caller opened this screen from. Bundle.getInt gives 0 when the key is
        // absent, and 0 turns off the folder check in OK.
        mFolderId = b.getInt("folder_id");
        mDocId = b.getInt("id");
        		
		//load
        mNews = new RssNews();
        mNews.setId(mDocId);
		Service service = ServiceAgent.getInstance().takeService(128);
		service.loadSingleItemAction(mNews);
		// Kept so that OK writes back the last-update time read here, not a new one.
		mDocLastUpdateTime = mNews.getLastUpdateTime();
		
		// The file type picks the parser. A fresh data holder is attached to mNews before its load
		// call, and other types get no ebook data, so the info tab only has content for these
		// formats.
		if(mNews.getFileType().equals("epub")){
			mNews.setEbookData(new epubData());			
			epubUtils.load(mNews.getHtmlURL(), false, mNews, mDocId, false);
		}else if(mNews.getFileType().equals("pdb")){
			mNews.setEbookData(new pdbData());
			pdbUtils.load(mNews.getHtmlURL(), false, mNews, mNews.getSource());
		}else if(mNews.getFileType().equals("mobi")){
			mNews.setEbookData(new mobiData());
			mobiUtils.load(mNews.getHtmlURL(), false, mNews, mNews.getSource());
		}
				
		// setup buttons		
		Button btn = (Button) findViewById(R.id.Button_Ok);
		Drawable d = getResources().getDrawable(R.drawable.ok);
		d.setBounds(0, 0, 24, 24);
		d.setAlpha(255);
		btn.setCompoundDrawables(d, null, null, null);
		btn.setOnClickListener(OnBtnOkClick());

		btn = (Button) findViewById(R.id.Button_Cancel);
		d = getResources().getDrawable(R.drawable.cancel);
		d.setBounds(0, 0, 24, 24);
		d.setAlpha(255);
		btn.setCompoundDrawables(d, null, null, null);
		btn.setOnClickListener(OnBtnCancelClick());

		// setup tags	
		if (!mNews.getFileType().equals("epub") &&
				!mNews.getFileType().equals("pdb")) {
			
			// For types other than epub and pdb (mobi included), the layout's own TagListView is
			// used. The tab host gets only a placeholder tab and is then hidden.
			mTagListView = (TagListView) findViewById(R.id.TagListView);
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			// A TabHost found by id must have setup() called before addTab works.
			tabHost.setup();
	        //tab tag
	        TabHost.TabSpec tabSpec = tabHost.newTabSpec("TAG");
	        tabSpec.setIndicator(getString(R.string.IDS_WATCH_TAG));
	        tabSpec.setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return new ListView(LibraryDocPropertiesActivity.this);
				}
			});
			tabHost.addTab(tabSpec);
			
			tabHost.setVisibility(View.GONE);
		} else {
			// For epub and pdb, the inline tag label and list are hidden. A TagListView built in
			// code becomes the content of the first tab instead.
			findViewById(R.id.TextView_Tag).setVisibility(View.GONE);
			findViewById(R.id.TagListView).setVisibility(View.GONE);
			
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			
			mTagListView = new TagListView(this, null);
			
			// Both tab indicator icons are scaled to the button icon size from RegData.
			Rect rect = RegData.getInstance().getButtonIconSize(this); 
			
			//tab tag
	        TabHost.TabSpec newsTabSpec = tabHost.newTabSpec("TAG");        
	        newsTabSpec.setIndicator(getString(R.string.IDS_WATCH_TAG), 
	        		BitmapUtils.bitmapScale2(getResources(), R.drawable.toolbar_tag_unchanged,
	        				rect.width(), rect.height()));
	        newsTabSpec.setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return mTagListView;
				}
			});
			tabHost.addTab(newsTabSpec);
			
			//tab news info
			TabHost.TabSpec newsInfoTabSpec = tabHost.newTabSpec("INFO");        
			newsInfoTabSpec.setIndicator(getString(R.string.IDS_EBOOK_INFO), 
					BitmapUtils.bitmapScale2(getResources(), R.drawable.doc_info,
	        				rect.width(), rect.height()));
			newsInfoTabSpec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					ListView list = new ListView(LibraryDocPropertiesActivity.this);
					// Lists the ebook data attached to mNews during loading.
					list.setAdapter(new ebookInfoAdapter(LibraryDocPropertiesActivity.this, mNews, false));
					return list;
				}
			});
			tabHost.addTab(newsInfoTabSpec);
		}
		
		// init
		mTagListView.init(ListView.CHOICE_MODE_MULTIPLE, 128, false);
		// The document's parent id is checked by default, so a document always opens with at least
		// that tag selected.
		mTagListView.getAdapter().setCheckedById(mNews.getParentId(), true); //select single by default
		mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				mTagListView.getAdapter().setCheckedByPosition(position);
				// Redraws the rows so the change in check state shows at once.
				mTagListView.getAdapter().notifyDataSetChanged();
			}
		});
		
		//init bitmap	
		Rect size = RegData.getInstance().getButtonIconSize(this);
        favouriteIcon_on = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(getApplicationContext().getResources(), 
        		R.drawable.favourite_yellow), size.width(), size.height());
        favouriteIcon_off = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(getApplicationContext().getResources(), 
        		R.drawable.favourite_gray), size.width(), size.height());
		
		// setup favourite button
		ImageButton favouritebtn = (ImageButton) this.findViewById(R.id.Favorites_Type);
		favouritebtn.setBackgroundResource(R.drawable.btn_transparent);
		
		// A stored value of 1 means favourite, and any other value starts the toggle off.
		// mFavouriteClick holds the pending state until OK saves it as 1 or 0.
		if(mNews.getFavorites() == 1){
			favouritebtn.setImageBitmap(favouriteIcon_on);
			mFavouriteClick = true;
		}else{
			favouritebtn.setImageBitmap(favouriteIcon_off);
			mFavouriteClick = false;
		}
		
		// A tap only flips the icon and the pending flag; nothing is saved until OK.
		favouritebtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				ImageButton btn = (ImageButton) findViewById(R.id.Favorites_Type);
				
				if(mFavouriteClick == true){
					mFavouriteClick = false;
					btn.setImageBitmap(favouriteIcon_off);
				}else{
					mFavouriteClick = true;
					btn.setImageBitmap(favouriteIcon_on);
				}
			}
		});

		//mapping tag
		ArrayList<Integer> arrayList = new  ArrayList<Integer>();
		// The tag mappings are looked up by an RssChannel that carries the document id. Every
		// returned tag id is checked in addition to the parent.
		RssChannel channel = new RssChannel();
		channel.setId(mNews.getId());
		service.loadTagMapping(arrayList, channel);
		if(arrayList != null){
			for(int i = 0; i < arrayList.size(); i++){
				mTagListView.getAdapter().setCheckedById(arrayList.get(i), true);
			}
		}
		
		//set view
		ImageView imageView = (ImageView) findViewById(R.id.Icon);

		if (mNews != null) {
			((EditText) findViewById(R.id.EditText_Title)).setText(mNews.getTitle());
			((EditText) findViewById(R.id.EditText_Desc)).setText(mNews.getDesc());
			
			// The icon comes from the file type, scaled to the large button size.
			Rect rect = RegData.getInstance().getLargeButtonIconSize(this);
			imageView.setImageBitmap(BitmapUtils.bitmapScale1(
					getResources(), FileType.getIconId(mNews.getFileType()), 
					rect.width(), rect.height()));
		} else {
			imageView.setVisibility(View.GONE);
		}
		
		// Keeps the soft keyboard closed when the screen opens, even though it holds edit fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
	}

	private View.OnClickListener OnBtnOkClick() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				// check title
				EditText editTitle = (EditText) findViewById(R.id.EditText_Title);
				String txt = editTitle.getText().toString().trim();
				// The title is trimmed first, so a title of only spaces counts as empty and blocks
				// saving.
				if (txt.length() == 0) {
					new AlertDialog.Builder(
						LibraryDocPropertiesActivity.this).setTitle(
							R.string.IDS_DLG_DOC_PROPERTIES_INPUT_TITLE).
							setPositiveButton(R.string.IDS_OK, null).show();
					editTitle.requestFocus();
					return;
				}

				// check tag
				if (mTagListView.getAdapter().getCheckdCount() == 0) {
					// At least one tag must stay checked before the document can be saved.
					new AlertDialog.Builder(LibraryDocPropertiesActivity.this).
						setTitle(R.string.IDS_SELECT_TAG).setPositiveButton(R.string.IDS_OK, null).
							show();
					editTitle.requestFocus();
					return;
				}
				
				// read desc
				String desc = ((EditText) findViewById(R.id.EditText_Desc)).
						getText().toString().trim();

				// Only id, title, description, last-update time and favourite flag are set on the
				// item passed to the update.
				LibraryDoc item = new LibraryDoc();
				item.setId(mDocId);
				item.setTitle(txt);
				item.setDesc(desc);
				item.setLastUpdateTime(mDocLastUpdateTime);
				
				if (mFavouriteClick == true) {
					item.setFavorites(1);
				} else {
					item.setFavorites(0);
				}

				Service service = ServiceAgent.getInstance().takeService(128);
				service.updateItemAction(item);
				// the update is always treated as successful
				boolean ok = true;

				// mapping tag
				ArrayList<Integer> mTagSelectedIdArrayList = mTagListView.getAdapter().getCheckedIdArrayList();			
				// Mappings are replaced as a whole. They are cleared first and then inserted from
				// the checked ids; the reverse order would wipe out the new mappings.
				service.clearTagMappingAction(item);
				service.insertTagMappingAction(mTagSelectedIdArrayList, item);

				if (ok) {
					String message = getString(R.string.IDS_LIBRARY_UPDATE_SUCCESS) + " (" + item.getTitle() + ")";
					Toast.makeText(LibraryDocPropertiesActivity.this, message, Toast.LENGTH_LONG).show();
					
					// check whether the doc was removed from the current folder tag
					boolean modifyCurrentTag = false;
					// Example: when opened from folder 5, the flag stays false while tag 5 is
					// still checked and becomes true once it is unchecked. With a folder id of 0
					// the flag is always false.
					if (mFolderId != 0) {
						modifyCurrentTag = true;
						for (int i = 0; i < mTagListView.getAdapter().getRecCount(); i++) {
							if (mTagListView.getAdapter().getChecked(i) && mTagListView.getAdapter().getItemId(i) == mFolderId) {
								modifyCurrentTag = false;
								break;
							}
						}
					} 
					// The result goes back on the launching intent, with the new extra added to
					// it.
					mIntent.putExtra("ModifyCurrentTag", modifyCurrentTag);
					setResult(RESULT_OK, mIntent);
					
					finish();
				} else {
					new AlertDialog.Builder(LibraryDocPropertiesActivity.this).
					setTitle(R.string.IDS_LIBRARY_UPDATE_FAILED).setMessage(
						item.getTitle()).setPositiveButton(R.string.IDS_OK, null).show();
				}
			}
		};
	}

	private View.OnClickListener OnBtnCancelClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// No extras are returned, so the caller sees no change.
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	}
}
