/*
 * Plain mutable holder for a row's text and image views, with its RssCommon item and a font size;
 * callers set and read every field directly.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RssCommon;

public class ChannelViewHolder {
    public TextView title;
    
    public TextView desc;
    public TextView attribute_text;
    
    public ImageView icon;
    public ImageView iconImage;
    
    public ImageView favorites_icon;
    
    public ImageView attribute_icon;
    
    public RssCommon common;
    public int  fontSize;
}
