/*
 * Byte codes for sorting by favorite, time, alphabet or status, and 9 for no sorting.
 */
package com.talvetra.rssreader.library.model.type;

public class SortType {
	public static final byte ST_FAVORITE = 0x00;
	public static final byte ST_TIME = 0x01;
	public static final byte ST_ALPHA = 0x02;
	public static final byte ST_STATUS = 0x03;
	public static final byte ST_NONE = 0x09;
}
