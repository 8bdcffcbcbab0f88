/*
 * Exports feed channels of one storage type to an XML file. onCreate loads that type's folders and
 * channels into a root RssFolder, drops empty folders and shows the rest in a checkable
 * ChannelExpandableListView; the options menu selects all or none. The next button goes on only
 * once a channel is checked; doWritFile then asks for a directory, serialises the root with
 * RssUtils.writeXml, writes it under the typed or date-based name and finishes with the file path
 * as the result.
 */
package com.talvetra.rssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.ChannelExpandableListView;
import com.talvetra.rssreader.view.FileBrowserView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportToOpmlFileActivity extends BaseActivity {

	/**
	 * Storage type from the "type" extra; it picks the ServiceAgent service and the channel sort
	 * order.
	 */
	private int mType;
	/**
	 * Root holding every loaded folder; it feeds both the list view and the exported XML.
	 */
	private RssFolder folder = null;
	private File dir = null;
	
	private class CancelBtnOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	private class OkBtnOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Counts checked channels across all subfolders; a count of zero shows an alert and
			// keeps the screen open.
			int checkedCount = 0;
			for (int i = 0; i < folder.getFolderCount(); i++) {
				RssFolder f = folder.getFolderByIndex(i);
				if (f.getChannelCount() <= 0)
					continue;

				for (int j = 0; j < f.getChannelCount(); j++) {
					if (f.getChannelByIndex(j).getChecked())
						checkedCount++;
				}
			}
			if (checkedCount > 0) {
				doWritFile();
			} else {
				new AlertDialog.Builder(ExportToOpmlFileActivity.this).setTitle(
						R.string.IDS_DLG_IMPORT_NOT_SELECTED).setPositiveButton(
								R.string.IDS_OK, null).show();
			}
		}
	}

	private void OnSelectAllClick() {
		ChannelExpandableListView expandableListView = (ChannelExpandableListView) findViewById(R.id.ListView1);
		expandableListView.selectAll();
	}

	private void OnSelectNoneClick() {
		ChannelExpandableListView expandableListView = (ChannelExpandableListView) findViewById(R.id.ListView1);
		expandableListView.selectNone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.export_opml_file);

		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		mType = bundle.getInt("type");

		folder = new RssFolder();
		folder.setTitle("talveTra");

		Service service = ServiceAgent.getInstance().takeService(mType);

		service.readFoldersAction(folder, false, false);

		// Walks backwards so removing an empty folder does not shift the indexes still to visit.
		for (int i = folder.getFolderCount() - 1; i >= 0	; i--) {

			RssFolder f = folder.getFolderByIndex(i);
			// Folder id 1 gets the localised unclassified title.
			if(f.getId() == 1) {
				f.setTitle(getString(R.string.IDS_UNCLASSIFIED));	
			}
			service.readChannelsAction(f, RegData.getInstance()
					.getChannelSortType(mType), null, false);

			if(f.getChannelCount() == 0 ) { 
				folder.removeFolderByIndex(i);
			} 

		}

		ChannelExpandableListView view = (ChannelExpandableListView) findViewById(R.id.ListView1);
		view.load(folder, mType);

		// Expands only the first folder with channels; the break leaves the rest collapsed.
		for (int i = 0; i < folder.getFolderCount(); i++) {
			RssFolder f = folder.getFolderByIndex(i);
			if (f.getChannelCount() != 0) {
				view.expandGroup(i);
				break;
			}
		}

		Button btn = (Button) findViewById(R.id.OkBtn);
		btn.setOnClickListener(new OkBtnOnClick());
		btn.setText(getString(R.string.IDS_NEXT));
		Resources res = getResources();
		Drawable img = res.getDrawable(R.drawable.next);
		img.setBounds(RegData.getInstance().getButtonIconSize(this));
		btn.setCompoundDrawables(img, null, null, null);

		btn = (Button) findViewById(R.id.CancelBtn);
		btn.setOnClickListener(new CancelBtnOnClick());
		res = getResources();
		img = res.getDrawable(R.drawable.cancel);
		img.setBounds(RegData.getInstance().getButtonIconSize(this));
		btn.setCompoundDrawables(img, null, null, null);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String fileName = df.format(new Date());
		EditText editText = (EditText) findViewById(R.id.ExportFileName);
		// The hint shows the name used when the box is left empty, matching the date fallback in
		// doWritFile.
		editText.setHint(fileName + ".xml");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	
	/**
	 * Builds a directory picker; OK does the export, while cancel only dismisses and leaves this
	 * screen open.
	 */
	private void doWritFile() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		final View currentView =LayoutInflater.from(this).inflate(R.layout.file_browser,null);
		FileBrowserView fileBrowser = (FileBrowserView) currentView.findViewById(R.id.FileBrowser);
		fileBrowser.setExtensionFileter("");
		
		dialog.setView(currentView);
		dialog.setTitle(R.string.IDS_FILE_DIRECTORY_SELECT);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				ExportToOpmlFileActivity.this.getString(R.string.IDS_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int btn) {
						FileBrowserView fileBrowser = 
							(FileBrowserView) currentView.findViewById(R.id.FileBrowser);
						// The export path is this selection, the separator, the name and ".xml".
						dir = fileBrowser.getSelectedFile();
						try {
							String xmlStr = RssUtils.writeXml(folder);
							EditText edit = (EditText)findViewById(R.id.ExportFileName);
							String fName = edit.getText().toString();
							// The typed name goes through FileUtils.makeFolderNameValid before
							// it is used as a file name.
							fName = FileUtils.makeFolderNameValid(fName);
							SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd"); 
							// An empty name falls back to today's date as yyyy-MM-dd, the same
							// name the hint shows.
							fName = (fName == "" || fName.equals("") || fName == null) ? simpleDateFormat.format(new Date())
									: fName;
							String fileAbPath = dir + File.separator
								+ fName + ".xml";
							File fl = new File(fileAbPath);
							// FileWriter replaces any existing content, so a file of that name is
							// overwritten.
							if(!fl.exists())
								fl.createNewFile();
							FileWriter fw = new FileWriter(fl);
							fw.write(xmlStr);
							fw.close();
							
							Intent it = new Intent();
							it.putExtra("result", fileAbPath);
							// Callers read the written path from the "result" extra.
							ExportToOpmlFileActivity.this.setResult(Activity.RESULT_OK, it);
							Toast.makeText(ExportToOpmlFileActivity.this, 
								ExportToOpmlFileActivity.this.getString(
									R.string.IDS_EXPORT_SUCCESS), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							// Any exception from building the XML, the name or the write ends here
							// and is reported only by this toast.
							Toast.makeText(ExportToOpmlFileActivity.this, 
								ExportToOpmlFileActivity.this.getString(
									R.string.IDS_EXPORT_FAILD), Toast.LENGTH_SHORT).show();
						}
						// The activity closes after OK whether the export succeeded or failed.
						ExportToOpmlFileActivity.this.finish();
					}
				});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				ExportToOpmlFileActivity.this.getString(R.string.IDS_CANCEL),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu icons are scaled to the configured menu icon size; item ids 0 and 1 are what
		// onOptionsItemSelected switches on.
		Rect rect = RegData.getInstance().getMenuIconSize(this);
		menu.add(0, 0, 0, R.string.IDS_SELECT_ALL).setIcon(
				BitmapUtils.bitmapScale2(getResources(),
						R.drawable.select_all, rect.width(), rect.height()));
		menu.add(0, 1, 1, R.string.IDS_SELECT_NONE).setIcon(
				BitmapUtils.bitmapScale2(getResources(),
						R.drawable.select_none, rect.width(), rect.height()));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			OnSelectAllClick();
			break;
		case 1:
			OnSelectNoneClick();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
