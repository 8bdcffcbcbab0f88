/*
 * Integer codes for guide reference types, plus a mapping from type strings to those codes. No
 * constant uses 0, so getType can return 0 to mean "no match".
 */
package com.talvetra.rssreader.library.ebook.epub.model;

public class epubContentGuideType {
	public static final int GT_COVER = 1;
	public static final int GT_TITLE_PAGE = 2;
	public static final int GT_TOC = 3;
	public static final int GT_INDEX = 4;
	public static final int GT_GLOSSARY = 5;
	public static final int GT_ACKNOWLEDGEMENTS = 6;
	public static final int GT_BIBLIOGRAPHY = 7;
	public static final int GT_COLOPHON = 8;
	public static final int GT_COPYRIGHT_PAGE = 9;
	public static final int GT_DEDICATION = 10;
	public static final int GT_EPIGRAPH = 11;
	public static final int GT_FOREWORD = 12;
	public static final int GT_LOI = 13;
	public static final int GT_LOT = 14;
	public static final int GT_NOTES = 15;
	public static final int GT_PREFACE = 16;
	public static final int GT_TEXT = 17;
	
	/**
	 * Lower-cases the value and compares it for an exact match, so "Cover" gives 1 and
	 * "TITLE-PAGE" gives 2. Null, an empty string, surrounding spaces, and any value not in the
	 * list, such as "other.x", all give 0. The do/while(false) block lets the empty-input check
	 * skip the comparisons and fall through to the single return.
	 */
	public static int getType(String value) {
		int result = 0;
		
		do {
			if (value == null || value.length() == 0)
				break;
			String szSrc = value.toLowerCase();
			if (szSrc.equals("cover"))
				result = GT_COVER;
			else if (szSrc.equals("title-page"))
				result = GT_TITLE_PAGE;
			else if (szSrc.equals("toc"))
				result = GT_TOC;
			else if (szSrc.equals("index"))
				result = GT_INDEX;
			else if (szSrc.equals("glossary"))
				result = GT_GLOSSARY;
			else if (szSrc.equals("acknowledgements"))
				result = GT_ACKNOWLEDGEMENTS;
			else if (szSrc.equals("bibliography"))
				result = GT_BIBLIOGRAPHY;
			else if (szSrc.equals("colophon"))
				result = GT_COLOPHON;
			else if (szSrc.equals("copyright-page"))
				result = GT_COPYRIGHT_PAGE;
			else if (szSrc.equals("dedication"))
				result = GT_DEDICATION;
			else if (szSrc.equals("epigraph"))
				result = GT_EPIGRAPH;
			else if (szSrc.equals("foreword"))
				result = GT_FOREWORD;
			else if (szSrc.equals("loi"))
				result = GT_LOI;
			else if (szSrc.equals("lot"))
				result = GT_LOT;
			else if (szSrc.equals("notes"))
				result = GT_NOTES;
			else if (szSrc.equals("preface"))
				result = GT_PREFACE;
			else if (szSrc.equals("text"))
				result = GT_TEXT;
		} while (false);
		
		return result;
	}
}
