package com.talvetra.rssreader;

import android.os.Bundle;

/**
 * Tab for podcast channels (type 16). TabRss already holds the podcast branches, so only the type
 * differs.
 */
public class TabPodcast extends TabRss {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setType runs before super.onCreate, so the base classes see type 16 during their setup.
		setType(16);
		super.onCreate(savedInstanceState);
	}
}
