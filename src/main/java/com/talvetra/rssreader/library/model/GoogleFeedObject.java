/*
 * Public-field holder for one feed entry. checked starts false, id starts at 0, and the strings
 * start null.
 */
package com.talvetra.rssreader.library.model;

public class GoogleFeedObject {

	
	public boolean checked;
	
	public String title;
	public String description;
	public String htmlURL;
	public String xmlURL;
	public int id;
	

	
	public GoogleFeedObject() {
		checked = false;

	}

}
