/*
 * Shows the registration form where the user enters an email and a serial, either by typing or by
 * scanning a barcode, and closes with a result code for the caller. The Register button reads both
 * fields and passes them, with onMessageHandler, to AppRegister. That handler closes the form with
 * ID_Activated only on a success message. Trial also finishes with ID_Activated, and Exit finishes
 * with ID_EXIT. onCreate wires every listener, sizes the icons from RegData, and hides either the
 * Trial or the Exit button depending on the remaining trial days.
 */
package com.talvetra.rssreader;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.subclass.AppRegister;

/**
 * This is Rss Register Activity.
 * 
 * 
 */
public class RegisterActivity extends BaseActivity {
	/** The ID_Activated */
	private static final int ID_Activated = 11;

	/** The ID_BARCODE_EMAIL */
	private static final int ID_BARCODE_EMAIL = 5;

	/** The ID_BARCODE_SERIAL */
	private static final int ID_BARCODE_SERIAL = 6;

	/** The ID_EXIT */
	private static final int ID_EXIT = 3;

	/*
	 * Register onMessageHandler
	 */
	Handler onMessageHandler = new Handler() {
		// Receives the outcome posted by AppRegister. The activity closes only when what is 1 and
		// the bundle's "result" string equals "x000". Any other message or result leaves the form
		// open so the user can retry.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what) {
			case 1:
				if (msg.getData().getString("result").equals("x000")) {
					setResult(ID_Activated);
					finish();
				}
				break;		
			}
		}
	};

	/*
	 * Define Barcode Email click event.
	 */
	private View.OnClickListener OnBtnBarcodeEmailClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the scan intent with ID_BARCODE_EMAIL as the request code, which
					// onActivityResult uses to route the text into the email field. If no activity
					// can handle the intent, the exception is swallowed and nothing changes.
					Intent in = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(in, ID_BARCODE_EMAIL);
				} catch (Exception e) {
				}
			}
		};
	}

	/*
	 * Define Barcode Serial click event.
	 */
	private View.OnClickListener OnBtnBarcodeSerialClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same scan intent as the email button, but ID_BARCODE_SERIAL routes the
					// scanned text into the license field.
					Intent in = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(in, ID_BARCODE_SERIAL);
				} catch (Exception e) {
				}
			}
		};
	}

	/*
	 * Define Exit button click event.
	 */
	private View.OnClickListener OnBtnExitClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(ID_EXIT);
				finish();
			}
		};
	}

	/*
	 * Define Register button click event.
	 */
	private View.OnClickListener OnBtnRegisterClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editEmail = (EditText) findViewById(R.id.EditText_Email);
				EditText editLicense = (EditText) findViewById(R.id.EditText_License);
				// Both values are trimmed, so surrounding spaces typed or pasted by the user never
				// reach AppRegister.
				String email = editEmail.getText().toString().trim();
				String serial = editLicense.getText().toString().trim();
				// Registration runs inside AppRegister. This click only starts it, and the result
				// arrives later through onMessageHandler.
				AppRegister registation = new AppRegister(RegisterActivity.this,
						onMessageHandler, email, serial);
				registation.StartRegister();
			}
		};
	}

	/*
	 * Define Trial button click event.
	 */
	private View.OnClickListener OnBtnTrialClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trial closes with the same code as a successful registration, so the caller
				// continues as if activated.
				setResult(ID_Activated);
				finish();
			}
		};
	}

	/*
	 * Enable or disable the Trial and Submit buttons.
	 */
	private void changeButtonEnabled(boolean _enabled) {
		// 255 draws the icon fully opaque, while 100 dims it to about 40 percent when the buttons
		// are disabled.
		int _alpha = _enabled ? 255 : 100;
		Button btn = null;
		Drawable drawable = null;
		btn = (Button) findViewById(R.id.Button_Trial);
		btn.setEnabled(_enabled);
		drawable = getResources().getDrawable(R.drawable.icon);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		drawable.setAlpha(_alpha);
		btn.setCompoundDrawables(drawable, null, null, null);
		// A disabled button is hidden with INVISIBLE, so it keeps its layout space. On enable, a
		// button already set to GONE stays gone, which keeps the Trial/Exit choice made in
		// onCreate.
		if (!_enabled) {
			btn.setVisibility(View.INVISIBLE);
		} else {
			if (btn.getVisibility() != View.GONE) {
				btn.setVisibility(View.VISIBLE);
			}
		}

		btn = (Button) findViewById(R.id.Button_Submit);
		btn.setEnabled(_enabled);
		drawable = getResources().getDrawable(R.drawable.ok);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		drawable.setAlpha(_alpha);
		btn.setCompoundDrawables(drawable, null, null, null);
		if (!_enabled) {
			btn.setVisibility(View.INVISIBLE);
		} else {
			if (btn.getVisibility() != View.GONE) {
				btn.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * Deal with the return value in Activity View.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// With no returned intent there is no scan text, so both fields keep what the user typed.
		if (intent != null) {
			EditText editor;
			Bundle bundle = intent.getExtras();
			String contents = bundle.getString("SCAN_RESULT");
			switch (requestCode) {
			case ID_BARCODE_EMAIL:
				// A null or empty scan result leaves the email field unchanged rather than
				// clearing it.
				if (contents != null && contents.length() != 0) {
					editor = (EditText) findViewById(R.id.EditText_Email);
					editor.setText(contents);
				}
				break;
			case ID_BARCODE_SERIAL:
				if (contents != null && contents.length() != 0) {
					editor = (EditText) findViewById(R.id.EditText_License);
					editor.setText(contents);
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is inflated through BaseActivity's three-argument onCreate, which must run
		// before any findViewById below.
		super.onCreate(savedInstanceState, 1, R.layout.register);

		Bundle extras = getIntent().getExtras();
		// The optional "type" extra only picks the Trial button's label through setMode. Without
		// it, the layout's label stays.
		if (extras != null && extras.containsKey("type")) {
			setMode(extras.getInt("type"));
		}

		// One large icon size is computed once and used to scale the same barcode drawable for
		// both scan buttons.
		Rect r = RegData.getInstance().getLargeButtonIconSize(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.ImageButton_Barcode_Email);
		imageButton.setOnClickListener(OnBtnBarcodeEmailClick());
		imageButton.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.barcode, r.width(), r.height()));

		imageButton = (ImageButton) findViewById(R.id.ImageButton_Barcode_Serial);
		imageButton.setOnClickListener(OnBtnBarcodeSerialClick());
		imageButton.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.barcode, r.width(), r.height()));

		Button btnTrial = (Button) findViewById(R.id.Button_Trial);
		btnTrial.setOnClickListener(OnBtnTrialClick());

		Button btnRegister = (Button) findViewById(R.id.Button_Submit);
		btnRegister.setOnClickListener(OnBtnRegisterClick());

		Button btnExit = (Button) findViewById(R.id.Button_Exit);
		btnExit.setOnClickListener(OnBtnExitClick());
		Drawable drawable = getResources().getDrawable(R.drawable.cancel);
		drawable.setBounds(RegData.getInstance().getButtonIconSize(this));
		btnExit.setCompoundDrawables(drawable, null, null, null);

		// Prevent Enter be sent
		EditText editText = (EditText) findViewById(R.id.EditText_Email);
		// Returning true for Enter consumes the key, so the single-line fields never receive a
		// newline or an editor action.
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(android.view.View v, int keyCode,
					android.view.KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true; // disable soft keyboard enter action
				} else {
					return false;
				}
			}
		});
		editText = (EditText) findViewById(R.id.EditText_License);
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(android.view.View v, int keyCode,
					android.view.KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true; // disable soft keyboard enter action
				} else {
					return false;
				}
			}
		});

		// With no trial days left the Trial button is hidden; otherwise the
		// Exit button is hidden.
		if (RegData.getInstance().getTrialDay() == 0) {
			btnTrial.setVisibility(View.GONE);
		} else {
			btnExit.setVisibility(View.GONE);
		}
		// Applies the opaque icons to Trial and Submit. Because enabling leaves GONE buttons
		// alone, the hide chosen just above is kept.
		changeButtonEnabled(true);
	}

	/**
	 * If the form is for trial day check, then change its mode to trial day
	 * experience else change its mode register mode.
	 * 
	 * @param exitType
	 *            The type of trial day.
	 */
	public void setMode(int exitType) {
		Button btnTrial = (Button) findViewById(R.id.Button_Trial);
		// Type 1 labels the button as Trial, and any other value labels it as Purchase. In both
		// cases the click still finishes with ID_Activated.
		if (exitType == 1) {
			btnTrial.setText(R.string.IDS_TRIAL);
		} else {
			btnTrial.setText(R.string.IDS_PURCHASE);
		}
	}
}
