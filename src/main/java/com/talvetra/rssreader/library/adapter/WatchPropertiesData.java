/*
 * Holds one watch term and its checked flag; a null text, which the constructor sets by default,
 * marks the no-data placeholder. Each setter stores any differing value, which is the same as
 * plain assignment.
 */
package com.talvetra.rssreader.library.adapter;

public class WatchPropertiesData 
{
	private String mText;
	private boolean mChecked;
	
	public WatchPropertiesData()
	{
		mText = null;
		mChecked = false;
	}
		
	public boolean getChecked()
	{
		return mChecked;
	}
	
	public String getText()
	{
		return mText;
	}
		
	public void setChecked(boolean checked)
	{
		if (mChecked != checked)
			mChecked = checked;
	}
	
	public void setText(String text)
	{
		if (mText == null || (mText.equals(text) == false))
			mText = text;
	}
}
