/*
 * Runs a two-step import of feeds from an OPML or XML file on the device. In step 1 the user picks
 * a file in the file browser; the choice arrives through onMessageHandler, which stores its path
 * in mURL. Next then reads the file and parses it into mFolder, and on success processSuccess
 * switches to step 2. Step 2 shows the parsed channels as a checkable list, and OK starts the
 * database write, sometimes after a network confirmation dialog. mStep is the shared state that
 * decides what OK, Cancel and the select menu items do.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.ChannelExpandableListView;
import com.talvetra.rssreader.view.FileBrowserView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImportOpmlFileActivity extends ImportActivity {
	/**
	 * mStep becomes STEP_2 only in processSuccess, and returns to STEP_1 only through the Cancel
	 * button in step 2.
	 */
	private final int STEP_1 = 1;
	private final int STEP_2 = 2;

	private final int ID_SELECT_ALL = Menu.FIRST;
	private final int ID_SELECT_NONE = Menu.FIRST + 1;

	private int mStep = STEP_1;
	/**
	 * Auto-refresh option. It is hidden in step 1 and shown in step 2, and it is read both by the
	 * OK handler and by WriteDBThread.
	 */
	private CheckBox checkBox;

	/**
	 * In step 1, Cancel finishes the activity with RESULT_CANCELED. In step 2 it undoes
	 * processSuccess: the Next and Cancel labels and icons come back, the list is emptied and
	 * hidden, and the file browser is shown again.
	 */
	private View.OnClickListener OnCancelClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Drawable drawable;
				switch (mStep) {
				case STEP_1:
					setResult(RESULT_CANCELED, mIntent);
					finish();
					break;

				case STEP_2:
					mStep = STEP_1;

					Button mOk = (Button) findViewById(R.id.Button_Ok);
					mOk.setText(getString(R.string.IDS_NEXT));
					drawable = getResources().getDrawable(R.drawable.next);
					drawable.setBounds(RegData.getInstance().getButtonIconSize(mContext));
					mOk.setCompoundDrawables(drawable, null, null, null);

					Button mCancel = (Button) findViewById(R.id.Button_Cancel);
					mCancel.setText(getString(R.string.IDS_CANCEL));
					drawable = getResources().getDrawable(R.drawable.cancel);
					drawable.setBounds(RegData.getInstance().getButtonIconSize(mContext));
					mCancel.setCompoundDrawables(drawable, null, null, null);

					((EditText) findViewById(R.id.ImportOmlUrl_EditText_URL)).requestFocus();

					((TextView) findViewById(R.id.TextView_Content)).setVisibility(View.GONE);
					// Replacing mFolder drops the parsed channels and their check marks, so
					// pressing Next again parses the file anew; mURL is kept, so the same path can
					// be used at once.
					mFolder = new RssFolder();
					ChannelExpandableListView mListView = (ChannelExpandableListView) findViewById(R.id.ListView1);
					mListView.load(mFolder, 2304);
					mListView.setVisibility(View.GONE);
					((FileBrowserView) findViewById(R.id.FileBrowser)).setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.GONE);
					break;
				}
			}
		};
	}

	private View.OnClickListener OnOkClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int count;

				switch (mStep) {
				case STEP_1:
					// Any exception thrown while reading is caught below, and control goes on to
					// parsing with xml as it stood, so the outcome is left to RssUtils.parse.
					String xml = "";
					try {
						// A path that no longer exists shows the failure status, and the wizard
						// stays in step 1.
						if (new File(mURL).exists() == false) {
							processFailed();
							return;
						}

						InputStream instream = new FileInputStream(new File(mURL));

						BufferedReader in = new BufferedReader(new InputStreamReader(instream));
						StringBuilder sb = new StringBuilder();
						String str;
						try {
							// readLine strips line endings, so "\n" is added back; lines "a" and
							// "b" become "a\nb\n".
							while ((str = in.readLine()) != null) {
								sb.append(str + "\n");
							}
						} finally {
							// Closing in finally releases the file even when readLine throws.
							instream.close();
						}

						xml = sb.toString();
					} catch (Exception e) {
					}

					// Clearing first keeps channels from an earlier parse out of the new result.
					mFolder.clear();
					if (RssUtils.parse(xml, mFolder) == true) {
						ChannelExpandableListView mListView = (ChannelExpandableListView) findViewById(R.id.ListView1);
						mListView.load(mFolder, mType);

						// Every group is collapsed and then only the first one is expanded, so
						// step 2 opens with group 0 alone visible.
						for (int i = 0; i < mFolder.getFolderCount(); i++)
							mListView.collapseGroup(i);

						mListView.expandGroup(0);
						processSuccess();
					} else {
						processFailed();
					}
					break;

				case STEP_2:
					// Counts checked channels across all folders; folders with no channels are
					// skipped. With 2 checked in one folder and 1 in another, count is 3 and the
					// import goes ahead; with 0, a "not selected" dialog appears and the wizard
					// stays in step 2.
					count = 0;
					for (int i = 0; i < mFolder.getFolderCount(); i++) {
						RssFolder mRssFolder = mFolder.getFolderByIndex(i);
						if (mRssFolder.getChannelCount() == 0)
							continue;

						for (int k = 0; k < mRssFolder.getChannelCount(); k++) {
							if (mRssFolder.getChannelByIndex(k).getChecked() == true)
								count++;
						}
					}

					if (count > 0) {
						// The confirmation dialog is shown only when auto-refresh is checked, the
						// stored preference asks for it, and isWifiConnect returns
						// ID_NETWORK_OTHER; otherwise the write starts directly.
						if ((checkBox.isChecked() == true) && (RegData.getInstance().getConnectNetworkConfirm() == true)
								&& (NetworkUtils.isWifiConnect(ImportOpmlFileActivity.this) == Attribute.ID_NETWORK_OTHER)) {
							showConnectNetworkConfirm();
						} else
							WriteDBThread();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ImportOpmlFileActivity.this);
						builder.setTitle(R.string.IDS_DLG_IMPORT_NOT_SELECTED).setPositiveButton(R.string.IDS_OK,
								null).show();
					}
					break;
				}
			}
		};
	}

	/**
	 * Acts only in step 2, matching onPrepareOptionsMenu, which hides the item in step 1.
	 */
	private void OnSelectAllClick() {
		ChannelExpandableListView mListView = (ChannelExpandableListView) findViewById(R.id.ListView1);
		if (mStep == STEP_2)
			mListView.selectAll();
	}

	private void OnSelectNoneClick() {
		ChannelExpandableListView mListView = (ChannelExpandableListView) findViewById(R.id.ListView1);
		if (mStep == STEP_2)
			mListView.selectNone();
	}

	/**
	 * Message code 1098 carries the File chosen in the file browser. Because this Handler is built
	 * without a Looper argument, it runs on the thread that constructs the activity.
	 */
	private Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1098:
				File file = (File) msg.obj;
				messageHandler_selectFile(file);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A regular file puts its absolute path in the edit box and in mURL and enables OK. A
	 * directory clears the box and disables OK, while mURL keeps its previous value.
	 */
	private void messageHandler_selectFile(File file) {
		if (file.isFile() == true) {
			String filepath = file.getAbsolutePath();

			((EditText) findViewById(R.id.ImportOmlUrl_EditText_URL)).setText(filepath);
			mURL = filepath;
			((Button) findViewById(R.id.Button_Ok)).setEnabled(true);
		} else {
			((EditText) findViewById(R.id.ImportOmlUrl_EditText_URL)).setText("");
			((Button) findViewById(R.id.Button_Ok)).setEnabled(false);
		}
	}

	/**
	 * Absolute path of the last regular file selected; it is read when Next is pressed in step 1.
	 */
	private String mURL;

	/**
	 * Shows the failure text in the status line. It changes neither mStep nor the buttons, so the
	 * user can pick another file.
	 */
	private void processFailed() {
		TextView textView = (TextView) findViewById(R.id.TextView_Status);
		textView.setVisibility(View.VISIBLE);
		textView.setText(getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS) + " : "
				+ getString(R.string.IDS_FILE_FAILED));
	}

	/**
	 * Moves to step 2. OK becomes the confirm button, Cancel becomes "prior", the auto-refresh box
	 * and channel list are shown, and the file browser is hidden.
	 */
	private void processSuccess() {
		mStep = STEP_2;

		((TextView) findViewById(R.id.TextView_Status)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TextView_Content)).setVisibility(View.VISIBLE);

		Button mOk = (Button) findViewById(R.id.Button_Ok);
		mOk.setText(getString(R.string.IDS_OK));
		Drawable drawable = getResources().getDrawable(R.drawable.ok);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(mContext));
		mOk.setCompoundDrawables(drawable, null, null, null);

		Button mCancel = (Button) findViewById(R.id.Button_Cancel);
		mCancel.setText(getString(R.string.IDS_PRIOR));
		drawable = getResources().getDrawable(R.drawable.previous);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(mContext));
		mCancel.setCompoundDrawables(drawable, null, null, null);

		checkBox.setVisibility(View.VISIBLE);

		((FileBrowserView) findViewById(R.id.FileBrowser)).setVisibility(View.GONE);
		((ChannelExpandableListView) findViewById(R.id.ListView1)).setVisibility(View.VISIBLE);

	}

	/**
	 * Non-cancelable dialog. OK starts the write and, if the dialog's own box is ticked, turns the
	 * confirmation preference off. Cancel does nothing, leaving the user in step 2.
	 */
	private void showConnectNetworkConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ImportOpmlFileActivity.this);
		final View view = LayoutInflater.from(ImportOpmlFileActivity.this).inflate(R.layout.network_confirm, null);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		builder.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
		builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// This local checkBox is the dialog's box from network_confirm, not the
				// auto-refresh field it shadows.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.CheckBox);
				if (checkBox.isChecked() == true) // don't ask again
					RegData.getInstance().setConnectNetworkConfirm(false);

				WriteDBThread();
			}
		}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	/**
	 * mKeyTitle and mAutoRefresh are set before the progress dialog and the worker thread start,
	 * so DoWriteDBThread sees the values chosen here.
	 */
	protected void WriteDBThread() {
		mKeyTitle = getString(R.string.IDS_CHANNEL_ADD_FILE);
		mAutoRefresh = checkBox.isChecked();
		showProgressDialog();
		new DoWriteDBThread().start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass helper sets the layout, so findViewById below can find the views.
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.import_opml_file);
		mContext = this;
		mIntent = getIntent();

		Bundle bundle = mIntent.getExtras();
		// The "type" extra is stored in mType and passed to the list when it is loaded in step 1.
		mType = bundle.getInt("type");

		// initial UI
		((TextView) findViewById(R.id.TextView_Status)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TextView_Content)).setVisibility(View.GONE);
		FileBrowserView fileBrowser = (FileBrowserView) findViewById(R.id.FileBrowser);
		fileBrowser.setExtensionFileter("opml, xml");
		fileBrowser.setVisibility(View.VISIBLE);
		// Files and directories are both posted as message 1098; messageHandler_selectFile tells
		// them apart with isFile.
		fileBrowser.setOnFileSelectedListener(new FileBrowserView.OnFileSelectedListener() {
			@Override
			public void onFileSelected(File file) {
				if (file != null) {
					Message msg = new Message();
					msg.what = 1098;
					msg.obj = file;
					onMessageHandler.sendMessage(msg);
				}
			}

			@Override
			public void onDirectorySelected(File file) {
				if (file != null) {
					Message msg = new Message();
					msg.what = 1098;
					msg.obj = file;
					onMessageHandler.sendMessage(msg);
				}
			}
		});

		((ChannelExpandableListView) findViewById(R.id.ListView1)).setVisibility(View.GONE);

		Drawable drawable;
		Button mOk = (Button) findViewById(R.id.Button_Ok);
		mOk.setOnClickListener(OnOkClick());
		mOk.setText(this.getString(R.string.IDS_NEXT));
		drawable = getResources().getDrawable(R.drawable.next);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(mContext));
		mOk.setCompoundDrawables(drawable, null, null, null);

		Button mCancel = (Button) findViewById(R.id.Button_Cancel);
		mCancel.setOnClickListener(OnCancelClick());
		drawable = getResources().getDrawable(R.drawable.cancel);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(mContext));
		mCancel.setCompoundDrawables(drawable, null, null, null);

		((EditText) findViewById(R.id.ImportOmlUrl_EditText_URL)).setHint(R.string.IDS_FILE_PATH);

		checkBox = (CheckBox) findViewById(R.id.CBAutoRefresh);
		checkBox.setChecked(true);
		// Auto-refresh defaults to checked but stays hidden until processSuccess shows it.
		checkBox.setVisibility(View.GONE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu icons are scaled to the width and height of the Rect that RegData gives for
		// menu icons.
		Rect rect = RegData.getInstance().getMenuIconSize(mContext);

		Drawable drawable = BitmapUtils.bitmapScale2(getResources(), R.drawable.select_all, rect.width(), rect.height());
		menu.add(0, ID_SELECT_ALL, 0, R.string.IDS_SELECT_ALL).setIcon(drawable);

		drawable = BitmapUtils.bitmapScale2(getResources(), R.drawable.select_none, rect.width(), rect.height());
		menu.add(0, ID_SELECT_NONE, 1, R.string.IDS_SELECT_NONE).setIcon(drawable);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before the menu is shown, so the select items appear only while mStep is STEP_2.
		if (mStep == STEP_1) {
			menu.findItem(ID_SELECT_ALL).setVisible(false);
			menu.findItem(ID_SELECT_NONE).setVisible(false);
		} else {
			menu.findItem(ID_SELECT_ALL).setVisible(true);
			menu.findItem(ID_SELECT_NONE).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After the select action runs, the item is still passed to the superclass.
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

}
