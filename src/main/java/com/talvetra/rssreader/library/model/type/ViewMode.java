/*
 * Byte codes 0 to 3 for the full, description, text and link view modes.
 */
package com.talvetra.rssreader.library.model.type;

public class ViewMode {
	public static final byte VM_FULL = 0x00;		
	public static final byte VM_DESC = 0x01;
	public static final byte VM_TEXT = 0x02;
	public static final byte VM_LINK = 0x03;
}
