package com.talvetra.rssreader.library.model;

public class PodcastChannel extends RssChannel {

    public PodcastChannel() {
        super();

        // Runs after super(), so it replaces the 520 that RssChannel sets.
        super.setType(528);
    }

}
