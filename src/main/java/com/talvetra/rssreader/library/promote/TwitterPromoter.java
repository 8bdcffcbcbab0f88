/*
 * Posts feed items to Twitter through twitter4j. login only builds a client with the given
 * credentials and marks the user as logged in, without contacting the service. promote then posts
 * the text, and on a TwitterException it stores a trimmed message for getResult and returns false.
 * login must run before promote, since the client is created there.
 */
package com.talvetra.rssreader.library.promote;

import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterPromoter extends BasePromoter {

	Twitter twitter = null;

	// keeps the text between ':' and '<' of the exception message
	private void parseResult(String result) {
		int start = result.indexOf(58);
		int end = result.indexOf(60);
		// If there is no ':' (start is -1), the text runs from index 0 up to '<'. When '<' is
		// missing or comes first, the whole message is kept. For example, "err: bad<x>" keeps "
		// bad".
		mResult = end > start ? result.substring(start + 1, end) : result;
	}

	@Override
	public String getPromoteMessage(RssNews news) {
		StringBuffer buffer = new StringBuffer();

		// The message has the title on the first line and the link on the second. The link is the
		// enclosure URL only for non-news items that have one.
		buffer.append(news.getTitle()).append("\n");
		if (news.getType() == RssType.RT_RSS_NEWS
				|| news.getEnclosureURL() == null || news.getEnclosureURL().equals("")) {
			buffer.append(news.getHtmlURL()).append("\n");
		} else {
			buffer.append(news.getEnclosureURL()).append("\n");
		}

		return buffer.toString();
	}

	@Override
	public String getResult() {
		return mResult;
	}

	@Override
	public boolean login(String id, String password) throws Exception {
		twitter = new Twitter(id, password);
		mIsLogin = true;
		return true;
	}

	@Override
	public boolean promote(String message) throws Exception {
		try {
			twitter.updateStatus(message.toString());
		} catch (TwitterException e) {
			parseResult(e.toString());
			return false;
		}

		return true;
	}

	@Override
	public void release() {

	}
}
