/*
 * Runs a feed search in a hidden WebView and lets the user pick results to import as channels in a
 * new folder. Search text from the search button is escaped and put into a bundled HTML template,
 * which is loaded into the WebView. The page's script reports through the GoogleFeedSearch object
 * exposed to JavaScript, whose finish callback posts a message that fills the list. The OK button
 * turns the checked results into channels under a folder named after the search text, then starts
 * the inherited database-write thread.
 */
package com.talvetra.rssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talvetra.rssreader.library.adapter.GoogleFeedAdapter;
import com.talvetra.rssreader.library.model.GoogleFeedObject;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.subclass.GoogleFeedSearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The single GoogleFeedSearch instance is shared by the search thread, the JavaScript bridge, the
 * UI handler and the import step.
 */
public class ImportGoogleFeedSearchActivity extends ImportActivity
{
    /**
     * Message code the finish callback posts so the result list is updated by onMessageHandler
     * rather than on the callback's own thread.
     */
    private final static int ID_FINISHED = 1001;

    private GoogleFeedAdapter mAdapter;
    private WebView mWebView;
    /**
     * Holds the current search text and results; doSearch resets it before each load, and
     * WriteDBThread reads it on import.
     */
    private GoogleFeedSearch mGoogleFeedSearch;
    private ListView mListView;
    /**
     * Auto-refresh choice, which also decides whether OK asks for network confirmation.
     */
    private CheckBox mCheckBox;

    private OnClickListener OnCancelClick()
    {
        return new OnClickListener()
        {
            public void onClick(View v)
            {
                // Returns the launching intent unchanged with a cancelled result.
                setResult(Activity.RESULT_CANCELED, mIntent);
                finish();
            }
        };
    }

    private OnClickListener OnOkClick()
    {
        return new OnClickListener()
        {
            public void onClick(View v)
            {
                // With nothing checked, only a notice is shown and nothing is written.
                if (mAdapter.getCheckedCount() == 0)
                {
                    new AlertDialog.Builder(ImportGoogleFeedSearchActivity.this)
                        .setTitle(R.string.IDS_DLG_IMPORT_NOT_SELECTED)
                        .setPositiveButton(R.string.IDS_OK, null)
                        .show();
                }
                else
                {
                    // Confirmation is asked only when auto-refresh is on, the confirm setting is
                    // enabled and the connection is not Wi-Fi.
                    if (mCheckBox.isChecked()
                    && RegData.getInstance().getConnectNetworkConfirm()
                    && NetworkUtils.isWifiConnect(ImportGoogleFeedSearchActivity.this) == Attribute.ID_NETWORK_OTHER)
                    {
                        showConnectNetworkConfirm();
                    }
                    else
                    {
                        WriteDBThread();
                    }
                }
            }
        };
    }

    private OnClickListener OnSearchClick()
    {
        return new OnClickListener()
        {
            public void onClick(View v)
            {
                EditText editText;
                String searchText;

                editText = (EditText)findViewById(R.id.EditText_Search);
                // Trimming makes input that is only whitespace count as empty, so no search
                // starts.
                searchText = editText.getText().toString().trim();
                if (searchText.length() != 0)
                {
                    // Same network check as OK but without the auto-refresh condition, because the
                    // search itself uses the network.
                    if ( RegData.getInstance().getConnectNetworkConfirm()
                    && NetworkUtils.isWifiConnect(ImportGoogleFeedSearchActivity.this) == Attribute.ID_NETWORK_OTHER )
                    {
                        AlertDialog.Builder dlg;
                        final View alertDialogView;

                        dlg = new AlertDialog.Builder(ImportGoogleFeedSearchActivity.this);
                        alertDialogView = LayoutInflater.from(ImportGoogleFeedSearchActivity.this).inflate(R.layout.network_confirm,
                                null);
                        dlg.setView(alertDialogView);
                        dlg.setCancelable(false);
                        dlg.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
                        dlg.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
                        dlg.setPositiveButton(R.string.IDS_OK,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(
                                    DialogInterface dialog,
                                    int which)
                                    {
                                        CheckBox checkBox = (CheckBox)alertDialogView.findViewById(R.id.CheckBox);

                                        // The dialog's own checkbox turns the confirm setting off,
                                        // so later searches and imports skip this dialog.
                                        if (checkBox.isChecked())
                                        {
                                            RegData regData;

                                            regData = RegData.getInstance();
                                            regData.setConnectNetworkConfirm(false);
                                        }
                                        doSearch(searchText);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.IDS_CANCEL,new DialogInterface.OnClickListener()
                        {
                            // Cancel only closes the dialog; no search is started.
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }
                        )
                        .show();
                    }
                    else
                    {
                        doSearch(searchText);
                    }
                }
            }
        };
    }

    /**
     * Created with the activity, so handleMessage runs on the UI thread and can touch the adapter,
     * the list and the progress dialog.
     */
    Handler onMessageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case ID_FINISHED:
                if (mGoogleFeedSearch.size() > 0)
                {
                    // A finished search with results replaces the list; with zero results a single
                    // empty row is added instead.
                    mAdapter.setItems(mGoogleFeedSearch.getItems());
                }
                else
                {
                    mAdapter.addEmptyItem();
                }
                // Scrolls back to the top so a new result set is seen from its first row.
                mListView.setSelection(0);
                closeProgressDialog();
                break;
            }
            super.handleMessage(msg);
        }
    };

    // 검색 요청
    private void doSearch(final String searchText)
    {
        // Not cancelable, so it stays until the finish message or the WebView error callback
        // closes it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
        mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_NETWORK));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        new Thread()
        {
            public void run()
            {
                StringBuffer strBuffer = new StringBuffer();
                InputStream iStream;
                BufferedReader bufReader;

                // The bundled HTML template is read on a worker thread, and its lines are joined
                // without separators.
                iStream = getResources().openRawResource(R.raw.google_feed_search);
                bufReader = new BufferedReader(new InputStreamReader(iStream));

                try
                {
                    String line;

                    while ((line = bufReader.readLine()) != null)
                    {
                        strBuffer.append(line);
                    }
                }
                catch (IOException e)
                {
                    // On a read failure the buffer is emptied, so the placeholder is not found and
                    // a blank page is loaded.
                    strBuffer.setLength(0);
                }
                finally
                {
                    try
                    {
                        iStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Only the first occurrence is replaced; 13 is the length of "ES_SearchText", so
                // the whole token is swapped for the escaped text.
                int key = strBuffer.indexOf("ES_SearchText");
                if (key != -1)
                {
                    strBuffer.replace(key, key+13, escapeScriptText(searchText));
                }

                // The raw, unescaped text is kept for naming the import folder.
                mGoogleFeedSearch.setSearchText(searchText);
                // Clearing before the load keeps results of an earlier search out of the new list.
                mGoogleFeedSearch.clear();
                final String page = strBuffer.toString();
                // The WebView is driven from the UI thread only.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The page is loaded from a string with no base URL; "about:blank" is the
                        // history URL.
                        mWebView.loadDataWithBaseURL(null, page, "text/html", "utf-8", "about:blank");
                    }
                });
            }
        }.start();
    }

    private static String escapeScriptText(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            // Control characters, both quote kinds, backslash, the HTML-significant characters and
            // the two Unicode line separators are escaped; the separators end lines in JavaScript.
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
            || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
            {
                sb.append(String.format("\\u%04x", (int)c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Asks before an import with auto-refresh on a non-Wi-Fi connection; OK continues to
     * WriteDBThread, and Cancel leaves the screen as it is.
     */
    private void showConnectNetworkConfirm()
    {
        AlertDialog.Builder dlg;
        final View alertDialogView;

        dlg = new AlertDialog.Builder(this);
        alertDialogView = LayoutInflater.from(this).inflate(R.layout.network_confirm, null);
        dlg.setView(alertDialogView);
        dlg.setCancelable(false);
        dlg.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
        dlg.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
        dlg.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                CheckBox checkBox = (CheckBox)alertDialogView.findViewById(R.id.CheckBox);

                if (checkBox.isChecked())
                {
                    RegData regData;

                    regData = RegData.getInstance();
                    regData.setConnectNetworkConfirm(false);
                }
                WriteDBThread();
            }
        }
        )
        .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }
        )
        .show();
    }

    /**
     * Builds the import tree on the UI thread, then hands the write to the inherited thread class.
     */
    public void WriteDBThread()
    {
        RssFolder folder;

        // 폴더 만듬
        folder = new RssFolder();
        folder.setTitle(mGoogleFeedSearch.getSearchText());
        mFolder.addItem(folder);

        // Walks every search result in order and copies only the checked ones; with three results
        // and only the second checked, the folder gets one channel.
        for (int i = 0; i < mGoogleFeedSearch.size(); i++)
        {
            GoogleFeedObject gFeedObject;

            gFeedObject = mGoogleFeedSearch.get(i);
            if (gFeedObject.checked)
            {
                RssChannel channel;

                channel = new RssChannel();
                channel.setTitle(gFeedObject.title);
                channel.setDesc(gFeedObject.description);
                channel.setHtmlURL(gFeedObject.htmlURL);
                channel.setXmlURL(gFeedObject.xmlURL);
                // Imported channels start out checked.
                channel.setChecked(true);
                folder.addItem(channel);
            }
        }

        // These inherited fields are set before the thread starts, because the thread reads them.
        mKeyTitle = getString(R.string.IDS_CHANNEL_ADD_GOOGLE_FEED_SEARCH);
        mAutoRefresh = mCheckBox.isChecked();
        showProgressDialog();
        new DoWriteDBThread().start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreateWithLayoutResId(savedInstanceState, R.layout.import_google_feed_search);

        mContext = this;
        mIntent = getIntent();
        // The intent must carry extras, since getExtras() is dereferenced at once; a missing
        // "type" key gives 0.
        mType = mIntent.getExtras().getInt("type");

        Rect iconSize = RegData.getInstance().getButtonIconSize(this);
        Button button;
        Drawable drawable;

        button = (Button)findViewById(R.id.Button_Ok);
        button.setOnClickListener(OnOkClick());

        drawable = getResources().getDrawable(R.drawable.ok);
        // setCompoundDrawables draws only with bounds set, so the icon gets the configured button
        // icon size.
        drawable.setBounds(iconSize);
        drawable.setAlpha(0xff);
        button.setCompoundDrawables(drawable, null, null, null);

        button = (Button)findViewById(R.id.Button_Cancel);
        button.setOnClickListener(OnCancelClick());

        drawable = getResources().getDrawable(R.drawable.cancel);
        drawable.setBounds(iconSize);
        drawable.setAlpha(0xff);
        button.setCompoundDrawables(drawable, null, null, null);

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.Button_Search);
        imageButton.setImageBitmap(BitmapUtils.bitmapScale1(getApplication().getResources(),
                R.drawable.toolbar_search_go,
                iconSize.width(),
                iconSize.height())
                );

        imageButton.setOnClickListener(OnSearchClick());

        mListView = (ListView)findViewById(R.id.ListView1);
        mAdapter = new GoogleFeedAdapter(this, mType);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id)
            {
                // A tap toggles the row's check state instead of opening anything.
                mAdapter.setCheckedInvert(position);
            }
        }
        );

        mWebView = (WebView)findViewById(R.id.WebView1);
        // The WebView is never shown; it only runs the search page's script.
        mWebView.setVisibility(View.GONE);
        {
            WebSettings webSettings = mWebView.getSettings();

            // Without JavaScript the template could not run or call the bridge, and the finish
            // message would never be sent.
            webSettings.setJavaScriptEnabled(true);
        }
        mGoogleFeedSearch = new GoogleFeedSearch();
        mGoogleFeedSearch.setOnFinished(new GoogleFeedSearch.OnFinishedListener()
        {
            @Override
            public void onFinished()
            {
                // The bridge calls this from a non-UI thread, so it only posts a message.
                onMessageHandler.sendEmptyMessage(ID_FINISHED);
            }
        }
        );
        // The page's script reaches the shared result object under the name GoogleFeedSearch.
        mWebView.addJavascriptInterface(mGoogleFeedSearch, "GoogleFeedSearch");
        mWebView.setWebViewClient(new WebViewClient()
        {
            // Ends the wait the same way as an empty result, so the progress dialog is not left
            // open.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // On a load error, show an empty result list
                mAdapter.addEmptyItem();
                mListView.setSelection(0);
                closeProgressDialog();
            }
        });

        mCheckBox = (CheckBox)findViewById(R.id.CBAutoRefresh);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Rect iconSize = RegData.getInstance().getMenuIconSize(this);

        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.IDS_SELECT_ALL).setIcon(
        BitmapUtils.bitmapScale2(getResources(),
            R.drawable.select_all, iconSize.width(), iconSize.height()));
        menu.add(0, 1, 1, R.string.IDS_SELECT_NONE).setIcon(
        BitmapUtils.bitmapScale2(getResources(),
            R.drawable.select_none, iconSize.width(), iconSize
                .height()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case 0:
            mAdapter.selectAll();
            break;
        case 1:
            mAdapter.selectNone();
            break;
        }
        // The superclass still gets the selection after the local handling.
        return super.onOptionsItemSelected(item);
    }
}
