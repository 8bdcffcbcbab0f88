/*
 * A news item tagged RssType.RT_PODCAST_ITEM, with no state of its own.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

/**
 * 播客
 */
public class PodcastItem extends RssNews {

	public PodcastItem() {
		super();

		super.setType(RssType.RT_PODCAST_ITEM);
	}

}
