/*
 * Int codes for the left and right hand direction, 1 and 2.
 */
package com.talvetra.rssreader.library.model.type;

public class HandDirection {
	
	public static final int	HD_LEFT = 0x01;
	public static final int HD_RIGHT = 0x02;
}
