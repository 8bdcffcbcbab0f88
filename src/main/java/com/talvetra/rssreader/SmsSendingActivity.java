/*
 * Lets the user send a news item's link plus a comment by SMS to a number typed or picked from
 * contacts. onCreate shortens the news URL, fills the link field, sets up the OK and Cancel
 * buttons, and backs the phone field with a contacts autocomplete adapter. OK validates the
 * number, asks for confirmation when the text exceeds 70 characters, then calls sendingSMS, which
 * splits, sends, shows a toast and finishes.
 */
package com.talvetra.rssreader;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.telephony.gsm.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.TinyURLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;

public class SmsSendingActivity extends BaseActivity {
	protected static final int EDIT = 1000;
	private EditText newsLink;
	private EditText comment;
	private AutoCompleteTextView phoneNum;
	private Button okBtn;
	private Button cancelBtn;
	private Button contactBtn;
	private Handler handler;
	private Cursor contactCursor;
	private ContactsAdapter myContactsAdapter;

	/**
	 * Check whether is valid phone number.
	 * 
	 * @param phoneNumber
	 *            phoneNumber.
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {

		// Accepts 10 digits as 3-3-4 or 10 digits as 2-4-4, each with optional parentheses around
		// the first group and optional dash or space separators. For example, "(555) 123-4567"
		// matches the first pattern and "12 3456 7890" matches the second, while a leading "+"
		// matches neither.
		Pattern phonePattern = Pattern
				.compile("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");
		Pattern shortPhonePattern = Pattern
				.compile("^\\(?(\\d{2})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$");

		Matcher matcherphone = phonePattern.matcher(phoneNumber);
		Matcher matchershort = shortPhonePattern.matcher(phoneNumber);

		return matcherphone.matches() || matchershort.matches();
	}

	/**
	 * Check whether is at most 70 chars.
	 */
	public static boolean isWithin70Chars(String message)
	{
		// A 70-character message passes and a 71-character one fails. A failure does not block
		// sending, it only triggers the confirm dialog in OkBtnOnClick.
		return message.length() <= 70;
	}
	
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.sms_sending);

		Bundle bundle = getIntent().getExtras();
		RssNews news = (RssNews) bundle.getSerializable("news");
		String tinyUrl = news.getHtmlURL();
		// If shortening throws HttpException or IOException, tinyUrl still holds the news item's
		// original HTML URL, which then fills the link field.
		try {
			tinyUrl = TinyURLUtils.getTinyUrl(tinyUrl);
		} catch (HttpException e) {
		} catch (IOException e) {
		}
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {				
				super.handleMessage(msg);
			}
		};
		
		phoneNum = (AutoCompleteTextView) findViewById(R.id.SMSPhoneNum);
		newsLink = (EditText) findViewById(R.id.SMSRssLink);
		newsLink.setText(tinyUrl);
		comment = (EditText) findViewById(R.id.SMSComment);
		okBtn = (Button) findViewById(R.id.SMSOkBtn);
		okBtn.setOnClickListener(new OkBtnOnClick());
		Drawable drawable = getResources().getDrawable(R.drawable.ok);
		int width = 24;
		int height = 24;
		int alpha = 255;
		// Both button icons get fixed 24x24 bounds at full opacity, instead of the RegData-based
		// sizes used elsewhere.
		drawable.setBounds(0, 0, width, height);
		drawable.setAlpha(alpha);
		okBtn.setCompoundDrawables(drawable, null, null, null);

		cancelBtn = (Button) findViewById(R.id.SMSCancelBtn);
		cancelBtn.setOnClickListener(new CancelBtnOnClick());
		drawable = getResources().getDrawable(R.drawable.cancel);
		drawable.setBounds(0, 0, width, height);
		drawable.setAlpha(alpha);
		cancelBtn.setCompoundDrawables(drawable, null, null, null);

		Uri contactData = Contacts.People.CONTENT_URI;
		// All contacts, sorted by name ascending, form the initial cursor for the autocomplete
		// list. Filtering later replaces it through runQueryOnBackgroundThread.
		contactCursor = getContentResolver().query(contactData,
				PEOPLE_PROJECTION, null, null, Contacts.People.NAME + " ASC");
		myContactsAdapter = new ContactsAdapter(
				SmsSendingActivity.this, contactCursor);
		phoneNum.setAdapter(myContactsAdapter);
		
		phoneNum.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the adapter's current, possibly filtered, cursor. The
				// picked name is then replaced by the contact's number, or by a placeholder string
				// when the number is null.
				Cursor cursor = myContactsAdapter.getCursor();
				cursor.moveToPosition(position);
				String number = cursor.getString((cursor
						.getColumnIndexOrThrow(Contacts.People.NUMBER)));
				if (number == null) {
					number = getString(R.string.IDS_NO_PHONE_NUMBER);
				}
				phoneNum.setText(number);
			}
		});
	}

	/**
	 * Sending sms function.
	 * 
	 * @param phoneNumber
	 * @param message
	 */
	public void sendingSMS(String phoneNumber, String message) {
		SmsManager smsManager = SmsManager.getDefault();
 		// divideMessage splits the text into parts that each fit one SMS. Every part is sent
 		// separately to the same number with the same sent PendingIntent.
 		ArrayList<String> divideMessage = smsManager.divideMessage(message); 
		
		PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
		for(String msg : divideMessage)
		{
	 		smsManager.sendTextMessage(phoneNumber, null, msg, sentIntent, null);
		}
		
		// Duration 0 is Toast.LENGTH_SHORT. The toast and finish follow right after the parts are
		// queued, not after delivery.
		Toast.makeText(this, R.string.IDS_FINISH, 0).show();
		finish();
	}

	/** OK button listener. */
	private class OkBtnOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The message is the link, one space, then the comment. For example, link "abc" and
			// comment "hi" give "abc hi", which is 6 characters.
			final String phoneNumber =SmsSendingActivity.this.phoneNum.getText().toString();
			final String message = newsLink.getText().toString() + " " + comment.getText().toString();

			boolean validPhone = isPhoneNumberValid(phoneNumber);
			boolean isShortMsg = isWithin70Chars(message);
			
			// The number is checked first, so an invalid number stops here before the length
			// warning can appear.
			if(!validPhone)
			{
				String msg = getResources().getString(R.string.IDS_SMS_INVALID_NUM);
				CommonDialog.createNormalOkConfirm(SmsSendingActivity.this,
						R.string.IDS_FAILED, 
						msg, 
						null).show();
				return;
			}
				
			if(!isShortMsg)
			{
				String msg = getResources().getString(R.string.IDS_SMS_MESSAGE_LENGTH_WARNING);

				
				// Only the positive button sends the long message. The negative listener is null,
				// so declining sends nothing.
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendingSMS(phoneNumber, message);						
					}
				};
				
				
				CommonDialog.createNormalConfirm(SmsSendingActivity.this,
						R.string.IDS_NOTICE, 
						msg, 
						positive, 
						null).show();
				return;
			}
			
			sendingSMS(phoneNumber, message);
		}
	}

	/** Cancel button listener. */
	private class CancelBtnOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	/**
	 * Column list for every contacts query here. The code reads only NAME, for display and
	 * completion text, and NUMBER, on item click.
	 */
	public static final String[] PEOPLE_PROJECTION = new String[] {
		Contacts.People._ID, Contacts.People.PRIMARY_PHONE_ID,
		Contacts.People.TYPE, Contacts.People.NUMBER, Contacts.People.LABEL,
		Contacts.People.NAME,};  
	
	/** Contacts adapter */
	public class ContactsAdapter extends CursorAdapter {
		private ContentResolver mContent;

		public ContactsAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			// The resolver is kept so filter queries in runQueryOnBackgroundThread can query
			// contacts again.
			mContent = context.getContentResolver();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textView = (TextView) view;
			textView.setText(cursor.getString(cursor
					.getColumnIndexOrThrow(Contacts.People.NAME)));
		}

		@Override
		public String convertToString(Cursor cursor) {
			// This is the text the autocomplete puts into the field for a suggestion. onItemClick
			// then overwrites it with the number.
			return cursor.getString(cursor
					.getColumnIndexOrThrow(Contacts.People.NAME));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView) inflater
					.inflate(
							android.R.layout.simple_dropdown_item_1line, parent,
							false);

			view.setText(cursor.getString(cursor
					.getColumnIndexOrThrow(Contacts.People.NAME)));
			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// A filter query provider, if one is set, takes precedence over the built-in name
			// filter below.
			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}

			StringBuilder buffer = null;
			String[] args = null;
			// The constraint becomes a case-insensitive prefix match. For example, typing "an"
			// binds "AN*" to UPPER(name) GLOB ?. A null constraint leaves selection and args null,
			// so all contacts are returned.
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append("UPPER(");
				buffer.append(Contacts.People.NAME);
				buffer.append(") GLOB ?");
				args = new String[] { constraint.toString().toUpperCase() + "*" };
			}

			return mContent.query(Contacts.People.CONTENT_URI,
					PEOPLE_PROJECTION, buffer == null ? null : buffer
							.toString(), args, Contacts.People.NAME
							+ " ASC");
		}
	}
}
