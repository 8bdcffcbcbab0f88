/*
 * Lets the user rename, re-describe or delete the bookmarks of one library e-book. onCreate loads
 * the item named by the "news_id" extra through the library service, attaches format-specific
 * ebook data, loads its bookmarks and shows them in a BookmarkListView. Tapping a row checks it
 * and fills the edit fields; the Update and Delete buttons act on the checked row through the same
 * service and then clear the selection and fields. mNews and mListView are shared by every
 * handler, and mModify records any successful change so the back key can report it in the result
 * intent.
 */
package com.talvetra.rssreader.library.ebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.BaseActivity;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.ebook.epub.epubUtils;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.mobi.model.mobiData;
import com.talvetra.rssreader.library.ebook.model.Bookmark;
import com.talvetra.rssreader.library.ebook.model.BookmarkList;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.ebook.view.BookmarkListView;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;

public class BookmarkManageActivity extends BaseActivity {

    /**
     * PT_UPDATE and PT_DELETE only choose which prompt showSelectItemDialog shows.
     */
    private static final byte PT_UPDATE = 1;
    private static final byte PT_DELETE = 2;


    /**
     * A checked position of -1 means no row is selected, which shows a prompt instead. Otherwise
     * deletion waits for confirmation in a dialog.
     */
    private View.OnClickListener OnDeleteClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListView.getCheckedPosition() != -1) {

                    final Bookmark bookmark = mNews.getBookmark().get(mListView.getCheckedPosition());
                    if (bookmark != null) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(BookmarkManageActivity.this).setTitle(R.string.IDS_EBOOK_DELETE_BOOKMARK_CONFIRM).setMessage(bookmark.getTitle()).setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The service learns which bookmark to delete through the active
                                // bookmark on mNews.
                                mNews.setActBookmark(bookmark);
                                if (ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_deleteBookmark(mNews)) {

                                    mModify = true;
                                    // The checked position is still valid here because
                                    // removeChoices runs only afterwards; reversing the two would
                                    // remove the wrong row or none.
                                    mListView.getAdapter().remove(mListView.getCheckedPosition());


                                    // The count is read after the adapter removal, so deleting the
                                    // last bookmark disables both buttons.
                                    if (mNews.getBookmark().count() == 0) {
                                        setButtonEnabled(false);
                                    }
                                    String msg = getString(R.string.IDS_EBOOK_DELETE_BOOKMARK_SUCCESS) + " (" + bookmark.getTitle() + ")";
                                    Toast.makeText(BookmarkManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else {

                                    String msg = getString(R.string.IDS_EBOOK_DELETE_BOOKMARK_FAILED) + " (" + bookmark.getTitle() + ")";
                                    Toast.makeText(BookmarkManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }


                                // Runs on success and failure alike, so the next action needs a
                                // fresh selection.
                                mListView.removeChoices();
                                clearEditText();
                            }
                        }).setNegativeButton(R.string.IDS_CANCEL, null);
                        dialog.show();

                    } else {
                        String msg = getString(R.string.IDS_EBOOK_DELETE_BOOKMARK_FAILED);
                        Toast.makeText(BookmarkManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } else {

                    showSelectItemDialog(PT_DELETE);
                }
            }
        };
    }


    /**
     * Updates the checked bookmark from the Name and Desc fields. The name must be non-empty after
     * trimming; an empty description is accepted.
     */
    private View.OnClickListener OnUpdateClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListView.getCheckedPosition() != -1) {

                    final Bookmark bookmark = mNews.getBookmark().get(mListView.getCheckedPosition());
                    if (bookmark != null) {
                        EditText edtName = (EditText) findViewById(R.id.EditText_Name);
                        String name = edtName.getText().toString().trim();


                        if (name.length() == 0) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(BookmarkManageActivity.this).setTitle(R.string.IDS_EBOOK_NAME_EMPTY).setMessage(null).setNegativeButton(R.string.IDS_CANCEL, null);
                            dialog.show();
                        } else {

                            EditText edtDesc = (EditText) findViewById(R.id.EditText_Desc);
                            String desc = edtDesc.getText().toString().trim();


                            // The bookmark is changed in memory before the service call, so on
                            // failure the previous title and description are put back.
                            String oldTitle = bookmark.getTitle();
                            String oldDesc = bookmark.getDesc();
                            bookmark.setTitle(name);
                            bookmark.setDesc(desc);
                            // As with deletion, the service receives the bookmark through the
                            // active bookmark on mNews.
                            mNews.setActBookmark(bookmark);
                            if (ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_updateBookmark(mNews)) {

                                mModify = true;
                                // The bookmark object was changed in place, so the list only needs
                                // a redraw.
                                mListView.getAdapter().notifyDataSetChanged();
                                String msg = getString(R.string.IDS_EBOOK_UPDATE_BOOKMARK_SUCCESS) + " (" + bookmark.getTitle() + ")";
                                Toast.makeText(BookmarkManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else {

                                // The message is built before the revert, so it shows the rejected
                                // new title.
                                String msg = getString(R.string.IDS_EBOOK_UPDATE_BOOKMARK_FAILED) + " (" + bookmark.getTitle() + ")";
                                Toast.makeText(BookmarkManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                                bookmark.setTitle(oldTitle);
                                bookmark.setDesc(oldDesc);
                            }

                            mListView.removeChoices();
                            clearEditText();
                        }
                    } else {

                        String msg = getString(R.string.IDS_EBOOK_UPDATE_BOOKMARK_FAILED);
                        Toast.makeText(BookmarkManageActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } else {

                    showSelectItemDialog(PT_UPDATE);
                }
            }
        };
    }


    /**
     * Empties all four fields, including Chapter and Position, which are only filled from a list
     * click.
     */
    private void clearEditText() {
        EditText edtName = (EditText) findViewById(R.id.EditText_Name);
        EditText edtChapter = (EditText) findViewById(R.id.EditText_Chapter);
        EditText edtPosition = (EditText) findViewById(R.id.EditText_Position);
        EditText edtDesc = (EditText) findViewById(R.id.EditText_Desc);

        edtName.setText("");
        edtChapter.setText("");
        edtPosition.setText("");
        edtDesc.setText("");
    }


    /**
     * Enables or disables both buttons and dims their icons, with alpha 255 when enabled and 100
     * when disabled. Each icon gets bounds from RegData first because setCompoundDrawables draws a
     * drawable at its own bounds.
     */
    private void setButtonEnabled(boolean enabled) {
        Rect rect = RegData.getInstance().getButtonIconSize(this);


        Button btnUpdate = (Button) findViewById(R.id.BtnUpdate);
        btnUpdate.setEnabled(enabled);
        Drawable icon1 = getResources().getDrawable(R.drawable.edit);
        icon1.setBounds(rect);
        if (enabled) {
            icon1.setAlpha(255);
        } else {
            icon1.setAlpha(100);
        }
        btnUpdate.setCompoundDrawables(icon1, null, null, null);


        Button btnDelete = (Button) findViewById(R.id.BtnDelete);
        btnDelete.setEnabled(enabled);
        Drawable icon2 = getResources().getDrawable(R.drawable.remove);
        icon2.setBounds(rect);
        if (enabled) {
            icon2.setAlpha(255);
        } else {
            icon2.setAlpha(100);
        }
        btnDelete.setCompoundDrawables(icon2, null, null, null);
    }


    private void showSelectItemDialog(byte type) {
        // Any type other than PT_UPDATE gets the delete wording.
        int resId = (type == PT_UPDATE) ? R.string.IDS_SELECT_UPDATE_ITEM : R.string.IDS_SELECT_DELETE_ITEM;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(resId).setPositiveButton(R.string.IDS_OK, null);
        dialog.show();
    }

    private BookmarkListView mListView;
    /**
     * Holds the loaded item and its bookmark list, which the list view and both button handlers
     * share.
     */
    private RssNews mNews;
    /**
     * Reused as the result intent so the "Modify" extra travels back with the original extras.
     */
    private Intent mIntent;
    /**
     * Becomes true after any successful update or delete and is never reset.
     */
    private boolean mModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithLayoutResId(savedInstanceState, R.layout.ebook_manage_bookmark);

        mIntent = getIntent();


        mNews = new RssNews();
        // Bundle.getInt returns 0 if the "news_id" extra is missing.
        mNews.setId(getIntent().getExtras().getInt("news_id"));

        Service service = ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY);
        // The file type checks below need the loaded item, so this call must come first.
        service.loadSingleItemAction(mNews);
        // Only EPUB books are parsed here, which gives the navMap chapter labels used on row
        // click; PDB and MOBI get empty data objects, and other types get none.
        if (mNews.getFileType().equals(FileType.FT_EPUB)) {
            mNews.setEbookData(new epubData());
            epubUtils.load(mNews.getHtmlURL(), false, mNews, mNews.getId(), false);
        } else if (mNews.getFileType().equals(FileType.FT_PDB)) {
            mNews.setEbookData(new pdbData());
        } else if (mNews.getFileType().equals(FileType.FT_MOBI)) {
            mNews.setEbookData(new mobiData());
        }
        // A fresh list is attached for eb_loadBookmark to fill.
        mNews.setBookmark(new BookmarkList());
        service.eb_loadBookmark(mNews);


        mListView = (BookmarkListView) findViewById(R.id.ListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwarded first so the list view updates its checked row before the fields are
                // filled.
                mListView.onItemClick(parent, view, position, id);

                Bookmark bookmark = mNews.getBookmark().get(position);
                if (bookmark != null) {
                    EditText edtName = (EditText) findViewById(R.id.EditText_Name);
                    EditText edtChapter = (EditText) findViewById(R.id.EditText_Chapter);
                    EditText edtPosition = (EditText) findViewById(R.id.EditText_Position);
                    EditText edtDesc = (EditText) findViewById(R.id.EditText_Desc);

                    edtName.setText(bookmark.getTitle());
                    if (mNews.getFileType().equals(FileType.FT_EPUB)) {
                        // The chapter number is used as an index into the EPUB navMap; for other
                        // formats the Chapter field is left as it was.
                        edtChapter.setText(((epubData) mNews.getEbookData()).topic.navMap.get(bookmark.getChapter()).labelText);
                    } else if (mNews.getFileType().equals(FileType.FT_PDB)) {

                    }
                    // "%%" writes a literal percent sign, so a percentage of 42 shows as "42%".
                    edtPosition.setText(String.format("%d%%", bookmark.getPercentage()));
                    edtDesc.setText(bookmark.getDesc());
                }
            }
        });
        // init runs after the click listener is set and once the bookmarks are loaded.
        mListView.init(mNews);
        mListView.resetCheckedLocation();


        RegData.getInstance().getButtonIconSize(this);

        Button btnUpdate = (Button) findViewById(R.id.BtnUpdate);
        btnUpdate.setOnClickListener(OnUpdateClick());
        Button btnDelete = (Button) findViewById(R.id.BtnDelete);
        btnDelete.setOnClickListener(OnDeleteClick());


        // Both buttons start enabled only when at least one bookmark was loaded.
        if (mNews.getBookmark().count() != 0) {
            setButtonEnabled(true);
        } else {
            setButtonEnabled(false);
        }


        Window window = this.getWindow();
        // Keeps the soft keyboard hidden when the screen opens, even though it has edit fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            // Back always returns RESULT_OK with the "Modify" flag, so the caller can tell whether
            // any bookmark changed; other keys go to the base class.
            case KeyEvent.KEYCODE_BACK:
                mIntent.putExtra("Modify", mModify);
                setResult(RESULT_OK, mIntent);
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

}
