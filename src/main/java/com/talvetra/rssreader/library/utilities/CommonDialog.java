/*
 * Builds and shows the app's alert dialogs from string resources: a prompt that starts a podcast
 * download for a missing file, network-connection confirmations, a retry notice, and generic
 * OK/Cancel or OK-only confirms. Methods named create... return an AlertDialog without showing it,
 * so the caller calls show(). The other methods call show() themselves. The int-title overloads
 * resolve the resource through context.getString and pass the text to the String versions. The
 * boolean confirms share the static m_result flag: their button handlers write it and the methods
 * read it back.
 */
package com.talvetra.rssreader.library.utilities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.PodcastDLTaskItem;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.TaskReportActivity;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;

public class CommonDialog {
	/**
	 * Shared by every dialog in this class. OK handlers set it true and Cancel handlers set it
	 * false. Each boolean method returns whatever it holds when its return statement runs.
	 */
	static boolean m_result;

	/**
	 * viewType is not read. On OK, this either reports that news is already being processed or
	 * posts a notification and starts a download task for news.
	 */
	public static void FileNotFoundDialog(final Context context, final RssNews news, int viewType) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.IDS_DLG_FILE_NOT_FOUND)
				.setMessage(R.string.IDS_DLG_FILE_ASK_WANT_DOWNLOAD)
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// isItemLocked decides whether a task already holds news. In that case
						// only an informational dialog with a no-op OK appears, and no second
						// download starts.
						if(MyTaskAgent.getInstance().isItemLocked(news, true)) {
				    		new AlertDialog.Builder(context)
				    				.setTitle(news.getTitle())
				    				.setMessage(context.getApplicationContext().getResources().getString(R.string.IDS_TASK_IS_PROCESSING))
				    				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {}
				    				}).show();
						}
						else {
							// The notification opens TaskReportActivity with the extra Tab_Focus
							// set to 0. FLAG_ACTIVITY_NEW_TASK lets the activity start from
							// outside an existing activity task.
							Intent intent = new Intent(context, TaskReportActivity.class);                
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("Tab_Focus", 0);
							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
							Notification n  = new Notification();
							n.icon = R.drawable.notification_anim;
							n.tickerText = context.getString(R.string.IDS_TASK_NOTIFY_TITLE);
							n.defaults |= Notification.DEFAULT_SOUND;
							n.setLatestEventInfo(context, context.getString(R.string.IDS_TASK_NOTIFY_TITLE), context.getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);                
							// Posting under the fixed id 0x1234 replaces any earlier notification
							// posted with that id.
							NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							  /* Send the notification to the NotificationManager */
							nm.notify(0x1234, n);
							
							// The item gets the news entry and broadcast mode before startProcess
							// runs, so both are in place when processing begins.
							PodcastDLTaskItem item = new PodcastDLTaskItem("DL Podcast", 80, 0);
							item.setItem(news);
							item.setBroadcast(true);
							item.startProcess();
						}
					}
				}).setNegativeButton(R.string.IDS_CANCEL, null)
				.show();
	}

	/**
	 * Shows the SSID as the message above a checkbox from network_confirm, then returns m_result
	 * as it stands once show() returns.
	 */
	public static boolean connectNetworkConfirm(Context context, String sSSID) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = LayoutInflater.from(context);

		final View alertDialogView_refresh = factory.inflate(R.layout.network_confirm, null);

		builder.setView(alertDialogView_refresh);

		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		builder.setMessage(sSSID);
		builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_result = true;
				// Pressing OK with the checkbox ticked turns off the stored
				// connect-network-confirm setting. Cancel leaves that setting unchanged.
				if(((CheckBox)alertDialogView_refresh.findViewById(R.id.CheckBox)).isChecked()) {
					
					RegData.getInstance().setConnectNetworkConfirm(false);
				}
			}
		}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_result = false;
			}
		}).show();

		return m_result;
	}

	/**
	 * Uses the same layout and title as connectNetworkConfirm, but with a fixed message. No
	 * buttons are set here, and setCancelable(false) stops the back key from closing it.
	 */
	public static AlertDialog createConnectNetworkConfirmDlg(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = LayoutInflater.from(context);

		final View alertDialogView_refresh = factory.inflate(R.layout.network_confirm, null);

		builder.setView(alertDialogView_refresh);
		
		builder.setCancelable(false);

		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		
		builder.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
		
		AlertDialog dlg = builder.create();
		return dlg;
	}
	
	/**
	 * The dialog is not cancelable, so it closes only through its single OK button, which runs
	 * onClick.
	 */
	public static AlertDialog createNoNetworkConnectionDlg(Context context, DialogInterface.OnClickListener onClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.IDS_NETWOTK_FAILED);

		builder.setMessage(R.string.IDS_NETWORK_RETRY);

		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.IDS_OK, onClick);
		
		return builder.create();
	}

	public static AlertDialog createNormalConfirm(Context context, int titleId, String msg,  DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		return createNormalConfirm(context, context.getString(titleId), msg, positive, negative);
	}

	/**
	 * The title parameter holds text, not a resource id. The positive and negative handlers go to
	 * OK and Cancel, and either may be null, in which case the button just dismisses.
	 */
	public static AlertDialog createNormalConfirm(Context context, String titleId, String msg,  DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder alterConfirm = new AlertDialog.Builder(context);
		
		alterConfirm.setTitle(titleId).setMessage(msg);

		alterConfirm.setPositiveButton(R.string.IDS_OK, positive);

		alterConfirm.setNegativeButton(R.string.IDS_CANCEL, negative);
		
		return alterConfirm.create();
	}

	public static AlertDialog createNormalOkConfirm(Context context, int titleId, String msg,  DialogInterface.OnClickListener positive) {
		return createNormalOkConfirm(context, context.getString(titleId), msg,  positive);
    }

    public static AlertDialog createNormalOkConfirm(Context context, String titleId, String msg,  DialogInterface.OnClickListener positive) {
        AlertDialog.Builder alterConfirm = new AlertDialog.Builder(context);

        alterConfirm.setTitle(titleId).setMessage(msg);

        alterConfirm.setPositiveButton(R.string.IDS_OK, positive);

        return alterConfirm.create();
    }

    public static boolean normalConfirm(Context context, int titleId, String msg) {
		return normalConfirm(context, context.getString(titleId), msg);
	}
	
	/**
	 * Shows an OK/Cancel dialog whose handlers set m_result, and returns m_result once show()
	 * returns.
	 */
	public static boolean normalConfirm(Context context, String title, String msg) {
		new AlertDialog.Builder(context)  
		.setTitle(title)  
		.setMessage(msg)  
		.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {m_result = true;}})  
		.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) {m_result = false;}})  
		.show();
		
		return m_result;
	}
	public static boolean normalOkConfirm(Context context, int titleId, String msg) {
		return normalOkConfirm(context, context.getString(titleId), msg);
	}
	
	/**
	 * OK-only variant: only the OK handler writes m_result, so a dialog dismissed another way
	 * leaves the flag as it was.
	 */
	public static boolean normalOkConfirm(Context context, String title, String msg) {
		new AlertDialog.Builder(context)  
		.setTitle(title)  
		.setMessage(msg)  
		.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {m_result = true;}})
		.show();
		
		return m_result;
	}
}
