/*
 * Runs one HTTP GET or POST at a time through the Apache client, stores a 200 body in a
 * timestamped temporary file, converts that body to UTF-8 and reports a status code. execute looks
 * up saved credentials, shows a progress dialog and builds the connection parameters. It then runs
 * doExecute on a new thread when a caller handler exists, or inline otherwise. doExecute follows
 * redirects itself, saves the body and always posts ID_HTTPCLIENT_FINISHED to onMessageHandler,
 * which handles a 401 with a credential prompt that re-enters execute, or ends the cycle through
 * notifyCaller. The steps share state through instance fields such as mURL, mStatusCode and
 * mContentFileName, and downloadFile is a separate synchronous HttpURLConnection path.
 */
package com.talvetra.rssreader.library.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.type.AuthInfoType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class MyHttpClient
{
	/**
	 * Bundle keys for messages: KEY_HTTP_RESULT carries the status both on the internal handler
	 * and to the caller, KEY_FILENAME and KEY_AUTH_INSERT go only to the caller, and the AUTH_
	 * result, username and password keys carry the credential dialog's answer.
	 */
	public static final String KEY_AUTH_TAG = "AUTH_Tag";
	public static final String KEY_FILENAME = "FileName";
	public static final String KEY_HTTP_CONTENT = "HTTP_Content";
	public static final String KEY_HTTP_RESULT = "HTTP_Result";
	public static final String KEY_AUTH_INSERT = "AUTH_Insert";
	public static final String KEY_AUTH_RESULT = "AUTH_Result";
	public static final String KEY_AUTH_USERNAME = "AUTH_Username";
	public static final String KEY_AUTH_PASSWORD = "AUTH_Password";
	/**
	 * Negative codes are set by this class in place of an HTTP status: an unparsable URL or a
	 * failed request while a network is connected, no connected network, a cancel through abort(),
	 * and a failure while storing a 200 body.
	 */
	public static final int SC_URL_ERROR = -1;
	public static final int SC_NETWORK_ERROR = -2;
	public static final int SC_USER_ABORT = -3;
	public static final int SC_UNKNOWN_ERROR = -9;
	public static final int ID_HTTPCLIENT_START = 1001;
	public static final int ID_HTTPCLIENT_FINISHED = 1002;
	public static final int ID_AUTHINFO_FINISHED = 1003;
	private static final int METHOD_GET = 1;
	private static final int METHOD_POST = 2;
	/**
	 * Last result. execute seeds it with SC_NETWORK_ERROR, so in threaded mode execute returns
	 * whatever value is current right after starting the thread, normally that seed, and the real
	 * code arrives later by message.
	 */
	private int mStatusCode;
	/**
	 * Set by abort() and reset by each execute; doExecute's outer catch reads it to report
	 * SC_USER_ABORT instead of a network or URL error.
	 */
	private boolean mAbort;
	private int mMethod;
	/**
	 * URL as given on the first attempt. It is kept across credential retries because mURL is
	 * rewritten by encoding and redirects, and it is the tag under which typed credentials are
	 * saved.
	 */
	private String mOrgURL;
	private String mURL;
	/**
	 * A channel id of -1 means no channel, so credential lookup and saving go by URL only.
	 */
	private int mChannelType;
	private int mChannelId;
	private String mUserAgent = "talveTra";
	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * Path of the stored body. It is set only for a 200 response and set back to null when storing
	 * fails.
	 */
	private String mContentFileName;
	/**
	 * Kept as fields so abort() can cancel the request in flight from another thread.
	 */
	private HttpGet mHttpGet;
	private HttpPost mHttpPost;
	/**
	 * Counts credential prompts after a 401. Any value above zero makes execute use the typed
	 * mUsername and mPassword instead of a stored lookup, and notifyCaller resets it to 0.
	 */
	private int mRetryCount = 0;
	/**
	 * True once the user has typed credentials. The next result other than 401 saves them, and
	 * notifyCaller forwards the flag as KEY_AUTH_INSERT and then clears it.
	 */
	private boolean mInputHttpAuth = false;
	private String mUsername;
	private String mPassword;
	/**
	 * True when this class creates and dismisses its own dialog. False when the caller passed one,
	 * which execute only retitles and which is never dismissed here.
	 */
	private boolean mCreateProgressDialog;
	private ProgressDialog mProgressDialog = null;
	/**
	 * For POST these become the form-encoded body; for GET they are joined as name=value& pairs
	 * into a single header named mHeaderName. They persist across requests until clearParam.
	 */
	private List<NameValuePair> mParams = null;
	/**
	 * Milliseconds, copied into fresh client parameters on every execute, so setter changes apply
	 * from the next request.
	 */
	private int mConnectionTimeout = 5000;
	private int mSoTimeout = 30000;
	private String mHeaderName = "";
	private boolean mIgnoreHttpAuth = false;
	/**
	 * Charset found for the last stored body. It is reset to UTF-8 for each 200 response before
	 * detection.
	 */
	private String mCharSet = "UTF-8";
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs this object. Messages posted from the worker thread are therefore handled
	 * there, which is where the dialogs are closed and shown.
	 */
	Handler onMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			switch (msg.what)
			{
			case ID_HTTPCLIENT_FINISHED:
				if (mCreateProgressDialog)
					closeProgressDialog();
				mStatusCode = bundle.getInt(KEY_HTTP_RESULT);
				// A 401 opens the credential prompt and breaks without notifying the caller, who
				// hears only after the retry ends or the prompt is cancelled. When mIgnoreHttpAuth
				// is set, the 401 falls through to notifyCaller like any other status.
				if (mStatusCode == HttpStatus.SC_UNAUTHORIZED)
				{
					if (!mIgnoreHttpAuth)
					{
						mRetryCount++;
						inputAuthInfoDialog();
						break;
					}
				} else
				{
					// For any status other than 401, credentials typed in this cycle are saved
					// under the original URL.
					if (mInputHttpAuth)
					{
						AuthInfo authInfo = new AuthInfo();
						authInfo.setType(AuthInfoType.AT_WEB);
						authInfo.setTag(mOrgURL);
						authInfo.setUsername(mUsername);
						authInfo.setPassword(mPassword);
						// The channel link is stored only when the request named a channel.
						if (mChannelId != -1)
						{
							authInfo.setChannelId(mChannelId);
							authInfo.setChannelType(mChannelType);
						}
						AuthManager.getInstance().addSingleAuthInfoAction(authInfo);
					}
				}
				notifyCaller();
				break;
			case ID_AUTHINFO_FINISHED:
				// OK retries the same method against the current mURL, which may already carry
				// redirects and encoding. mRetryCount is above zero by then, so execute uses these
				// credentials. Cancel reports the 401 to the caller.
				if (bundle.getBoolean(KEY_AUTH_RESULT))
				{
					mInputHttpAuth = true;
					mUsername = bundle.getString(KEY_AUTH_USERNAME);
					mPassword = bundle.getString(KEY_AUTH_PASSWORD);
					execute(mMethod, mURL, mChannelType, mChannelId);
				} else
				{
					notifyCaller();
				}
				break;
			}
		}

	};

	/**
	 * Without a context no dialog or prompt is shown, and doExecute's connectivity check fails
	 * into its inner catch, so request exceptions report SC_NETWORK_ERROR. Without a handler
	 * execute runs inline.
	 */
	public MyHttpClient()
	{

	}

	public MyHttpClient(Context context)
	{
		mContext = context;
		mCreateProgressDialog = true;
		// These are process-wide system properties (10000 ms), not settings of this instance.
		System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
		System.setProperty("sun.net.client.defaultReadTimeout", "10000");
	}

	public MyHttpClient(Context context, Handler h)
	{
		mContext = context;
		mHandler = h;
		mCreateProgressDialog = true;
		System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
		System.setProperty("sun.net.client.defaultReadTimeout", "10000");
	}

	/**
	 * The given dialog must be non-null whenever context is non-null, because execute calls its
	 * setters without a check.
	 */
	public MyHttpClient(Context context, Handler h, ProgressDialog pd)
	{
		mContext = context;
		mHandler = h;
		mProgressDialog = pd;
		mCreateProgressDialog = false;
		System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
		System.setProperty("sun.net.client.defaultReadTimeout", "10000");
	}

	/**
	 * Nulling the field makes the next execute build a fresh dialog.
	 */
	private void closeProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Runs one request cycle, either on the worker thread or on the caller's thread. Spaces become
	 * %20 before the URL is parsed, and credentials are scoped to the URL's host and port, where a
	 * missing port gives -1, which AuthScope treats as any port. Whatever happens, the finally
	 * block shuts the client down and posts the status to onMessageHandler.
	 */
	private void doExecute(final int method, final boolean useAuth, final HttpParams params)
	{
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		try
		{
			boolean urik = true;
			mURL = mURL.replace(" ", "%20");
			try
			{
				URL authURL = new URL(mURL);
				if (useAuth)
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(authURL.getHost(), authURL.getPort()), new UsernamePasswordCredentials(mUsername, mPassword));
			} catch (Exception e)
			{
				mStatusCode = SC_URL_ERROR;
				// Skipping the loop leaves SC_URL_ERROR as the result.
				urik = false;
			}
			// execute turns off automatic redirects, so 301 and 302 are followed here. Each pass
			// re-encodes mURL and builds a new request, and the 21st redirect breaks out with the
			// 3xx code as the result.
			int redirectCount = 0;
			while (urik)
			{
				final HttpResponse response;
				if (method == METHOD_GET)
				{
					mURL = URLencoding(mURL);
					mHttpGet = new HttpGet(mURL);

					if ((this.mParams != null) && (this.mParams.size() > 0))
					{
						StringBuilder sb = new StringBuilder();
						for (NameValuePair param : this.mParams)
						{
							sb.append(param.getName()).append("=").append(param.getValue()).append("&");
						}
						mHttpGet.addHeader(mHeaderName, sb.toString());
					}
					response = httpClient.execute(mHttpGet);
				} else
				{
					mURL = URLencoding(mURL);
					mHttpPost = new HttpPost(mURL);
					// With no params the POST still carries an empty form entity.
					final UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(mParams != null ? mParams
							: new ArrayList<NameValuePair>(), "ISO-8859-1");
					mHttpPost.setEntity(p_entity);
					response = httpClient.execute(mHttpPost);
				}
				mStatusCode = response.getStatusLine().getStatusCode();
				if ((mStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) || (mStatusCode == HttpStatus.SC_MOVED_PERMANENTLY))
				{
					if (++redirectCount > 20)
						break;
					// A 3xx without a Location header makes getFirstHeader return null, and the
					// call throws into the outer catch.
					String location = response.getFirstHeader("Location").getValue().replace(" ", "%20");
					try
					{
						new URL(location);
						mURL = location;
					} catch (Exception e)
					{
						// Relative redirect: resolve it against the current URL
						URL url = new URL(mURL);
						if (location.startsWith("/"))
							mURL = String.format("%s://%s%s", url.getProtocol(), url.getAuthority(), location);
						else
							mURL = mURL.substring(0, mURL.lastIndexOf("/") + 1) + location;
					}
					continue;
				}
				// Only a 200 response is stored; any other status falls to the break below with
				// mContentFileName untouched.
				if (mStatusCode == HttpStatus.SC_OK)
				{
					try
					{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						// The yyyyMMddHHmmssSSS timestamp gives a name that differs for requests
						// made in different milliseconds.
						mContentFileName = String.format("%s/%s.tmp", RegData.getInstance().getTempPath(), sdf.format(Calendar.getInstance().getTime()));
						File f = new File(RegData.getInstance().getTempPath());
						if (!f.exists())
						{
							f.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(new File(mContentFileName));
						try
						{
							response.getEntity().writeTo(fos);
							fos.flush();
						} finally
						{
							fos.close();
						}
						String decodeFileName = null;
						boolean isDecompressed = false;
						// The decoded copy is written beside the raw file. Decoding errors are
						// swallowed and leave isDecompressed false, so the raw file is kept and
						// the partial copy is deleted below.
						if (response.getEntity().getContentEncoding() != null)
						{
							String s = response.getEntity().getContentEncoding().getValue();
							if ("gzip".equalsIgnoreCase(s))
							{
								decodeFileName = mContentFileName + ".gzip";
								GZIPInputStream gis = null;
								FileOutputStream fout = null;
								try
								{
									gis = new GZIPInputStream(new FileInputStream(mContentFileName));
									fout = new FileOutputStream(decodeFileName);
									byte[] buffer = new byte[1024];
									int len;
									while ((len = gis.read(buffer)) > 0)
									{
										fout.write(buffer, 0, len);
									}
									isDecompressed = true;
								} catch (Exception ex)
								{
								} finally
								{
									if (gis != null)
										gis.close();
									if (fout != null)
										fout.close();
								}
							} else if ("compress".equalsIgnoreCase(s))
							{
								decodeFileName = mContentFileName + ".zip";
								ZipInputStream zis = null;
								FileOutputStream fout = null;
								try
								{
									zis = new ZipInputStream(new FileInputStream(mContentFileName));
									fout = new FileOutputStream(decodeFileName);
									byte[] buffer = new byte[1024];
									int len;
									// Only the first archive entry is copied; an archive with no
									// entry leaves isDecompressed false.
									boolean hasEntry = zis.getNextEntry() != null;
									while (hasEntry && (len = zis.read(buffer)) > 0)
									{
										fout.write(buffer, 0, len);
									}
									isDecompressed = hasEntry;
								} catch (Exception ex)
								{
								} finally
								{
									if (zis != null)
										zis.close();
									if (fout != null)
										fout.close();
								}
							}
						}
						// The raw file is removed and the decoded copy renamed into its place, so
						// the steps below and callers see a single file at mContentFileName.
						if (isDecompressed)
						{
							new File(mContentFileName).delete();
							File decodeFile = new File(decodeFileName);
							File contentFile = new File(mContentFileName);
							decodeFile.renameTo(contentFile);
						} else
						{
							if (decodeFileName != null)
								new File(decodeFileName).delete();
						}
						mCharSet = "UTF-8";
						if (EntityUtils.getContentCharSet(response.getEntity()) == null)
						{
							// No charset in the response header: look for a declaration in the first 4 KB
							File contentFile = new File(mContentFileName);
							FileInputStream fis = new FileInputStream(contentFile);
							long len = contentFile.length();
							if (len > 4096)
								len = 4096;
							byte[] buf = new byte[(int) len];
							int offset = 0;
							// read may return fewer bytes than asked, so this loop fills the
							// buffer or stops at end of file.
							while (offset < buf.length)
							{
								int r = fis.read(buf, offset, buf.length - offset);
								if (r < 0)
									break;
								offset += r;
							}
							fis.close();
							String content = new String(buf, "UTF-8");
							String tag = "";
							// A charset from the response header wins. Otherwise the text is
							// searched for encoding="…", then encoding='…', then charset=… up to
							// the next double quote. For example, encoding="Shift_JIS" gives 10
							// characters past the match start and yields Shift_JIS. A page
							// containing content="text/html; charset=EUC-JP" yields EUC-JP. If
							// nothing matches, mCharSet stays UTF-8.
							int tmpPos1 = content.indexOf("encoding=\"");
							if (tmpPos1 != -1)
							{
								tmpPos1 = tmpPos1 + 10;
								int tmpPos2 = content.indexOf('\"', tmpPos1);
								if (tmpPos2 != -1)
								{
									tag = content.substring(tmpPos1, tmpPos2);
									mCharSet = tag;
								}
							} else
							{
								tmpPos1 = content.indexOf("encoding='");
								if (tmpPos1 != -1)
								{
									tmpPos1 = tmpPos1 + 10;
									int tmpPos2 = content.indexOf('\'', tmpPos1);
									if (tmpPos2 != -1)
									{
										tag = content.substring(tmpPos1, tmpPos2);
										mCharSet = tag;
									}
								}
							}
							if (tag.length() == 0)
							{
								tmpPos1 = content.indexOf("charset=");
								if (tmpPos1 != -1)
								{
									tmpPos1 = tmpPos1 + 8;
									int tmpPos2 = content.indexOf('\"', tmpPos1);
									if (tmpPos2 != -1)
									{
										tag = content.substring(tmpPos1, tmpPos2);
										mCharSet = tag;
									}
								}
							}
						} else
							mCharSet = EntityUtils.getContentCharSet(response.getEntity());
						// A non-UTF-8 body is renamed to .old, decoded line by line with mCharSet,
						// and written back under the original name. FileWriter and getBytes both
						// use the platform default charset, and newLine ends each line with the
						// system line separator. An unknown charset name throws, which lands in
						// the catch below.
						if ((mCharSet.length() != 0) && (!mCharSet.equalsIgnoreCase("UTF-8")))
						{
							String oldName = mContentFileName + ".old";
							new File(mContentFileName).renameTo(new File(oldName));

							BufferedInputStream bf_ops = new BufferedInputStream(
									new FileInputStream(oldName));
							BufferedReader br = null;
							BufferedWriter bw = null;
							try
							{
								br = new BufferedReader(new InputStreamReader(bf_ops, mCharSet));
								bw = new BufferedWriter(new FileWriter(mContentFileName));
								while (true)
								{
									String buffer = br.readLine();
									if (buffer == null)
										break;
									bw.write(new String(buffer.getBytes(), "UTF-8"));
									bw.newLine();
								}
								bw.flush();
							} finally
							{
								try
								{
									if (bw != null)
										bw.close();
								} finally
								{
									if (br != null)
										br.close();
									else
										bf_ops.close();
								}
							}
							new File(oldName).delete();
						}
					} catch (Exception ee)
					{
						// Any storage failure removes both the body and the .old file and reports
						// SC_UNKNOWN_ERROR even though the server answered 200.
						if (mContentFileName != null)
						{
							new File(mContentFileName).delete();
							new File(mContentFileName + ".old").delete();
						}
						mContentFileName = null;
						mStatusCode = SC_UNKNOWN_ERROR;
					}
				}
				break;
			}
		} catch (Exception e)
		{
			// Request exceptions such as timeouts or an unknown host are sorted here. An abort
			// gives SC_USER_ABORT. Otherwise a connected network gives SC_URL_ERROR, and no
			// network or a failed check gives SC_NETWORK_ERROR.
			if (!mAbort)
			{
				try
				{
					ConnectivityManager connectionManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
					if ((networkInfo != null) && networkInfo.isConnected())
						mStatusCode = SC_URL_ERROR;
					else
						mStatusCode = SC_NETWORK_ERROR;
				} catch (Exception ee)
				{
					mStatusCode = SC_NETWORK_ERROR;
				}
			} else
			{
				mStatusCode = SC_USER_ABORT;
			}
		} finally
		{
			// Posting from finally guarantees the internal handler sees every cycle, including
			// failures.
			httpClient.getConnectionManager().closeExpiredConnections();
			httpClient.getConnectionManager().shutdown();
			Message msg = null;
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_HTTP_RESULT, mStatusCode);
			msg = onMessageHandler.obtainMessage(ID_HTTPCLIENT_FINISHED);
			msg.setData(bundle);
			onMessageHandler.sendMessage(msg);
		}
	}

	/**
	 * Starts a request cycle. It records the request in fields that doExecute and the retry path
	 * reuse, resolves credentials, shows the dialog and picks threaded or inline execution.
	 */
	private int execute(int method, String url, int channelType, int channelId)
	{
		mURL = url;
		mChannelType = channelType;
		mChannelId = channelId;
		mMethod = method;
		mAbort = false;
		boolean authRequired = false;
		// On a first attempt, stored credentials are looked up by channel, or by URL when no
		// channel is given (-1). On a retry, the typed credentials are always used.
		if (mRetryCount == 0)
		{
			mOrgURL = url;
			// With no channel and a null URL, the lookup is skipped and no credentials are used.
			if ((mChannelId != -1) || (mURL != null))
			{
				AuthInfo authInfo = new AuthInfo();
				if (mChannelId == -1)
				{
					authInfo.setTag(mURL);
					authInfo.setId(-1);
				} else
				{
					authInfo.setChannelType(mChannelType);
					authInfo.setChannelId(mChannelId);
				}
				if (AuthManager.getInstance().loadSingleAuthInfoAction(authInfo))
				{
					authRequired = true;
					mUsername = authInfo.getUsername();
					mPassword = authInfo.getPassword();
				}
			}
		} else
			authRequired = true;
		// The progress message differs when credentials will be sent.
		if (mContext != null)
		{
			String titleString = mContext.getString(R.string.IDS_PROCESS);
			String messageString = null;
			if (authRequired)
				messageString = mContext.getString(R.string.IDS_PROCESS_NETWORK_WITH_AUTH);
			else
				messageString = mContext.getString(R.string.IDS_PROCESS_NETWORK);
			// Open Progress bar
			if (mCreateProgressDialog)
			{
				if (mProgressDialog == null)
				{
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setTitle(titleString);
					mProgressDialog.setMessage(messageString);
				}
				mProgressDialog.show();
			} else
			{
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle(titleString);
				mProgressDialog.setMessage(messageString);
			}
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, mConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, mSoTimeout);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setUserAgent(params, mUserAgent);
		// Automatic redirects are turned off so that doExecute's loop sees each 3xx.
		HttpClientParams.setRedirecting(params, false);
		mStatusCode = SC_NETWORK_ERROR;
		// With a caller handler the request runs on a new thread and the result arrives as a
		// message. Without one it runs inline, so the returned code is final, though the handler's
		// follow-up still runs later on its own thread.
		if (mHandler != null)
		{
			final boolean useAuth = authRequired;
			new Thread()
			{
				@Override
				public void run()
				{
					doExecute(method, useAuth, params);
				}
			}.start();
		} else
		{
			doExecute(method, authRequired, params);
		}
		return mStatusCode;
	}

	/**
	 * Shows a non-cancelable username and password prompt. OK sends the trimmed values and Cancel
	 * sends a false result, both as ID_AUTHINFO_FINISHED. If building or showing the dialog
	 * throws, the caller is notified with the current status.
	 */
	private void inputAuthInfoDialog()
	{
		if (mContext != null)
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
				final View alertDialogView = LayoutInflater.from(this.mContext).inflate(R.layout.network_http_auth, null);
				String title = this.mContext.getString(R.string.IDS_NETWORK_HTTP_AUTH);
				builder.setCancelable(false);
				builder.setView(alertDialogView);
				builder.setTitle(title);
				builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						EditText ed1, ed2;
						ed1 = (EditText) alertDialogView.findViewById(R.id.EditText_Username);
						ed2 = (EditText) alertDialogView.findViewById(R.id.EditText_Password);
						Message msg = null;
						Bundle bundle = new Bundle();
						bundle.putBoolean(KEY_AUTH_RESULT, true);
						bundle.putString(KEY_AUTH_USERNAME, ed1.getText().toString().trim());
						bundle.putString(KEY_AUTH_PASSWORD, ed2.getText().toString().trim());
						msg = onMessageHandler.obtainMessage(ID_AUTHINFO_FINISHED);
						msg.setData(bundle);
						onMessageHandler.sendMessage(msg);
					}
				}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Message msg = null;
						Bundle bundle = new Bundle();
						bundle.putBoolean(KEY_AUTH_RESULT, false);
						msg = onMessageHandler.obtainMessage(ID_AUTHINFO_FINISHED);
						msg.setData(bundle);
						onMessageHandler.sendMessage(msg);
					}
				}).show();
			} catch (Exception e)
			{
				notifyCaller();
			}
		}
	}

	/**
	 * Ends a cycle by forwarding the status, the typed-credentials flag and the file name, then
	 * clears the retry state. Without a caller handler nothing is sent and callers read the
	 * getters instead.
	 */
	private void notifyCaller()
	{
		mRetryCount = 0;
		if (mHandler != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_HTTP_RESULT, mStatusCode);
			bundle.putBoolean(KEY_AUTH_INSERT, mInputHttpAuth);
			bundle.putString(KEY_FILENAME, mContentFileName);
			Message msg = mHandler.obtainMessage(ID_HTTPCLIENT_FINISHED);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		mInputHttpAuth = false;
	}

	public String URLencoding(String url) throws UnsupportedEncodingException
	{
		if (url == null)
			return "";
		String newStr;

		if (url.getBytes().length > url.length())
		{
			String tmpStr = URLEncoder.encode(url, "utf-8");
			Map<String, String> d = new HashMap<String, String>();
			d.put("%2F", "/");
			d.put("%3A", ":");
			d.put("%3F", "?");
			d.put("%3D", "=");
			d.put("%26", "&");

			Set<String> keySet = d.keySet();
			Iterator<String> keyIterator = keySet.iterator();
			while (keyIterator.hasNext())
			{
				String key = keyIterator.next();
				tmpStr = tmpStr.replaceAll(key, d.get(key));
			}
			// %25 is restored last, so an existing escape such as %2F or %20 returns unchanged
			// instead of turning into a slash or a space.
			tmpStr = tmpStr.replace("%25", "%");
			newStr = tmpStr;
		} else
		{
			newStr = url;
		}

		return newStr;
	}

	/**
	 * Cancels the live request of the current method, which makes doExecute report SC_USER_ABORT.
	 * Before any request object exists it does nothing and leaves mAbort unset.
	 */
	public void abort()
	{
		if (mMethod == METHOD_GET)
		{
			if (mHttpGet != null)
			{
				mAbort = true;
				if (!mHttpGet.isAborted())
					mHttpGet.abort();
			}
		} else
		{
			if (mHttpPost != null)
			{
				mAbort = true;
				if (!mHttpPost.isAborted())
					mHttpPost.abort();
			}
		}
	}

	public void addParam(String name, String value)
	{
		if (mParams == null)
		{
			mParams = new ArrayList<NameValuePair>();
		}
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void clearParam()
	{
		if (mParams != null)
		{
			mParams.clear();
		}
	}

	/**
	 * Returns true only when the file existed and was deleted. A null name, a missing file or an
	 * error gives false, and mContentFileName is left as it was.
	 */
	public boolean deleteContentFile()
	{
		try
		{
			if (mContentFileName != null)
			{
				File f = new File(mContentFileName);
				if (f.exists())
					return f.delete();
			}
		} catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Synchronous download with no credentials, dialog or message. A full copy gives 200 and any
	 * exception gives 417. When the output file was opened, an empty result is deleted and
	 * reported as 404, overriding either code.
	 */
	public int downloadFile(String url, String filename)
	{
		mURL = url;
		HttpURLConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		try
		{

			con = (HttpURLConnection) new URL(mURL).openConnection();
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			is = new BufferedInputStream(con.getInputStream());
			os = new BufferedOutputStream(new FileOutputStream(filename));
			int i;
			while ((i = is.read()) != -1)
			{
				os.write(i);
			}

			mStatusCode = HttpStatus.SC_OK;
		} catch (Exception e)
		{

			mStatusCode = HttpStatus.SC_EXPECTATION_FAILED;

		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
				}
			}
			if (os != null)
			{
				try
				{
					os.flush();
					os.close();
					File f = new File(filename);
					if (f.length() == 0)
					{
						f.delete();
						mStatusCode = HttpStatus.SC_NOT_FOUND;
					}
				} catch (IOException e)
				{
				}
			}
		}
		return mStatusCode;
	}

	/**
	 * Uses the URL from setURL or the last request, with no channel.
	 */
	public int get()
	{
		return execute(METHOD_GET, mURL, -1, -1);
	}

	public int get(String url)
	{
		return execute(METHOD_GET, url, -1, -1);
	}

	public int get(String url, int channelType, int channelId)
	{
		return execute(METHOD_GET, url, channelType, channelId);
	}

	/**
	 * Reports the detected source charset, even though a stored body that was not UTF-8 has
	 * already been rewritten.
	 */
	public String getCharSet()
	{
		if ((mCharSet != null) && (mCharSet.length() != 0))
			return mCharSet;
		return "UTF-8";
	}

	public int getConnectionTimeout()
	{
		return mConnectionTimeout;
	}

	public String getContent()
	{
		return getContent(0);
	}

	/**
	 * A length of 0 reads the whole file line by line, adding "\n" after each line. A non-zero
	 * length reads 4096-character chunks and stops once at least that many characters are collected, so
	 * the result may be longer. Any error gives "".
	 */
	public String getContent(int length)
	{
		// InputStreamReader here uses the platform default charset.
		int is_len;
		char buffer[];
		StringBuffer sb;
		if (mContentFileName == null)
			return "";
		try
		{
			sb = new StringBuffer();
			InputStream ips = new BufferedInputStream(new FileInputStream(mContentFileName));
			if (length == 0)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
				while (true)
				{
					String line = reader.readLine();
					if (line == null)
						break;
					sb.append(line).append("\n");
					if ((length != 0) && (sb.length() >= length))
						break;
				}
			} else
			{
				buffer = new char[4096];
				InputStreamReader chunkReader = new InputStreamReader(ips);
				while ((is_len = chunkReader.read(buffer)) > 0)
				{
					sb.append(buffer, 0, is_len);
					if ((length != 0) && (sb.length() >= length))
						break;
				}
			}
			ips.close();
			return sb.toString();
		} catch (Exception e)
		{
		}
		return "";
	}

	public String getContentFileName()
	{
		return mContentFileName;
	}

	public String getHeaderName()
	{
		return mHeaderName;
	}

	public String getHost()
	{
		String newURL = null;
		try
		{
			URL url = new URL(mURL);
			newURL = url.getProtocol() + "://" + url.getHost();
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return newURL;
	}

	public boolean getIgnoreHttpAuth()
	{
		return mIgnoreHttpAuth;
	}

	public int getSoTimeout()
	{
		return mSoTimeout;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public String getStatusCodeStr()
	{
		return String.valueOf(mStatusCode);
	}

	/**
	 * After a request this is the final URL, including encoding and any redirects followed.
	 */
	public String getURL()
	{
		return mURL;
	}

	public String getUserAgent()
	{
		return mUserAgent;
	}

	public int post()
	{
		return execute(METHOD_POST, mURL, -1, -1);
	}

	public int post(String url)
	{
		return execute(METHOD_POST, url, -1, -1);
	}

	public void setConnectionTimeout(int ConnectionTimeout)
	{
		if (mConnectionTimeout != ConnectionTimeout)
			mConnectionTimeout = ConnectionTimeout;
	}

	public void setHeaderName(String HeaderName)
	{
		if (!mHeaderName.equals(HeaderName))
			mHeaderName = HeaderName;
	}

	public void setIgnoreHttpAuth(boolean Flag)
	{
		if (mIgnoreHttpAuth != Flag)
			mIgnoreHttpAuth = Flag;
	}

	public void setSoTimeout(int SoTimeout)
	{
		if (mSoTimeout != SoTimeout)
			mSoTimeout = SoTimeout;
	}

	/**
	 * Sets the URL used by the no-argument get and post.
	 */
	public void setURL(String url)
	{
		mURL = url;
	}

	public void setUserAgent(String userAgent)
	{
		if ((mUserAgent == null) || (!mUserAgent.equals(userAgent)))
			mUserAgent = userAgent;
	}

}
