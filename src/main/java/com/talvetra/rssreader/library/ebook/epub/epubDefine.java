/*
 * String constants for element names, attribute names and a few attribute values found in an
 * EPUB's container file, package file and NCX navigation file, plus some manifest item ids. All
 * are plain lower-case text. Among the files here, only MANIFEST_ITEM_NCX is read, by
 * epubUtils.parseTopic.
 */
package com.talvetra.rssreader.library.ebook.epub;

public class epubDefine {
	/**
	 * Attribute and metadata names; KEY_IDENTIFIER through KEY_FORMAT line up with the string
	 * fields of epubContentMetaData, and KEY_FULLPATH and KEY_MEDIATYPE with the two fields of
	 * epubContainer.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_FULLPATH = "full-path";
	public static final String KEY_CLASS = "class";
	public static final String KEY_TITLE = "title";
	public static final String KEY_METADATA = "metadata";
	public static final String KEY_MANIFEST = "manifest";
	public static final String KEY_SPINE = "spine";
	public static final String KEY_TOUR = "tour";
	public static final String KEY_GUIDE = "guide";
	public static final String KEY_IDENTIFIER = "identifier";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_CREATOR = "creator";
	public static final String KEY_CONTRIBUTOR = "contributor";
	public static final String KEY_PUBLISHER = "publisher";
	public static final String KEY_RELATION = "relation";
	public static final String KEY_COVERAGE = "coverage";
	public static final String KEY_DATE = "date";
	public static final String KEY_RIGHTS = "rights";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_FORMAT = "format";
	public static final String KEY_LINEAR = "linear";
	public static final String KEY_DOCTITLE = "doctitle";
	public static final String KEY_DOCAUTHOR = "docauthor";
	public static final String KEY_MEDIATYPE = "media-type";
	public static final String KEY_HREF = "href";
	public static final String KEY_IDREF = "idref";
	/**
	 * This is an attribute value, not a name like its neighbours; it sits beside KEY_LINEAR, whose
	 * model field epubContentSpineItem.linear is a boolean.
	 */
	public static final String KEY_YES = "yes";
	public static final String KEY_SRC = "src";
	public static final String KEY_TEXT = "text";
	public static final String KEY_VALUE = "value";
	public static final String KEY_PLAYORDER = "playorder";
	public static final String KEY_SITE = "site";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_NAME = "name";
	public static final String KEY_REFERENCE = "reference";

	/**
	 * Names for the spine's toc value and for entries that repeat: manifest items, spine itemrefs
	 * and page targets.
	 */
	public static final String KEY_TOC = "toc";
	public static final String KEY_ITEM = "item";
	public static final String KEY_ITEMREF = "itemref";
	public static final String KEY_PAGETARGET = "pagetarget";

	/**
	 * Names from container.xml and the NCX file, such as the rootfile entry, the head with its
	 * depth, uid and page counts, and the navMap, navPoint and pageList parts, all written in
	 * lower case.
	 */
	public static final String KEY_ROOTFILE = "rootfile";
	public static final String KEY_META = "meta";
	public static final String KEY_HEAD = "head";
	public static final String KEY_NAVMAP = "navmap";
	public static final String KEY_PAGELIST = "pagelist";
	public static final String KEY_NAVPOINT = "navpoint";
	public static final String KEY_NAVLABEL = "navlabel";
	public static final String KEY_DEPTH = "depth";
	public static final String KEY_UID = "uid";
	public static final String KEY_MAXPAGENUMBER = "maxpagenumber";
	public static final String KET_TOTALPAGECOUNT = "totalpagecount";

	/**
	 * Manifest item ids rather than element names; parseTopic passes MANIFEST_ITEM_NCX as the key
	 * to epubContentMenifest.items to find the NCX file's href.
	 */
	public static final String MANIFEST_ITEM_PAGE_TEMPLATE = "pagetemplate";
	public static final String MANIFEST_ITEM_STYLE = "style";
	public static final String MANIFEST_ITEM_NCX = "ncx";
	public static final String MANIFEST_ITEM_TITLE_PAGE = "titlepage";
}
