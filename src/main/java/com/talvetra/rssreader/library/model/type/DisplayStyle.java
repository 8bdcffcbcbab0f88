/*
 * Maps the display style stored in RegData to list backgrounds, text colors, dividers and style
 * names. The stored value holds a color code from DS_BLACK to DS_PINK plus an optional DS_ITEM
 * flag bit. The no-argument color, background and divider getters clear that flag before switching
 * on the code, while isFill and isItem test only the flag. Overloads that take a code answer for a
 * style other than the current one.
 */
package com.talvetra.rssreader.library.model.type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;

public class DisplayStyle {
	
	/**
	 * Flag bit above the color codes: 0x101 is white with the flag set, and 0x101 & ~DS_ITEM gives
	 * back 0x01.
	 */
	private static final int DS_ITEM = 0x100;
	
	
	/**
	 * Codes run contiguously from 0 to 6, which getCount and the name array indexes rely on.
	 */
	public static final int DS_BLACK 	= 0x00;
	public static final int DS_WHITE 	= 0x01;
	public static final int DS_YELLOW 	= 0x02;
	public static final int DS_BLUE 	= 0x03;
	public static final int DS_GREEN 	= 0x04;
	public static final int DS_ORANGE 	= 0x05;
	public static final int DS_PINK 	= 0x06;
	
	
	
	public static int getAttributeTextColor() 
	{
		return getAttributeTextColor(RegData.getInstance().getDisplayStyle() & ~DS_ITEM);
	}
	
	public static int getAttributeTextColor(int aDisplayStyle) {
		// Light gray only for the black style; every other code, unknown ones included, gets dark
		// gray.
		int res = Color.DKGRAY;
		switch( aDisplayStyle ) {
		
		case DS_BLACK:
			res = Color.LTGRAY;
			break;
			
		}
		
		return res;
	}
	
	public static int getBackgroundResource()
	{
		return getBackgroundResource(RegData.getInstance().getDisplayStyle() & ~DS_ITEM);
	}
	
	public static int getBackgroundResource(int aDisplayStyle){
		// Stays 0 for a code outside DS_BLACK to DS_PINK, and 0 is never a valid Android resource
		// id.
		int res = 0;
		switch( aDisplayStyle ) {
		case DS_BLACK:
			res = R.drawable.list_item_black;
			break;
			
		case DS_WHITE:
			res = R.drawable.list_item_white;
			break;
			
		case DS_YELLOW:
			res = R.drawable.list_item_yellow;
			break;
			
		case DS_BLUE:
			res = R.drawable.list_item_blue;
			break;
			
		case DS_GREEN:
			res = R.drawable.list_item_green;
			break;
			
		case DS_ORANGE:
			res = R.drawable.list_item_orange;
			break;
			
		case DS_PINK:
			res = R.drawable.list_item_pink;
			break;
		}
		
		return res;
	}
	
	public static String getBackgroundText(Context aContext) {
		return getBackgroundText(aContext, RegData.getInstance().getDisplayStyle());
	}
	
	public static String getBackgroundText(Context aContext, int aDisplayStyle) {
		String res = "";
		// Each code picks the array entry at its own value; if the array is shorter, the empty
		// catch leaves res as "".
		String[]  str = aContext.getResources().getStringArray(R.array.IDR_DISPLAY_STYLE);
		switch( aDisplayStyle ) {
		case DS_BLACK:
			try {
				res = str[0];
			}
			catch( Exception e) {
				
			}
			break;
			
		case DS_WHITE:
			try {
				res = str[1];
			}
			catch( Exception e){
				
			}
			break;
			
		case DS_YELLOW:
			try {
				res = str[2];
			}
			catch( Exception e ){
				
			}
			break;
			
		case DS_BLUE:
			try {
				res = str[3];
			}
			catch( Exception e ){
				
			}
			break;
			
		case DS_GREEN:
			try {
				res = str[4];
			}
			catch( Exception e ){
				
			}
			break;
			
		case DS_ORANGE:
			try {
				res = str[5];
			}
			catch( Exception e ){
				
			}
			break;
			
		case DS_PINK:
			try {
				res = str[6];
			}
			catch( Exception e ){
				
			}
			break;
		}
		
		return res;
	}
	
	public static int getCount() {
		// Seven, one for each code from DS_BLACK to DS_PINK.
		return 7;
	}
	
	public static Drawable getDividerDrawable(Context aContext){
		Drawable res = null;
		
		Bitmap BMexpi = null;
		// The black style gets the app's light divider; every other code, unknown ones included,
		// gets the platform's bright divider.
		switch( RegData.getInstance().getDisplayStyle() & ~DS_ITEM) {
		case DisplayStyle.DS_BLACK:
			BMexpi = BitmapFactory.decodeResource(aContext.getApplicationContext().getResources(), 
							R.drawable.divider_horizontal_light);
			break;
			
		default:
			BMexpi = BitmapFactory.decodeResource(aContext.getApplicationContext().getResources(), 
			android.R.drawable.divider_horizontal_bright );
			break;
		}
		res = new BitmapDrawable( BMexpi );
		
		return res;
	}

	/**
	 * Passes known codes through unchanged and maps any other value to 0, which is DS_BLACK; for
	 * example, 0x101 with the item flag becomes 0.
	 */
	public static int getId(int aStyle){
		int res = 0;
		switch( aStyle ) {
		case DS_BLACK:
			res = DS_BLACK;
			break;
			
		case DS_WHITE:
			res = DS_WHITE;
			break;
			
		case DS_YELLOW:
			res = DS_YELLOW;
			break;
			
		case DS_BLUE:
			res = DS_BLUE;
			break;
			
		case DS_GREEN:
			res = DS_GREEN;
			break;
			
		case DS_ORANGE:
			res = DS_ORANGE;
			break;
			
		case DS_PINK:
			res = DS_PINK;
			break;
		}
		
		return res;
	}
	
	public static int getTitleTextColor(){
		return getTitleTextColor(RegData.getInstance().getDisplayStyle() & ~DS_ITEM );
	}
	
	public static int getTitleTextColor(int aDisplayStyle){
		// White titles only on the black style, black titles otherwise.
		int res = Color.BLACK;
		
		switch( aDisplayStyle ) {
		case DS_BLACK:
			res = Color.WHITE;
			break;
		}
		
		return res;
	}
	
	public static boolean isFill(){
		// Both read only the DS_ITEM bit, so for one stored value exactly one of isFill and isItem
		// is true.
		return (RegData.getInstance().getDisplayStyle()&DS_ITEM)==0;
	}
	
	public static boolean isItem(){
		return (RegData.getInstance().getDisplayStyle()&DS_ITEM)!=0;
	}
}
