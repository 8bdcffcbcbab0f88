/*
 * Int codes for a normal search, 1, and a watch search, 2.
 */
package com.talvetra.rssreader.library.model.type;

public class SearchType {
	public static final int NORMAL_SEARCH = 0x01;
	public static final int WATCH_SEARCH = 0x02;
}
