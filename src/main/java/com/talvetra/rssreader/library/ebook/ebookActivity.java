/*
 * Shows a locally stored e-book (EPUB or PDB) in a WebView one chapter at a time, with controls
 * for font size, chapter, bookmarks and encoding. onCreate wires the buttons and the touch arrows,
 * then posts ID_LOADDATA_START to onMessageHandler, whose background thread reads the book record
 * and its bookmarks. ID_LOADDATA_FINISH then sets mFileType and calls loadData, which loads the
 * current chapter into the WebView. When a page reaches 100% progress, the WebChromeClient
 * restores any pending scroll position and posts ID_REFRESH_PERCENTAGE so the percentage and
 * chapter labels are redrawn. The reading position travels as a "chapter|scroll" string: onPause
 * saves it through the library service, and loadData and the chrome client parse
 * mNews.getFilePath() in that form.
 */
package com.talvetra.rssreader.library.ebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.BaseActivity;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.ebook.adapter.EncodingSpinnerAdapter;
import com.talvetra.rssreader.library.ebook.epub.epubUtils;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.epub.model.epubNavPoint;
import com.talvetra.rssreader.library.ebook.mobi.model.mobiData;
import com.talvetra.rssreader.library.ebook.model.Bookmark;
import com.talvetra.rssreader.library.ebook.model.BookmarkList;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.ebook.pdb.pdbUtils;
import com.talvetra.rssreader.library.ebook.view.BookmarkListView;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

//
// Local E-Book Read Activity
//
public class ebookActivity extends BaseActivity {
	
	/**
	 * Menu item ids used by onCreateOptionsMenu and onOptionsItemSelected; the edit-bookmark id
	 * also serves as the request code checked in onActivityResult.
	 */
	private final int       ID_DLG_NEWS_MENU_STYLE = 1002;
	private final int       ID_DLG_NEWS_MENU_ENCODING = 1003;
	private final int       ID_DLG_NEWS_MENU_ADD_BOOKMARK = 1004;
	private final int       ID_DLG_NEWS_MENU_EDIT_BOOKMARK = 1005;
	
	/**
	 * Message codes for onMessageHandler: START spawns the loader thread, FINISH is sent back by
	 * that thread, and REFRESH is posted 300 ms after each completed page load.
	 */
	private final int		ID_LOADDATA_START = 2001;
	private final int		ID_LOADDATA_FINISH = 2002;
	private final int		ID_REFRESH_PERCENTAGE = 2003;
	
	/**
	 * Passed to displayContentPercentage to choose which edge of the visible window the percentage
	 * is measured from; SC_UNKNOWN shows "..." instead of a number.
	 */
	class ScrollType {
		final static int SC_UNKNOWN     = 1; // 현재 스크롤 위치가 알려지지 않은 상태.
		final static int SC_ORIGIN      = 2; // 본문을 로딩하여 보여주기전에 이전에 스크롤되였던 위치로 이동하는 스크롤, 실제로 스크롤이 진행됨.
		final static int SC_UP          = 3; // PageUP 버튼을 눌러서 스크롤이 진행되는 상태, 실제로 스크롤이 진행됨.
		final static int SC_DOWN        = 4; // PageDown 버튼을 눌러서 스크롤이 진행되는 상태, 실제로 스크롤이 진행됨.
	}
	
	/**
	 * Book record id read from the "id" intent extra; it also names the EPUB temp directory and is
	 * compared with the stored unzip id.
	 */
	private int				   mDocId;
	private RssNews            mNews;
	/**
	 * True until the first loadData call, which is the only call that applies the chapter from the
	 * saved file path.
	 */
	private boolean            mFirst                = true;
	/**
	 * Bookmark chooser, kept in a field so its item listener can dismiss it.
	 */
	private AlertDialog        mDialog;
	private ProgressDialog     mProgressDialog;
	/**
	 * Set before a page load when the view should scroll once loading completes; the chrome client
	 * clears it after one use.
	 */
	private boolean            mAutoScroll           = false;
	
	// 20: pdb, 21: epub, 22: mobi
	private int				   mFileType;
	/**
	 * Pending scroll target for the next completed load; -1 means use the scroll value from the
	 * saved file path instead.
	 */
	private int				   mScrollY = -1;
	
	private Animation          animArrowIn;
	private Animation          animArrowOut;
	
	/**
	 * Builds the font-size listener: a single-choice dialog over R.array.IDR_NEWS_FONT_SIZE with
	 * the stored size checked. Picking a different index stores it and applies it through
	 * changeFontSize; picking the same index only closes the dialog.
	 */
	private View.OnClickListener OnBtnFontSizeClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked flag guards against repeated taps, and it is released as soon as
				// show() returns, not when the dialog closes.
				if(isBtnClicked())
					return;
				setBtnClicked();
				AlertDialog.Builder builder = new AlertDialog.Builder(ebookActivity.this);
				builder.setTitle(R.string.IDS_DLG_NEWS_MENU_FONT_SIZE)
				       .setSingleChoiceItems(R.array.IDR_NEWS_FONT_SIZE, 
				    		   RegData.getInstance().getBrowserFontSize(), 
				    		   new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						RegData reg = RegData.getInstance();
						if(reg.getBrowserFontSize() != position) {
							// The list position is stored as a byte; changeFontSize maps 0..4 to
							// largest..smallest.
							reg.setBrowserFontSize((byte) position);
							
							changeFontSize(reg.getBrowserFontSize());
						}
						dialog.dismiss();
					}
				}).show();
				releaseBtnClicked();
			}
		};
	}
	
	/**
	 * Chapter listener: lists EPUB nav-map labels or numbered PDB records and checks the current
	 * one. A different selection becomes the current chapter and is reloaded through loadData.
	 */
	private View.OnClickListener OnBtnChapterClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBtnClicked())
					return;
				setBtnClicked();
				String [] nt = null;
				int	 	  current = 0;
				
				if(mFileType == FileType.FT_EPUB_VALUE){
					epubData ed = (epubData) mNews.getEbookData();
					current = ed.topic.current;
					
					nt = new String[ed.topic.navMap.size()];
					for(int i = 0; i < nt.length; i++) {
						nt[i] = ed.topic.navMap.get(i).labelText;
					}
				}
				else if(mFileType == FileType.FT_PDB_VALUE){
					pdbData data = (pdbData) mNews.getEbookData();
					current = data.current;
					
					nt = new String[data.recordList.size()];
					for(int i = 0; i < nt.length; i++) {
						// PDB records have no titles, so they are numbered from 1; record index 0
						// shows as "<chapter label> : 1".
						nt[i] = String.format("%s : %d", getString(R.string.IDS_EBOOK_CHAPTER), i+1);
					}	
				}
				else if(mFileType == FileType.FT_MOBI_VALUE) {
					mobiData data = (mobiData) mNews.getEbookData();
					
					// MOBI 문서의 Chapter 정보 초기화 필요.
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ebookActivity.this);
						builder.setTitle(R.string.IDS_EBOOK_CHAPTER_SELECT)
							   .setSingleChoiceItems(nt, current, 
							    		   new DialogInterface.OnClickListener() {
									// The dialog is dismissed first. Selecting the chapter that is
									// already current changes nothing, so the page and scroll stay
									// as they are.
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if(mFileType == FileType.FT_EPUB_VALUE){
											epubData ed = (epubData) mNews.getEbookData();
											if(ed.topic.current != which) {
												ed.topic.current = which;
												loadData();
											}
										}
										else if(mFileType == FileType.FT_PDB_VALUE){
											pdbData data = (pdbData) mNews.getEbookData();
											if(data.current != which) {
												data.current = which;
												loadData();
											}
										}
									}
							  });
				
				AlertDialog chapterSetCheckDialog = builder.create();
				chapterSetCheckDialog.show();
				releaseBtnClicked();
			}
		};
	}
	
	/**
	 * Bookmark listener: if bookmarks exist, shows them in a BookmarkListView inside mDialog;
	 * otherwise shows a title-only dialog with an OK button.
	 */
	private View.OnClickListener OnBtnBookmarkClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBtnClicked())
					return;
				
				setBtnClicked();
				if(mNews.getBookmark().count() > 0) {
					BookmarkListView bookmarkView = new BookmarkListView(ebookActivity.this, null);
					bookmarkView.init(mNews);
					bookmarkView.resetCheckedLocation();
					bookmarkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
							// pos is used directly as an index into mNews.getBookmark(), which
							// relies on the list view showing bookmarks in that same order.
							Bookmark b = mNews.getBookmark().get(pos);
							if(mFileType == FileType.FT_EPUB_VALUE) {
								epubData ed = (epubData) mNews.getEbookData();
								ed.topic.current = b.getChapter();
							}
							else if(mFileType == FileType.FT_PDB_VALUE) {
								pdbData data = (pdbData) mNews.getEbookData();
								data.current = b.getChapter();
							}
							// The chapter is set first, then mAutoScroll and mScrollY. When
							// loadData's page finishes, the chrome client scrolls to the
							// bookmark's pixel offset instead of the position in the saved path.
							mAutoScroll = true;
							mScrollY = b.getPosition();
							loadData();
							mDialog.dismiss();
						}
					});
					
					mDialog = new AlertDialog.Builder(ebookActivity.this).create();
					mDialog.setTitle(R.string.IDS_EBOOK_SELECT_BOOKMARK);
					mDialog.setView(bookmarkView);
					mDialog.show();
				}
				else {
					new AlertDialog.Builder(ebookActivity.this)
											.setTitle(R.string.IDS_EBOOK_NO_BOOKMARK)
											.setPositiveButton(R.string.IDS_OK, null)
											.show();
				}
				releaseBtnClicked();
			}
		};
	}
	
	private View.OnClickListener OnBtnPriorClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView wv = (WebView) findViewById(R.id.WebView);
				// false requests a page step rather than a jump to the top of the content.
				wv.pageUp(false);
				
				displayContentPercentage(ScrollType.SC_UP);
			}
		};
	}
	
	private View.OnClickListener OnBtnNextClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView wv = (WebView) findViewById(R.id.WebView);
				wv.pageDown(false);
				
				displayContentPercentage(ScrollType.SC_DOWN);
			}
		};
	}
	
	// 화면의 위 화살표를 터치된 경우.
	private View.OnTouchListener pageUp()
	{
		// Shared by the three up-arrow images. While the finger is down or moving, all three show
		// the scaled arrow; on release they are cleared and the view pages up once. Any other
		// action returns false, so it is not consumed.
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;

				Rect rect = RegData.getInstance().getLargeButtonIconSize(ebookActivity.this);
				ImageView arrow1 = (ImageView) findViewById(R.id.ImageView_arrow_up1);
				ImageView arrow2 = (ImageView) findViewById(R.id.ImageView_arrow_up2);
				ImageView arrow3 = (ImageView) findViewById(R.id.ImageView_arrow_up3);

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// A new scaled drawable is built on every DOWN and MOVE event, sized to the
					// large-button icon rect.
					BitmapDrawable drawable = BitmapUtils.bitmapScale2(getResources(), R.drawable.arrow_up, rect.width(), rect.height());
					arrow1.setImageDrawable(drawable);
					arrow2.setImageDrawable(drawable);
					arrow3.setImageDrawable(drawable);
					break;

				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					arrow1.setImageDrawable(null);
					arrow2.setImageDrawable(null);
					arrow3.setImageDrawable(null);

					// ACTION_OUTSIDE only hides the arrows; paging happens only on ACTION_UP.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						WebView wv = (WebView) findViewById(R.id.WebView);
						wv.pageUp(false);
						
						displayContentPercentage(ScrollType.SC_UP);
					}
					break;

				default:
					result = false;
					break;
				}
				return result;
			}
		};
	}
	
	// 화면의 아래쪽 화살표를 터치된 경우.
	private View.OnTouchListener pageDown()
	{
		// Mirror of pageUp for the three down-arrow images, paging down on release.
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;

				Rect rect = RegData.getInstance().getLargeButtonIconSize(ebookActivity.this);
				ImageView arrow1 = (ImageView) findViewById(R.id.ImageView_arrow_down1);
				ImageView arrow2 = (ImageView) findViewById(R.id.ImageView_arrow_down2);
				ImageView arrow3 = (ImageView) findViewById(R.id.ImageView_arrow_down3);

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					BitmapDrawable drawable = BitmapUtils.bitmapScale2(getResources(), R.drawable.arrow_down, rect.width(), rect.height());
					arrow1.setImageDrawable(drawable);
					arrow2.setImageDrawable(drawable);
					arrow3.setImageDrawable(drawable);
					break;

				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					arrow1.setImageDrawable(null);
					arrow2.setImageDrawable(null);
					arrow3.setImageDrawable(null);

					if(event.getAction() == MotionEvent.ACTION_UP) {
						WebView wv = (WebView) findViewById(R.id.WebView);
						wv.pageDown(false);
						
						displayContentPercentage(ScrollType.SC_DOWN);
					}
					break;

				default:
					result = false;
					break;
				}
				return result;
			}
		};
	}
	
	/**
	 * Updates the percentage label and the "current/total" chapter label. The percentage is a
	 * scroll offset, shifted according to scrollType, divided by the WebView content height.
	 */
	private void displayContentPercentage(int scrollType) {
		WebView wv = (WebView) findViewById(R.id.WebView);
		TextView percentage = (TextView) findViewById(R.id.TextView_Percentage);
		TextView rec = (TextView) findViewById(R.id.TextView_Rec);
		
		// Starts at 1, so an exception inside the try still shows 1%.
		int p = 1;
		try {
			float f = 0f;
			if(scrollType == ScrollType.SC_UP) {
				// Example with scrollY 1000, view height 800 and content height 4000: SC_UP gives
				// 200 (5%), SC_DOWN gives 2600 (65%) and SC_ORIGIN gives 1800 (45%).
				f = (wv.getScrollY() - wv.getMeasuredHeight());
			}
			else if(scrollType == ScrollType.SC_DOWN) {
				f = wv.getScrollY() + (wv.getMeasuredHeight() * 2);
			}
			else if(scrollType == ScrollType.SC_ORIGIN) {
				f = wv.getScrollY() + wv.getMeasuredHeight();
			}
			// Float division by a zero content height does not throw. Infinity casts to
			// Integer.MAX_VALUE and is clamped to 100; NaN casts to 0 and is clamped to 1.
			p = (int) ((f / wv.getContentHeight()) * 100);
					
		}catch(Exception e) { }
		// Clamps to 1..100. For example, a negative SC_UP value near the top becomes 1, and an
		// overshoot past the end becomes 100.
		p = (p <= 0 ? 1 : (p > 100 ? 100 : p));
		
		int total = 0;
		int current = 0;
		
		// The chapter counter is shown 1-based. For any other file type both values stay 0 and the
		// label reads "0/0".
		if(mFileType == FileType.FT_EPUB_VALUE) {
			current = ((epubData)mNews.getEbookData()).topic.current + 1;
			total = ((epubData)mNews.getEbookData()).topic.navMap.size();
		}
		else if(mFileType == FileType.FT_PDB_VALUE) {
			current = ((pdbData)mNews.getEbookData()).current + 1;
			total = ((pdbData)mNews.getEbookData()).recordList.size();
		}
		
		// SC_UNKNOWN still computes p, but shows "..." while a chapter is loading.
		if(scrollType == ScrollType.SC_UNKNOWN) {
			percentage.setText("...");
		} 
		else {
			percentage.setText(String.format("%d%%", p));
		}
		rec.setText(String.format("%d/%d", current, total));
	}
	
	private boolean loadBookmark() 
	{
		// Fills mNews's bookmark list through the library service; none of the callers here use
		// the returned result.
		return ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_loadBookmark(mNews);
	}
	
	private void changeFontSize(int fontSize) {
		
		// Index 0 is largest and 4 is smallest; any other value keeps NORMAL. Reflowed text can
		// change the content height, so the percentage is recomputed with SC_ORIGIN.
		WebSettings.TextSize ts = WebSettings.TextSize.NORMAL;
		
		switch(fontSize) {
			case 0 : ts = WebSettings.TextSize.LARGEST; break;
			case 1 : ts = WebSettings.TextSize.LARGER; break;
			case 2 : ts = WebSettings.TextSize.NORMAL; break;
			case 3 : ts = WebSettings.TextSize.SMALLER; break;
			case 4 : ts = WebSettings.TextSize.SMALLEST; break;
		}
		
		WebView wv = (WebView) findViewById(R.id.WebView);
		wv.getSettings().setTextSize(ts);
		
		displayContentPercentage(ScrollType.SC_ORIGIN);
	}
	
	/**
	 * Loads the current chapter into the WebView. On the first call only, a saved "chapter|scroll"
	 * file path overrides the chapter and sets mAutoScroll, so the chrome client restores the
	 * scroll once the page finishes loading.
	 */
	private void loadData()
	{
		int chapter = -1; // 마지막으로 보던 장 (저장된 위치의 첫 번째 값)
		
		if(mFirst) {
			mFirst = false;
			// 이전에 본문보기를 최종 마지막으로 본 위치에 대하여 Bookmark 한 위치가 아니면 마지막으로 보던 위치로 이동한다.
			if(mNews.getFilePath() != null && mNews.getFilePath().length() != 0) {
				// For example, "3|1520" gives two tokens and chapter 3. Any other token count, or
				// a non-numeric first token, leaves chapter at -1, and the book's own current
				// chapter is used without auto scroll.
				StringTokenizer tokens = new StringTokenizer(mNews.getFilePath(), "|");
				
				if(tokens.countTokens() == 2) {
					try {
						chapter = Integer.parseInt(tokens.nextToken());

						mAutoScroll = true;
					} catch(Exception e) {
						
					}
				}
			}
		}
		
		WebView wv = (WebView) findViewById(R.id.WebView);
		StringBuilder html = null;
		
		if(mFileType == FileType.FT_EPUB_VALUE) {
			epubData ed = (epubData) mNews.getEbookData();
			if(chapter != -1) {
				ed.topic.current = chapter;
			}
			
			// Shows "..." until the page completes and ID_REFRESH_PERCENTAGE redraws a number.
			displayContentPercentage(ScrollType.SC_UNKNOWN);
			
			epubNavPoint nav = ed.topic.navMap.get(ed.topic.current);
			String dir = epubUtils.getTempEbookPath(mDocId);
			String path = dir + ed.container.fullPath;
			// With no separator in the path, f is -1 and substring(0, 0) gives an empty prefix.
			int f = path.lastIndexOf(File.separator);
			
			wv.loadUrl("file://" + path.substring(0, f+1) + nav.contentSrc);
		}
		else if(mFileType == FileType.FT_PDB_VALUE) {
			pdbData data = (pdbData) mNews.getEbookData();
			if(chapter != -1) {
				data.current = chapter;
			}
			displayContentPercentage(ScrollType.SC_UNKNOWN);
			// The record is decoded with mNews.getSource() as its encoding, and newlines become
			// <br> because the text is shown as HTML. A null result leaves the previous page
			// displayed.
			html = pdbUtils.loadContent(mNews.getHtmlURL(), data, data.current, mNews.getSource());
			if(html != null) {
				wv.loadDataWithBaseURL(null, html.toString().replaceAll("\n", "<br>"), "text/html", "utf-8", "about:blank");
			}
		}
		else if(mFileType == FileType.FT_MOBI_VALUE) {
			
		}
	}
	
	/**
	 * Opens the add-bookmark dialog, prefilled with a default name numbered count+1, the EPUB
	 * chapter label and the current position as a percentage. On OK with a non-blank name, it
	 * appends a bookmark holding the pixel scroll offset, that percentage and the chapter index,
	 * makes it active and persists it.
	 */
	private void addBookmark()
	{
		if(isBtnClicked())
			return;
		setBtnClicked();
		final View view = LayoutInflater.from(this).inflate(R.layout.ebook_add_bookmark, null);
		EditText et = (EditText) view.findViewById(R.id.EditText_Name);
		et.setText(String.format("%s-%d", getString(R.string.IDS_EBOOK_BOOKMARK), mNews.getBookmark().count() + 1));

		et = (EditText) view.findViewById(R.id.EditText_Chapter);
		if(mFileType == FileType.FT_EPUB_VALUE) {
			epubData ed = (epubData) mNews.getEbookData();
			et.setText(ed.topic.navMap.get(ed.topic.current).labelText);
		}
		else if(mFileType == FileType.FT_PDB_VALUE) {
			
		}
		else if(mFileType == FileType.FT_MOBI_VALUE) {
			
		}
		
		et = (EditText) view.findViewById(R.id.EditText_Position);
		WebView wv = (WebView) findViewById(R.id.WebView);
		// Example: scrollY 1000, height 800 and content 4000 give 45. Unlike
		// displayContentPercentage, this value is not clamped to 1..100.
		final int percentage = (int) (((float) (wv.getScrollY() + wv.getMeasuredHeight()) / wv.getContentHeight()) * 100);
		et.setText(String.valueOf(percentage)+"%");
		
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setView(view)
				.setTitle(R.string.IDS_EBOOK_ADD_BOOKMARK)
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = ((EditText) view.findViewById(R.id.EditText_Name)).getText().toString().trim();
						
						// A blank name opens an error dialog while this dialog stays open, which
						// depends on the handler swap below.
						if(name.length() == 0) {
							new AlertDialog.Builder(ebookActivity.this)
												.setTitle(R.string.IDS_EBOOK_NAME_EMPTY)
												.setMessage(null)
												.setNegativeButton(R.string.IDS_CANCEL, null)
												.show();
						} else {
							// add() may return null, which is reported with the failure toast.
							Bookmark b = mNews.getBookmark().add();
							if(b != null) {
								mNews.setActBookmark(b);
								b.setTitle(name);
								b.setDesc(((EditText) view.findViewById(R.id.EditText_Desc)).getText().toString().trim());
								// The scroll offset is read again when OK is pressed, while the
								// percentage was captured when the dialog opened.
								b.setPosition(((WebView) findViewById(R.id.WebView)).getScrollY());
								b.setPercentage(percentage);
								if(mFileType == FileType.FT_EPUB_VALUE) {
									b.setChapter(((epubData) mNews.getEbookData()).topic.current);
								}
								else if(mFileType == FileType.FT_PDB_VALUE) {
									b.setChapter(((pdbData) mNews.getEbookData()).current);
								}
								else if(mFileType == FileType.FT_MOBI_VALUE) {
									b.setChapter(((mobiData) mNews.getEbookData()).current);
								}
								
								if(ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_addBookmark(mNews)) {
									Toast.makeText(ebookActivity.this, R.string.IDS_EBOOK_ADD_BOOKMARK_SUCCESS, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(ebookActivity.this, R.string.IDS_EBOOK_ADD_BOOKMARK_FAILED, Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(ebookActivity.this, R.string.IDS_EBOOK_ADD_BOOKMARK_FAILED, Toast.LENGTH_SHORT).show();
							}
							// Only this branch dismisses, because the swapped handler no longer
							// closes the dialog after a button click.
							dialog.dismiss();
						}
					}
				})
				.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		
		// 버튼 클릭 시 대화상자가 자동으로 닫히지 않도록 내부 Handler 를 교체한다.
		try {
			// Reaches the dialog's private mAlert controller and its mHandler by reflection. If
			// either field is missing, the exception is ignored and the dialog keeps its default
			// handler, which dismisses on every button.
			Field field = dlg.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
		
			Object handler = field.get((Object)dlg);
			field = handler.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(handler, new DialogButtonHandler((DialogInterface)dlg));
		} catch(Exception e) {
			
		}
		dlg.show();
		releaseBtnClicked();
	}
	
	/**
	 * Replacement button handler: it runs the click listener carried in msg.obj and handles no
	 * other message, so the dialog is not dismissed automatically. The dialog is held through a
	 * WeakReference.
	 */
	class DialogButtonHandler extends Handler {
		
		private WeakReference<DialogInterface> mDialog;

		public DialogButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
					((DialogInterface.OnClickListener)msg.obj).onClick(mDialog.get(), msg.what);
					break;
			}	
		}
	}
	
	/**
	 * Main-thread handler that drives the load sequence; it is the only place that assigns
	 * mFileType.
	 */
	Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ID_LOADDATA_START:
					// Loads the book off the main thread. mNews is assigned here and mFileType when
					// FINISH arrives, so UI code that runs before then still sees the old values.
					new Thread() {
						@Override public void run() {
							boolean result = false;
							int fileType = 0;
							mNews = new RssNews();
							mNews.setId(mDocId);
							
							// 해당 전자책(파일) 정보 읽기.
							ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).loadSingleItemAction(mNews);
							
							boolean unzip = false;
							// The stored unzip id records which book was extracted last. Only a
							// different book asks epubUtils.load to unzip again, and the id is
							// updated before the load runs.
							if(RegData.getInstance().getEBookUnzipDocId() != mDocId) {
								// 전자책이 다르다.
								unzip = true;
								RegData.getInstance().setEBookUnzipDocId(mDocId);
							}
							
							// 전자책 로딩.
							if(mNews.getFileType().equals(FileType.FT_EPUB)) {
								fileType = FileType.FT_EPUB_VALUE;
								mNews.setEbookData(new epubData());
								result = epubUtils.load(mNews.getHtmlURL(), false, mNews, mDocId, unzip);
							}
							else if(mNews.getFileType().equals(FileType.FT_PDB)) {
								fileType = FileType.FT_PDB_VALUE;
								mNews.setEbookData(new pdbData());
								result = pdbUtils.load(mNews.getHtmlURL(), true, mNews, mNews.getSource());
							}
							else if(mNews.getFileType().equals(FileType.FT_MOBI)) {
								fileType = FileType.FT_MOBI_VALUE;
								mNews.setEbookData(new mobiData());
							}
							
							// Bookmarks are loaded whether or not the book itself loaded.
							mNews.setBookmark(new BookmarkList());
							loadBookmark();
							
							Message msg = onMessageHandler.obtainMessage(ID_LOADDATA_FINISH);
							// arg1 is 0 for success and 1 for failure; arg2 carries the file type
							// code to the main thread.
							msg.arg1 = (result ? 0 : 1);
							msg.arg2 = fileType;
							onMessageHandler.sendMessage(msg);
						}
					}.start();
					break;
					
				case ID_LOADDATA_FINISH:
					// On success, mFileType is set before loadData, which branches on it. The
					// progress dialog is dismissed in both cases.
					if(msg.arg1 == 0) {
						mFileType = msg.arg2;
						loadData();
						mProgressDialog.dismiss();
					} else {
						mProgressDialog.dismiss();
						finish();
					}
					break;
					
				case ID_REFRESH_PERCENTAGE:
					displayContentPercentage(ScrollType.SC_ORIGIN);
					break;
			}
		}
	};
	
	
	// Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreateWithLayoutResId(savedInstanceState, R.layout.ebook_content);
    	
    	mDocId = getIntent().getExtras().getInt("id");
     
        Rect rect = RegData.getInstance().getLargeButtonIconSize(this);
     
        ImageButton btn = (ImageButton) findViewById(R.id.Button_FontSize);
        btn.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.toolbar_fontsize, rect.width(), rect.height()));
        btn.setOnClickListener(OnBtnFontSizeClick());
        
        btn = (ImageButton) findViewById(R.id.Button_Chapter);
        btn.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.chapter, rect.width(), rect.height()));
        btn.setOnClickListener(OnBtnChapterClick());
        
        btn = (ImageButton) findViewById(R.id.Button_Bookmark);
        btn.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.bookmark, rect.width(), rect.height()));
        btn.setOnClickListener(OnBtnBookmarkClick());
        
        btn = (ImageButton) findViewById(R.id.Button_Prior);
        ImageButton btn2 = (ImageButton) findViewById(R.id.Button_Next);
        TextView tv = (TextView) findViewById(R.id.TextView_Rec);
        btn.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.toolbar_previous, rect.width(), rect.height()));
        btn.setOnClickListener(OnBtnPriorClick());
        btn2.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), R.drawable.toolbar_next, rect.width(), rect.height()));
        btn2.setOnClickListener(OnBtnNextClick());
        
        ImageView arrow1 = (ImageView)findViewById(R.id.ImageView_arrow_up1);
        ImageView arrow2 = (ImageView)findViewById(R.id.ImageView_arrow_up2);
        ImageView arrow3 = (ImageView)findViewById(R.id.ImageView_arrow_up3);
        
        ImageView arrow4 = (ImageView)findViewById(R.id.ImageView_arrow_down1);
        ImageView arrow5 = (ImageView)findViewById(R.id.ImageView_arrow_down2);
        ImageView arrow6 = (ImageView)findViewById(R.id.ImageView_arrow_down3);
        
        // Each arrow gets its own listener instance, but every up listener updates the same three
        // images.
        arrow1.setOnTouchListener(pageUp());
        arrow2.setOnTouchListener(pageUp());
        arrow3.setOnTouchListener(pageUp());
        arrow4.setOnTouchListener(pageDown());
        arrow5.setOnTouchListener(pageDown());
        arrow6.setOnTouchListener(pageDown());
        
        WebView wv = (WebView)findViewById(R.id.WebView);
        // Consuming every touch stops the WebView from scrolling by finger; paging happens only
        // through the buttons and arrows.
        wv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        wv.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		// Progress below 100 shows the progress indicator; 100 hides it and runs the
        		// one-shot scroll restore.
        		if(newProgress != 100) {
        			showProgress();
        		} else {
        			hideProgress();
        			
        			if(mAutoScroll) {
        				mAutoScroll = false;
        				
        				// -1 means there is no explicit target, so the scroll token of the saved
        				// path is used; "3|1520" scrolls to y 1520. The chapter token is parsed
        				// here but not applied.
        				if(mScrollY == -1) {
        					if(mNews.getFilePath() != null && mNews.getFilePath().length() != 0) {
	        					StringTokenizer tokens = new StringTokenizer(mNews.getFilePath(), "|");
	        					
	        					if(tokens.countTokens() == 2) {
	        						try {
	        							int chapter, scroll;
	        							
	        							chapter = Integer.parseInt(tokens.nextToken());
	        							scroll = Integer.parseInt(tokens.nextToken());
	        							
	        							WebView wv = (WebView) findViewById(R.id.WebView);
	        							wv.scrollTo(0, scroll);	
	        	
	        						} catch(Exception e) {
	        							
	        						}
	        					}
        					}
        				} else {
        					WebView wv = (WebView) findViewById(R.id.WebView);
        					wv.scrollTo(0, mScrollY);
        					
        					// Reset, so the next auto scroll falls back to the saved path unless a
        					// new target is set.
        					mScrollY = -1;
        				}
        			}
        			// Posted after every completed load, with or without auto scroll, so the
        			// percentage is redrawn with SC_ORIGIN 300 ms later.
        			onMessageHandler.sendEmptyMessageDelayed(ID_REFRESH_PERCENTAGE, 300);
        		}
        	}
        });
        
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
        mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_LOAD_DATA));
        // Not cancelable; only ID_LOADDATA_FINISH dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        
        // Loading starts only after the listeners and the progress dialog exist.
        onMessageHandler.sendEmptyMessage(ID_LOADDATA_START);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch(requestCode) {
    		case ID_DLG_NEWS_MENU_EDIT_BOOKMARK:
    			Bundle b = data.getExtras();
    			
    			// Bookmarks are reloaded only when BookmarkManageActivity reports "Modify" as
    			// true.
    			if(b.getBoolean("Modify")) {
    				loadBookmark();
    			}
    			break;
    	}
    }

	@Override
	protected void onPause() {
		
		WebView wv = (WebView) findViewById(R.id.WebView);
		
		// mFileType stays 0 until a successful load finishes, so neither cast runs before then and
		// 0 is saved as the chapter.
		int current = 0;
		
		if(mFileType == FileType.FT_EPUB_VALUE) {
			current = ((epubData) mNews.getEbookData()).topic.current;
		}
		else if(mFileType == FileType.FT_PDB_VALUE) {
			current = ((pdbData) mNews.getEbookData()).current;
		}
		
		RssNews news = new RssNews();
		
		news.setId(mDocId);
		// Saves the position as "chapter|scrollY", for example "2|640", on a new RssNews that
		// carries just the id and this string. This is the form loadData and the chrome client
		// parse on the next open.
		news.setFilePath(String.format("%d|%d", current, wv.getScrollY()));
	
		ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_updateCurrentPosition(news);
		
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Returns false whichever item was handled.
		switch(item.getItemId()) {
			case ID_DLG_NEWS_MENU_ENCODING:
			{
				// Encoding choice: the adapter tracks the selection. OK re-decodes the current PDB
				// record with the new encoding, reloads it at the same scroll offset via
				// mAutoScroll and mScrollY, and saves the encoding.
				final EncodingSpinnerAdapter adapter = new EncodingSpinnerAdapter(this, false);
				adapter.setEncoding(mNews.getSource());
								
				new AlertDialog.Builder(this)
							   .setTitle(R.string.IDS_EBOOK_ENCODING_SELECT)
				.setSingleChoiceItems(adapter, adapter.getEncodingPosition(), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						adapter.setEncoding(which);
					}
				}).setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						mNews.setSource(adapter.getEncoding());
						// Cast without a type check; onPrepareOptionsMenu shows this item only for
						// PDB books.
						pdbData data = (pdbData) mNews.getEbookData();
						StringBuilder html = pdbUtils.loadContent(mNews.getHtmlURL(), data, data.current, mNews.getSource());
						if(html != null) {
							WebView wv = (WebView) findViewById(R.id.WebView);
							mAutoScroll = true;
							mScrollY = wv.getScrollY();
							wv.loadDataWithBaseURL(null, html.toString().replaceAll("\n", "<br>"), "text/html", "utf-8", "about:blank");
						}
						
						// The encoding is saved even when loadContent returned null.
						ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_updatePdbEncoding(mNews);
					}
				})
				.setNegativeButton(R.string.IDS_CANCEL, null)
				.show();
				break;
			}
			case ID_DLG_NEWS_MENU_ADD_BOOKMARK:
				addBookmark();
				break;
				
			case ID_DLG_NEWS_MENU_EDIT_BOOKMARK:
			{
				Intent intent = new Intent(this, BookmarkManageActivity.class);
				intent.putExtra("news_id", mNews.getId());
				// Started for a result so that onActivityResult can reload the bookmarks.
				startActivityForResult(intent, ID_DLG_NEWS_MENU_EDIT_BOOKMARK);
				break;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Rect rect = RegData.getInstance().getMenuIconSize(this);
		
		menu.add(0, ID_DLG_NEWS_MENU_STYLE, 0, R.string.IDS_DLG_NEWS_MENU_STYLE)
			.setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.change_background, rect.width(), rect.height()));
		
		
		menu.add(0, ID_DLG_NEWS_MENU_ENCODING, 0, R.string.IDS_EBOOK_ENCODING)
		.setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_viewmode, rect.width(), rect.height()));
		
		
		menu.add(0, ID_DLG_NEWS_MENU_ADD_BOOKMARK, 0, R.string.IDS_EBOOK_ADD_BOOKMARK)
			.setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.bookmark, rect.width(), rect.height()));
				
		menu.add(0, ID_DLG_NEWS_MENU_EDIT_BOOKMARK, 0, R.string.IDS_EBOOK_MANAGE_BOOKMARK)
			.setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.bookmark, rect.width(), rect.height()));
				
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu; the encoding item is visible only for PDB books.
		if(mNews.getFileType().equals(FileType.FT_PDB)) {
			menu.findItem(ID_DLG_NEWS_MENU_ENCODING).setVisible(true);
		} else {
			menu.findItem(ID_DLG_NEWS_MENU_ENCODING).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity directly; onPause still runs and saves the position.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
