/*
 * Shares one RSS news item, passed in the intent under "news", to the services checked in a list,
 * and loads a share page for it into a WebView. On OK, the code counts the checked entries and
 * promotes them one at a time. Each promotion takes saved credentials from AuthManager or asks for
 * them in a dialog, then runs a PromoteThread that logs in and posts. Each worker thread, and the
 * credential dialog, reports back to onMessageHandler on the UI thread. The handler decrements
 * promoteCount and starts the next checked entry, or finishes the activity after the last one
 * succeeds.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.library.adapter.NewsPromoteAdapter;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.promote.BasePromoter;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewsPromoteActivity extends BaseActivity	{
	/**
	 * Message "what" codes that route results from the worker thread and the credential dialog
	 * into onMessageHandler.
	 */
	private static final int ID_AUTHINFO_FINISHED 			= 1003;
	private static final int ID_NETWORK_FINISHED 			= 1004;
	
	/**
	 * Bundle keys shared by the credential dialog, PromoteThread and the handlers that read their
	 * messages.
	 */
	private static final String KEY_AUTH_RESULT				= "AUTH_Result";
	private static final String KEY_AUTH_USERNAME			= "AUTH_Username";
	private static final String KEY_AUTH_PASSWORD			= "AUTH_Password";
	
	private RssNews mNews;
    private NewsPromoteAdapter mAdapter;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set to true the first time credentials come from the input dialog and never cleared
     * afterwards; while it is true, results carry the username and password and a successful
     * promotion stores them through AuthManager.
     */
    private boolean mAddAuthInfo = false;
	/**
	 * Number of checked entries not yet reported back; finishOrPromoteNext also uses it to index
	 * the next entry in the checked list.
	 */
	private int promoteCount = 0;
    private MyHttpClient mHttpClient     = null;


	private View.OnClickListener onCancelClick()	{
		return new View.OnClickListener()	{
			@Override
			public void onClick(View v)	{
				finish();
			}
		};
	}
	private View.OnClickListener onOkClick()	{
		return new View.OnClickListener()	{
			@Override
			public void onClick(View v)	{
				// Nothing is sent unless at least one entry is checked; only the first checked
				// type starts here, and the rest are chained from the result handler.
				if (mAdapter.getCheckdCount()>0){
					//start promote
					ArrayList<Integer> arrayList=mAdapter.getCheckedIdArrayList();
            		promoteCount = arrayList.size();
					//share first type
					int type=mAdapter.getTypeById(arrayList.get(0));
					sendMessage(type);
				}
				else
					new AlertDialog.Builder(NewsPromoteActivity.this).setTitle(R.string.IDS_DLG_NEWS_PROMOTE_SELECT_EXTCOMM).setPositiveButton(R.string.IDS_OK, null).show();
			}
		};
	}

    /**
     * Runs login and posting off the UI thread, so network calls never block the activity, and
     * always reports back through onMessageHandler.
     */
    private class PromoteThread extends Thread	{
    	private String mUsername 		= "";
    	private String mPassword 		= "";
    	private String mMessage 		= "";
    	private int mPromoteType 		= 0;

		public PromoteThread(String username, String password, String message, int promoteType)	{
    		mUsername		= username;
    		mPassword		= password;
    		mMessage		= message;
    		mPromoteType	= promoteType;
		}

		@Override
		public void run()	{
            boolean result = false;
			BasePromoter promoter = BasePromoter.create(mPromoteType);

			try	{
				// The post is only attempted after a successful login; on a failed login, or any
				// exception (which is swallowed), result stays false.
				if (promoter.login(mUsername, mPassword))	{
					// The posted text is the promoter's message for the news item, then the user's
					// typed text, then the app label in parentheses.
					result = promoter.promote(
							promoter.getPromoteMessage(mNews)	+
							mMessage							+
							"("+getString(R.string.IDS_talveTraMobile)+")"
					);
					promoter.release();
				}
			}
			catch (Exception ex){}
			finally	{
				Bundle b = new Bundle();
				b.putBoolean("result", result);
				if (mAddAuthInfo)	{
					b.putString(KEY_AUTH_USERNAME, mUsername);
					b.putString(KEY_AUTH_PASSWORD, mPassword);
				}
				b.putString("Promote_Result", promoter.getResult());
				
				Message m = new Message();
				m.arg1 = mPromoteType;
				m.setData(b);
				m.what = ID_NETWORK_FINISHED;

				onMessageHandler.sendMessage(m);
			}
		}
	}
    
	/**
	 * Only a confirmed dialog starts a promotion; on cancel nothing is sent and promoteCount is
	 * left as it was, so the chain stops.
	 */
	private void messageHandler_authInfo(Bundle b, int type)	{
		if (b.getBoolean(KEY_AUTH_RESULT))	{
			mAddAuthInfo = true;
			sendMessage(b.getString(KEY_AUTH_USERNAME), b.getString(KEY_AUTH_PASSWORD), type);
		}
	}
	
    private void messageHandler_network(Bundle b, int type)	{
    	// Decremented before anything else so that finishOrPromoteNext sees how many entries are
    	// still left to send.
    	promoteCount--;
    	String temp="";
		switch (type) {
		case 32:
			temp=getString(R.string.IDS_TWITTER);
			break;
		case 34:
			temp=getString(R.string.IDS_PLURK);
			break;
		default:
			break;
		}

    	closeProgressDialog();
		final boolean result = b.getBoolean("result");
		
        if (result)	{//發佈成功
            Toast.makeText(NewsPromoteActivity.this, 
					getApplicationContext().getString(
							R.string.IDS_DLG_NEWS_PROMOTE_SUCCESS)
									+"("+temp+")",
					Toast.LENGTH_LONG).show();

            // The next promotion starts before the credentials below are saved; the save reads
            // only this bundle, so the order does not affect it.
            finishOrPromoteNext(result);
			if (mAddAuthInfo)	{
				String username = b.getString(KEY_AUTH_USERNAME);
				String password = b.getString(KEY_AUTH_PASSWORD);

				AuthInfo authInfo = new AuthInfo();
				authInfo.setType(type);
				authInfo.setTag(temp);
				authInfo.setUsername(username);
				authInfo.setPassword(password);
				// Stored with channel type -100 and with the service type as the channel id.
				authInfo.setChannelType(-100);
				authInfo.setChannelId(type);

				AuthManager.getInstance().addSingleAuthInfoAction(authInfo);
			}
        }
        else	{//發佈失敗
        	final String promoteResult = b.getString("Promote_Result");
			AlertDialog.Builder builder = new AlertDialog.Builder(NewsPromoteActivity.this);
			builder.setTitle(R.string.IDS_FAILED);
			// A non-empty result text from the promoter is shown in preference to the generic
			// failure string.
			if (promoteResult!=null&&!promoteResult.equals("")){
				builder.setMessage(promoteResult);
			}
			else{
				builder.setMessage(R.string.IDS_DLG_NEWS_PROMOTE_FAILED);
			}
	
			builder.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(	DialogInterface dialogInterface,
												int i)	{
							// After a failure the chain only continues once the user dismisses the
							// dialog.
							finishOrPromoteNext(result);
						}
					});
			AlertDialog dlg = builder.create();
			dlg.show();
        }
        
    }

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread and may touch views and dialogs.
	 */
	Handler onMessageHandler = new Handler()	{
		@Override
		public void handleMessage(Message msg)	{
			switch (msg.what)	{
			case MyHttpClient.ID_HTTPCLIENT_FINISHED	:
				messageHandler_httpClient(msg.getData());
				break;
			case ID_AUTHINFO_FINISHED	:
				messageHandler_authInfo(msg.getData(), msg.arg1);
				break;
			case ID_NETWORK_FINISHED	:
				messageHandler_network(msg.getData(), msg.arg1);
				break;
			}
		}
	};
	
	/**
	 * Picks the next checked entry by its position from the start of the list. For example, with 2
	 * checked entries, promoteCount goes from 2 to 1 after the first result, giving index 2 - 1 =
	 * 1. At 0 the activity closes only if the last result succeeded; after a failure it stays
	 * open.
	 */
	private void finishOrPromoteNext(boolean success){
    	if (promoteCount==0){
    		if (success){
	    		finish();//結束
    		}
    	}else{
    		ArrayList<Integer> arrayList=mAdapter.getCheckedIdArrayList();
			int type=mAdapter.getTypeById(arrayList.get(arrayList.size()-promoteCount));
			sendMessage(type);
    	}
	}
	/**
	 * Looks up saved credentials by the service's label tag, with the id set to -1. If none are
	 * found, it falls through to the credential dialog by passing null credentials.
	 */
	private void sendMessage(int type){
		AuthInfo authInfo = new AuthInfo();
		String temp="";
		switch (type) {
			case 32:
				temp=getResources().getString(R.string.IDS_TWITTER);
				break;
			case 34:
				temp=getResources().getString(R.string.IDS_PLURK);
				break;
			default:
				break;
		}
		authInfo.setTag(temp);
		authInfo.setId(-1);
		
		if (AuthManager.getInstance().loadSingleAuthInfoAction(authInfo))	{
			sendMessage(authInfo.getUsername(), authInfo.getPassword(), type);
		}
		else	{
			sendMessage(null, null, type);
		}
	}
    private void sendMessage(String username, String password, int promoteType)	{
    	// Both values must be non-null to post; trimmed empty strings from the dialog still count
    	// as present and are sent to the thread.
    	if (username!=null&&password!=null){
    		int resId = 0;
			switch (promoteType) {
			case 32:
				resId=R.string.IDS_TWITTER_PROCESS_SEND_MESSAGE;
				break;
			case 34:
				resId=R.string.IDS_PLURK_PROCESS_SEND_MESSAGE;
				break;
			default:
				resId=R.string.IDS_PROCESS_NETWORK_SEND_MESSAGE;
				break;
			}
	
			// The user's text is read from the field at the moment each promotion starts, so every
			// checked service gets the text as it is then.
			EditText editText = (EditText) findViewById(R.id.EditText);
			String message = editText.getText().toString().trim();
			showProgressDialog(resId);
			new PromoteThread(username, password, message, promoteType).start();
		}else{
			// Any progress dialog still showing is closed so it does not cover the credential
			// dialog.
			if (mProgressDialog!=null&&mProgressDialog.isShowing())
				closeProgressDialog();
			showInputAuthInfoDialog(promoteType);
		}
    }
 
    private void messageHandler_httpClient(Bundle b)	{
		// Only an HTTP 200 result moves on to the parse step; any other code deletes the
		// downloaded content file and drops the client.
		if (b.getInt("HTTP_Result") == 200)	{
			mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
			mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_PARSE_DATA));
			
			new Thread()	{
				@Override
				public void run()	{
					Bundle b = new Bundle();
					b.putInt("HTTP_Result", -1);
					Message m = onMessageHandler.obtainMessage(3003);
					m.setData(b);
					onMessageHandler.sendMessage(m);
					closeProgressDialog();
				}
			}.start();
		}
		else	{
        	mHttpClient.deleteContentFile();
        	mHttpClient = null;
			closeProgressDialog();
		}
	}
    
    private void loadpromote() throws UnsupportedEncodingException{
		// Builds a share-page request from the news item and registration data, and shows it in
		// the embedded WebView.
		String url = "http://" + NetworkUtils.checkServerAddress() + "/share/mshare.jsp";
		String type = "Link";
		String desc="";
		if(mNews.getDesc()!=null)
			desc=mNews.getDesc()
				.replaceAll("<\\w+(\\s+(\"[^\"]*\"|'[^']*'|[^>])+)?>|</\\w+>", "");
		String title=mNews.getTitle();
		String link = mNews.getHtmlURL();

		String languageID= String.valueOf(RegData.getInstance().getLangId(this));
		String internalcode = String.valueOf(RegData.getInstance().getDataFile().getInternalCode());
		String bundlecode = String.valueOf(RegData.getInstance().getDataFile().getBundle());
		String from = "android_talvetra";
		WebView webView = (WebView) findViewById(R.id.Promote_WebView01);
		WebSettings seting=webView.getSettings();
		// JavaScript is on and caching is off, so the share page is fetched fresh on each visit.
		seting.setJavaScriptEnabled(true); 
		seting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		seting.setDefaultTextEncodingName("utf-8");
	    // Title, description and link are URL-encoded; the language, code and "from" values are
	    // appended as they are.
	    webView.loadUrl(url 
	    		+ "?mediaType="+type
	    		+ "&title="+URLencoding(title)
	    		+ "&description="+URLencoding(desc)
	    		+ "&url="+URLencoding(link)
	    		+ "&language_gui="+languageID
	    		+ "&internalcode="+internalcode
	    		+ "&bundlecode="+bundlecode
	    		+ "&from="+from);
	}
    
    @Override
    protected void onPause() {
    	WebView webView = (WebView) findViewById(R.id.Promote_WebView01);
    	// Stops any page load still in progress when the activity leaves the foreground.
    	webView.stopLoading();
    	super.onPause();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreateWithLayoutResId(savedInstanceState,R.layout.news_promote);

    	// Without a network the dialog is shown, but setup below still runs; the dialog's button
    	// closes the activity.
    	if (!NetworkUtils.hasNetworkConnection(this))	{//發佈新聞至社群網站, 需要有網路
			CommonDialog.createNoNetworkConnectionDlg(
					this,																						
					new DialogInterface.OnClickListener()	{
						@Override
						public void onClick(DialogInterface arg0, int arg1)	{
			            	finish();
						}
	    			}	
    		).show();	
        }
    	
    	Bundle bundle = getIntent().getExtras();
    	mNews = (RssNews) bundle.getSerializable("news");

    
		Button okButton = (Button) findViewById(R.id.Button_Ok);
		okButton.setOnClickListener(onOkClick());
		Drawable okDrawable = getResources().getDrawable(R.drawable.ok);
		// setCompoundDrawables draws the drawable only within bounds already set, so the icons are
		// given an explicit 24x24 size first.
		okDrawable.setBounds(0, 0, 24, 24);
		okDrawable.setAlpha(255);
		okButton.setCompoundDrawables(okDrawable, null, null, null);

		Button cancelButton = (Button) findViewById(R.id.Button_Cancel);
		cancelButton.setOnClickListener(onCancelClick());
		Drawable cancelDrawable = getResources().getDrawable(R.drawable.cancel);
		cancelDrawable.setBounds(0, 0, 24, 24);
		cancelDrawable.setAlpha(255);
		cancelButton.setCompoundDrawables(cancelDrawable, null, null, null);

		//呈現文章基本資料
        int resId = 0;
        // Picks the header icon from the news type; any unlisted type falls back to the RSS icon.
        switch (mNews.getType())	{
        case 776 :
            resId = R.drawable.channel_rss_icon;
            break;
        case 784 :
            resId = R.drawable.channel_pod_icon;
            break;
        case 896 :
            resId = R.drawable.channel_lib_icon;
            break;
        default :
            resId = R.drawable.channel_rss_icon;
            break;
        }
        ImageView icon = (ImageView) findViewById(R.id.ImageView);
        Rect drawableRect = RegData.getInstance().getLargeButtonIconSize(this);
        icon.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), resId, drawableRect.width(), drawableRect.height()));
        
		TextView title = (TextView) findViewById(R.id.TextView_Title);
		title.setText(mNews.getTitle());

		TextView url = (TextView) findViewById(R.id.TextView_URL);
		String htmlURL = mNews.getHtmlURL();
		// When the link equals the "talvetraNullLink" marker, a not-provided message is shown in
		// place of the link.
		if (htmlURL.equals("talvetraNullLink"))
            url.setText(getResources().getString(R.string.IDS_NEWS_NOT_PROVIDE_LINK));
		else
            url.setText(htmlURL);

		mAdapter = new NewsPromoteAdapter(this);
		ListView listView = (ListView) findViewById(R.id.ListView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener()	{
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
										View view, 	int position, long id)	{
				// Tapping a row changes its checked state in the adapter; the redraw makes the
				// change visible.
				mAdapter.setCheckedByPosition(position);
				mAdapter.notifyDataSetChanged();
			}
		});

		// Keeps the soft keyboard hidden when the screen opens, even though it has a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			loadpromote();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
    /**
     * Returns "" for null. Otherwise it removes CR and LF characters and URL-encodes the rest as
     * UTF-8, so "a\r\nb c" becomes "ab+c". Removing single \r and \n also clears every \r\n pair,
     * so the map's iteration order does not change the outcome.
     */
    public String URLencoding(String InS) throws UnsupportedEncodingException{
    	String outS = "";
    	Map<String,String> replaceMap = new HashMap<String,String>();
    	if (InS == null){
    		outS="";
    	}else{
    		replaceMap.put("\n","");
    		replaceMap.put("\r","");
    		replaceMap.put("\r\n","");
    		String stripped = InS;
    		Iterator<String> itr = replaceMap.keySet().iterator();
    		while(itr.hasNext()){
    			String key = itr.next();
    			stripped = stripped.replaceAll(key, replaceMap.get(key));
    		}
    		outS = URLEncoder.encode(stripped,"utf-8");
    	}
       return outS;
    }
    @Override
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);
	}
    private void showInputAuthInfoDialog(final int type)	{
		String title = "";
		String temp="";
		switch (type) {
			case 32:
				temp=getResources().getString(R.string.IDS_TWITTER);
				break;
			case 34:
				temp=getResources().getString(R.string.IDS_PLURK);
				break;
			default:
				break;
		}
		// The dialog title is the credentials label followed by the service name in parentheses;
		// for an unlisted type the parentheses are empty.
		title = getString(R.string.IDS_MISC_AUTHINFO)+"("+temp+")";

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final View dialogView = (LayoutInflater.from(this)).inflate(R.layout.network_http_auth, null);
		builder.setView(dialogView);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.IDS_OK,
    		new DialogInterface.OnClickListener()	{
    			@Override
    			public void onClick(DialogInterface dialog, int which)	{
					EditText etUserName = (EditText) dialogView.findViewById(R.id.EditText_Username);
					EditText etPassword = (EditText) dialogView.findViewById(R.id.EditText_Password);

    				Bundle b = new Bundle();
    				// Credentials are passed back through the handler rather than used here, and
    				// arg1 keeps the service type so the right promotion resumes.
    				b.putBoolean(KEY_AUTH_RESULT, true);
    				b.putString(KEY_AUTH_USERNAME, etUserName.getText().toString().trim());
    				b.putString(KEY_AUTH_PASSWORD, etPassword.getText().toString().trim());
    				Message msg = new Message();
    				msg.setData(b);
    				msg.what = ID_AUTHINFO_FINISHED;
    				msg.arg1 = type;
    				onMessageHandler.sendMessage(msg);
    			}
    		}
		).setNegativeButton(R.string.IDS_CANCEL,
    		new DialogInterface.OnClickListener()	{
    			@Override
    			public void onClick(DialogInterface dialog, int which)	{
    				// A cancel posts a false result with no type, and messageHandler_authInfo
    				// ignores it.
    				Bundle b = new Bundle();
    				b.putBoolean(KEY_AUTH_RESULT, false);
    				Message msg = new Message();
    				msg.setData(b);
    				msg.what = ID_AUTHINFO_FINISHED;
    				onMessageHandler.sendMessage(msg);
    			}
    		}
        ).show();
    }
	private void showProgressDialog(int resId)	{
		// The created dialog is kept in mProgressDialog so the result handlers can dismiss it
		// later.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.IDS_PROCESS), getString(resId));
	}

	private void closeProgressDialog()	{
		// The null check makes repeated closes harmless; clearing the field marks that no dialog
		// is showing.
		if (mProgressDialog != null)	{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
