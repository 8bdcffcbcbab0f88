/*
 * Lets the user pick a language on a server, download that language's default OPML channel bundle,
 * tick channels in an expandable list and write the ticked ones to the database. onCreate reads
 * the intent extras and decides whether to ask before using the network. It then fetches the
 * language list on a worker thread, fills the spinner, and downloads and parses the chosen
 * language's OPML on further worker threads. Each step reports through onMessageHandler with a
 * message code, so the next step runs on the handler's thread. mChannelListItem is the shared
 * cache: one entry per language holding its parsed folder and its select and total counts, and
 * spinner positions follow its indices.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.ChannelListItem;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.online.commands.FindDefaultChannel;
import com.talvetra.rssreader.library.online.data.CmdDataPack;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.ChannelExpandableListView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ImportDefaultOpmlActivity extends ImportActivity
{
   /**
    * Message codes posted by loadChannelList; the handler maps ID_GET_CHANNELLIST to
    * initInsertData and ID_NETWORK_ERROR to the not-connected dialog.
    */
   public final static int ID_NETWORK_ERROR = -1;
   public final static int ID_GET_CHANNELLIST = 1;
   
   private boolean mImportFromNet = false;
   private CheckBox checkBox;
   private boolean mAdvance = false;
   private boolean mShowTitle = false;
   /**
    * Stays true unless the caller passes a "ConnectNetwotk" extra; then onCreate skips the
    * confirmation dialog and uses the caller's value.
    */
   private boolean mConnectNetworkConfirm = true;
   private boolean mShowNext = false;
   private boolean mShowFinish = false;
   /**
    * Set by the mere presence of an "AddAll" extra, whatever its value: buttons and spinner are
    * hidden, the stored language is loaded, everything is selected and written without user input.
    */
   private boolean mAddAll = false;
   
   /**
    * Created on first download in loadDefultChannel(); loadXmlToParse sets it back to null after
    * deleting its content file, so the next language builds a new client.
    */
   private MyHttpClient httpClient = null;
   /**
    * Server address from NetworkUtils.checkServerAddress; while it is null, loadDefultChannel()
    * can only show the not-connected dialog.
    */
   private String mUrl = null;
   /**
    * Locale id of the language being loaded; loadXmlToParse stamps it on the parsed folder as its
    * id, and reSetSpinnerText later matches that id back to a list entry.
    */
   private int mLangId = 0;
   /**
    * Guards showImportNotConnectDialog so its dialog opens at most once per activity, even when
    * several failing paths call it.
    */
   private boolean isshowImportNotConnectDialog = false;
   /**
    * Set by OnCanceled so a spinner selection arriving while the activity finishes does not start
    * another download.
    */
   private boolean mOnCancel = false;
   /**
    * Once the not-connected dialog has appeared, OnCanceled reports false for "ConnectNetwotk"
    * instead of mConnectNetwork.
    */
   private boolean mShowNotConnectDialog = false;
   
   private ArrayList<ChannelListItem> mChannelListItem = null;
   
   private View.OnClickListener OnCancelClick()
   {
      return new View.OnClickListener()
      {
         public void onClick(View v)
         {
            OnCanceled();
         }
      };
   }
  
   private View.OnClickListener OnOkClick()
   {
      return new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // Only needs to know whether any count reaches 1, so the loop stops at the first
            // language that has a loaded folder and at least one ticked channel.
            int count = 0;
            
            for (int i = 0; i < mChannelListItem.size(); i++)
            {
               if (mChannelListItem.get(i).getFolder() != null && 
                   mChannelListItem.get(i).getSelectCount() > 0)
               {
                  count++;
                  break;
               }
            }
           
            if (count >0)
            {
               WriteDBThread();
            }
            else
            {
               new AlertDialog.Builder(ImportDefaultOpmlActivity.this)
               .setTitle(R.string.IDS_DLG_IMPORT_NOT_SELECTED)
               .setPositiveButton(R.string.IDS_OK, null)
               .show();
            }
         }
      };
   }
   
   /**
    * Counts are refreshed right after selecting, so the spinner titles show the new
    * "(selected/total)" numbers.
    */
   private void OnSelectAllClick()
   {
      ChannelExpandableListView channelExpandableListView = (ChannelExpandableListView)findViewById(R.id.ListView);
      channelExpandableListView.selectAll();
      reSetSpinnerText();
   }

   private void OnSelectNoneClick()
   {
      ChannelExpandableListView channelExpandableListView = (ChannelExpandableListView)findViewById(R.id.ListView);
      channelExpandableListView.selectNone();
      reSetSpinnerText();
   }
   
   private void initData()
   {
      loadChannelList();
   }
   
   /**
    * Runs on the handler after the language list request. Titles are added in list order, so
    * spinner position i is list index i; onItemSelected relies on this.
    */
   private void initInsertData()
   {
      Spinner spinner = (Spinner)findViewById(R.id.Spinner_Locale);
      ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ImportDefaultOpmlActivity.this, android.R.layout.simple_spinner_item);
      spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(spinnerArrayAdapter);
      
      // A null or empty list means there is nothing to choose from, so the not-connected dialog
      // opens; a null list also skips the selection logic below.
      if (mChannelListItem == null ||  mChannelListItem.size() == 0)
      {
         showImportNotConnectDialog();
      }
      else
      {
         for (int i = 0; i < mChannelListItem.size(); i++)
         {
            spinnerArrayAdapter.add(mChannelListItem.get(i).getTitle());
         }
      }
      
      if (mChannelListItem != null )
      {
         if (mAddAll)
         {
            // In AddAll mode the stored language id is used as is, even if no list entry has it;
            // loadDefultChannel() then asks the server for that id directly.
            mLangId = RegData.getInstance(this).getChannelLangId();
            spinner.setVisibility(View.GONE);
            loadDefultChannel(mLangId);
         }
         else
         {
            boolean findDefultChannelLocal = false;
            int channelLangId = RegData.getInstance(this).getChannelLangId();
            
            // Preselects the stored language; the OnItemSelectedListener set in onCreate is what
            // reacts to spinner selections and starts or reuses that language's download.
            for (int i = 0; i < mChannelListItem.size(); i++)
            {
               if (mChannelListItem.get(i).getLocaleID() == channelLangId)
               {
                  findDefultChannelLocal = true;
                  mLangId = mChannelListItem.get(i).getLocaleID();
                  spinner.setSelection(i);
                  break;
               }
            }
            
            if (!findDefultChannelLocal)
            {
                // When the stored language is not in the list, falls back to the entry whose
                // locale id is 1033; if neither exists, mLangId keeps its value and the spinner
                // keeps its default position.
                for (int i = 0; i < mChannelListItem.size(); i++)
                {
                   if (mChannelListItem.get(i).getLocaleID() == 1033 )
                   {
                      mLangId = mChannelListItem.get(i).getLocaleID();
                      spinner.setSelection(i);
                      break;
                   }
                }
            }
         }
      }
   }
   
   /**
    * Shows a non-cancelable progress dialog, then asks the server for the language list on a
    * worker thread and posts the outcome to onMessageHandler.
    */
   private void loadChannelList()
   {
      if (mProgressDialog == null)
      {
         mProgressDialog = new ProgressDialog(this);
      }
      
      mProgressDialog.setCancelable(false);
      mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
      mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_NETWORK_SEND_MESSAGE));
      mProgressDialog.show();
      
      Thread thread = new Thread()
      {
         @Override
         public void run()
         {
            boolean result = false;
            while (true)
            {
               // The server address check runs here, on the worker thread, together with the
               // request that follows.
               mUrl = NetworkUtils.checkServerAddress();
               
               if (mUrl != null)
               {
                  // Language id 0 is passed here and the result is read with getChannelList();
                  // loadDefultChannel() passes a real id and reads getPath() instead.
                  FindDefaultChannel cmd = new FindDefaultChannel(mType, false, 0);
                  CmdDataPack cdp = new CmdDataPack();
                  cmd.setDataPack(cdp);
                  cmd.setServerUrl(mUrl);
                  cmd.execute();
                  
                  // Only an INFO response stores the list. Any other response leaves result false
                  // and sends ID_NETWORK_ERROR. When no server address was found, result is true
                  // and mChannelListItem is unchanged, so on a first load initInsertData sees null
                  // and opens the not-connected dialog.
                  if (cdp.getType() == OnlineCmdAttribute.ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE)
                  {
                     result = true;
                     mChannelListItem = cmd.getChannelList();
                  }
               }
               else
               {
                  //连接OPML服务器失败
                  result = true;
               }
               
               // Posting to the handler keeps initInsertData and its view changes off this worker
               // thread.
               Message message = new Message();
               if (result)
               {
                  message.what = ID_GET_CHANNELLIST;
               }
               else
               {
                  message.what = ID_NETWORK_ERROR;
               }
               onMessageHandler.sendMessage(message);
               
               break;
            }
         }
      };
      thread.start();
   }
   
   /**
    * Runs on the handler after message 2014. It looks for the OPML url in the cached list entry
    * for mLangId; with no break, the last matching entry wins. Without one it asks the server for
    * that language and takes getPath(). The HTTP get then reports back through onMessageHandler as
    * ID_HTTPCLIENT_FINISHED.
    */
   private void loadDefultChannel()
   {
      if (mUrl != null)
      {
         String url = null;
         
         if (mChannelListItem != null )
         {
            for (int i = 0; i < mChannelListItem.size(); i++)
            {
               if (mChannelListItem.get(i).getLocaleID() == mLangId)
               {
                  url = mChannelListItem.get(i).getUrl();
               }
            }
         }
         
         if (url == null)
         {
            FindDefaultChannel cmd = new FindDefaultChannel(mType, false, mLangId);
            CmdDataPack cdp = new CmdDataPack();
            cmd.setDataPack(cdp);
            cmd.setServerUrl(mUrl);
            cmd.execute();
            
            if (cdp.getType() == OnlineCmdAttribute.ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE)
            {
               url = cmd.getPath();
            }
            else
            {
               // After a failed server reply url stays null, so the dialog method is reached
               // twice; its once-only flag keeps a second dialog from opening.
               showImportNotConnectDialog();
            }
         }
         
         if (url != null)
         {
            if (mProgressDialog == null)
            {
               mProgressDialog = new ProgressDialog(this);
            }
            
            if (httpClient == null)
            {
               // The client gets the handler and the progress dialog so it can post its completion
               // message and use the same dialog.
               httpClient = new MyHttpClient(this, onMessageHandler, mProgressDialog);
            }

            httpClient.get(url);
         }
         else
         {
            showImportNotConnectDialog();
         }
      }
      else
      {
         showImportNotConnectDialog();
      }
   }
   
   /**
    * Records the language, shows the progress dialog, and resolves the server address on a worker
    * thread only if it is not yet known. The finally block always posts 2014, so
    * loadDefultChannel() runs even when the lookup throws; mUrl then stays null and leads to the
    * not-connected dialog.
    */
   private void loadDefultChannel(final int langId)
   {
      mLangId = langId;
      
      if (mProgressDialog == null)
      {
         mProgressDialog = new ProgressDialog(this);
      }
      
      mProgressDialog.setCancelable(false);
      mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
      mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_NETWORK_SEND_MESSAGE));
      mProgressDialog.show();
      
      Thread thread = new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               if (mUrl == null)
               {
                  mUrl = NetworkUtils.checkServerAddress();
               }
            }
            catch(Exception e )
            {
            }
            finally
            {
               Message message = new Message();
               message.what = 2014;
               onMessageHandler.sendMessage(message);
            }
         }
      };
      thread.start();
   }
   
   /**
    * Runs on the handler after message 2016. Every group is collapsed and then only the first is
    * expanded, so a fresh download opens with just its first folder showing. In AddAll mode the
    * whole folder is selected and written at once.
    */
   private void loadXmlToListView()
   {
      ChannelExpandableListView channelExpandableListView = (ChannelExpandableListView)findViewById(R.id.ListView);
      channelExpandableListView.load(mFolder, mType);
      
      for (int i = 0; i < mFolder.getFolderCount(); i++)
      {
         channelExpandableListView.collapseGroup(i);
      }
      
      if (mFolder.getFolderCount() > 0)
      {
         channelExpandableListView.expandGroup(0);
      }
      
      checkBox.setChecked(false);
      checkBox.setVisibility(View.GONE);
      
      if (mAddAll)
      {
         OnSelectAllClick();
         WriteDBThread();
      }
   }
   
   /**
    * Parses either the given string or, when it is null, the file, on a worker thread.
    */
   private void loadXmlToParse(final String string, final File file)
   {
      if (mProgressDialog == null)
      {
         mProgressDialog = new ProgressDialog(this);
      }
      
      mProgressDialog.setCancelable(false);
      mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
      mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_PARSE_DATA));
      mProgressDialog.show();
      
      Thread thread = new Thread()
      {
         @Override
         public void run()
         {
            boolean result = false;
            RssFolder rssFolder = new RssFolder();
            try
            {
               if (string != null)
               {
                  result = RssUtils.parse(string, rssFolder);
               }
               else
               {
                  result = RssUtils.parse(file, rssFolder);
               }
            }
            catch (Exception e)
            {
               result = false;
            }
            finally
            {
               // Runs even when parsing failed. The possibly empty folder is still tagged with
               // mLangId and cached on its language entry, so switching back to that language
               // reuses it through reloadXmlToListView instead of downloading again.
               rssFolder.setId(mLangId);
               
               for (int i = 0; i < mChannelListItem.size(); i++)
               {
                  if (mChannelListItem.get(i).getLocaleID() == mLangId)
                  {
                     mChannelListItem.get(i).setFolder(rssFolder);
                     
                     break;
                  }
               }
               
               mFolder = rssFolder;
               
               if (httpClient != null)
               {
                  // The downloaded file is no longer needed once parsed, and dropping the client
                  // makes the next download start with a new one.
                  httpClient.deleteContentFile();
                  httpClient = null;
               }
               
               closeProgressDialog();
               
               // Message 2016 carries the parse outcome under "result" and routes to
               // loadXmlToListView.
               Bundle bundle = new Bundle();
               bundle.putBoolean("result", result);
               
               Message message = new Message();
               message.what = 2016;
               message.setData(bundle);
               onMessageHandler.sendMessage(message);
            }
         }
      };
      thread.start();
   }
   
   /**
    * Handles MyHttpClient's completion bundle. Only HTTP 200 goes on to parsing; any other status
    * deletes the downloaded file and opens the not-connected dialog.
    */
   private void parseData(Bundle data)
   {
      int result = data.getInt("HTTP_Result");
      if (result == HttpURLConnection.HTTP_OK)
      {
         try
         {
            // Must come before parsing, because loadXmlToParse reads the rewritten file at the
            // same path.
            removeFileReturnChar(httpClient.getContentFileName());
            loadXmlToParse(null, new File(httpClient.getContentFileName()));
         }
         catch (Exception e)
         {
         }
      }
      else
      {
         httpClient.deleteContentFile();
         showImportNotConnectDialog();
      }
   }
   
   /**
    * Reads the checked and total counts from the list view, which shows the current folder. It
    * stores them on the entry whose locale id equals mFolder's id, then rebuilds every spinner
    * title. For example, 3 of 12 channels checked turns a title into "Title  (3/12)"; entries with
    * nothing selected keep the bare title.
    */
   private void reSetSpinnerText()
   {
     getTotalCount();
     ChannelExpandableListView channelExpandableListView = (ChannelExpandableListView)findViewById(R.id.ListView);
     int selectCount = channelExpandableListView.getChannelCheckedCount();
     int totalCount = channelExpandableListView.getChannelTotalCount();
        
     for (int i = 0; i < mChannelListItem.size(); i++)
     {
        if (mChannelListItem.get(i).getLocaleID() == mFolder.getId())
        {
           mChannelListItem.get(i).setSelectCount(selectCount);
           mChannelListItem.get(i).setTotalCount(totalCount);
           
           break;
        }
     }
     
     Spinner spinner = (Spinner)findViewById(R.id.Spinner_Locale);
     ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>)spinner.getAdapter();
     // Clearing and re-adding in list order keeps spinner positions lined up with mChannelListItem
     // indices.
     spinnerArrayAdapter.clear();
     
     for (int i = 0; i < mChannelListItem.size(); i++)
     {
        String title = mChannelListItem.get(i).getTitle();
        
        if (mChannelListItem.get(i).getSelectCount() > 0)
        {
           title += "  (" + mChannelListItem.get(i).getSelectCount() + "/" + mChannelListItem.get(i).getTotalCount() +")";
        }
        spinnerArrayAdapter.add(title);
     }
   }
   
   /**
    * Used when the spinner switches to a language already downloaded; unlike loadXmlToListView it
    * leaves groups as the view sets them and never writes to the database automatically.
    */
   private void reloadXmlToListView()
   {
      ChannelExpandableListView channelExpandableListView = (ChannelExpandableListView)findViewById(R.id.ListView);
      channelExpandableListView.load(mFolder, mType);
      
      checkBox.setChecked(false);
      checkBox.setVisibility(View.GONE);
   }
   
   // Copies the file keeping its first 15 characters as they are and dropping CR/LF after them
   private void removeFileReturnChar(String fileName)
   {
      // Output goes to a sibling file with ".new" appended, and the original is replaced only at
      // the end.
      String tempFileName = fileName + ".new";
      FileReader fileReader = null;
      FileWriter fileWriter = null;
      try
      {
         fileReader = new FileReader(new File(fileName));
         fileWriter = new FileWriter(new File(tempFileName));
         
         int i = 0;
         int buffer = 0;
         while ((buffer = fileReader.read()) != -1)
         {
            // The counter is incremented before the test, so characters 1 to 15 are copied as they
            // are. From character 16 on, carriage returns (13) and line feeds (10) are skipped;
            // for example a line break at character 10 survives and one at character 40 is
            // dropped.
            if (++i > 15)
            {
               if (buffer != 13 && buffer != 10)
               {
                  fileWriter.write(buffer);
               }
            }
            else
            {
               fileWriter.write(buffer);
            }
         }
      }
      catch (Exception e)
      {
         // On a read or write error the partial copy is deleted, so the check below leaves the
         // original file as it was.
         new File(tempFileName).delete();
      }
      finally
      {
         try
         {
            if (fileReader != null)
            {
               fileReader.close();
            }
            
            if (fileWriter != null)
            {
               fileWriter.close();
            }
         }
         catch (IOException e){ new File(tempFileName).delete(); }
      }

      // The temp file still exists only when no error deleted it; then it takes the original's
      // name.
      if (new File(tempFileName).exists())
      {
         new File(fileName).delete();
         new File(tempFileName).renameTo(new File(fileName));
      }
   }
   
   /**
    * Shown when the settings ask for confirmation and NetworkUtils.isWifiConnect returns
    * Attribute.ID_NETWORK_OTHER. OK stores "don't ask again" if ticked, then starts loading.
    * Cancel opens the not-connected dialog, whose OK ends the activity.
    */
   private void showConnectNetworkConfirm()
   {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.network_confirm,null);
      
      alertDialog.setView(alertDialogView);
      alertDialog.setCancelable(false);
      alertDialog.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
      alertDialog.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
      alertDialog.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            // This is the checkbox inside the dialog's own inflated layout, not the R.id.CheckBox
            // of the activity layout set a few lines below.
            CheckBox checkBox = (CheckBox)alertDialogView.findViewById(R.id.CheckBox);
            if (checkBox.isChecked())
            {
               RegData.getInstance().setConnectNetworkConfirm(false);
            }
            mImportFromNet = true;
            mConnectNetwork = true;
            initData();
            ((CheckBox)findViewById(R.id.CheckBox)).setChecked(true);
         }
      })
      .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            showImportNotConnectDialog();
            ((CheckBox)findViewById(R.id.CheckBox)).setChecked(false);
         }
      })
      .show();
   }
   
   /**
    * Always closes the progress dialog. Only the first call saves the ShowImportChannel setting
    * and opens the dialog. It also sets mShowNotConnectDialog, which makes OnCanceled report no
    * connection.
    */
   private void showImportNotConnectDialog()
   {
      closeProgressDialog();
      
      if (!isshowImportNotConnectDialog)
      {
         isshowImportNotConnectDialog = true;
         RegData.getInstance().setShowImportChannel(true);
         RegData.save(this);
         
         mShowNotConnectDialog = true;
         new AlertDialog.Builder(this)
         .setTitle(R.string.IDS_DLG_IMPORT_NOT_CONNECT)
         .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int whichButton)
            {
               OnCanceled();
            }
         })
         .show();
      }
   }
   
   /**
    * Shared exit for the Cancel button, the back key and the not-connected dialog. It returns
    * RESULT_CANCELED with "type" and "ConnectNetwotk", the same key onCreate reads, so a caller
    * can pass the value back in on a later start.
    */
   protected void OnCanceled()
   {
      mOnCancel = true;
      boolean result = false;
      if (!mShowNotConnectDialog)
      {
         result = mConnectNetwork;
      }
      
      mIntent.putExtra("type", mType);
      mIntent.putExtra("ConnectNetwotk", result);
      setResult(RESULT_CANCELED, mIntent);
      finish();
   }

   /**
    * Shows a horizontal progress dialog whose maximum is the selected-channel total across all
    * languages. A worker thread then writes each language's folder in turn. For example, 3
    * channels ticked in one language and 5 in another give a maximum of 8 and two write passes.
    */
   protected void WriteDBThread()
   {
      if (mProgressDialog == null)
      {
         mProgressDialog = new ProgressDialog(this);
      }
      
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
      mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_WRITE_DATA));
      mProgressDialog.setCancelable(false);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mProgressDialog.setMax(getCheckCount());
      mProgressDialog.setProgress(0);
      // The first press sets mCancel, passes it to mTaskItem and shows a separate cancelling
      // dialog; later presses do nothing because mCancel is already true.
      mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.IDS_CANCEL), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            if (!mCancel)
            {
               mCancel = true;
               mTaskItem.setCancel(mCancel);

               mExitProgressDialog = new ProgressDialog(mContext);
               mExitProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
               mExitProgressDialog.setMessage(getString(R.string.IDS_PROCESS_CANCEL));
               mExitProgressDialog.setCancelable(false);
               mExitProgressDialog.show();
            }
         }
      });
      mProgressDialog.show();

      Thread thread = new Thread()
      {
         @Override
         public void run()
         {
            ArrayList<RssFolder> rssFolderList = new ArrayList<RssFolder>(); 
            mWaitEndProgressDialog = true;
            // Only languages with a selection contribute a folder, in list order.
            for (int i = 0; i < mChannelListItem.size(); i++)
            {
               if (mChannelListItem.get(i).getSelectCount() > 0)
               {
                  rssFolderList.add(mChannelListItem.get(i).getFolder());
               }
            }
            
            for (int j = 0; j < rssFolderList.size(); j++)
            {
               // Each pass sets mFolder before starting DoWriteDBThread, so the writer picks up
               // that language's folder.
               mFolder = rssFolderList.get(j);
               mKeyTitle = getString(R.string.IDS_CHANNEL_ADD_COMMEND);
               
               // mWaitEndProgressDialog stays true for every folder except the last, and is
               // cleared just before the last writer starts.
               if (j == rssFolderList.size()-1)
               {
                  mWaitEndProgressDialog = false;
               }
               
               DoWriteDBThread writeDBThread = new DoWriteDBThread();
               writeDBThread.start();
               
               // Polls every 10 ms until the writer thread ends, so folders are written strictly
               // one after another and mFolder is not replaced while a write is still running.
               while (true)
               {
                  if (!writeDBThread.isAlive())
                  {
                     break;
                  }
                  else
                  {
                     try
                     {
                        Thread.sleep(10);
                     }
                     catch (InterruptedException e)
                     {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
      };
      thread.start();
   }
   
   /**
    * Sums select counts over all entries; languages never downloaded contribute 0, so counts of 3,
    * 0 and 5 give 8.
    */
   public int getCheckCount()
   {
      int count = 0;
      
      for (int i = 0; i < mChannelListItem.size(); i++)
      {
         int num = mChannelListItem.get(i).getSelectCount();
         
         count += num;
      }
      
      return count;
   }

   /**
    * Message 2014 comes from loadDefultChannel(int), 2016 from loadXmlToParse, and
    * ID_HTTPCLIENT_FINISHED from MyHttpClient.
    */
   Handler onMessageHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
            case ID_GET_CHANNELLIST:
               initInsertData();
               break;
            
            case ID_NETWORK_ERROR:
               showImportNotConnectDialog();
               break;
            
            case 2016:
               loadXmlToListView();
               break;
            
            case 2014:
               loadDefultChannel();
               break;
            
            case MyHttpClient.ID_HTTPCLIENT_FINISHED:
               parseData(msg.getData());
               break;
            
            default:
               break;
         }
         super.handleMessage(msg);
      }
   };
   
   @Override
   protected void onCreate(Bundle icicle)
   {
      // Layout setup goes through the inherited onCreateWithLayoutResId. The extras bundle is read
      // without a null check, so callers must supply it with a "type" value.
      super.onCreateWithLayoutResId(icicle, R.layout.import_default_opml);
      
      mContext = this;
      mIntent = this.getIntent();
      mType = mIntent.getExtras().getInt("type");
      
      if (mIntent.getExtras().containsKey("Advance"))
      {
         mAdvance = mIntent.getExtras().getBoolean("Advance");
      }
      
      if (mIntent.getExtras().containsKey("title"))
      {
         mShowTitle = mIntent.getExtras().getBoolean("title");
      }
      
      if (mIntent.getExtras().containsKey("ShowNext"))
      {
         mShowNext = mIntent.getExtras().getBoolean("ShowNext");
      }
      
      if (mIntent.getExtras().containsKey("ShowFinish"))
      {
         mShowFinish = mIntent.getExtras().getBoolean("ShowFinish");
      }
      
      // Presence of this key alone skips the confirmation step; its boolean value decides whether
      // the network is used.
      if (mIntent.getExtras().containsKey("ConnectNetwotk"))
      {
         mConnectNetworkConfirm = false;
         mConnectNetwork = mIntent.getExtras().getBoolean("ConnectNetwotk");
      }
      
      // Only the key's presence is tested; its value is never read.
      if (mIntent.getExtras().containsKey("AddAll"))
      {
         mAddAll = true;
      }
      
      ImageView Icon_Title = (ImageView)findViewById(R.id.Icon_Title);
      TextView TextView_Title = (TextView)findViewById(R.id.TextView_Title);
      EditText EditText = (EditText)findViewById(R.id.EditText);
      
      if (mShowTitle)
      {
         int iconId = 0;
         int stringId = 0;
         
         // Type 8 selects the rss icon and title, and every other type the podcast ones; mType is
         // also passed to FindDefaultChannel and to the list view.
         if (mType == 8)
         {
            iconId = R.drawable.rss;
            stringId = R.string.IDS_DLG_IMPORT_DEFAULT_RSS;
         }
         else
         {
            iconId = R.drawable.podcast;
            stringId = R.string.IDS_DLG_IMPORT_DEFAULT_PODCAST;
         }

         Rect iconSize = RegData.getInstance().getButtonIconSize(this);
         Icon_Title.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), iconId, iconSize.width(), iconSize.height()));
         TextView_Title.setText(stringId);
      }
      else
      {
         Icon_Title.setVisibility(View.GONE);
         TextView_Title.setVisibility(View.GONE);
         EditText.setVisibility(View.GONE);
      }
      
      int iconId = 0;
      if (mType == 8)
      {
         iconId = R.drawable.rss;
      }
      else
      {
         iconId = R.drawable.podcast;
      }
      
      ImageView Icon    = (ImageView)findViewById(R.id.Icon);
      // This icon is fixed at 32 by 32, while the title icon above follows RegData's button icon
      // size.
      Icon.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), iconId, 32, 32));
      
      Spinner spinner = (Spinner)findViewById(R.id.Spinner_Locale);
      // Switching language reuses a cached folder when one exists; otherwise it starts a download
      // unless the activity is cancelling. position indexes mChannelListItem directly because the
      // adapter was filled in the same order.
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            if (mChannelListItem != null && mChannelListItem.size() > 0)
            {
               mLangId = mChannelListItem.get(position).getLocaleID();
               
               if (mChannelListItem.get(position).getFolder() != null)
               {
                  mFolder = mChannelListItem.get(position).getFolder();
                  reloadXmlToListView();
               }
               else
               {
                  if (!mOnCancel)
                  {
                     loadDefultChannel(mLangId);
                  }
               }
            }
         }

         public void onNothingSelected(AdapterView<?> parent)
         {
         }
      });
      
      ChannelExpandableListView channelExpandableListView = (ChannelExpandableListView)findViewById(R.id.ListView);
      // Folder and channel ticks both refresh the counts shown in the spinner.
      channelExpandableListView.setOnFolderClickedListener(new ChannelExpandableListView.OnFolderClickListener()
      {
         public void onClick(RssFolder folder, boolean check)
         {
            reSetSpinnerText();
         }
      });
      
      channelExpandableListView.setOnChannelClickListener(new ChannelExpandableListView.OnChannelClickListener()
      {
         public void onClick(RssChannel channel, boolean check)
         {
            reSetSpinnerText();
         }
      });
      
      int strId = R.string.IDS_OK;
      int iconId2 = R.drawable.ok;
      
      if (mShowNext)
      {
         strId = R.string.IDS_NEXT;
         iconId2 = R.drawable.next;
      }
      
      // Finish replaces only the text. With both ShowNext and ShowFinish set, the button reads
      // Finish but keeps the next icon.
      if (mShowFinish)
      {
         strId = R.string.IDS_FINISH;
      }
      
      Button Button_Ok = (Button)findViewById(R.id.Button_Ok);
      Button_Ok.setText(strId);
      Button_Ok.setOnClickListener(OnOkClick());
      Drawable drawableLeft = getResources().getDrawable(iconId2);
      drawableLeft.setBounds(RegData.getInstance().getButtonIconSize(this));
      drawableLeft.setAlpha(255);
      Button_Ok.setCompoundDrawables(drawableLeft, null, null, null);
      
      Button Button_Cancel = (Button)findViewById(R.id.Button_Cancel);
      Button_Cancel.setOnClickListener(OnCancelClick());
      drawableLeft = getResources().getDrawable(R.drawable.cancel);
      drawableLeft.setBounds(RegData.getInstance().getButtonIconSize(this));
      drawableLeft.setAlpha(255);
      Button_Cancel.setCompoundDrawables(drawableLeft, null, null, null);
      
      if (mAddAll)
      {
         Button_Ok.setVisibility(View.GONE);
         Button_Cancel.setVisibility(View.GONE);
         spinner.setVisibility(View.GONE);
      }
      
      // This checkbox stays hidden, but it is still checked or unchecked below to mirror whether
      // the network is used.
      CheckBox checkBox = (CheckBox)findViewById(R.id.CheckBox);
      checkBox.setVisibility(View.GONE);
      
      this.checkBox = (CheckBox)findViewById(R.id.CBAutoRefresh);
      this.checkBox.setChecked(true);
      this.checkBox.setVisibility(View.GONE);
      
      if (!mAdvance)
      {
         TextView TextView_Locale = (TextView)findViewById(R.id.TextView_Locale);
         TextView TextView_Content = (TextView)findViewById(R.id.TextView_Content);
         
         TextView_Locale.setVisibility(View.GONE);
         TextView_Content.setVisibility(View.GONE);
         Icon.setVisibility(View.GONE);
      }
      
      if (mConnectNetworkConfirm)
      {
         // Loads at once when confirmation is switched off in settings or isWifiConnect returns
         // anything other than ID_NETWORK_OTHER; otherwise the user is asked first.
         if (!RegData.getInstance().getConnectNetworkConfirm() || NetworkUtils.isWifiConnect(this) != Attribute.ID_NETWORK_OTHER)
         {
            mImportFromNet = true;
            mConnectNetwork = true;
            initData();
            // checkBox here is the local R.id.CheckBox variable, which shadows the CBAutoRefresh
            // field.
            checkBox.setChecked(true);
         }
         else
         {
            showConnectNetworkConfirm();
         }
      }
      else
      {
         // With a caller-supplied choice, true starts loading and false goes straight to the
         // not-connected dialog, whose OK finishes the activity.
         mImportFromNet = mConnectNetwork;
         if (mImportFromNet)
         {
            initData();
         }
         else
         {
            showImportNotConnectDialog();
         }
         checkBox.setChecked(mImportFromNet);
      }
   }

   /**
    * The back key is consumed and routed through OnCanceled, so the result extras are set on that
    * path too.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      switch (keyCode)
      {
         case KeyEvent.KEYCODE_BACK:
            OnCanceled();
            return true;
         default:
            break;
      }

      return super.onKeyDown(keyCode, event);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Ids 0 and 1 are the select-all and select-none items added in onCreateOptionsMenu.
      switch (item.getItemId())
      {
         case 0 :
            OnSelectAllClick();
            break;
            
         case 1 :
            OnSelectNoneClick();
            break;
       }
       
      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Both menu icons are scaled to the menu icon size from RegData.
      final Rect bounds = RegData.getInstance().getMenuIconSize(this);
      menu.add(Menu.NONE, 0, 0, R.string.IDS_SELECT_ALL)
      .setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_all, bounds.width(), bounds.height()));
     
      menu.add(Menu.NONE, 1, 1, R.string.IDS_SELECT_NONE)
      .setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.select_none, bounds.width(), bounds.height()));
      
      return super.onCreateOptionsMenu(menu);
   }
}
