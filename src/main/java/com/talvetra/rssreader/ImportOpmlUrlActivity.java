/*
 * Runs a two-step wizard that imports feeds from an OPML file at a URL the user types or scans as
 * a barcode. In step 1, OK validates the URL, may ask before using a non-Wi-Fi connection, and
 * starts MyHttpClient; its finished message reaches onMessageHandler. On HTTP 200 the content file
 * is parsed into mFolder on a worker thread, which posts ID_SUCCESS or ID_FAILED back to the
 * handler so the UI changes happen on the main thread. Success switches to step 2, where the
 * parsed channels are listed for selection and OK writes the checked ones on a separate thread.
 * mStep decides what OK, Cancel and the select-all/none menu items do.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.network.UpdaterCheck;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.ChannelExpandableListView;

import java.io.File;

public class ImportOpmlUrlActivity extends ImportActivity {

	/**
	 * Wizard steps kept in mStep; step 1 is URL entry and step 2 is channel selection.
	 */
	private final int STEP_1 = 1;
	private final int STEP_2 = 2;

	private final int ID_SELECT_ALL = Menu.FIRST;
	private final int ID_SELECT_NONE = Menu.FIRST + 1;
	/**
	 * Codes the parse thread sends to onMessageHandler; ID_SUCCESS is sent only when parsing
	 * returned true and found at least one folder.
	 */
	private final int ID_SUCCESS = 1;
	private final int ID_FAILED = 2;
	/**
	 * Passed to processFailed as if it were a status code, so it shares the OPML-failure message
	 * with 404 and -1.
	 */
	private final int PARSEDATA_ERROR = 1;

	private String mURL;
	private int mStep = STEP_1;
	private MyHttpClient httpClient = null;
	private static final int ID_BARCODE = 6;
	/**
	 * Auto-refresh option: checked by default and hidden until step 2; its state becomes
	 * mAutoRefresh when the import is written.
	 */
	private CheckBox checkBox;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Takes the scanner's SCAN_RESULT as the URL, replacing any typed text; a null or empty
		// result leaves the field unchanged.
		if (requestCode == ID_BARCODE) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("SCAN_RESULT");
				if (result == null || result.length() == 0)
					return;

				EditText editText = (EditText) findViewById(R.id.ImportOmlUrl_EditText_URL);
				editText.setText(result);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.import_opml_url);

		mContext = this;
		mIntent = getIntent();
		// mType is later handed to the channel list when the parsed folders are shown.
		mType = mIntent.getExtras().getInt("type");

		// Status and content views start hidden; processFailed and processSuccess reveal them as
		// the fetch ends.
		TextView tv_status = (TextView) findViewById(R.id.TextView_Status);
		tv_status.setVisibility(View.GONE);

		TextView tv_content = (TextView) findViewById(R.id.TextView_Content);
		tv_content.setVisibility(View.GONE);

		Button okButton = (Button) findViewById(R.id.Button_Ok);
		okButton.setOnClickListener(OnOkClick());
		okButton.setText(getString(R.string.IDS_NEXT));
		Drawable btn_ok_drawable = getResources().getDrawable(R.drawable.next);
		btn_ok_drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		btn_ok_drawable.setAlpha(255);
		okButton.setCompoundDrawables(btn_ok_drawable, null, null, null);

		Button cancelButton = (Button) findViewById(R.id.Button_Cancel);
		cancelButton.setOnClickListener(OnCancelClick());
		Drawable btn_cancel_drawable = getResources().getDrawable(R.drawable.cancel);
		btn_cancel_drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		btn_cancel_drawable.setAlpha(255);
		cancelButton.setCompoundDrawables(btn_cancel_drawable, null, null, null);

		ImageButton btn_barcode = (ImageButton) findViewById(R.id.ImageButton_Barcode);
		btn_barcode.setOnClickListener(OnBtnBarcodeClick());
		Rect rc_icon = RegData.getInstance().getButtonIconSize(this);
		btn_barcode.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.barcode, rc_icon.width(), rc_icon.height()));

		LinearLayout layout = (LinearLayout) findViewById(R.id.Layout_Title);
		layout.setVisibility(View.GONE);

		checkBox = (CheckBox) findViewById(R.id.CBAutoRefresh);
		checkBox.setChecked(true);
		checkBox.setVisibility(View.GONE);

		// Keeps the soft keyboard closed when the wizard first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private View.OnClickListener OnBtnBarcodeClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Asks an external scanner app for a result delivered to onActivityResult
					// under ID_BARCODE; any exception from starting it, such as no app handling
					// the action, is swallowed, so the tap does nothing.
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(intent, ID_BARCODE);
				} catch (Exception e) {
				}
			}
		};
	}

	private View.OnClickListener OnCancelClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// In step 1 Cancel leaves the activity; in step 2 it acts as Back and restores the
				// step-1 buttons, barcode button and empty list.
				switch (mStep) {
				case STEP_1:
					setResult(RESULT_CANCELED, mIntent);
					finish();
					break;

				case STEP_2:

					mStep = STEP_1;

					Button button_ok = (Button) findViewById(R.id.Button_Ok);
					button_ok.setText(getString(R.string.IDS_NEXT));
					Drawable btn_ok_drawable = getResources().getDrawable(R.drawable.next);
					btn_ok_drawable.setBounds(RegData.getInstance().getButtonIconSize(ImportOpmlUrlActivity.this));
					btn_ok_drawable.setAlpha(255);
					button_ok.setCompoundDrawables(btn_ok_drawable, null, null, null);

					Button button_cancel = (Button) findViewById(R.id.Button_Cancel);
					button_cancel.setText(getString(R.string.IDS_CANCEL));
					Drawable btn_cancel_drawable = getResources().getDrawable(R.drawable.cancel);
					btn_cancel_drawable.setBounds(RegData.getInstance().getButtonIconSize(ImportOpmlUrlActivity.this));
					btn_cancel_drawable.setAlpha(255);
					button_cancel.setCompoundDrawables(btn_cancel_drawable, null, null, null);

					EditText editText = (EditText) findViewById(R.id.ImportOmlUrl_EditText_URL);
					editText.requestFocus();

					TextView tv_content = (TextView) findViewById(R.id.TextView_Content);
					tv_content.setVisibility(View.GONE);

					ImageButton imagebutton = (ImageButton) findViewById(R.id.ImageButton_Barcode);
					imagebutton.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.GONE);

					// Replaces the parsed folder with an empty one, so going back and forward
					// again always needs a new fetch.
					mFolder = new RssFolder();
					ChannelExpandableListView listview = (ChannelExpandableListView) findViewById(R.id.ListView1);
					listview.load(mFolder, 2304);
					break;

				default:
					break;
				}
			}
		};
	}

	private View.OnClickListener OnOkClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (mStep) {
				case STEP_1:
					EditText editText = (EditText) findViewById(R.id.ImportOmlUrl_EditText_URL);
					mURL = editText.getText().toString().trim();
					// The URL is trimmed first, so input of only spaces counts as empty and stops
					// here with a prompt.
					if (mURL.length() == 0) {
						new AlertDialog.Builder(ImportOpmlUrlActivity.this)
								.setTitle(R.string.IDS_DLG_INPUT_CHANNEL_URL)
								.setPositiveButton(R.string.IDS_OK, null)
								.show();
						return;
					}

					// 1599: not connected through Wi-Fi
					if (RegData.getInstance().getConnectNetworkConfirm()
							&& NetworkUtils.isWifiConnect(ImportOpmlUrlActivity.this) == Attribute.ID_NETWORK_OTHER) {
						// Shown only while the confirm preference is on and the connection is
						// reported as other than Wi-Fi; that dialog calls getOpml itself if the
						// user accepts.
						showConnectNetworkConfirm();
					}
					else {
						getOpml();
					}
					break;

				case STEP_2:
					// Counts checked channels inside the subfolders of mFolder; a folder with zero
					// channels adds nothing, and writing starts only if at least one channel is
					// checked.
					int cnt = 0;
					for (int i = 0; i < mFolder.getFolderCount(); i++) {
						RssFolder folder = mFolder.getFolderByIndex(i);
						if (folder.getChannelCount() > 0) {
							for (int j = 0; j < folder.getChannelCount(); j++) {
								if (folder.getChannelByIndex(j).getChecked())
									cnt++;
							}
						}
					}
					if (cnt > 0) {
						WriteDBThread();
					}
					else {
						new AlertDialog.Builder(ImportOpmlUrlActivity.this)
								.setTitle(R.string.IDS_DLG_IMPORT_NOT_SELECTED)
								.setPositiveButton(R.string.IDS_OK, null)
								.show();
					}
					break;

				default:
					break;
				}
			}
		};
	}

	private void OnSelectAllClick() {
		// Select all and select none act only in step 2, when the list holds parsed channels.
		if (mStep == STEP_2) {
			ChannelExpandableListView listview = (ChannelExpandableListView) findViewById(R.id.ListView1);
			listview.selectAll();
		}
	}

	private void OnSelectNoneClick() {
		if (mStep == STEP_2) {
			ChannelExpandableListView listview = (ChannelExpandableListView) findViewById(R.id.ListView1);
			listview.selectNone();
		}
	}

	private void getOpml() {

		TextView tv_status = (TextView) findViewById(R.id.TextView_Status);
		// Clears any earlier failure text before the new fetch.
		tv_status.setVisibility(View.INVISIBLE);

		// The progress dialog and HTTP client are created on the first fetch and reused
		// afterwards, so the client stays tied to that first dialog.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, getString(R.string.IDS_PROCESS), "");
		}
		else {
			mProgressDialog.show();
		}

		if (httpClient == null) {
			httpClient = new MyHttpClient(this,
					onMessageHandler,
					mProgressDialog);
		}
		httpClient.get(mURL);

		UpdaterCheck.exec(this);
	}

	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ID_SUCCESS:
				processSuccess();
				break;

			case ID_FAILED:
				processFailed(PARSEDATA_ERROR);
				break;

			// result message posted by MyHttpClient
			case MyHttpClient.ID_HTTPCLIENT_FINISHED:
				messageHandler_httpClient(msg.getData());
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void messageHandler_httpClient(Bundle bundle) {

		// Only status 200 leads to parsing; any other code skips it and goes to processFailed with
		// that code.
		int statusCode = bundle.getInt("HTTP_Result");

		if (statusCode == 200) {

			mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_PARSE_DATA));

			// Parsing runs off the main thread; results return as handler messages rather than
			// touching views here.
			Thread thread = new Thread() {
				public void run() {
					boolean bReturn = false;
					try {
						// mFolder is emptied first so a repeated fetch does not add folders to an
						// earlier result.
						mFolder.clear();
						// Assignment binds last, so bReturn = (parse result && folder count > 0);
						// a parse that returns true but yields no folders still counts as failure.
						if (bReturn = RssUtils.parse(new File(httpClient.getContentFileName()), mFolder) && mFolder.getFolderCount() > 0)
							;
					} catch (Exception e) {
					} finally {
						// In finally, the downloaded file is deleted and the dialog closed whether
						// parsing succeeded, failed or threw.
						if (httpClient != null)
							httpClient.deleteContentFile();
						closeProgressDialog();

						if (bReturn)
							onMessageHandler.sendEmptyMessage(ID_SUCCESS);
						else
							onMessageHandler.sendEmptyMessage(ID_FAILED);
					}
				}
			};
			thread.start();
		} else {
			if (httpClient != null)
				httpClient.deleteContentFile();
			closeProgressDialog();
			processFailed(statusCode);
		}
	}

	private void processFailed(int statusCode) {

		TextView tv_status = (TextView) findViewById(R.id.TextView_Status);
		tv_status.setVisibility(View.VISIBLE);

		String errMsg;

		// Example: 404, 1 (PARSEDATA_ERROR) or -1 give the OPML-URL message; 500 or any other code
		// gives the network-failure message.
		switch (statusCode) {
		case 404:
		case PARSEDATA_ERROR:
		case -1:
			errMsg = getString(R.string.IDS_OPML_URL_FAILED);
			break;

		default:
			errMsg = getString(R.string.IDS_NETWOTK_FAILED);
			break;
		}
		tv_status.setText(getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS) + " : " + errMsg);
	}

	private void processSuccess() {

		mStep = STEP_2;

		ChannelExpandableListView listview = (ChannelExpandableListView) findViewById(R.id.ListView1);
		listview.load(mFolder, mType);
		// Collapses every group and then opens only group 0; group 0 exists because success needs
		// at least one folder.
		for (int i = 0; i < mFolder.getFolderCount(); i++)
			listview.collapseGroup(i);
		listview.expandGroup(0);

		TextView tv_status = (TextView) findViewById(R.id.TextView_Status);
		tv_status.setVisibility(View.GONE);

		TextView tv_content = (TextView) findViewById(R.id.TextView_Content);
		tv_content.setVisibility(View.VISIBLE);

		Button button_ok = (Button) findViewById(R.id.Button_Ok);
		button_ok.setText(getString(R.string.IDS_OK));
		Drawable btn_ok_drawable = getResources().getDrawable(R.drawable.ok);
		btn_ok_drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		btn_ok_drawable.setAlpha(255);
		button_ok.setCompoundDrawables(btn_ok_drawable, null, null, null);

		Button button_cancel = (Button) findViewById(R.id.Button_Cancel);
		button_cancel.setText(getString(R.string.IDS_PRIOR));
		Drawable btn_cancel_drawable = getResources().getDrawable(R.drawable.previous);
		btn_cancel_drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		btn_cancel_drawable.setAlpha(255);
		button_cancel.setCompoundDrawables(btn_cancel_drawable, null, null, null);

		ImageButton imagebutton = (ImageButton) findViewById(R.id.ImageButton_Barcode);
		imagebutton.setVisibility(View.GONE);

		checkBox.setVisibility(View.VISIBLE);
	}

	private void showConnectNetworkConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.network_confirm, null);
		builder.setView(alertDialogView);
		builder.setCancelable(false);

		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		builder.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);

		builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CheckBox checkBox = (CheckBox) alertDialogView.findViewById(R.id.CheckBox);
				// Ticking the dialog checkbox turns the preference off, so later imports fetch
				// without asking.
				if (checkBox.isChecked())
					RegData.getInstance().setConnectNetworkConfirm(false);

				getOpml();
			}
		})
				.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog; the wizard stays in step 1 with the URL kept.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public void WriteDBThread() {
		// The title, auto-refresh flag and progress dialog are set before the write thread starts.
		mKeyTitle = getString(R.string.IDS_CHANNEL_ADD_URL);
		mAutoRefresh = checkBox.isChecked();
		showProgressDialog();
		new DoWriteDBThread().start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Rect rect = RegData.getInstance().getMenuIconSize(this);
		menu.add(0, ID_SELECT_ALL, 0, R.string.IDS_SELECT_ALL).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_all, rect.width(), rect.height()));
		menu.add(0, ID_SELECT_NONE, 1, R.string.IDS_SELECT_NONE).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_none, rect.width(), rect.height()));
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
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Select-all/none items are hidden in step 1 and shown in step 2, matching the steps where
		// their handlers do anything.
		if (mStep == STEP_1) {
			MenuItem menuitem_selectall = (MenuItem) menu.findItem(ID_SELECT_ALL);
			menuitem_selectall.setVisible(false);
			MenuItem menuitem_selectnone = (MenuItem) menu.findItem(ID_SELECT_NONE);
			menuitem_selectnone.setVisible(false);
		}
		else {
			MenuItem menuitem_selectall = (MenuItem) menu.findItem(ID_SELECT_ALL);
			menuitem_selectall.setVisible(true);
			MenuItem menuitem_selectnone = (MenuItem) menu.findItem(ID_SELECT_NONE);
			menuitem_selectnone.setVisible(true);
		}
		return true;
	}

}
