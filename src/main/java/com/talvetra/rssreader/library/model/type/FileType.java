/*
 * Maps a file extension to the drawable used as its library icon. Extensions appear both as
 * lowercase strings and as int codes. getIconId lowercases its input, checks it against the string
 * constants in a fixed order and falls back to a default icon when nothing matches.
 */
package com.talvetra.rssreader.library.model.type;

import com.talvetra.rssreader.R;

public class FileType {
	
	/**
	 * Kept lowercase with no leading dot, because input is lowercased before comparing, so "PDF"
	 * matches but ".pdf" does not.
	 */
	public static final String FT_HTML1 = "html";
	public static final String FT_HTML2 = "htm";
	public static final String FT_DOC = "doc";
	public static final String FT_DOCX = "docx";
	public static final String FT_XLS = "xls";
	public static final String FT_XLSX = "xlsx";
	public static final String FT_PPT = "ppt";
	public static final String FT_PPTX = "pptx";
	public static final String FT_PDF = "pdf";
	public static final String FT_TXT = "txt";
	public static final String FT_RTF = "rtf";
	public static final String FT_BMP = "bmp";
	public static final String FT_JPG = "jpg";
	public static final String FT_PNG = "png";
	public static final String FT_AVI = "avi";
	public static final String FT_MOV = "mov";
	public static final String FT_MPEG= "mpeg";
	public static final String FT_MP3 = "mp3";
	public static final String FT_OGG = "ogg";
	public static final String FT_PDB = "pdb";
	public static final String FT_EPUB = "epub";
	public static final String FT_MOBI = "mobi";
	public static final String FT_PRC  = "prc";
	
	/**
	 * Int codes for the same extensions; DOCX, XLSX and PPTX are numbered 6 to 8, after PPT at 5,
	 * not next to their older forms.
	 */
	public static final int FT_HTML1_VALUE = 1;
	public static final int FT_HTML2_VALUE = 2;
	public static final int FT_DOC_VALUE   = 3;
	public static final int FT_XLS_VALUE   = 4;
	public static final int FT_PPT_VALUE   = 5;
	public static final int FT_DOCX_VALUE   = 6;
	public static final int FT_XLSX_VALUE   = 7;
	public static final int FT_PPTX_VALUE   = 8;
	public static final int FT_PDF_VALUE    = 9;
	public static final int FT_TXT_VALUE    = 10;
	public static final int FT_RTF_VALUE    = 11;
	public static final int FT_BMP_VALUE    = 12;
	public static final int FT_JPG_VALUE    = 13;
	public static final int FT_PNG_VALUE    = 14;
	public static final int FT_AVI_VALUE    = 15;
	public static final int FT_MOV_VALUE    = 16;
	public static final int FT_MPEG_VALUE    = 17;
	public static final int FT_MP3_VALUE     = 18;
	public static final int FT_OGG_VALUE     = 19;
	public static final int FT_PDB_VALUE     = 20;
	public static final int FT_EPUB_VALUE    = 21;
	public static final int FT_MOBI_VALUE    = 22;
	
	/**
	 * aFileType must not be null, since toLowerCase is called on it at once.
	 */
	public static int getIconId(String aFileType){

		
		// Image, audio and video extensions have no branch below, so like unknown ones they keep
		// this default icon.
		int res = R.drawable.lib_item_default;
		
		// For example, "PPTX" becomes "pptx", which the ppt branch below matches.
		String filetype = aFileType.toLowerCase();
		
		
		// Paired extensions share an icon: html and htm, doc and docx, xls and xlsx, ppt and pptx,
		// mobi and prc.
		if( filetype.equals(FT_HTML1) || filetype.equalsIgnoreCase(FT_HTML2) ) {
			res = R.drawable.lib_item_html;
		}
		else if( filetype.equals(FT_DOC) || filetype.equalsIgnoreCase(FT_DOCX) ){
			res = R.drawable.lib_item_doc;
		}
		else if( filetype.equals(FT_XLS) || filetype.equalsIgnoreCase(FT_XLSX) ){
			res = R.drawable.lib_item_xls;
		}
		else if( filetype.equals(FT_PPT) || filetype.equalsIgnoreCase(FT_PPTX) ) {
			res = R.drawable.lib_item_ppt;
		}
		else if( filetype.equals(FT_PDF) ) {
			res = R.drawable.lib_item_pdf;
		}
		else if( filetype.equals(FT_TXT)) {
			res = R.drawable.lib_item_txt;
		}
		else if( filetype.equals(FT_RTF) ) {
			res = R.drawable.lib_item_rtf;
		}
		else if( filetype.equals(FT_PDB) ) {
			res = R.drawable.lib_item_pdb;
		}
		else if( filetype.equals(FT_EPUB)){
			res = R.drawable.lib_item_epub;
		}
		else if( filetype.equals(FT_MOBI) || filetype.equals(FT_PRC)) {
			res = R.drawable.lib_item_mobi;
		}
		
		return res;
	}
}
