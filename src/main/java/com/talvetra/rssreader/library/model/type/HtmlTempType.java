/*
 * Two int codes: HT_BLACK is 1 and HT_WHITE is 2.
 */
package com.talvetra.rssreader.library.model.type;

public class HtmlTempType {
	
	public static int HT_BLACK= 0x01;
	public static int HT_WHITE = 0x02;
}
