/*
 * Validates an email address and license key, posts them with device details to a registration
 * server, and reports the outcome in dialogs. StartRegister checks the input and either shows an
 * error dialog or starts an asynchronous post through MyHttpClient. The reply reaches
 * onMessageHandler, which passes it to parseData; there a success code marks the member data file
 * registered and saves it. Every reply ends in ShowMessage with finished true, so the caller's
 * handler receives REGISTER_FINISHED with the result code only after the user confirms the dialog.
 * Input errors show a dialog but send nothing to the caller.
 */
package com.talvetra.rssreader.subclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.datafile.talveTraDataFile;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.network.MyHttpClient;

import java.util.StringTokenizer;

public class AppRegister {
	/**
	 * Message what sent to the caller's handler; its bundle holds the result code under "result".
	 */
	public static final int REGISTER_FINISHED = 1;
	
	private Context mContext = null;
	private Handler mHandler = null;
	private String mEmail = "";
	private String mLicense = "";
	
	private MyHttpClient httpClient = null;
	
	public AppRegister(Context context, Handler handler, String email, String license) {
		this.mContext = context;
		this.mHandler = handler;
		this.mEmail = email;
		this.mLicense = license;
	}
	
	/**
	 * Returns true as soon as one character lies outside ASCII digits, ASCII letters, '.', '_' and
	 * '-'; an empty string returns false. Non-ASCII letters count as invalid.
	 */
	private boolean ContainNonDigitOrLeter(String orgStr) {
		int index = 0;
		char tmpCh;

		for (index = 0; index < orgStr.length(); index++) {
			tmpCh = orgStr.charAt(index);
			if (!(tmpCh >= '0' && tmpCh <= '9')) {
				if (!(tmpCh >= 'a' && tmpCh <= 'z')) {
					if (!(tmpCh >= 'A' && tmpCh <= 'Z')) {
						if (tmpCh != '.' && tmpCh != '_' && tmpCh != '-') {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Looks up the text for resultCode and splits it at the full-width colon into title and
	 * message. "A：B" gives title A and message B, text without the colon becomes only the title,
	 * and an unknown code gives an empty dialog.
	 */
	private void ShowMessage(final String resultCode, final boolean finished) {
		String title = "";
		String message = "";

		StringTokenizer tk = new StringTokenizer(getErrMsgValue(resultCode),
				"：");
		if (tk.hasMoreElements()) {
			title = ((String) tk.nextElement()).trim();
			if (tk.hasMoreElements()) {
				message = ((String) tk.nextElement()).trim();
			}
		}

		new AlertDialog.Builder(mContext)
				.setTitle(title).setMessage(message)
				.setPositiveButton(R.string.IDS_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Input-validation dialogs pass finished as false, so they end
								// without notifying the caller.
								if (finished) {
									Bundle bl = new Bundle();

									bl.putString("result", resultCode);

									Message msg = mHandler.obtainMessage(REGISTER_FINISHED, null);
									msg.setData(bl);

									mHandler.sendMessage(msg);
								}
							}
						}).show();
	}
	
	/**
	 * Maps each known result code to its string resource; any other non-null code returns an empty
	 * string.
	 */
	private String getErrMsgValue(String Key) {
		String strRet = "";

		if (Key.equals("x000")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_000);
		} else if (Key.equals("x010")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_010);
		} else if (Key.equals("x011")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_011);
		} else if (Key.equals("x012")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_012);
		} else if (Key.equals("x013")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_013);
		} else if (Key.equals("x014")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_014);
		} else if (Key.equals("x020")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_020);
		} else if (Key.equals("x021")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_021);
		} else if (Key.equals("x022")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_022);
		} else if (Key.equals("x030")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_030);
		} else if (Key.equals("x031")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_031);
		} else if (Key.equals("x032")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_032);
		} else if (Key.equals("x033")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_033);
		} else if (Key.equals("x034")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_034);
		} else if (Key.equals("x035")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_035);
		} else if (Key.equals("x040")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_040);
		} else if (Key.equals("x050")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_050);
		} else if (Key.equals("x051")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_051);
		} else if (Key.equals("x052")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_052);
		} else if (Key.equals("x053")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_053);
		} else if (Key.equals("x060")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_060);
		} else if (Key.equals("x061")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_061);
		} else if (Key.equals("x062")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_062);
		} else if (Key.equals("x063")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_063);
		} else if (Key.equals("x080")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_080);
		} else if (Key.equals("x090")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_090);
		} else if (Key.equals("x091")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_091);
		} else if (Key.equals("x092")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_092);
		} else if (Key.equals("x093")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_093);
		} else if (Key.equals("x094")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_094);
		} else if (Key.equals("x095")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_095);
		} else if (Key.equals("x096")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_096);
		} else if (Key.equals("x097")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_097);
		} else if (Key.equals("x999")) {
			strRet = mContext.getResources().getString(R.string.IDS_MSG_TXT_REG_999);
		}

		return strRet;
	}
	
	/**
	 * Turns the HTTP reply into one result code. A 404 gives x094 and any other non-200 status
	 * gives x092. An empty body, or one with no tokens, gives x093; otherwise the result is the
	 * first token of the body.
	 */
	private void parseData(Bundle bl) {
		String keyId = "";
		
		int status = bl.getInt("HTTP_Result");
		if (status == 200) {
			if (httpClient.getContent() == null || httpClient.getContent().length() == 0) {
				keyId = "x093";
			} else {
				// Splitting on both ',' and '=' flattens "x000,account=a,seq_id=42" into x000,
				// account, a, seq_id, 42, so each field name is followed by its value.
				StringTokenizer stk = new StringTokenizer(httpClient.getContent(), ",=");

				if (stk.hasMoreElements()) {
					keyId = stk.nextElement().toString().trim();

					if (keyId.equals("x000")) {
						String account = "";
						String seqId = "";
						String registered = "";

						// Field names are compared untrimmed, so whitespace around a name leaves
						// it unmatched; a name at the end with no value keeps its default empty
						// string.
						while (stk.hasMoreElements()) {
							String field = (String) stk.nextElement();
							if (field.equals("account")) {
								if (stk.hasMoreElements()) {
									account = (String) stk.nextElement();
								}
							} else if (field.equals("seq_id")) {
								if (stk.hasMoreElements()) {
									seqId = (String) stk.nextElement();
								}
							} else if (field.equals("registered")) {
								if (stk.hasMoreElements()) {
									registered = (String) stk.nextElement();
								}
							}
						}

						// update member data file
						talveTraDataFile memberDataFile = RegData.getInstance().getDataFile();
						memberDataFile.setIsRegistered(true);
						memberDataFile.setIsActivated(true);
						// The server's seq_id becomes the stored user name, and it is empty if the
						// reply lacked it.
						memberDataFile.setUserName(seqId);
						
						// A non-zero return from Save is treated as failure and replaces the
						// success code with x096.
						if (memberDataFile.Save() != 0) {
							keyId = "x096";
						}
					}
				} else {
					keyId = "x093";
				}
			}
		} else {
			if(status == 404)
				keyId = "x094";
			else
				keyId = "x092";
		}
		
		ShowMessage (keyId, true);
	}
	
	/**
	 * Always returns false; the server outcome arrives later through onMessageHandler. Checks run
	 * in order: empty email gives x050, no '@' or no '.' anywhere gives x051, invalid characters
	 * give x052, and an empty license gives x060. The '.' may sit on either side of the '@', so
	 * "a.b@c" passes the x051 check.
	 */
	public boolean StartRegister() {

		if (mEmail.length() == 0) {
			ShowMessage("x050", false);
		} else {
			int floc1 = mEmail.indexOf('@');
			int floc2 = mEmail.indexOf('.');

			if (floc1 == -1 || floc2 == -1) {
				ShowMessage("x051", false);
			} else {
				String mergeStr = "";
				try {
					mergeStr = mEmail.substring(0, floc1) + mEmail.substring(floc1 + 1);
				} catch (Exception ex) {
					mergeStr = mEmail;
				}

				if (ContainNonDigitOrLeter(mergeStr) == true) {
					ShowMessage("x052", false);
				} else if (mLicense.length() == 0) {
					ShowMessage("x060", false);
				} else {
					// send license key and email to the registration server
					if (httpClient == null) {
						// The client is created on first use and reused by later calls.
						httpClient = new MyHttpClient(mContext, onMessageHandler);
					}

					httpClient
							.setURL("https://reg.vendor.example/clientreg/membermailact.jsp");
					httpClient.addParam("email", mEmail);
					
					httpClient.addParam("talvetraVersion", RegData.getInstance(mContext).getVersion());
					httpClient.addParam("internalCode", RegData.getInstance(mContext).getDataFile().getInternalCode());
					httpClient.addParam("language_os", String.valueOf(RegData.getInstance(mContext).getLangId()));
					httpClient.addParam("h_manufacturer", RegData.getInstance(mContext).getManufacturer());
					httpClient.addParam("h_modelid", RegData.getInstance(mContext).getModel());
					httpClient.addParam("machineId", RegData.getInstance(mContext).getIMEI());
					httpClient.addParam("Bundle", RegData.getInstance(mContext).getDataFile().getBundle());

					// The license key is sent upper-cased, while the email is sent as entered.
					httpClient.addParam("keyId", mLicense.toUpperCase());
					httpClient.addParam("OSv", RegData.getInstance().getOSVersion());
					
					httpClient.post();
				}
			}
		}

		return false;
	}
	
	/**
	 * Only message code 1002 is handled; its bundle carries the HTTP status under HTTP_Result, and
	 * other codes are ignored.
	 */
	Handler onMessageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
	        if (msg.what == 1002) {
	        	Bundle bl = msg.getData();
				parseData(bl);
				
				// The response content is deleted only after parseData has read it through
				// getContent.
				httpClient.deleteContentFile();
			}
		};
	};
}
