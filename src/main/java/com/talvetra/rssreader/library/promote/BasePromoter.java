/*
 * Base for posting feed items to a social service. create picks a subclass by auth type, and login
 * records success in mIsLogin. promote posts text built by getPromoteMessage, and getResult
 * returns the text each subclass stores from its last error.
 */
package com.talvetra.rssreader.library.promote;

import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.AuthInfoType;

public abstract class BasePromoter {

	protected boolean mIsLogin = false;
	protected String  mResult = "";

	/**
	 * Returns null for any type other than AT_PLURK and AT_TWITTER, so callers must check the
	 * result before use.
	 */
	public static BasePromoter create(int type) {
		BasePromoter promoter = null;
		switch (type) {
		case AuthInfoType.AT_PLURK:
			promoter = new PlurkPromoter();
			break;
		case AuthInfoType.AT_TWITTER:
			promoter = new TwitterPromoter();
			break;
		}

		return promoter;
	}

	public boolean isLogin() {
		return mIsLogin;
	}

	public abstract boolean login(String id, String password) throws Exception;

	public abstract boolean promote(String message) throws Exception;

	public abstract void release();

	public abstract String getPromoteMessage(RssNews news);

	public abstract String getResult();
}
