/*
 * Logs the user into the online service with a user name and password, steered by the reply type
 * in mDataPack. execute posts a cancel message once setCancel(true) has been called. It asks for
 * credentials when both are empty or the last attempt failed. Otherwise it runs setPreference,
 * connect, parseResponse and commonAction, then posts ONLINE_REPROCESS_TASK. queryUserAction
 * either loads saved credentials and calls execute again, or asks the handler to show a login
 * dialog. On an info reply, doAction saves the session cookies to RegData and the credentials
 * through AuthManager.
 */
package com.talvetra.rssreader.library.online.commands;

import android.os.Message;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.type.AuthInfoType;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_RESPONSE_TYPE;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MemberLoginCmd extends OnlineCommand {

	private String mUserName;
	private String mPassword;
	/**
	 * Never changed in this class, so a successful login always saves cookies and credentials.
	 */
	private boolean mIsSave = true;
	/**
	 * Checked first in execute, before any credentials are looked at.
	 */
	private boolean mCancel = false;
	
	public MemberLoginCmd() {
		super();
		String cmdUrl = "/remoting/login.cmd";
		this.setCommand(cmdUrl);
		
		mUserName = "";
		mPassword = "";
		mIsHttps = true;
	}
	
	public void setUserName(String username) {
		mUserName = username;
	}
	
	public String getUserName() {
		return mUserName;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	@Override
	protected void setPreference() {
		super.setPreference();
		String langId = String.valueOf(RegData.getInstance().getLangId());
		mParams.add(new BasicNameValuePair("language_gui", langId));
		mParams.add(new BasicNameValuePair("account", getUserName()));
		// The credentials travel as ordinary form parameters along with the language.
		mParams.add(new BasicNameValuePair("password", getPassword()));
	}
	
	@Override
	protected void doAction() {
		ONLINE_RESPONSE_TYPE mResponseType = mDataPack.getType();
		if(mResponseType == ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE){
			if(mIsSave) {
				// mHttpClient must be an AbstractHttpClient to reach its cookie store.
				List<Cookie> cookies = ((AbstractHttpClient) mHttpClient).getCookieStore().getCookies();
				List<NameValuePair> newCookies = new ArrayList<NameValuePair>();
				for(Cookie cookie: cookies) {
					String name = cookie.getName();
					String value = cookie.getValue();
					newCookies.add(new BasicNameValuePair(name, value));
				}
				
				RegData regData = RegData.getInstance();
				// Stored as name/value pairs, the form ExportOpmlCmd's connect joins into its
				// Cookie header.
				regData.SetOnlineCookies(newCookies);
				
				AuthInfo authInfo = new AuthInfo();
				authInfo.setType(AuthInfoType.AT_TALVETRA_ONLINE);
				authInfo.setTag("talveTra_Online");
				authInfo.setUsername(getUserName());
				authInfo.setPassword(getPassword());
				authInfo.setChannelType(AuthInfoType.AT_SPECIFIC_CHANNEL_TYPE);
				authInfo.setChannelId(AuthInfoType.AT_TALVETRA_ONLINE);
				AuthManager authMgr = AuthManager.getInstance();
				authMgr.addSingleAuthInfoAction(authInfo);
			}
		}
		
		// The base action runs only for a successful info reply.
		if(mDataPack.getType() == ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE){
			super.doAction();
		}
	}
	
	@Override
	public void execute() {
		// A null mDataPack makes execute do nothing.
		if(mDataPack != null) {
			if(mCancel == true) {
				mDataPack.setType(ONLINE_RESPONSE_TYPE.USER_CANCEL_RESPONSE_TYPE);
				mHandler.sendEmptyMessage(OnlineCmdAttribute.ONLINE_USER_CANCEL);
			}
			else {
				try {
					// && binds tighter than ||, so this reads as (both empty) or (last login
					// failed). For example, user "a" with password "" still connects unless the
					// previous attempt failed.
					if("".equals(getUserName()) && "".equals(getPassword()) ||
					mDataPack.getType() == ONLINE_RESPONSE_TYPE.LOGIN_FAILED_TYPE) {
						queryUserAction();
					}
					else {
						setPreference();
						connect();
						parseResponse();
						commonAction();
						// Posted after any run that throws nothing, whatever the reply type.
						mHandler.sendEmptyMessage(OnlineCmdAttribute.ONLINE_REPROCESS_TASK);
					}
				}
				catch(Exception e) {
					// Any exception from the steps above ends as ONLINE_UNKNOW_ERROR.
					mHandler.sendEmptyMessage(OnlineCmdAttribute.ONLINE_UNKNOW_ERROR);
				}
			}
		}
	}
	
	@Override
	protected void parseResponse() {
		super.parseResponse();
		ONLINE_RESPONSE_TYPE responseType = mDataPack.getType();
		if(responseType == ONLINE_RESPONSE_TYPE.WARN_RESPONSE_TYPE) {
			// A warning reply counts as a failed login. The next execute then goes to
			// queryUserAction, and the dialog is shown with arg1 set to 1.
			mDataPack.setType(ONLINE_RESPONSE_TYPE.LOGIN_FAILED_TYPE);
		}
	}
	
	public void setCancel(boolean cancel) {
		mCancel = cancel;
	}
	
	@Override
	protected void queryUserAction() {	
		boolean bFound = false;
		int typeId = -1;
		String tag = "talveTra_Online";
		AuthInfo authInfo = new AuthInfo();
		authInfo.setTag(tag);
		authInfo.setId(typeId);
		AuthManager authManager = AuthManager.getInstance();
		// Looks up saved credentials by the online tag; on success authInfo holds the saved user
		// name and password.
		bFound = authManager.loadSingleAuthInfoAction(authInfo);
		
		// Saved credentials are tried only if they exist and the last attempt did not fail. This
		// keeps a rejected password from being resent in a loop.
		if(bFound && mDataPack.getType() != ONLINE_RESPONSE_TYPE.LOGIN_FAILED_TYPE) {
			setUserName(authInfo.getUsername());
			setPassword(authInfo.getPassword());
			execute();
		}
		else {
			Message msg = mHandler.obtainMessage();
			msg.what = OnlineCmdAttribute.ONLINE_SHOW_LOGIN_DIALOG;		
			if(mDataPack.getType() == ONLINE_RESPONSE_TYPE.LOGIN_FAILED_TYPE) {
				// arg1 is 1 after a failed login and 0 otherwise; obj carries this command itself.
				msg.arg1 = 1;
			}
			else {
				msg.arg1 = 0;
			}
			msg.obj = this;		
			mHandler.sendMessage(msg);
		}
		// Runs after either branch, including after the nested execute returns.
		super.queryUserAction();
	}
}
