/*
 * Uploads the user's local folder tree to the server as an OPML file, for RSS channels or podcasts
 * depending on the constructor flag. queryUserAction reads every folder and channel, marks them
 * checked and writes the OPML into opmlStr and a temp file. connect then sends opmlStr as a
 * multipart POST. The fields added by setPreference go first, followed by a file part and the
 * stored online cookies. queryUserAction must run before connect, or the file part is empty. A 200
 * reply is decoded and wrapped in a CmdResponse. parseResponse asks the handler to show the server
 * message for any non-info reply.
 */
package com.talvetra.rssreader.library.online.commands;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.online.data.CmdResponse;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_RESPONSE_TYPE;
import com.talvetra.rssreader.library.online.data.OnlineCommandException;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ExportOpmlCmd extends OnlineCommand {
	/**
	 * Opened in connect; doAction disconnects it again, so connect must have run first.
	 */
	private HttpURLConnection mHttpConnection=null;
	/**
	 * Built once at construction from the temp path held by RegData.
	 */
	private String mUploadFilePath = RegData.getInstance().getTempPath() + File.separator + OnlineCmdAttribute.ONLINE_UPLOAD_FILE_NAME;
	/**
	 * Filled by queryUserAction and read by connect; empty until then.
	 */
	private String opmlStr = "";
	/**
	 * True selects podcast folders and the "Podcast_Mobile" folderType; false selects RSS and
	 * "Channel_Mobile".
	 */
	private boolean mIsPodcast=false;

	public ExportOpmlCmd() {
		super();
		String cmdUrl = "/remoting/exportOpml.cmd";
		this.setCommand(cmdUrl);
	}

	public ExportOpmlCmd(boolean flag) {
		super();
		String cmdUrl = "/remoting/exportOpml.cmd";
		this.setCommand(cmdUrl);
		mIsPodcast=flag;
	}


	@Override
	protected void connect() throws OnlineCommandException {
		List<NameValuePair> cookies = RegData.getInstance().getOnlineCookies();
		// Cookies are joined as name=value pairs, each ending in ";". For example, a=1 and b=2
		// give "a=1;b=2;". No stored cookies give an empty header.
		StringBuilder cookiesHeader=new StringBuilder("");
		if(cookies != null) {
			for(NameValuePair cookie:cookies) {
				cookiesHeader.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
			}
		}
		try{			
			URL url = new URL(getFullCommand());
			mHttpConnection= (HttpURLConnection)url.openConnection();
			mHttpConnection.setDoInput(true);
			mHttpConnection.setDoOutput(true);
			mHttpConnection.setUseCaches(false);
			mHttpConnection.setRequestMethod("POST");
			mHttpConnection.setRequestProperty("Connection", "Keep-Alive");
			mHttpConnection.setRequestProperty("Charset", "UTF-8");
			mHttpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			mHttpConnection.setRequestProperty("Accept-Charset", "utf-8");
			mHttpConnection.setRequestProperty("Accept", "*/*");
			// Each part delimiter below is "--" plus this boundary, and the closing delimiter also
			// adds "--" at the end.
			mHttpConnection.setRequestProperty("Content-Type", "multipart/form-data"+ "; boundary=" + "--7d4a6d158c9-");

			mHttpConnection.setRequestProperty("Cookie", cookiesHeader.toString());
			
	        StringBuilder b = new StringBuilder();
			// Every parameter from setPreference becomes its own form-data part, with its value
			// followed by CRLF.
			for (NameValuePair nvp : mParams) {
				b.append("--").append("--7d4a6d158c9-").append("\r\n");
				b.append("Content-Disposition: form-data; name=\""
								+ nvp.getName() + "\"\r\n\r\n");
				b.append(nvp.getValue()).append("\r\n");				
			}
			DataOutputStream dos = new DataOutputStream(
					mHttpConnection.getOutputStream());
			try {
			dos.write(b.toString().getBytes());
      
			
			b=new StringBuilder();
			b.append("--").append("--7d4a6d158c9-").append("\r\n");
			// The OPML goes in a part named content with a fixed file name.
			b.append("Content-Disposition: form-data;name=\"content\";filename=\"eoup.opml\"\r\n");
			b.append("Content-Type: application/octet-stream\r\n\r\n");
			dos.write(b.toString().getBytes());
			
			// The OPML body is encoded explicitly as UTF-8.
			byte[] b2 = opmlStr.getBytes("UTF-8");
			dos.write(b2);
			
			// CRLF ends the file part before the closing delimiter.
			byte[] endData = ("\r\n").getBytes();
			dos.write(endData);
			
			b=new StringBuilder();
			b.append("--").append("--7d4a6d158c9-").append("--\r\n");
			dos.write(b.toString().getBytes());			
			dos.flush();

			// Only a 200 reply is read. Any other code throws, and the catch below wraps that
			// exception again.
			if (mHttpConnection.getResponseCode() == 200) {
				InputStream in = mHttpConnection.getInputStream();
				String encoding = mHttpConnection.getContentEncoding();
				// The request accepted gzip and deflate, so the body is unwrapped according to
				// Content-Encoding. Any other encoding is read as is.
				if ("gzip".equalsIgnoreCase(encoding)) {
					in = new GZIPInputStream(in);
				} else if ("deflate".equalsIgnoreCase(encoding)) {
					in = new InflaterInputStream(in);
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				String line = null;
				String output = "";
				try {
					// readLine drops the line breaks, so the lines are joined with no newline
					// between them.
					while ((line = br.readLine()) != null) {
						output += line;
					}
				} finally {
					br.close();
				}
				mResponse = new CmdResponse(output, mParseResultHandler);
			} else {
				throw new RuntimeException("Request url failed");
			}			
			} finally {
				// Runs on success and on failure, so the stream is closed and the connection
				// released either way.
				dos.close();
				mHttpConnection.disconnect();
			}
		}catch(Exception e)
		{
			// Every failure, including the non-200 case, reaches the caller as a RuntimeException
			// with the original cause.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void doAction() {
		super.doAction();
		mHttpConnection.disconnect();
	}

	@Override
	protected void parseResponse() {
		super.parseResponse();
		// Any reply type other than info asks the handler to display the server's message.
		if(mDataPack.getType() != ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE)
			mHandler.sendEmptyMessage(OnlineCmdAttribute.ONLINE_SHOW_SERVER_MESSAGE);
	}

	@Override
	protected void queryUserAction() {
		int folderType=RssType.RT_RSS;
		if(mIsPodcast)
		   folderType=RssType.RT_PODCAST;
		
		RssFolder rootFolder = new RssFolder();
		
		Service serv=ServiceAgent.getInstance().takeService(folderType);
		// Fills rootFolder with the top-level folders of the chosen type.
		serv.readFoldersAction(rootFolder, false, false);
		rootFolder.setTitle("talveTra");
		int folderCnt=rootFolder.getFolderCount();
		for(int i=0;i<folderCnt;i++)
		{
			RssFolder subFolder=rootFolder.getFolderByIndex(i);
			// The folder with id 1 gets the localized unclassified title.
			if(subFolder.getId()==1) {
				subFolder.setTitle(RegData.getInstance().getCurrentContext().getString(R.string.IDS_UNCLASSIFIED));
			}
			serv.readChannelsAction(subFolder, 9, "", false);
			// Every channel is marked checked. A folder is checked only if it holds at least one
			// channel, so an empty folder stays unchecked.
			for(int v=0;v<subFolder.getChannelCount();v++) {
				subFolder.getChannelByIndex(v).setChecked(true);
			}
			if(subFolder.getChannelCount()>0)
				subFolder.setChecked(true);
			else
				subFolder.setChecked(false);
		}
		try {
			String xmlStr = RssUtils.writeXml(rootFolder);
			opmlStr=new String(xmlStr.getBytes("UTF-8"));			
			
			// Creates the temp file if it is missing; FileWriter then overwrites its contents.
			File uploadPath = new File(mUploadFilePath);
			if (!uploadPath.exists()) { 
				uploadPath.createNewFile();
			}
			
			FileWriter writer = new FileWriter(uploadPath);
			writer.write(opmlStr);
			writer.close();				
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		super.queryUserAction();
	}
	
	@Override
	protected String sendConnectRequest(HttpPost request) throws OnlineCommandException 
	{
		// connect is overridden here and does not call this, so it only returns an empty string.
		return "";
	}
	@Override
	protected void setPreference() {
		super.setPreference();
		String langId = String.valueOf(RegData.getInstance().getLangId());
		// These fields go out as form-data parts in connect, not through an HttpPost.
		mParams.add(new BasicNameValuePair("language_gui", langId));
		if(mIsPodcast)
		   mParams.add(new BasicNameValuePair("folderType", "Podcast_Mobile"));
		else
		   mParams.add(new BasicNameValuePair("folderType", "Channel_Mobile"));				
	}
}
