package com.talvetra.rssreader.library.online.commands;

import android.os.Handler;

import com.talvetra.rssreader.OnlineActivity;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.online.data.CmdDataPack;
import com.talvetra.rssreader.library.online.data.CmdResponse;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_CMD_EXCEPTION;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_RESPONSE_TYPE;
import com.talvetra.rssreader.library.online.data.OnlineCommandException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HTTP;

/**
 * This class is a basic command class, it encapsulate the common methods to
 * handle online command
 *
 */
public abstract class OnlineCommand {
	HttpClient mHttpClient = new DefaultHttpClient();

	List<NameValuePair> mParams = new ArrayList<NameValuePair>();
	CmdResponse mResponse = null;

	CmdDataPack mDataPack = null;
	protected CmdResponse.OnParseResult mParseResultHandler = null;
	protected String mCommand = "";
	protected String mServerUrl = "";
	protected String mContent = "";
	protected boolean mIsHttps = false;

	protected Handler mHandler = null;

	/**
	 * The constructor of the command , set server URL as the default URL .
	 */
	protected OnlineCommand() {
		mServerUrl = "www.feedhub.example";
	}

	/**
	 * Common basic check for command result, this should be override if you
	 * want to move your own check
	 *
	 * @throws OnlineCommandException
	 */
	protected void checkAction() throws OnlineCommandException {
		if ( mDataPack.getMajorVersion() == 0 ) {
			throw new OnlineCommandException( ONLINE_CMD_EXCEPTION.RESPONSE_PARSER_EXCEPTION );
		}

		if ( mDataPack.getMajorVersion() > OnlineCmdAttribute.ONLINE_RESPONSE_MAJOR_VERSION ) {
			throw new OnlineCommandException( ONLINE_CMD_EXCEPTION.RESPONSE_VERSION_EXCEPTION );
		}

		if ( mDataPack.getType() == ONLINE_RESPONSE_TYPE.ERROR_RESPONSE_TYPE ) {
			throw new OnlineCommandException( ONLINE_CMD_EXCEPTION.ERROR_RESPONSE_EXCEPTION );

		}

	}

	/**
	 * Common action for the command, any command should have the same action
	 * for any execution result for checking and notice user if it's needed
	 *
	 * @throws OnlineCommandException
	 */
	protected void commonAction() throws OnlineCommandException {
		checkAction();
		doAction();
	}

	/**
	 * Connect to the server
	 */
	protected void connect() throws Exception {
		HttpPost post = new HttpPost( getFullCommand() );

		post.setEntity( new UrlEncodedFormEntity( mParams, HTTP.UTF_8 ) );
		post.setHeader( "Accept", "*/*" );
		post.setHeader( "Accept-Charset", "utf-8" );
		post.setHeader( "Charset", "UTF-8" );
		// add saved cookie
		List<NameValuePair> cookies = RegData.getInstance().getOnlineCookies();
		if ( cookies != null ) {
			((AbstractHttpClient) mHttpClient).getCookieStore().clear();
			for ( NameValuePair cookie : cookies ) {
				String key = cookie.getName();
				String value = cookie.getValue();
				BasicClientCookie c = new BasicClientCookie( key, value );
				c.setDomain( mServerUrl );
				((AbstractHttpClient) mHttpClient).getCookieStore().addCookie( c);
			}
		}
		String response = sendConnectRequest( post );
		mResponse = new CmdResponse( response, mParseResultHandler );
	}

	/**
	 * The common actions for specific commands , this method should be override
	 * if the command needs to do it's action
	 */
	protected void doAction() {
		if ( mHandler != null ) {
			mHandler.sendEmptyMessage( OnlineActivity.CLOSE_PROCESS_DIALOG );
		}
	}

	/**
	 * Execute the entire command actions to deal with communication , parsing
	 * response and execution
	 */
	public void execute() {
		if ( mDataPack != null ) {
			try {
				// do user action first if it's necessary
				queryUserAction();
				// prepare command
				setPreference();
				// send it to server and keep the response
				connect();
				// parse response and fill data pack
				parseResponse();
				// deal with result when it's necessary
				commonAction();

			} catch ( Exception e ) {
				if ( mHandler != null ) {
					mHandler.sendEmptyMessage( OnlineCmdAttribute.ONLINE_UNKNOW_ERROR );
				}
			}

		}
	}

	/**
	 * Get command string
	 *
	 * @return command string
	 */

	public String getCommand() {
		return mCommand;
	}

	public String getContent() {
		return mContent;
	}

	/**
	 * Get full command URL string, server URL followed by the command
	 */
	public String getFullCommand() {
		return getServerUrl() + getCommand();
	}

	/**
	 * Get current command server URL string with its scheme, HTTPS is valid
	 */
	public String getServerUrl() {
		String url = "";
		if ( isHttps() ) {
			url += "https://";
		} else {
			url += "http://";
		}
		return url + mServerUrl;
	}

	/**
	 * Check communication is encrypted or not
	 *
	 * @return true if communication is encrypted otherwise false
	 */
	public boolean isHttps() {
		return mIsHttps;
	}

	/**
	 * parsing response message
	 */
	protected void parseResponse() {
		// check response
		if ( mResponse.parse() ) {
			mDataPack.setVersion( mResponse.getVersion() );
			mDataPack.setType( mResponse.getType() );
			mDataPack.setMessage( mResponse.getMessage() );
			mDataPack.setResult( mResponse.getResult() );
		}
	}

	/**
	 * queryUserAction is to do some user action before execution, override this
	 * method to do what you want , e.g. popup a dialog
	 */
	protected void queryUserAction() {

	}

	/**
	 * release the command
	 */
	public void release() {
		mHttpClient.getConnectionManager().shutdown();
	}

	/**
	 * to send the request to the server and return response string
	 *
	 * @param method
	 * @return string of server response
	 * @throws Exception
	 */
	protected String sendConnectRequest( HttpPost method ) throws Exception {
		// prepare send command and parameters to server
		HttpResponse res = mHttpClient.execute( method );
		// get response from server
		HttpEntity entity = res.getEntity();
		if ( entity != null ) {
			// create buffer to store the raw content
			char[] buff = new char[2048];
			// use buffer to store after
			BufferedReader r = new BufferedReader( new InputStreamReader( entity.getContent() ) );
			try {
				StringBuffer sb = new StringBuffer();
				int l = 0;
				while ( l != -1 ) {
					sb.append( String.valueOf( buff ).substring( 0, l ) );
					l = r.read( buff );
				}
				return sb.toString();
			} finally {
				r.close();
			}
		}
		return "";
	}

	/**
	 * Set online command string here.
	 *
	 * @param command
	 */
	public void setCommand( String command ) {
		mCommand = command;
	}

	/**
	 * Set data pack, this pack is used to check online command's response and
	 * store result
	 *
	 * @param dataPack
	 */
	public void setDataPack( CmdDataPack dataPack ) {
		mDataPack = dataPack;
	}

	public void setHandler( Handler handler ) {
		mHandler = handler;
	}

	/**
	 * Set communication encrypted status. default is not encrypted
	 *
	 * @param isHttps
	 */
	public void setIsHttps( boolean isHttps ) {
		mIsHttps = isHttps;
	}

	/**
	 * Set online command execute preference, this will be called immediately
	 * after queryUserAction calling, so you can override queryUserAction to do
	 * something optional before execution.
	 */
	protected void setPreference() {
		mParams.clear();
	}

	/**
	 * Set command server URL here,
	 *
	 * @param serverUrl
	 */
	public void setServerUrl( String serverUrl ) {
		mServerUrl = serverUrl;
	}
}
