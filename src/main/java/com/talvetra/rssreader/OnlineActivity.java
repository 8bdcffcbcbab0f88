/*
 * Runs one online command chosen by the starting intent's "CommandType" extra: an OPML export, or
 * a search for restorable folders. The command is driven step by step through a Handler on the
 * main thread. onCreate builds a BasicOnlineTask around the command, the shared CmdDataPack and
 * the OnlineHandler. processTasks then resolves the server address on a worker thread and starts
 * the task. The task reports back by message codes, which the handler turns into toasts, progress
 * dialogs, a login prompt, a folder picker or the next step. A picked folder starts an
 * ImportOpmlCmd task, and doWriteDBThread writes the downloaded folder to the database before the
 * activity finishes.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.online.commands.ExportOpmlCmd;
import com.talvetra.rssreader.library.online.commands.FindRestorableFoldersCmd;
import com.talvetra.rssreader.library.online.commands.ImportOpmlCmd;
import com.talvetra.rssreader.library.online.commands.MemberLoginCmd;
import com.talvetra.rssreader.library.online.data.CmdDataPack;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineFolder;
import com.talvetra.rssreader.library.online.task.BasicOnlineTask;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.MD5Utils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.view.OnlineFolderExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class OnlineActivity extends BaseActivity {
	/**
	 * Message codes that open or close the progress dialog; for SHOW_PROCESS_DIALOG, arg1 and arg2
	 * carry the title and message string resource ids.
	 */
	public static final int SHOW_PROCESS_DIALOG = 1210;
	public static final int CLOSE_PROCESS_DIALOG = 1200;

	// -- private
	private BasicOnlineTask mTask = null;
	/**
	 * Created in onCreate on the main thread and passed to every BasicOnlineTask, so task
	 * callbacks are handled on the main thread's message queue.
	 */
	private Handler mHandler = null;
	/**
	 * Shared with each task; the handler reads its message after the step-done and failure codes,
	 * and the login OK button resets its type before re-running the login command.
	 */
	private CmdDataPack mDataPack = null;

	/**
	 * Set in onCreate when channel_type is 16 or 528; it selects service 16 instead of 8 and is
	 * passed to the export and find commands.
	 */
	private boolean mIsPodcast = false;
	/**
	 * Kept so that the OK button of the login-failure dialog can dismiss the login prompt before
	 * finishing.
	 */
	private AlertDialog memberLoginDialog = null;
	/**
	 * Holds the most recently shown progress dialog; closeProgressDialog dismisses it and clears
	 * the reference, so a second close does nothing.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Used in onCreate only, to count channels before an export.
	 */
	private Service service = null;

	/**
	 * Server address found by processTasks on its worker thread; it is reused when the import task
	 * for a picked folder is created.
	 */
	private String mUrl = "";

	/**
	 * Resolves both string resources from the application and delegates to the String overload.
	 */
	protected void showProgressDialog(int titleres, int titlemessage) {
		showProgressDialog(
				getApplication().getResources().getString(titleres),
				getApplication().getResources().getString(titlemessage));
	}

	/**
	 * Indeterminate and not cancelable, so the user cannot dismiss it; it stays until
	 * closeProgressDialog or doWriteDBThread removes it.
	 */
	protected void showProgressDialog(String title, String message) {
		mProgressDialog = ProgressDialog.show(OnlineActivity.this, title,
				message, true, false);
	}

	/**
	 * Does nothing when no dialog is open, so handler cases can call it unconditionally.
	 */
	protected void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Handles codes sent by the task, by dialogs in this class and by selectFolder; it runs on the
	 * main thread, so it can show dialogs directly.
	 */
	private class OnlineHandler extends Handler {
		// --------------------------------------------------------------------------
		//
		// Overiding
		// handleMessage
		//
		// --------------------------------------------------------------------------
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder;
			switch (msg.what) {
			case -1:
				// cancelled by the user
				closeProgressDialog();
				finish();
				break;

			case 2:
				// step done, go on with the next one
				Toast.makeText(OnlineActivity.this, mDataPack.getMessage(),
						Toast.LENGTH_SHORT).show();
				// Runs the next step of the current task on the main thread, unlike the first
				// step, which processTasks starts on a worker thread.
				mTask.ProcessTask();
				break;

			case OnlineActivity.SHOW_PROCESS_DIALOG:
				int title_id = msg.arg1;
				int progress_id = msg.arg2;
				showProgressDialog(title_id, progress_id);
				break;

			case OnlineActivity.CLOSE_PROCESS_DIALOG:
				closeProgressDialog();
				break;

			case 200:
				// restorable folders found, let the user pick one
				@SuppressWarnings("unchecked")
				ArrayList<OnlineFolder> list = ((ArrayList<OnlineFolder>) msg.obj);
				// A null or empty list becomes a 900 message instead of a picker dialog.
				selectFolder(list);
				break;

			case 210:
				// folder picked, import it
				OnlineFolder selectFolder = (OnlineFolder) msg.obj;
				// Replaces the find task with an import task for the picked folder's id and name,
				// reusing this handler and the same data pack; the earlier server URL is copied
				// onto the new task object.
				mTask = new BasicOnlineTask(new ImportOpmlCmd(
						selectFolder.getId(), selectFolder.getName()), this,
						mDataPack);
				mTask.setServerUrl(mUrl);
				mTask.ProcessTask();
				break;

			case 12:
				// member login needs user name and password
				closeProgressDialog();
				// Without a connection the prompt is not shown and nothing more happens for this
				// message.
				if (NetworkUtils.hasNetworkConnection(OnlineActivity.this)) {
					// get cmd
					final MemberLoginCmd cmd = (MemberLoginCmd) msg.obj;

					// prepare dialog
					builder = new AlertDialog.Builder(OnlineActivity.this);
					LayoutInflater factory = LayoutInflater.from(OnlineActivity.this);
					final View alertDialogView = factory.inflate(R.layout.network_http_auth, null);
					// ----------------------------
					int isConfirm = msg.arg1;
					if (isConfirm == 1) {
						EditText editUsername = (EditText) alertDialogView.findViewById(R.id.EditText_Username);
						EditText editPassword = (EditText) alertDialogView.findViewById(R.id.EditText_Password);
						editUsername.setText(cmd.getUserName());
						editPassword.setText(cmd.getPassword());
					}
					// ----------------------------
					builder.setView(alertDialogView);
					builder.setTitle(getResources().getString(R.string.IDS_MISC_AUTHINFO) + " (talveTra Online)");
					builder.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the previous response type in the shared data pack
									// before the command runs again with the typed credentials.
									mDataPack
											.setType(OnlineCmdAttribute.ONLINE_RESPONSE_TYPE.UNKNOW_RESPONSE_TYPE);
									EditText username = (EditText) alertDialogView
											.findViewById(R.id.EditText_Username);
									EditText password = (EditText) alertDialogView
											.findViewById(R.id.EditText_Password);
									cmd.setUserName(username.getText().toString());
									cmd.setPassword(password.getText().toString());
									cmd.execute();
								}
							});
					// Back-key cancel and the Cancel button both set the cancel flag and still
					// execute the command, so it runs once more instead of being dropped.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cmd.setCancel(true);
							cmd.execute();
						}
					});
					builder.setNegativeButton(R.string.IDS_CANCEL,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cmd.setCancel(true);
									cmd.execute();
								}
							});
					// Kept in memberLoginDialog so that a later 999 message can dismiss it.
					memberLoginDialog = builder.create();
					memberLoginDialog.show();
				}
				break;

			case 999:
				// member login failed
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (memberLoginDialog != null) {
							memberLoginDialog.dismiss();
							memberLoginDialog = null;
						}
						finish();
					}
				};

				CommonDialog.createNormalOkConfirm(OnlineActivity.this,
						R.string.IDS_FAILED,
						getResources().getString(R.string.IDS_NETWORK_RETRY),
						listener).show();
				break;

			case 100:
				// task failed
				Toast.makeText(OnlineActivity.this, mDataPack.getMessage(),
						Toast.LENGTH_SHORT).show();
				finish();
				break;

			case 220:
				// restored folder downloaded, write it into the database
				RssFolder selectRestoreFolder = (RssFolder) msg.obj;

				// The database writes run on a separate thread started by doWriteDBThread.
				doWriteDBThread(selectRestoreFolder);
				break;

			case 10:
				// error message from the server
				CommonDialog.normalOkConfirm(OnlineActivity.this,
						R.string.IDS_FAILED, mDataPack.getMessage());
				break;

			case 900:
				// error with a string resource in arg1, closes the activity
				DialogInterface.OnClickListener onClickNoNetworkTaskErrorDialog = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						finish();
					}
				};
				// msg.arg1 must be a string resource id, as selectFolder sends; OK finishes the
				// activity.
				AlertDialog dg = CommonDialog.createNormalOkConfirm(
						OnlineActivity.this, R.string.IDS_FAILED,
						getString(msg.arg1), onClickNoNetworkTaskErrorDialog);
				dg.show();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Writes the folders and channels of the restored folder into the
	 * database in a background thread, then closes the activity.
	 * 
	 * @param folder
	 *            the restored folder
	 */
	private void doWriteDBThread(RssFolder folder) {

		// Stored in mProgressDialog so the worker's finally block can dismiss it.
		mProgressDialog = ProgressDialog.show(OnlineActivity.this,
				getString(R.string.IDS_PROCESS),
				getString(R.string.IDS_PROCESS_WRITE_DATA), true, false);

		final RssFolder tmpFolder = folder;

		// Writes every subfolder and its channels, then dismisses the dialog and finishes in the
		// finally block, whether or not an exception occurred.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// 8 for plain channels and 16 for podcasts, matching the service type chosen in
				// onCreate.
				int channelType = 8;
				if (mIsPodcast) {
					channelType = 16;
				}
				try {
					Service service = ServiceAgent.getInstance().takeService(
							channelType);
					RssFolder folder = tmpFolder;
					RssChannel channel;
					ArrayList<Integer> tagId;
					int nFolderId = 0;

					ArrayList<Integer> folderIdList = new ArrayList<Integer>();

					// Only the direct subfolders of the restored folder are walked; a subfolder
					// with no channels is skipped entirely and never appears in folderIdList.
					for (int i = 0; i < tmpFolder.getFolderCount(); i++) {
						folder = tmpFolder.getFolderByIndex(i);
						if (folder.getChannelCount() > 0) {
							for (int j = 0; j < folder.getChannelCount(); j++) {
								channel = folder.getChannelByIndex(j);
								// The search runs once per channel, and the folder is added only
								// when the search reports it missing.
								if (!service.searchFolderAction(folder)) {
									service.addFolderAction(folder);
								}
								// The id is read after the search or add and appended once per
								// channel, so a folder with 3 channels puts its id into
								// folderIdList 3 times.
								nFolderId = folder.getId();
								folderIdList.add(nFolderId);
								// A new channel is mapped to the folder only when addChannelAction
								// returns 101; an already known channel is mapped directly unless
								// the folder id is -1.
								if (!service.queryChannelByXmlUrlAction(channel)) {
									tagId = new ArrayList<Integer>();
									tagId.add(nFolderId);
									// For podcast channels the file path is the MD5 of the title
									// after FileUtils.makeFolderNameValid, and the type is set
									// to 528.
									if (channelType == 16
											&& channel.getItunesAuthor() != "") {

										String logofolder = channel.getTitle();
										logofolder = FileUtils
												.makeFolderNameValid(logofolder);

										logofolder = MD5Utils
												.ConvertToMD5(logofolder);
										channel.setFilePath(logofolder);
										channel.setType(528);
									}
									if (service.addChannelAction(channel) == 101) {
										service.insertTagMappingAction(tagId,
												channel);
									}
								} else {
									if (nFolderId != -1) {
										tagId = new ArrayList<Integer>();
										tagId.add(nFolderId);
										service.insertTagMappingAction(tagId,
												channel);
									}
								}
							}
						}

						// Rebuilt and set after each subfolder, so the last setResult call wins;
						// it carries the channel type, a fixed id of 1, the accumulated folder ids
						// and a title string.
						Intent result = new Intent();
						result.putExtra("type", channelType);
						result.putExtra("id", 1);
						result.putExtra("folder_id_list", folderIdList);
						result.putExtra("title",
								getString(R.string.IDS_CHANNEL_ADD_URL));
						setResult(RESULT_OK, result);
					}
				} catch (Exception e) {
					// the dialog is closed and the activity finished below
				} finally {
					// Dismissed even when writing failed; the activity is then finished from this
					// worker thread.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					finish();
				}
			}
		}.start();
	}

	/**
	 * If checkServerAddress returns null, the task's URL is left unset, while mUrl becomes null
	 * and is later copied as is onto the import task.
	 */
	private void processTasks() {
		// start task thread
		new Thread() {
			@Override
			public void run() {
				mUrl = NetworkUtils.checkServerAddress();
				if (mUrl != null) 
					mTask.setServerUrl(mUrl);
				mTask.ProcessTask();
			}
		}.start();
	}

	/**
	 * Called from the 200 case with the folders returned by the find command.
	 */
	private void selectFolder(List<OnlineFolder> list) {
		// With no folders, a 900 message is posted instead of a picker, so the user sees a
		// not-found error and the activity closes on OK.
		if (list == null || list.isEmpty()) {
			Message message = mHandler.obtainMessage();
			message.what = 900;
			message.arg1 = R.string.IDS_ONLINE_NOT_FOUND_DATA;
			mHandler.sendMessage(message);
		} else {
			final OnlineFolderExpandableListView view = new OnlineFolderExpandableListView(
					OnlineActivity.this);
			view.load(list);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					OnlineActivity.this);
			builder.setView(view);
			builder.setPositiveButton(R.string.IDS_NEXT,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picked folder goes back through the handler as a 210 message,
							// which starts the import task.
							OnlineFolder folder = view.getSelectedFolder();
							Message message = mHandler.obtainMessage();
							message.what = 210;
							message.obj = folder;
							mHandler.sendMessage(message);
						}
					});
			builder.setNegativeButton(R.string.IDS_CANCEL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			// Not cancelable, so the user must choose Next or Cancel; Cancel finishes the
			// activity.
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	/**
	 * Shown only on a non-Wi-Fi connection while the confirmation setting is on; OK starts the
	 * tasks, and Cancel sends -1 so the handler finishes the activity.
	 */
	private void showConnectNetworkConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View alertDialogView = factory.inflate(
				R.layout.network_confirm, null);
		dialog.setView(alertDialogView);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		dialog.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
		dialog.setPositiveButton(R.string.IDS_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CheckBox checkBox = (CheckBox) alertDialogView
								.findViewById(R.id.CheckBox);
						// A ticked box turns the setting off, so later launches skip this prompt
						// and start the tasks directly.
						if (checkBox.isChecked()) {
							RegData.getInstance().setConnectNetworkConfirm(
									false);
						}
						processTasks();
					}
				});
		dialog.setNegativeButton(R.string.IDS_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mHandler.sendEmptyMessage(-1);
					}
				});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUrl = "";

		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry extras holding CommandType and channel_type.
		int iCmdType = bundle.getInt("CommandType");

		mHandler = new OnlineHandler();
		mDataPack = new CmdDataPack();

		int type = getIntent().getExtras().getInt("channel_type");
		// Both 16 and 528 count as podcast; 528 is the type doWriteDBThread gives new podcast
		// channels.
		if (type == 16 || type == 528)
			mIsPodcast = true;

		// Only 7010 and 7011 create a task here.
		switch (iCmdType) {
		case 7010:
			// export OPML
			mTask = new BasicOnlineTask(new ExportOpmlCmd(mIsPodcast),
					mHandler, mDataPack);
			break;

		case 7011:
			// find restorable folders
			mTask = new BasicOnlineTask(new FindRestorableFoldersCmd(mIsPodcast),
					mHandler, mDataPack);
			break;
		}

		int serviceType = mIsPodcast ? 16 : 8;

		service = ServiceAgent.getInstance().takeService(serviceType);
		int nChannelCount = service.queryTotalChannelCountAction();

		// An export with no channels stops here with a notice; OK returns RESULT_CANCELED and
		// finishes, and no task is started.
		if (iCmdType == 7010 && nChannelCount == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.IDS_CHANNEL_NO_DATA)
					.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELED);
									finish();
								}
							}).show();
			return;
		}

		// When the confirmation setting is on and the connection is not Wi-Fi, the user must
		// approve before processTasks runs; otherwise it starts at once.
		if (RegData.getInstance().getConnectNetworkConfirm()) {

			// 1599: connected, but not through Wi-Fi
			if (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
				showConnectNetworkConfirm();
			} else {
				processTasks();
			}
		} else {
			processTasks();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
