/*
 * List view that keeps a single selected row in a BgAdapter built with the display style stored in
 * RegData. A tapped row becomes the adapter's selected index, and callers can read or set the same
 * index.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvetra.rssreader.library.adapter.BgAdapter;
import com.talvetra.rssreader.library.model.RegData;

public class BgListView extends ListView implements AdapterView.OnItemClickListener {

    private BgAdapter mAdapter = null;

    public BgListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The display style is read once, when the view is created.
        mAdapter = new BgAdapter(context, RegData.getInstance().getDisplayStyle());

        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    public int getSelectedIndex() {
        return mAdapter.getSelectedIndex();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Selection is kept only in the adapter, so it is read back through getSelectedIndex.
        mAdapter.setSelectIndex(position);
    }

    public void setSelectIndex(int index) {
        mAdapter.setSelectIndex(index);
    }

}
