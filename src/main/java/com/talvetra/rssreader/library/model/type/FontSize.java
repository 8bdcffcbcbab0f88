/*
 * Byte codes for five font sizes, from largest at 0 to smallest at 4, and -1 for unknown.
 */
package com.talvetra.rssreader.library.model.type;

public class FontSize {
	public static final byte FS_LARGEST  = 0x00;
	public static final byte FS_LARGER   = 0x01;
	public static final byte FS_NORMAL   = 0x02;
	public static final byte FS_SMALLER  = 0x03;
	public static final byte FS_SMALLEST = 0x04;
	
	public static final byte FS_UNKNOWN = -1;
}
