/*
 * Fetches a URL with Apache HttpClient over GET or POST, follows 301/302 redirects itself, and
 * saves a 200 response body to a temp file named by the current time, which getContent later reads
 * back. Before the first attempt, execute looks up stored credentials through AuthManager and
 * doExecute attaches them for the request host. After saving, doExecute unpacks a gzip or compress
 * body, finds the charset from the response header or from a declaration in the first 4096 bytes,
 * and rewrites a non-UTF-8 file. Callers set the URL, params, timeouts and user agent, call get,
 * post or downloadFile, then read the status, content and charset, and delete the file. All
 * per-request state lives in instance fields that these methods share.
 */
package com.talvetra.library.threadpool.utility;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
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
	public static final String	KEY_AUTH_USERNAME	= "AUTH_Username";
	public static final String	KEY_AUTH_PASSWORD	= "AUTH_Password";
	public static final String	KEY_AUTH_RESULT		= "AUTH_Result";
	public static final String	KEY_AUTH_TAG		= "AUTH_Tag";
	public static final String	KEY_AUTH_INSERT		= "AUTH_Insert";
	public static final String	KEY_HTTP_CONTENT	= "HTTP_Content";
	public static final String	KEY_HTTP_RESULT		= "HTTP_Result";
	public static final String	KEY_FILENAME		= "FileName";

	/**
	 * Negative pseudo-status codes, kept apart from real HTTP statuses, which are positive.
	 */
	public final static int		SC_NETWORK_ERROR	= -2;
	public final static int		SC_URL_ERROR		= -1;
	public final static int		SC_USER_ABORT		= -3;
	public final static int		ID_HTTPCLIENT_START	= 1001;
	public final static int		ID_HTTPCLIENT_FINISHED	= 1002;
	public final static int		ID_AUTHINFO_FINISHED	= 1003;

	/**
	 * Any mMethod value other than METHOD_GET takes the POST branch in both doExecute and abort.
	 */
	private final static int	METHOD_GET			= 1;
	private final static int	METHOD_POST			= 2;

	/**
	 * Reset to UTF-8 on each 200 response, then replaced by the detected charset.
	 */
	private String				mCharSet			= "UTF-8";
	private String				mUserAgent			= "talveTra";
	/**
	 * Zero marks a first attempt, so execute looks up stored credentials; any other value reuses
	 * mUsername and mPassword.
	 */
	private int					mRetryCount			= 0;
	/**
	 * Holds an HTTP status or one of the SC_ codes; downloadFile also writes 200, 417 or 404 here.
	 */
	private int					mStatusCode;
	private boolean				mInputHttpAuth		= false;
	private String				mUsername;
	private String				mPassword;
	/**
	 * The URL as passed on a first attempt, before doExecute rewrites mURL.
	 */
	private String				mOrgURL;
	/**
	 * doExecute rewrites this with %20 escaping, URLencoding and redirect targets, so after a
	 * request it holds the final URL.
	 */
	private String				mURL;
	private HttpGet				mHttpGet;
	private HttpPost			mHttpPost;
	/**
	 * Created on the first addParam call; null means no params. POST sends these as a form body
	 * and GET sends them in one header.
	 */
	private List<NameValuePair>	mParams				= null;
	/**
	 * Both timeouts are in milliseconds and are copied into the HttpParams on every execute call.
	 */
	private int					mConnectionTimeout	= 5000;
	private int					mSoTimeout			= 30000;
	private boolean				mCreateProgressDialog;
	private String				mContent;
	private int					mMethod;
	/**
	 * Path of the temp file with the last 200 body; null when saving or conversion failed. It
	 * keeps its old value after a response that is not 200.
	 */
	private String				mContentFileName;
	/**
	 * Name of the header that carries GET params; empty until setHeaderName is called.
	 */
	private String				mHeaderName			= "";
	private boolean				mIgnoreHttpAuth		= false;
	private boolean				mAbort;
	private int					mChannelId;
	private int					mChannelType;

	/**
	 * Loops until a status that is not a redirect: each pass builds a fresh GET or POST for mURL,
	 * runs it, then either follows a 301/302 Location or stops. On 200 the body is saved, decoded
	 * and converted, and failures there set mContentFileName to null instead of throwing, while
	 * request errors propagate to the caller.
	 */
	@SuppressWarnings("deprecation")
	private void doExecute(int iMethod, boolean bAuthInfo, HttpParams params) throws Exception
	{
		boolean bIgnoreHttp = false;

		DefaultHttpClient httpclient = new DefaultHttpClient(params);

		try
		{
			mURL = mURL.replace(" ", "%20");

			// malformed url 에러처리
			URL authUrl = null;
			// A malformed URL skips the request loop entirely and leaves SC_URL_ERROR as the
			// result.
			try
			{
				authUrl = new URL(mURL);
			}
			catch (Exception e)
			{
				bIgnoreHttp = true;
				mStatusCode = SC_URL_ERROR;
			}

			if (bAuthInfo && authUrl != null)
			{
				// URL.getPort returns -1 when the URL has no explicit port, and AuthScope treats
				// -1 as any port on that host.
				httpclient.getCredentialsProvider().setCredentials(new AuthScope(authUrl.getHost(), authUrl.getPort()),
						new UsernamePasswordCredentials(mUsername, mPassword));
			}

			// Counts followed redirects across passes of the loop.
			int redirectCount = 0;
			while (bIgnoreHttp == false)
			{
				HttpResponse response = null;
				if (iMethod == METHOD_GET)
				{
					// Encoding runs on every pass, so redirect targets are encoded as well.
					mURL = URLencoding(mURL);
					mHttpGet = new HttpGet(mURL);

					if (mParams != null && mParams.size() > 0)
					{
						StringBuilder sb = new StringBuilder();
						for (NameValuePair param : mParams)
						{
							// For params a=1 and b=2 the header value is "a=1&b=2&", with a
							// trailing ampersand.
							sb.append(param.getName()).append("=").append(param.getValue()).append("&");
						}

						mHttpGet.addHeader(mHeaderName, sb.toString());
					}

					response = httpclient.execute(mHttpGet);
				}
				else
				{
					mURL = URLencoding(mURL);
					mHttpPost = new HttpPost(mURL);

					// A body is always set; with no params it is an empty form.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mParams != null ? mParams
							: new ArrayList<NameValuePair>(), "ISO-8859-1");

					mHttpPost.setEntity(entity);
					response = httpclient.execute(mHttpPost);
				}

				mStatusCode = response.getStatusLine().getStatusCode();

				if (mStatusCode == 301 || mStatusCode == 302)
				{
					// The pre-increment lets redirects 1 through 20 through, and the 21st throws
					// IOException.
					if (++redirectCount > 20)
						throw new IOException("too many redirects");
					Header header = response.getFirstHeader("Location");
					String newLocation = header.getValue().replace(" ", "%20");
					// new URL succeeds only for an absolute location; a relative one throws and is
					// resolved against mURL in the catch.
					try // absolute url
					{
						new URL(newLocation);
						mURL = newLocation;
					}
					catch (Exception e)
					{
						// relative url
						URL oldUrl = new URL(mURL);
						if (newLocation.startsWith("/"))
						{
							String host = oldUrl.getAuthority();

							// A rooted path keeps only the protocol, host and port of the current URL.
							mURL = String.format("%s://%s%s", oldUrl.getProtocol(), host, newLocation);
						}
						else
						{
							int inx = mURL.lastIndexOf("/");
							mURL = mURL.substring(0, inx + 1) + newLocation;
						}
					}
				}
				else if (mStatusCode == 200)
				{
					bIgnoreHttp = true;

					try
					{
						// 읽어낸 데이터를 파일로 저장한다.
						SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");

						// The name is the current time to the millisecond with a .tmp suffix,
						// inside the temp directory from RegData.
						mContentFileName = String.format("%s/%s.tmp", RegData.getInstance().getTempPath(), f.format(Calendar
								.getInstance().getTime()));

						File dir = new File(RegData.getInstance().getTempPath());
						if (dir.exists() == false)
						{
							// Creates the temp directory and any missing parents before the file
							// is opened.
							dir.mkdirs();
						}

						FileOutputStream fostream = new FileOutputStream(new File(mContentFileName));
						try
						{
							// The raw body is written first; the decoding and charset steps below
							// work on this file.
							response.getEntity().writeTo(fostream);
							fostream.flush();
						}
						finally
						{
							fostream.close();
						}

						String decodedFileName = null;
						boolean bContentEncoding = false;
						GZIPInputStream zipin = null;
						FileOutputStream zipout = null;
						// Only gzip and compress encodings are unpacked; any other encoding leaves
						// the stored bytes as they are.
						if (response.getEntity().getContentEncoding() != null)
						{
							// gzip, compress 등으로 전달된 스트림을 풀는다.
							String compressMethod = response.getEntity().getContentEncoding().getValue();
							if ("gzip".equalsIgnoreCase(compressMethod))
							{
								decodedFileName = mContentFileName + ".gzip";
								try
								{
									// Unpacks into a sibling file with a .gzip suffix; an
									// exception is swallowed and leaves bContentEncoding false.
									zipin = new GZIPInputStream(new FileInputStream(mContentFileName));
									zipout = new FileOutputStream(decodedFileName);

									int buffer_size = 1024;
									byte[] buffer = new byte[buffer_size];

									while (true)
									{
										int size = zipin.read(buffer);
										if (size <= 0)
											break;

										zipout.write(buffer, 0, size);
									}

									// Set only after the whole stream has been copied, so partial
									// output is discarded below.
									bContentEncoding = true;
								}
								catch (Exception e)
								{
								}
								finally
								{
									if (zipin != null)
									{
										zipin.close();
									}

									if (zipout != null)
									{
										zipout.close();
									}
								}
							}
							else if ("compress".equalsIgnoreCase(compressMethod))
							{
								decodedFileName = mContentFileName + ".zip";

								ZipInputStream zipin2 = null;
								FileOutputStream zipout2 = null;
								try
								{
									zipin2 = new ZipInputStream(new FileInputStream(mContentFileName));
									zipout2 = new FileOutputStream(decodedFileName);
									// Only the first zip entry is read, since ZipInputStream.read
									// returns -1 at the end of the current entry; with no entry
									// nothing counts as decoded.
									boolean hasEntry = zipin2.getNextEntry() != null;

									int buffer_size = 1024;
									byte[] buffer = new byte[buffer_size];

									while (true)
									{
										int size = zipin2.read(buffer);
										if (size <= 0)
											break;

										zipout2.write(buffer, 0, size);
									}

									bContentEncoding = hasEntry;
								}
								catch (Exception e)
								{
								}
								finally
								{
									if (zipin2 != null)
									{
										zipin2.close();
									}

									if (zipout2 != null)
									{
										zipout2.close();
									}
								}
							}
						}

						// On success the decoded file takes the original name, so callers see one
						// path; otherwise the partial decoded file is deleted and the raw body is
						// kept.
						if (bContentEncoding)
						{
							File dmmyFile = new File(mContentFileName);
							dmmyFile.delete();

							File contentFile = new File(mContentFileName);
							dmmyFile = new File(decodedFileName);
							dmmyFile.renameTo(contentFile);
						}
						else if (decodedFileName != null)
						{
							File dmmyFile = new File(decodedFileName);
							dmmyFile.delete();
						}

						// content에서 charset을 읽어낸다.
						try
						{
							// Reset so a charset from an earlier response does not carry over.
							mCharSet = "UTF-8";
							// The charset parameter of Content-Type, or null when it is absent.
							String defaultCharSet = EntityUtils.getContentCharSet(response.getEntity());
							if (defaultCharSet == null)
							{
								File downloadedFile = new File(mContentFileName);
								BufferedInputStream instream = new BufferedInputStream(new FileInputStream(downloadedFile));
								// Reads at most the first 4096 bytes: a 10000-byte file gives 4096
								// bytes, a 100-byte file gives 100.
								int filelen = (int) downloadedFile.length();
								int contentSize = 4096;
								if (filelen > contentSize)
									filelen = contentSize;

								byte[] data = new byte[filelen];
								int size = 0;
								// Loops because one read may return fewer bytes than were asked
								// for.
								while (true)
								{
									int len = instream.read(data, size, data.length - size);
									if (len < 0)
										break;

									size += len;

									if (size >= data.length)
										break;
								}

								instream.close();
								String content = new String(data, "UTF-8");
								String encoding = "";
								int s = 0;
								int e = 0;
								// Tries encoding="..." first, then the single-quoted form; <?xml
								// version="1.0" encoding="ISO-8859-1"?> gives ISO-8859-1.
								s = content.indexOf("encoding=\"");
								if (s != -1)
								{
									e = content.indexOf('"', s + "encoding=\"".length());
									if (e != -1)
									{
										encoding = content.substring(s + "encoding=\"".length(), e);
										mCharSet = encoding;
									}
								}
								else
								{
									s = content.indexOf("encoding='");
									if (s != -1)
									{
										e = content.indexOf('\'', s + "encoding='".length());
										if (e != -1)
										{
											encoding = content.substring(s + "encoding='".length(), e);
											mCharSet = encoding;
										}
									}
								}

								// Falls back to a charset= value that ends at the next double
								// quote, as in content="text/html; charset=windows-1252", which
								// gives windows-1252.
								if (encoding.length() == 0)
								{
									// charset 을 찾아보자.
									String charset_str = "charset=";
									s = content.indexOf(charset_str);
									if (s != -1)
									{
										e = content.indexOf('"', s + charset_str.length());
										if (e != -1)
										{
											encoding = content.substring(s + charset_str.length(), e);
											mCharSet = encoding;
										}
									}
								}
							}
							else
							{
								mCharSet = EntityUtils.getContentCharSet(response.getEntity());
							}

							// Only files whose charset is not UTF-8 are rewritten; UTF-8 content
							// is left untouched.
							if (mCharSet.length() != 0 && mCharSet.equalsIgnoreCase("UTF-8") == false)
							{
								String charSet = mCharSet;

								// transform..
								String tempFileName = mContentFileName + ".old";
								File tempFile = new File(tempFileName);
								File contentFile = new File(mContentFileName);
								// The original is moved to a .old file, read with the detected
								// charset and written back under the original name; the .old file
								// is deleted afterwards.
								contentFile.renameTo(tempFile);
								BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tempFileName));

								BufferedReader reader = null;
								BufferedWriter writer = null;
								try
								{
									reader = new BufferedReader(new InputStreamReader(bis, charSet));
									writer = new BufferedWriter(new FileWriter(mContentFileName));
									while (true)
									{
										String str = reader.readLine();
										if (str == null)
											break;

										str = new String(str.getBytes(), "UTF-8");
										writer.write(str);
										writer.newLine();
									}

									writer.flush();
								}
								finally
								{
									try
									{
										if (writer != null)
											writer.close();
									}
									finally
									{
										// Closing the reader also closes bis; bis is closed
										// directly only when the reader was never created.
										if (reader != null)
											reader.close();
										else
											bis.close();
									}
								}

								new File(tempFileName).delete();
							}
						}
						catch (Exception e)
						{
							// Any failure here, such as an unknown charset name, nulls the file
							// name, so getContent then returns "".
							mContentFileName = null;
						}
					}
					catch (Exception e)
					{
						mContentFileName = null;
					}
				}
				else
				{
					// Any other status ends the loop without saving a file.
					bIgnoreHttp = true;
				}
			}
		}
		finally // When HttpClient instance is no longer needed, shut down the
				// connection manager to ensure immediate deallocation of all
				// system resources
		{
			httpclient.getConnectionManager().closeExpiredConnections();
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns the final status: an HTTP code, SC_URL_ERROR, or SC_NETWORK_ERROR if the request
	 * throws. Stored credentials are looked up only on a first attempt (mRetryCount 0), by channel
	 * id, or by URL when there is none. With a non-zero retry count, the credentials already in
	 * mUsername/mPassword are sent.
	 */
	private int execute(int iMethod, String url, int channel_type, int channel_id) throws Exception
	{
		// mAbort is cleared on each call, and mURL is replaced by the url argument even when it is
		// null.
		mURL = url;
		mChannelType = channel_type;
		mChannelId = channel_id;
		mMethod = iMethod;
		mAbort = false;
		boolean auth = false;

		if (mRetryCount == 0)
		{
			mOrgURL = url;

			// username, passwd 가 입력되었는지 확인한다.
			if (mChannelId != -1 || mURL != null)
			{
				// username, passwd 확인
				AuthInfo authinfo = new AuthInfo();

				// A channel id of -1 means the lookup uses the URL as the tag with id -1;
				// otherwise it uses the channel type and id.
				if (mChannelId == -1)
				{
					authinfo.setTag(mURL);
					authinfo.setId(-1);
				}
				else
				{
					authinfo.setChannelType(mChannelType);
					authinfo.setChannelId(mChannelId);
				}

				// When no stored entry is found, auth stays false and no credentials are attached.
				if (AuthManager.getInstance().loadSingleAuthInfoAction(authinfo) == true)
				{
					mUsername = authinfo.getUsername();
					mPassword = authinfo.getPassword();
					auth = true;
				}
			}
			else
			{
				auth = false;
			}

		}
		else
		{
			auth = true;
		}

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, mConnectionTimeout);
		HttpConnectionParams.setSoTimeout(params, mSoTimeout);
		HttpConnectionParams.setSocketBufferSize(params, 8192); // 소켓
																// 버퍼크기를
																// 8k로 한다.
		HttpProtocolParams.setUserAgent(params, mUserAgent);
		// Automatic redirects are off, so doExecute follows 301/302 itself and keeps mURL current.
		HttpClientParams.setRedirecting(params, false);

		// Preset so that if doExecute throws before reading a status, getStatusCode still reports
		// SC_NETWORK_ERROR while the exception propagates.
		mStatusCode = SC_NETWORK_ERROR;

		doExecute(iMethod, auth, params);

		return mStatusCode;
	}

	/**
	 * Replace URL Special Characters to encoded characters (URL encoding)
	 * 
	 * @param str
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String URLencoding(String str) throws UnsupportedEncodingException
	{
		// Only strings with non-ASCII characters are encoded, detected by having more bytes than
		// chars; pure ASCII is returned unchanged.
		if (str == null)
		{
			return "";
		}
		else if (str.getBytes().length > str.length())
		{
			String value = URLEncoder.encode(str, "utf-8");

			Map<String, String> conversionMap = new HashMap<String, String>();
			conversionMap.put("%2F", "/");
			conversionMap.put("%3A", ":");
			conversionMap.put("%3F", "?");
			conversionMap.put("%3D", "=");
			conversionMap.put("%26", "&");

			for (String key : conversionMap.keySet())
			{
				value = value.replaceAll(key, conversionMap.get(key));
			}
			// Turns %25 back into %, so escapes already present, such as %20, stay as they were.
			value = value.replace("%25", "%");

			return value;
		}
		else
		{
			return str;
		}
	}

	public MyHttpClient()
	{
	}

	/**
	 * Aborts whichever request object matches the last method; before any request has been built
	 * it does nothing and leaves mAbort unchanged.
	 */
	public void abort()
	{
		if (mMethod == METHOD_GET)
		{
			if (mHttpGet != null)
			{
				mAbort = true;
				if (!mHttpGet.isAborted())
				{
					mHttpGet.abort();
				}
			}
		}
		else
		{
			if (mHttpPost != null)
			{
				mAbort = true;
				if (!mHttpPost.isAborted())
				{
					mHttpPost.abort();
				}
			}
		}
	}

	/**
	 * Appends in order; duplicate keys are kept as separate pairs.
	 */
	public void addParam(String key, String value)
	{
		if (mParams == null)
		{
			mParams = new ArrayList<NameValuePair>();
		}

		mParams.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Empties the list but keeps it, so mParams stays non-null.
	 */
	public void clearParam()
	{
		if (mParams != null)
		{
			mParams.clear();
		}
	}

	/**
	 * Returns true only if the file existed and was deleted; mContentFileName itself is kept.
	 */
	public boolean deleteContentFile()
	{
		boolean bRet = false;
		try
		{
			if (mContentFileName != null)
			{
				File temp = new File(mContentFileName);
				if (temp.exists())
				{
					bRet = temp.delete();
				}
			}
		}
		catch (Exception e)
		{
		}

		return bRet;
	}

	/**
	 * Copies the URL to des over a plain URLConnection, with no credentials and no change to
	 * mContentFileName. The status is made up: 200 on success, 417 on any exception, and 404 when
	 * the destination ends up empty.
	 */
	public int downloadFile(String url, String des)
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		mURL = url;

		try
		{

			URL fileurl = new URL(url);

			// 1. URL Connect
			URLConnection urlconn = fileurl.openConnection();
			// Only the read timeout is set, to 10 seconds; the connect timeout keeps the
			// URLConnection default.
			urlconn.setReadTimeout(10000);

			// 2. flux Source
			in = new BufferedInputStream(urlconn.getInputStream());

			// 3. flux Destination
			out = new BufferedOutputStream(new FileOutputStream(des));

			// 6. While Read & Write
			int i;
			// Copies one byte at a time; the buffered streams keep this from hitting the socket or
			// disk per byte.
			while ((i = in.read()) != -1) // 5. Read
			{
				out.write(i); // 6. Write
			}
			mStatusCode = 200;

		}
		catch (Exception e)
		{
			mStatusCode = 417;
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			if (out != null)
				try
				{
					out.flush();
					out.close();
					File temp = new File(des);
					// An empty result is deleted and reported as 404, which replaces a 417 from a
					// failed transfer.
					if (temp.length() == 0)
					{
						temp.delete();
						mStatusCode = 404;
					}
				}
				catch (IOException e)
				{
				}

		}
		return mStatusCode;
	}

	/**
	 * GET 요청을 한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	public int get() throws Exception
	{
		// Uses the URL last set through setURL or left by the previous request.
		return execute(METHOD_GET, mURL, -1, -1);
	}

	/**
	 * GET 요청을 한다.
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public int get(String url) throws Exception
	{
		return execute(METHOD_GET, url, -1, -1);
	}

	/**
	 * Looks up stored credentials by channel type and id instead of by URL.
	 */
	public int get(String url, int channel_type, int channel_id) throws Exception
	{
		return execute(METHOD_GET, url, channel_type, channel_id);
	}

	public String getCharSet()
	{
		// Falls back to UTF-8 when no charset was recorded.
		if (mCharSet == null || mCharSet.length() == 0)
		{
			return "UTF-8";
		}
		else
			return mCharSet;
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
	 * A size of 0 reads the whole file line by line and ends every line with "\n". Any other size
	 * reads 4096-char chunks until at least size chars, so size 5000 can return up to 8192 chars,
	 * and a negative size returns the first chunk. An exception returns "".
	 */
	public String getContent(int size)
	{
		String retstr = "";
		try
		{
			if (mContentFileName != null)
			{
				StringBuffer buf = new StringBuffer();
				BufferedInputStream ins = new BufferedInputStream(new FileInputStream(mContentFileName));

				if (size == 0)
				{
					while (true)
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(ins));

						while (true)
						{
							String temp = reader.readLine();
							if (temp == null)
								break;

							buf.append(temp).append("\n");

							if (size != 0)
							{
								if (buf.length() >= size)
									break;
							}
						}
						break;
					}
				}
				else
				{
					int BUF_SIZE = 4096;
					char[] bytearr = new char[BUF_SIZE];
					InputStreamReader chunkReader = new InputStreamReader(ins);

					while (true)
					{
						int len = chunkReader.read(bytearr);

						if (len <= 0)
						{
							break;
						}

						buf.append(bytearr, 0, len);

						if (size != 0)
						{
							if (buf.length() >= size)
								break;
						}
					}
				}

				ins.close();
				retstr = buf.toString();
			}
			else
			{
				retstr = "";
			}
		}
		catch (Exception e)
		{

		}

		return retstr;
	}

	public String getContentFileName()
	{
		return mContentFileName;
	}

	public String getHeaderName()
	{
		return mHeaderName;
	}

	/**
	 * Returns the protocol and host without the port, or null when mURL cannot be parsed.
	 */
	public String getHost()
	{
		String retstr = null;
		try
		{
			URL orgURL = new URL(mURL);
			retstr = orgURL.getProtocol() + "://" + orgURL.getHost();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return retstr;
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
		return this.mStatusCode;
	}

	public String getStatusCodeStr()
	{
		return String.valueOf(this.mStatusCode);
	}

	public String getURL()
	{
		return this.mURL;
	}

	public String getUserAgent()
	{
		return mUserAgent;
	}

	/**
	 * POST 요청을 한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	public int post() throws Exception
	{
		return execute(METHOD_POST, mURL, -1, -1);
	}

	/**
	 * POST 요청을 한다.
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public int post(String url) throws Exception
	{
		return execute(METHOD_POST, url, -1, -1);
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		if (this.mConnectionTimeout != connectionTimeout)
		{
			this.mConnectionTimeout = connectionTimeout;
		}
	}

	public void setHeaderName(String mHeaderName)
	{
		if (!this.mHeaderName.equals(mHeaderName))
		{
			this.mHeaderName = mHeaderName;
		}
	}

	public void setIgnoreHttpAuth(boolean mIgnoreHttpAuth)
	{
		if (this.mIgnoreHttpAuth != mIgnoreHttpAuth)
		{
			this.mIgnoreHttpAuth = mIgnoreHttpAuth;
		}
	}

	public void setSoTimeout(int soTimeout)
	{
		if (this.mSoTimeout != soTimeout)
		{
			this.mSoTimeout = soTimeout;
		}
	}

	public void setURL(String url)
	{
		this.mURL = url;
	}

	public void setUserAgent(String userAgent)
	{
		// A null stored user agent is always replaced, even by null.
		if (this.mUserAgent == null || mUserAgent.equals(userAgent) == false)
		{
			this.mUserAgent = userAgent;
		}
	}
}
