/*
 * Posts a status-bar notification whose text and click behaviour come from subclasses. The
 * constructor stores the context, data bundle, target activity class, title and icon, and fetches
 * the NotificationManager. executeNotify builds the PendingIntent only when a class was given,
 * letting intentSetting adjust the Intent first, and then posts under mNotifyId. setIcon and
 * setNotifyId therefore only have an effect if they are called before executeNotify.
 */
package com.talvetra.rssreader.notifies;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class AbstractNotifyObject {
	protected Context mContext = null;
	
	protected Bundle mData = null;
	
	protected Class<?> mCls = null;
	
	protected int mIconId = -1;
	
	protected String mText = "";
	
	protected String mTitle = "";
	
	protected NotificationManager notifyManager = null;
	
	protected int mNotifyId = 0;
	
	public AbstractNotifyObject(Context context, Class<?> cls, Bundle data, String title, int iconID) {
		mContext = context;
		
		mData = data;
		mCls = cls;

		mTitle = title;
		mIconId = iconID;
		notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void executeNotify() {
		PendingIntent myIntent = null;
		
		if (mCls != null) {
			Intent intent = new Intent(mContext, mCls);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentSetting(intent); 
			
			myIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		}

		Notification downloadNotify = new Notification();

		downloadNotify.icon = mIconId;
		downloadNotify.tickerText = getText();
		downloadNotify.defaults = Notification.DEFAULT_SOUND;
		downloadNotify.setLatestEventInfo(mContext, mTitle, getText(), myIntent);

		// Posting again with the same id replaces the notification already shown under that id;
		// the id is 0 unless setNotifyId changed it.
		notifyManager.notify(mNotifyId, downloadNotify);
	}

	protected abstract String getText();

	protected abstract void intentSetting(Intent intent);
	
	public void setIcon (int icon) {
		mIconId = icon;
	}
	
	public void setNotifyId (int notifyId) {
		mNotifyId = notifyId;
	}
}
