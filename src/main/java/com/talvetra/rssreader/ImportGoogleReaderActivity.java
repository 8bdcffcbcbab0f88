/*
 * Imports the user's remote feed subscriptions in two stages. It takes stored credentials from
 * AuthManager or asks for them in a dialog, posts them to a login address, takes the auth token
 * from the reply and requests the subscription list. It then parses the downloaded file into
 * mFolder and shows it as a checkable tree. Network results and dialog credentials all arrive on
 * onMessageHandler, which uses httpStep to tell the login reply from the subscription reply. mStep
 * becomes STEP_2 only once folders are shown, which unhides the select menu items; OK starts a
 * background DoWriteDBThread for the checked channels.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.ChannelExpandableListView;

import java.io.File;
import java.net.HttpURLConnection;

public class ImportGoogleReaderActivity extends ImportActivity {
	private CheckBox checkBox;
	/**
	 * STEP_1 and STEP_2 serve two separate counters: mStep for the screen stage and httpStep for
	 * which request is pending.
	 */
	private final int STEP_1 = 1;
	private final int STEP_2 = 2;
	/**
	 * Menu item ids matched in onOptionsItemSelected and onPrepareOptionsMenu.
	 */
	private final int ID_SELECT_ALL = Menu.FIRST;
	private final int ID_SELECT_NONE = Menu.FIRST + 1;

	private final String GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
	private final String GOOGLE_READER_URL = "https://www.google.com/reader/public/subscriptions/";

	/**
	 * Credentials used by getGoogleReaderData and stored through AuthManager only after the login
	 * reply is HTTP 200.
	 */
	private String mUsername;
	private String mPassword;
	private int mStep = STEP_1;
	/**
	 * Created on the first request and reused for retries and the second request, so params and
	 * the content file are cleared between requests.
	 */
	private MyHttpClient httpClient = null;
	/**
	 * STEP_1 while the login POST is pending, STEP_2 once the token has been sent with the
	 * subscription GET.
	 */
	private int httpStep;

	private View.OnClickListener OnCancelClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		};
	}

	private View.OnClickListener OnOkClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the inner loop at the first checked channel by setting j to the count; the
				// outer loop still visits the remaining folders, which cannot change the result.
				boolean isFound = false;
				for (int i = 0; i < mFolder.getFolderCount(); i++) {
					RssFolder folder = mFolder.getFolderByIndex(i);
					if (folder.getChannelCount() > 0) {
						for (int j = 0; j < folder.getChannelCount(); j++) {
							if (folder.getChannelByIndex(j).getChecked()) {
								isFound = true;
								j = folder.getChannelCount();
							}
						}
					}
				}

				// With nothing checked only a dialog is shown and the activity stays open for
				// another choice.
				if (isFound) {
					WriteDBThread();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ImportGoogleReaderActivity.this);
					dialog.setTitle(R.string.IDS_DLG_IMPORT_NOT_SELECTED).setPositiveButton(R.string.IDS_OK, null).show();
				}
			}
		};
	}

	private void OnSelectAllClick() {
		ChannelExpandableListView list = (ChannelExpandableListView) findViewById(R.id.ListView1);
		list.selectAll();
	}

	private void OnSelectNoneClick() {
		ChannelExpandableListView list = (ChannelExpandableListView) findViewById(R.id.ListView1);
		list.selectNone();
	}

	private void WriteDBThread() {
		// Both fields are assigned before the progress dialog and the thread start, so they hold
		// this import's values by the time the thread runs.
		mKeyTitle = getString(R.string.IDS_CHANNEL_ADD_GOOGLE);
		mAutoRefresh = checkBox.isChecked();

		showProgressDialog();
		(new DoWriteDBThread()).start();
	}

	private void getGoogleReaderData() {
		TextView t = (TextView) findViewById(R.id.TextView_Status);
		t.setText(String.format("%s : %s", getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS), getString(R.string.IDS_PROCESS)));

		// Reuses mProgressDialog if one exists, otherwise creates it.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(ImportGoogleReaderActivity.this, getString(R.string.IDS_PROCESS), getString(R.string.IDS_PROCESS_NETWORK_WITH_AUTH));
		} else {
			mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_NETWORK_WITH_AUTH));
			mProgressDialog.show();
		}
		// Resetting httpStep makes the next finished message count as the login reply, which
		// matters when this runs again after a failed attempt.
		httpStep = STEP_1;
		if (httpClient == null) {
			httpClient = new MyHttpClient(this, onMessageHandler, mProgressDialog);
			httpClient.setIgnoreHttpAuth(true);
		}
		// Clearing drops params from any earlier request before the login form fields are added.
		httpClient.clearParam();
		httpClient.addParam("accountType", "HOSTED_OR_GOOGLE");
		httpClient.addParam("Email", mUsername);
		httpClient.addParam("Passwd", mPassword);
		httpClient.addParam("service", "reader");
		httpClient.post(GOOGLE_LOGIN_URL);
	}

	private void messageHandler_authInfo(Bundle data) {
		// Reached from the credential dialog through message 1003; the values replace those in
		// memory but are stored only after a successful login.
		mUsername = data.getString("AUTH_Username");
		mPassword = data.getString("AUTH_Password");

		// Same check as onCreate: ask before connecting when confirmation is on and the network
		// type is ID_NETWORK_OTHER.
		if ((RegData.getInstance().getConnectNetworkConfirm() == true) && (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER)) {
			showConnectNetworkConfirm();
		} else {
			getGoogleReaderData();
		}
	}

	private void messageHandler_parseData(final Bundle data) {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(ImportGoogleReaderActivity.this, "", getString(R.string.IDS_PROCESS_PARSE_DATA));
		} else {
			mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_PARSE_DATA));
			mProgressDialog.show();
		}
		// A fresh RssFolder replaces any earlier result, so a repeated parse never merges into old
		// data.
		mFolder = new RssFolder();
		if (RssUtils.parse(new File(httpClient.getContentFileName()), mFolder)) {
			// An empty result, like a failed parse, ends the activity after its message.
			if (mFolder.getFolderCount() > 0) {
				// Setting STEP_2 here is what makes onPrepareOptionsMenu show the select items.
				mStep = STEP_2;
				closeProgressDialog();
				ChannelExpandableListView lv = (ChannelExpandableListView) findViewById(R.id.ListView1);
				lv.load(mFolder, 8);
				// Collapses every group and then expands the first, so the list opens with only
				// folder 0 showing channels; the count check above ensures group 0 exists.
				for (int i = 0; i < mFolder.getFolderCount(); i++) {
					lv.collapseGroup(i);
				}
				lv.expandGroup(0);

				TextView t1 = (TextView) findViewById(R.id.TextView_Content);
				TextView t2 = (TextView) findViewById(R.id.TextView_Status);
				// Swaps the status line for the content label and reveals the auto-refresh
				// checkbox hidden in onCreate.
				t1.setVisibility(View.VISIBLE);
				t2.setVisibility(View.GONE);
				checkBox.setVisibility(View.VISIBLE);
			} else {
				showMessage(R.string.IDS_DLG_IMPORT_GOOGLE_READER_NO_DATA, true);
			}
		} else {
			showMessage(R.string.IDS_PARSEDATA_FAILED, true);
		}
	}

	private void showConnectNetworkConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.network_confirm, null);
		dialog.setView(alertDialogView);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		dialog.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
		dialog.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CheckBox c = (CheckBox) alertDialogView.findViewById(R.id.CheckBox);
				// Ticking the dialog's checkbox turns off future confirmations through RegData.
				if (c.isChecked()) {
					RegData.getInstance().setConnectNetworkConfirm(false);
				}
				getGoogleReaderData();
			}
		}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining ends the activity as cancelled without making any request.
				setResult(RESULT_CANCELED);
				finish();
			}
		}).show();
	}

	private void showInputAuthInfoDialog() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.network_http_auth, null);
		String title = getString(R.string.IDS_MISC_AUTHINFO);
		dialog.setView(alertDialogView);
		dialog.setTitle(title);

		EditText editText = (EditText) alertDialogView.findViewById(R.id.EditText_Username);
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for Enter consumes that key, so it has no effect in the username
				// field.
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		dialog.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle data = new Bundle();
				EditText et1 = (EditText) alertDialogView.findViewById(R.id.EditText_Username);
				EditText et2 = (EditText) alertDialogView.findViewById(R.id.EditText_Password);
				// Both fields are trimmed; an empty username shows a message that reopens this
				// dialog, while an empty password is still sent.
				String username = et1.getText().toString().trim();
				String password = et2.getText().toString().trim();
				if (username.length() == 0) {
					showMessage(R.string.IDS_DLG_IMPORT_GOOGLE_READER_INPUT_USERNAME, false);
				} else {
					data.putString("AUTH_Username", username);
					data.putString("AUTH_Password", password);
					// Posting 1003 routes the values through onMessageHandler to
					// messageHandler_authInfo.
					Message message = onMessageHandler.obtainMessage(1003);
					message.setData(data);
					onMessageHandler.sendMessage(message);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Dismissing the dialog with the back key ends the activity the same way as the Cancel
			// button.
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		}).show();
	}

	/**
	 * Closes progress, writes the message into the status line and shows it as a dialog; on OK,
	 * finish=true ends the activity as cancelled and finish=false reopens the credential dialog
	 * for another try.
	 */
	private void showMessage(int id, final boolean finish) {
		closeProgressDialog();

		String message = getString(id);
		TextView t = (TextView) findViewById(R.id.TextView_Status);
		t.setText(String.format("%s : %s", getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS), message));
		new AlertDialog.Builder(this).setTitle(message).setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					showInputAuthInfoDialog();
				}
			}
		}).show();
	}

	/**
	 * Created by the default constructor during activity construction, so it runs on the main
	 * looper and the UI work below happens there.
	 */
	Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1003:
				messageHandler_authInfo(msg.getData());
				break;
			case MyHttpClient.ID_HTTPCLIENT_FINISHED:
				// HTTP_Result holds the response code reported by MyHttpClient.
				int httpResultCode = msg.getData().getInt("HTTP_Result");
				if (httpResultCode == HttpURLConnection.HTTP_OK) {
					if (httpStep == STEP_1) {
						// Login succeeded: remember the credentials, then fetch the subscriptions with the auth token
						AuthInfo authInfo = new AuthInfo();
						authInfo.setType(31);
						authInfo.setTag("GoogleReader");
						authInfo.setUsername(mUsername);
						authInfo.setPassword(mPassword);
						// Channel id 31 and type -100 match the pair onCreate passes to
						// loadSingleAuthInfoAction, so the next launch finds these credentials.
						authInfo.setChannelId(31);
						authInfo.setChannelType(-100);
						AuthManager.getInstance().addSingleAuthInfoAction(authInfo);

						httpStep = STEP_2;

						String s = httpClient.getContent();
						// The token is everything after the first "Auth=" in the reply, so a body
						// ending "Auth=abc" yields "abc"; if the marker is absent indexOf gives -1
						// and the substring starts at offset 4.
						int index = s.indexOf("Auth=");
						String auth = s.substring(index + 5);
						// The login reply file is deleted before the same client downloads the
						// subscription list.
						httpClient.deleteContentFile();
						httpClient.clearParam();
						httpClient.setHeaderName("Authorization");
						httpClient.addParam("GoogleLogin auth", auth);
						// httpStep is already STEP_2, so the reply to this GET goes to
						// messageHandler_parseData.
						httpClient.get(GOOGLE_READER_URL);
					} else {
						// Parsing reads the content file, so the file is deleted only after it
						// returns.
						messageHandler_parseData(msg.getData());
						httpClient.deleteContentFile();
					}
				} else if ((httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (httpResultCode == HttpURLConnection.HTTP_FORBIDDEN)) {
					// 401 or 403 means rejected credentials: the message reopens the input dialog
					// instead of finishing.
					showMessage(R.string.IDS_DLG_IMPORT_GOOGLE_READER_AUTH_FAILED, false);
				} else {
					// Any other code ends the activity as cancelled after the message.
					showMessage(R.string.IDS_DLG_IMPORT_GOOGLE_READER_NETWORK_FAILED, true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the layout first, so the findViewById calls below can find their views.
		onCreateWithLayoutResId(savedInstanceState, R.layout.import_google_reader);

		mContext = this;

		mIntent = getIntent();
		// The starting intent must carry extras with an int "type", or getExtras() returns null
		// here.
		mType = mIntent.getExtras().getInt("type");

		// Both button icons are scaled to the same RegData size.
		Rect bounds = RegData.getInstance().getButtonIconSize(this);

		Button b = (Button) findViewById(R.id.Button_Ok);
		b.setOnClickListener(OnOkClick());
		b.setText(getString(R.string.IDS_OK));
		Drawable d = getResources().getDrawable(R.drawable.ok);
		d.setBounds(bounds);
		d.setAlpha(255);
		b.setCompoundDrawables(d, null, null, null);

		b = (Button) findViewById(R.id.Button_Cancel);
		b.setOnClickListener(OnCancelClick());
		d = getResources().getDrawable(R.drawable.cancel);
		d.setBounds(bounds);
		d.setAlpha(255);
		b.setCompoundDrawables(d, null, null, null);

		// Content label and checkbox start hidden; messageHandler_parseData reveals them once
		// subscriptions are listed.
		TextView t = (TextView) findViewById(R.id.TextView_Content);
		t.setVisibility(View.GONE);

		checkBox = (CheckBox) findViewById(R.id.CBAutoRefresh);
		checkBox.setChecked(true);
		checkBox.setVisibility(View.GONE);

		AuthInfo authInfo = new AuthInfo();
		authInfo.setChannelId(31);
		authInfo.setChannelType(-100);
		// Stored credentials skip the input dialog and go straight to the network check and login.
		if (AuthManager.getInstance().loadSingleAuthInfoAction(authInfo) == false) {
			showInputAuthInfoDialog();
		} else {
			mUsername = authInfo.getUsername();
			mPassword = authInfo.getPassword();
			if ((RegData.getInstance().getConnectNetworkConfirm() == true) && (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER)) {
				showConnectNetworkConfirm();
			} else {
				getGoogleReaderData();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Rect r = RegData.getInstance().getMenuIconSize(this);
		// Icons are scaled to the RegData menu size; visibility is decided in
		// onPrepareOptionsMenu.
		menu.add(Menu.NONE, ID_SELECT_ALL, Menu.NONE, R.string.IDS_SELECT_ALL).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_all, r.width(), r.height()));
		menu.add(Menu.NONE, ID_SELECT_NONE, Menu.NONE + 1, R.string.IDS_SELECT_NONE).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_none, r.width(), r.height()));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ID_SELECT_ALL:
			OnSelectAllClick();
			break;
		case ID_SELECT_NONE:
			OnSelectNoneClick();
			break;
		}
		// Always returns the parent's result, even for the two handled items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select items show only once the subscription list is loaded and mStep is STEP_2.
		if (mStep == STEP_1) {
			menu.findItem(ID_SELECT_ALL).setVisible(false);
			menu.findItem(ID_SELECT_NONE).setVisible(false);
		} else {
			menu.findItem(ID_SELECT_ALL).setVisible(true);
			menu.findItem(ID_SELECT_NONE).setVisible(true);
		}
		return true;
	}
}
