/*
 * Shows a form for creating or editing a playlist channel, covering its name, an icon picked from
 * a gallery, its tags and a favourite flag, and hands the outcome back to the caller. onCreate
 * reads the launching intent's extras, where a channel_id of -1 means a new playlist. For an
 * existing playlist it loads the channel and its tag mapping through the service taken with key
 * 64. OK checks the input, adds or updates the channel and its tag mapping, and then finishes with
 * the launching intent carrying the new values. Cancel finishes with RESULT_CANCELED.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistPropertiesActivity extends BaseActivity {

	private RssChannel mChannel;
	/**
	 * Gallery position of the chosen icon, taken from the "id" extra for an existing playlist,
	 * otherwise 0; the same position is what OK stores as the icon id.
	 */
	private int mIconid = 0;
	private int mType;
    /**
     * Folder the caller came from; OK checks it against the checked tag ids unless it is 0.
     */
    private int mFolderid;
    private String mTitle;
    private EditText playlist_name; 
    private Button ok_button;
    private Button cancel_button;
    private Gallery playlist_icon;
    private TagListView tagListView;
    private Bitmap favouriteIcon_on;
    private Bitmap favouriteIcon_off;
    /**
     * Current favourite toggle state, seeded from getFavorites() == 1 and written back as 1 or 0
     * on OK; for a new playlist the button is hidden, so this stays false and 0 is saved.
     */
    private boolean mFavouriteClick = false;
    /**
     * The launching intent is kept and reused as the result intent, so the caller gets its own
     * extras back with the new values overwritten.
     */
    private Intent mIntent = null;
	
	public void onCreate(Bundle savedInstanceState) 
	{
	       super.onCreateWithLayoutResId(savedInstanceState, R.layout.playlist_properties);

	       Service mService = ServiceAgent.getInstance().takeService(64);
	       
	       TextView titleText = (TextView)findViewById(R.id.Title_text);
	       titleText.setText(R.string.IDS_PLAYLIST_PROPERTY);	
	       
	       mIntent = this.getIntent();
	       
	       // Bundle.getInt returns 0 for a missing key, so an absent channel_id is treated as an
	       // existing channel with id 0, not as a new one.
	       int channelid = this.getIntent().getExtras().getInt("channel_id");
	       
	       
	       mChannel = new RssChannel();
	       mChannel.setId(channelid);
	       // -1 marks a new playlist
	       if(mChannel.getId() != -1){     
		       // The channel object is passed in so that its stored fields, such as the favourites
		       // flag read further down, are available on this screen.
		       mService.loadSingleChannelAction(mChannel);

		       // Title and icon come from the caller's extras, not from the loaded channel.
		       mTitle = this.getIntent().getExtras().getString("channel_title");
               mIconid =this.getIntent().getExtras().getInt("id");
	       } else {
			   mTitle = "";
			   mIconid = 0;
	       }		    			    			    			    			    			    			   
		   mType = this.getIntent().getExtras().getInt("type");
		   mFolderid = this.getIntent().getExtras().getInt("folder_id");
	    	
	       playlist_name = (EditText)findViewById(R.id.Playlist_name);
	       playlist_icon = (Gallery)findViewById(R.id.Icon_gallery);
	       ok_button = (Button)findViewById(R.id.BtnOk);
	       cancel_button = (Button)findViewById(R.id.BtnCancel);
	       
	       tagListView = (TagListView)findViewById(R.id.TagListView);
	      	       	       
	       playlist_icon.setUnselectedAlpha(100.0f);
	       IconAdapter adapter;
		   // An adapter already on the gallery is reused instead of being replaced.
		   if(playlist_icon.getAdapter() == null) { 		       
		      adapter = new IconAdapter(this);
		      playlist_icon.setAdapter(adapter);
		    } else {
		      adapter = (IconAdapter)playlist_icon.getAdapter();
		   }
		   adapter.notifyDataSetChanged();
		   playlist_icon.setSelection(mIconid);
		   
		   playlist_icon.setOnItemClickListener(new IconItemClickListener());
		        
		   ok_button.setOnClickListener(new OkButtonClickListener());
	       cancel_button.setOnClickListener(new CancelButtonClickListener());
	       
	       // The tag list allows several checked rows and is set up with the same key 64 used for
	       // the service.
	       tagListView.init(ListView.CHOICE_MODE_MULTIPLE,64,false);
	         
	 	   tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			      @Override
			      public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
				    // Each tap hands the tapped row to the adapter and redraws the list, so the
				    // check marks are kept in the adapter and not in the ListView.
				    tagListView.getAdapter().setCheckedByPosition(position);
					tagListView.getAdapter().notifyDataSetChanged();					   
		    	  }
	 	   });
	 	 
	       playlist_name.setText(mTitle);
           playlist_icon.setSelection(mIconid);
	        
	       // Keeps the soft keyboard hidden on entry even though the name field is editable.
	       getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	                     
	       //load Tag mapping
	       if(mChannel.getId() != -1) { 
	    	   ArrayList<Integer> alTagId = new ArrayList<Integer>();
	    	   // Fills alTagId with the ids of the tags mapped to this channel; each id is then
	    	   // marked checked in the adapter.
	    	   mService.loadTagMapping(alTagId,mChannel);
	    	   if(alTagId != null) {
					for(int i = 0; i < alTagId.size(); ++i) {
						tagListView.getAdapter().setCheckedById(alTagId.get(i).intValue(), true);			   
					}
	    	   }
	    	   tagListView.getAdapter().notifyDataSetChanged();
	       } else {
	    	   // A new playlist starts with the first tag row checked, so OK's at-least-one-tag
	    	   // rule passes unless the user unchecks it.
	    	   tagListView.getAdapter().setCheckedByPosition(0, true) ;
	    	   tagListView.getAdapter().notifyDataSetChanged();
	       }
	               
	       Drawable ok = getResources().getDrawable(R.drawable.ok);
		   // setCompoundDrawables draws using the drawable's own bounds, so without a 24x24 box
		   // the icon would not show.
		   ok.setBounds(0, 0, 24, 24);
		   ok.setAlpha(255);
		   ok_button.setCompoundDrawables(ok,null,null,null);
		   
		   Drawable cancel = getResources().getDrawable(R.drawable.cancel);
		   cancel.setBounds(0, 0, 24, 24);
		   cancel.setAlpha(255);
		   cancel_button.setCompoundDrawables(cancel,null,null,null);	   
		     
		   if(mChannel.getId() != -1){
		       // Both favourite bitmaps are scaled to the button icon size that RegData gives for
		       // this context.
		       Rect mIconRect = RegData.getInstance().getButtonIconSize(this);
			   Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.favourite_yellow);
			   favouriteIcon_on = BitmapUtils.bitmapScale1(bitmap,mIconRect.width(),mIconRect.height());
			   
			   Bitmap bitmap2 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.favourite_gray);
			   favouriteIcon_off = BitmapUtils.bitmapScale1(bitmap2,mIconRect.width(),mIconRect.height());
			  
			   
			   ImageButton mButtonFavorites = (ImageButton)findViewById(R.id.Favorites_Type);
			   mButtonFavorites.setBackgroundResource (R.drawable.btn_transparent);
			   if(mChannel.getFavorites() == 1) {
				   mButtonFavorites.setImageBitmap(favouriteIcon_on);
				   mFavouriteClick = true;
			   } else {
				   mButtonFavorites.setImageBitmap(favouriteIcon_off);
				   mFavouriteClick = false;
			   }
			   // Tapping only flips the state and the image; nothing is saved until OK.
			   mButtonFavorites.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View arg0) {
					  ImageButton mButtonFavorites = (ImageButton)findViewById(R.id.Favorites_Type);
			    	  if(mFavouriteClick) { 
			    		 mFavouriteClick = false;
			    		 mButtonFavorites.setImageBitmap(favouriteIcon_off);
			    	  }
			    	  else { 
			    		 mFavouriteClick = true;
			    		 mButtonFavorites.setImageBitmap(favouriteIcon_on);
			    	  }
				  }
			   });
		   	
		   } else{
			   // New playlists cannot be marked favourite here, so the button is removed from the
			   // layout.
			   ImageButton mButtonFavorites = (ImageButton)findViewById(R.id.Favorites_Type);
 		       mButtonFavorites.setVisibility(View.GONE);  
		   }
	}
	
	
	/**
	 * Provides one gallery item per entry in Attribute.PLAYLIST_ICONS, and an item's position is
	 * the icon id saved for the channel.
	 */
	public class IconAdapter extends BaseAdapter {
	    
	    public IconAdapter(Context c) {
	        mContext = c;
	        
	        // Reads the first attribute of the Gallery1 styleable as the item background resource,
	        // with 0 if it is unset; the TypedArray must be recycled once read.
	        TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
	        mGalleryItemBackground = a.getResourceId(0, 0);
	        a.recycle();
	    }

	    public int getCount() {
	        return Attribute.PLAYLIST_ICONS.length;
	    }

	    public Object getItem(int position) {
	        return Attribute.PLAYLIST_ICONS[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new 100x100 ImageView is built on every call and convertView is not reused.
	        ImageView i = new ImageView(mContext);

	        i.setImageResource(Attribute.PLAYLIST_ICONS[position]);
	        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        i.setLayoutParams(new Gallery.LayoutParams(100, 100));
	        i.setBackgroundResource(mGalleryItemBackground);

	        return i;
	    }

	    private Context mContext;
	    
	    private int mGalleryItemBackground;
	}
		
	/**
	 * Does nothing on click; the gallery's selected position alone decides the icon.
	 */
	private class IconItemClickListener implements AdapterView.OnItemClickListener { 
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        }
	}

	
	private class OkButtonClickListener implements View.OnClickListener {
		@Override
    	public void onClick(View v) {
    		String name = playlist_name.getText().toString();
    		int icon = playlist_icon.getSelectedItemPosition();
    		boolean selectTagError = false;
    		
    		//name is empty
    		if(name.length() == 0){
    			new AlertDialog.Builder(PlaylistPropertiesActivity.this).setTitle(R.string.IDS_DLG_CHANNEL_PROPERTIES_INPUT_NAME).setPositiveButton(R.string.IDS_OK,null).show();	
				playlist_name.requestFocus();
				return;
			}	
    		//tagListView no selected
    		if (tagListView.getAdapter().getCheckdCount() == 0){
    			new AlertDialog.Builder(PlaylistPropertiesActivity.this).setTitle(R.string.IDS_WATCH_NO_TAG).setPositiveButton(R.string.IDS_OK,null).show();
    			return;
    		}
    		
    		//update channel info
    		mChannel.setTitle(playlist_name.getText().toString());
    		mChannel.setIconid(playlist_icon.getSelectedItemPosition());
    		mChannel.setFavorites(mFavouriteClick ? 1 : 0);
    		
    		
    		List<Integer> list = tagListView.getAdapter().getCheckedIdArrayList();
			// The folder check is skipped for folder 0. For example, with folder 5 and checked
			// tags [2,5] the folder is found, while [2,3] sets selectTagError and the caller gets
			// folder_id -1. Folder ids -2 and -3 count as found as soon as at least one tag is
			// checked.
			if(mFolderid != 0) {
				if(list != null) {
					boolean findFolder = false;
					for(int i = 0; i < list.size(); ++i) {
						if(list.get(i).intValue() == mFolderid || mFolderid == 0 || mFolderid == -2|| mFolderid == -3) {
                            findFolder = true;
                            break;
						}
					}
					if(!findFolder) selectTagError = true;
					else selectTagError = false;
				} else {
					selectTagError = true; //list is null, no folder in tag.
				} 
			}                     
			Service mService = ServiceAgent.getInstance().takeService(64);
			
			//add
    		if(mChannel.getId() == -1){
    			// Result 101 is handled as a successful add and 131 as a duplicate; any other code
    			// skips both branches and the screen still finishes with RESULT_OK.
    			int result = mService.addChannelAction(mChannel);

    			if(result == 101) {
    				//added successfully
    				mService.insertTagMappingAction(tagListView.getAdapter().getCheckedIdArrayList(), mChannel);
        	    	
        	    	// After a successful add, broadcasts "SetTabDirty" with type 64 so that
        	    	// receivers can refresh.
        	    	Intent mIntent = new Intent("SetTabDirty");
					mIntent.putExtra("type", 64);
					PlaylistPropertiesActivity.this.sendBroadcast(mIntent);
    			}
    			
				//duplicate playlist
				if(result == 131) {
					new AlertDialog.Builder(PlaylistPropertiesActivity.this).setTitle(R.string.IDS_PLAYLIST_UPDATE_DUPLICATE).setPositiveButton(R.string.IDS_OK,null).show();
					// The id is reset to -1 so that the next OK attempts an add again, and the
					// screen stays open for a new name.
					mChannel.setId(-1);
					return;
				}
    		}
    		//update
    		else{
    			mService.updateChannelAction(mChannel);
    			
    			//clearMapping first
 			    mService.clearTagMappingAction(mChannel);
 			    
        		mService.insertTagMappingAction(tagListView.getAdapter().getCheckedIdArrayList(), mChannel);
    		}
    		    		            
        	int mfolderid = mFolderid;	
    		if(selectTagError)  mfolderid = -1; //the selected folder is not in the selected tag list
    		
    		mIntent.putExtra("folder_id", mfolderid);
    		// For a new playlist this is the id the channel holds after addChannelAction.
    		mIntent.putExtra("channel_id", mChannel.getId());
    		// The title comes from the name read at the start of onClick, and the icon from the
    		// gallery position read at the same moment.
    		mIntent.putExtra("title", name);
    		mIntent.putExtra("id", icon);
    		mIntent.putExtra("Favorite", mChannel.getFavorites());
    		
            
            setResult(RESULT_OK, mIntent);
    		finish();
    	}
	}
	
	private class CancelButtonClickListener implements View.OnClickListener {
		@Override
    	public void onClick(View v) {
    		// No data is attached, so the caller's own extras are not returned.
    		setResult(RESULT_CANCELED);
      	 	finish();
    	}
	}
}
