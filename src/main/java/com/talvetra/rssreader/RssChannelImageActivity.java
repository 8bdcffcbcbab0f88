/*
 * Shows channel images in a Gallery and copies the selected item's title into the title TextView.
 * onCreate reads the "id" extra and the "channel_id" list, then selects the id's index in that
 * list, which also fills the title through the selection listener.
 */
package com.talvetra.rssreader;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.talvetra.rssreader.library.adapter.ImageAdapter;
import com.talvetra.rssreader.library.model.RssChannel;

import java.util.ArrayList;

/**
 * The Activity util for display the RSS channel's all image information.
 * 
 * 
 */
public class RssChannelImageActivity extends BaseActivity {
	
	/** The ImageAdapter object */
	ImageAdapter mImageAdapter;
	private Gallery mGallery;
	
	/*
	 * Returns on Item Selected Listener.
	 */
	private AdapterView.OnItemSelectedListener OnItemSelected() {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Gallery items are RssChannel objects. Each selection, including the initial one
				// from setSelection, replaces the title text.
				RssChannel info = (RssChannel) mImageAdapter.getItem(position);
				((TextView) findViewById(R.id.title)).setText(info.getTitle());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.rss_channel_image);

		Bundle extras = getIntent().getExtras();
		extras.getInt("type");
		int position = extras.getInt("id");
		ArrayList<Integer> ids = extras.getIntegerArrayList("channel_id");
		extras.getIntegerArrayList("channel_type");
		extras.getStringArrayList("channel_title");
		mGallery = (Gallery) findViewById(R.id.Gallery_01);
		mGallery.setAdapter(mImageAdapter);
		mGallery.setOnItemSelectedListener(OnItemSelected());
		// The selection is the index of "id" within "channel_id". For example, id 42 in the list
		// [7, 42, 9] selects position 1.
		mGallery.setSelection(ids.indexOf(position));
	}
}
