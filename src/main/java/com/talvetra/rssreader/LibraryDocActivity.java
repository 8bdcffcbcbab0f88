/*
 * Shows one library document: a header with the channel title, the document title and an icon
 * chosen by file type, and, for txt files only, the file's text read into an EditText. onCreate
 * reads the channel title and a serialized LibraryDoc from the intent extras, then fills the
 * header and loads the content.
 */
package com.talvetra.rssreader;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LibraryDocActivity extends BaseActivity {

	private String mChannelTitle;
	private LibraryDoc mDoc;
	private final int ID_MENU_EMAIL = 1007;
	private final int ID_MENU_SMS = 1008;

	private void displayInfo() {

		TextView tv_feedTitle = (TextView) findViewById(R.id.TextView_ChannelTitle);
		tv_feedTitle.setText(mChannelTitle);

		TextView tv_newsTitle = (TextView) findViewById(R.id.TextView_NewsTitle);
		tv_newsTitle.setText(mDoc.getTitle());

		String fileType = mDoc.getFileType();
		int resID = R.drawable.lib_item_default;
		// Extensions match case-insensitively, so "DOCX" picks the doc icon; a type not listed
		// keeps the default icon.
		if ("html".equalsIgnoreCase(fileType) || "htm".equalsIgnoreCase(fileType))
			resID = R.drawable.lib_item_html;
		else if ("doc".equalsIgnoreCase(fileType) || "docx".equalsIgnoreCase(fileType))
			resID = R.drawable.lib_item_doc;
		else if ("xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType))
			resID = R.drawable.lib_item_xls;
		else if ("ppt".equalsIgnoreCase(fileType) || "pptx".equalsIgnoreCase(fileType))
			resID = R.drawable.lib_item_ppt;
		else if ("pdf".equalsIgnoreCase(fileType))
			resID = R.drawable.lib_item_pdf;
		else if ("txt".equalsIgnoreCase(fileType))
			resID = R.drawable.lib_item_txt;
		ImageView iv = (ImageView) findViewById(R.id.Icon);
		Rect rc_icon = RegData.getInstance().getButtonIconSize(this);
		iv.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), resID, rc_icon.width(), rc_icon.height()));
	}

	private void loadDocument() {

		EditText editText = (EditText) findViewById(R.id.EditText);
		// Path is library root + document folder + separator + name + "." + type; with root
		// "/lib", folder "\feeds", name "a" and type "txt" it becomes "/lib\feeds/a.txt" and then
		// "/lib/feeds/a.txt" below.
		String filePath = RegData.getInstance().getLibraryPath() + mDoc.getFilePath() + System.getProperty("file.separator") + mDoc.getFileName() + "." + mDoc.getFileType();
		try {
			filePath = filePath.replace("\\", System.getProperty("file.separator"));
		} catch (Exception e) {
		}

		try {
			if ("txt".equalsIgnoreCase(mDoc.getFileType())) {
				// Reads the file as UTF-8 text, one line at a time.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
				try {
					String s;
					while ((s = br.readLine()) != null) {
						editText.append(s);
						// Every line, the last included, is followed by the platform line
						// separator.
						editText.append(System.getProperty("line.separator"));
					}
				} finally {
					// The reader is closed even when appending or reading throws; the outer catch
					// then swallows the error, leaving whatever text was already appended.
					br.close();
				}
			}
			else if ("pdb".equalsIgnoreCase(mDoc.getFileType())) {
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.library_doc);

		Bundle bundle = getIntent().getExtras();
		mChannelTitle = bundle.getString("channel_title");
		// mDoc must be set here before displayInfo and loadDocument, both of which read it.
		mDoc = (LibraryDoc) bundle.getSerializable("doc");

		Rect rect = RegData.getInstance().getButtonIconSize(this);

		ImageButton btn_font = (ImageButton) findViewById(R.id.Button_FontSize);
		btn_font.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.toolbar_fontsize, rect.width(), rect.height()));

		ImageButton btn_first = (ImageButton) findViewById(R.id.Button_First);
		btn_first.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.previous, rect.width(), rect.height()));

		ImageButton btn_last = (ImageButton) findViewById(R.id.Button_Last);
		btn_last.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.next, rect.width(), rect.height()));

		displayInfo();

		loadDocument();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Rect rect = RegData.getInstance().getMenuIconSize(this);
		// Adds e-mail and SMS items with icons scaled to the menu icon size; returning true lets
		// the menu show.
		menu.add(0, ID_MENU_EMAIL, 0, R.string.IDS_DLG_NEWS_MENU_EMAIL).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_email, rect.width(), rect.height()));
		menu.add(0, ID_MENU_SMS, 0, R.string.IDS_DLG_NEWS_MENU_SMS).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_sms, rect.width(), rect.height()));

		return true;
	}
}
