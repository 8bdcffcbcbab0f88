/*
 * A news item whose constructor tags it RssType.RT_LIBRARY_ITEM after RssNews sets its defaults.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

/**
 * 图书库文档
 */
public class LibraryDoc extends RssNews {

	private static final long serialVersionUID = -3402770546724324181L;

	public LibraryDoc() {
		super();
		super.setType(RssType.RT_LIBRARY_ITEM);
	}

}
