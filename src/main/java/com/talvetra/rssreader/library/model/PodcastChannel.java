/*
 * A channel that differs from RssChannel only by its RssType.RT_PODCAST_CHANNEL tag.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

public class PodcastChannel extends RssChannel {

    public PodcastChannel() {
        super();

        super.setType(RssType.RT_PODCAST_CHANNEL);
    }

}
