/*
 * Lists stored authentication entries and lets the user edit or delete the one that is checked.
 * onCreate loads every entry through AuthManager and fills in each entry's channel title. Entries
 * with channel type -100 take the title from AuthInfoType; the others load their channel from the
 * matching service. The list then goes to an AuthInfoAdapter. A tap on a row moves the checked
 * mark and records its position in mLastCheckedPosition, which the Update and Delete buttons read.
 * When nothing is checked, the buttons show a prompt to select an item instead.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.adapter.AuthInfoAdapter;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.type.AuthInfoType;

import java.util.ArrayList;

public class PasswordActivity extends BaseActivity {

	/**
	 * Tell showSelectItemDialog which prompt to show; any value other than PT_UPDATE gets the
	 * delete prompt.
	 */
	private static final byte PT_UPDATE = 1;
	private static final byte PT_DELETE = 2;

	// -- private
	private AuthInfoAdapter mAuthInfoAdapter;
	/**
	 * Position of the checked row, or INVALID_POSITION when none is checked; the item click
	 * listener keeps it in step with the adapter's checked flags, and a successful delete resets
	 * it.
	 */
	private int mLastCheckedPosition = AdapterView.INVALID_POSITION;

	// --------------------------------------------------------------------------
	//
	// OnUpdateClick
	//
	//
	// --------------------------------------------------------------------------
	private View.OnClickListener OnUpdateClick() {
		// Opens a credentials dialog pre-filled from the checked entry, with the channel title as
		// its message.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLastCheckedPosition != AdapterView.INVALID_POSITION) {
					// -- custom dialog content
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PasswordActivity.this);
					LayoutInflater factory = LayoutInflater
							.from(PasswordActivity.this);
					final View alertDialogView = factory.inflate(
							R.layout.network_http_auth, null);

					final AuthInfo authInfo = (AuthInfo) mAuthInfoAdapter
							.getItem(mLastCheckedPosition);
					EditText editUsername = (EditText) alertDialogView
							.findViewById(R.id.EditText_Username);
					EditText editPassword = (EditText) alertDialogView
							.findViewById(R.id.EditText_Password);
					editUsername.setText(authInfo.getUsername());
					editPassword.setText(authInfo.getPassword());

					builder.setTitle(R.string.IDS_MISC_AUTHINFO);
					builder.setView(alertDialogView);
					builder.setMessage(authInfo.getChannelTitle());
					builder.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EditText editUsername = (EditText) alertDialogView
											.findViewById(R.id.EditText_Username);
									EditText editPassword = (EditText) alertDialogView
											.findViewById(R.id.EditText_Password);
									// Leading and trailing spaces are trimmed from both fields
									// before they are set on the entry and saved.
									String username = editUsername.getText()
											.toString().trim();
									String password = editPassword.getText()
											.toString().trim();
									authInfo.setUsername(username);
									authInfo.setPassword(password);
									// Success shows a long toast naming the channel; failure shows
									// a dialog titled with the failure string and the channel
									// title.
									if (AuthManager.getInstance()
											.updateSingleAuthInfoAction(
													authInfo)) {
										String message = PasswordActivity.this
												.getString(R.string.IDS_AUTHINFO_UPDATE_SUCCESS)
												+ " (" + authInfo.getChannelTitle() + ")";
										Toast.makeText(PasswordActivity.this,
												message, Toast.LENGTH_LONG)
												.show();
									} else {
										new AlertDialog.Builder(
												PasswordActivity.this)
												.setTitle(
														R.string.IDS_AUTHINFO_UPDATE_FAILED)
												.setMessage(
														authInfo.getChannelTitle())
												.setPositiveButton(
														R.string.IDS_OK, null)
												.show();
									}
								}
							}).setNegativeButton(R.string.IDS_CANCEL, null)
							.show();
				} else {
					// Nothing is checked, so the user is asked to select an item to update.
					showSelectItemDialog(PT_UPDATE);
				}
			}
		};
	}

	// --------------------------------------------------------------------------
	//
	// OnDeleteClick
	//
	//
	// --------------------------------------------------------------------------
	private View.OnClickListener OnDeleteClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLastCheckedPosition != AdapterView.INVALID_POSITION) {
					// Asks for confirmation, showing the channel title, before deleting.
					final AuthInfo authInfo = (AuthInfo) mAuthInfoAdapter
							.getItem(mLastCheckedPosition);
					new AlertDialog.Builder(PasswordActivity.this)
							.setTitle(R.string.IDS_AUTHINFO_DELETE_CONFIRM)
							.setMessage(authInfo.getChannelTitle())
							.setPositiveButton(R.string.IDS_OK,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (AuthManager.getInstance()
													.deleteSingleAuthInfoAction(
															authInfo)) {
												// The row is removed, the list redrawn and the
												// checked position cleared only after a successful
												// delete, so the buttons do not act on a position
												// that now holds another entry.
												mAuthInfoAdapter
														.remove(mLastCheckedPosition);
												mAuthInfoAdapter
														.notifyDataSetChanged();
												mLastCheckedPosition = AdapterView.INVALID_POSITION;
												String message = PasswordActivity.this
														.getString(R.string.IDS_AUTHINFO_DELETE_SUCCESS)
														+ " ("
														+ authInfo.getChannelTitle() + ")";
												Toast.makeText(
														PasswordActivity.this,
														message,
														Toast.LENGTH_LONG)
														.show();
											} else {
												new AlertDialog.Builder(
														PasswordActivity.this)
														.setTitle(
																R.string.IDS_AUTHINFO_DELETE_FAILED)
														.setMessage(
																authInfo.getChannelTitle())
														.setPositiveButton(
																R.string.IDS_OK,
																null).show();
											}
										}
									}).setNegativeButton(R.string.IDS_CANCEL,
											null).show();
				} else {
					showSelectItemDialog(PT_DELETE);
				}
			}
		};
	}

	// --------------------------------------------------------------------------
	//
	// showSelectItemDialog
	//
	//
	// --------------------------------------------------------------------------
	private void showSelectItemDialog(byte type) {
		// Defaults to the delete prompt; only PT_UPDATE switches it to the update prompt.
		int res = R.string.IDS_SELECT_DELETE_ITEM;
		if (type == PT_UPDATE) {
			res = R.string.IDS_SELECT_UPDATE_ITEM;
		}
		new AlertDialog.Builder(this).setTitle(res)
				.setPositiveButton(R.string.IDS_OK, null).show();
	}

	// --------------------------------------------------------------------------
	//
	// Overiding
	//
	// onCreate
	//
	//
	// --------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the password layout through the base class; this must happen before the
		// findViewById calls below.
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.password);

		// Both button icons get the same bounds so they render at one size; setCompoundDrawables
		// needs the bounds set beforehand.
		Rect bound = RegData.getInstance().getButtonIconSize(this);

		Button btnUpdate = (Button) findViewById(R.id.BtnUpdate);
		btnUpdate.setOnClickListener(OnUpdateClick());
		Drawable updateImage = getResources().getDrawable(R.drawable.edit);
		updateImage.setBounds(bound);
		updateImage.setAlpha(0xFF);
		btnUpdate.setCompoundDrawables(updateImage, null, null, null);

		Button btnDelete = (Button) findViewById(R.id.BtnDelete);
		btnDelete.setOnClickListener(OnDeleteClick());
		Drawable deleteImage = getResources().getDrawable(R.drawable.remove);
		deleteImage.setBounds(bound);
		deleteImage.setAlpha(0xFF);
		btnDelete.setCompoundDrawables(deleteImage, null, null, null);

		mAuthInfoAdapter = new AuthInfoAdapter(this);
		ArrayList<AuthInfo> list = new ArrayList<AuthInfo>();
		// Fills the list in place; the titles are resolved below before the adapter receives it.
		AuthManager.getInstance().loadAllAuthInfoAction(list);
		for (AuthInfo authInfo : list) {
			int channelType = authInfo.getChannelType();
			// -100: entry that belongs to no channel
			if (channelType == -100) {
				authInfo.setChannelTitle(AuthInfoType
						.getSpecificAuthChannel(authInfo.getChannelId()));
			} else {
				// Other entries look up their channel by id in the service for their channel type;
				// if no service is returned, the title is left as loaded.
				Service service = ServiceAgent.getInstance().takeService(
						authInfo.getChannelType());
				if (service != null) {
					RssChannel rssChannel = new RssChannel();
					rssChannel.setId(authInfo.getChannelId());
					service.loadSingleChannelAction(rssChannel);
					if (rssChannel != null) {
						authInfo.setChannelTitle(rssChannel.getTitle());
					}
				}
			}
		}
		mAuthInfoAdapter.load(list);

		ListView list_view = (ListView) findViewById(R.id.ListView);
		list_view.setAdapter(mAuthInfoAdapter);

		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows reporting id -1 are ignored.
				if (id != -1) {
					// Tapping the already checked row does nothing; otherwise the old row is
					// unchecked, the new one is checked and the list is redrawn.
					if (mLastCheckedPosition != position) {
						if (mLastCheckedPosition != AdapterView.INVALID_POSITION) {
							mAuthInfoAdapter.setCheckedByPosition(
									mLastCheckedPosition, false);
						}
						mLastCheckedPosition = position;
						mAuthInfoAdapter.setCheckedByPosition(position, true);
						mAuthInfoAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
}
