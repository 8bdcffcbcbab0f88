/*
 * Imports, reads and manages ebooks through the real screens, each test starting from the library
 * tab that setUp opens. A book is built in memory (a zipped epub by epub, a PalmDOC pdb by pdb),
 * written into BOOKS, picked in the import screen's file browser and confirmed, and then waited
 * for in the library list. The helpers build the started activities by hand from the intents the
 * tab asked for, and hand results back with returnResult. The reader's output is checked through
 * its WebView shadow, which records the last URL or data it loaded.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.deleteTree;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static com.talvetra.rssreader.WatchLibraryDrive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.rssreader.library.ebook.BookmarkManageActivity;
import com.talvetra.rssreader.library.ebook.ebookActivity;
import com.talvetra.rssreader.library.ebook.epub.epubUtils;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentGuideType;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.view.FileBrowserView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Ebooks in the library: importing an epub or a pdb file, reading it by chapter, bookmarks, encoding, the kept position. */
@RunWith(AppTestRunner.class)
public class EbookJobsTest {

	/** The test's folder on the card, which the file browser shows under its root /sdcard (the card is the host's part, as the data folder in AppTestSupport). */
	private static final File BOOKS = new File("/sdcard", "talvetra-test-books");

	/**
	 * Both are set in setUp; library is the tab activity that the menu, list and open helpers act
	 * on.
	 */
	private MainTabActivity tabs;
	private TabLibrary library;

	@Before
	public void setUp() throws Exception {
		// The folder must exist before an import, because pick finds it by its name in the
		// browser's root listing.
		BOOKS.mkdirs();
		tabs = startTabs();
		library = tab(tabs, "LIBRARY");
	}

	@After
	public void tearDown() {
		// The tab is ended before its files are removed, and deleteTree clears the books so that
		// the next test's import is not refused as already present.
		exit(library);
		deleteTree(BOOKS);
	}

	/** A tiny epub: container, package file, NCX and one page per chapter. */
	static byte[] epub(String title, String... chapters) throws Exception {
		return epub(title, false, chapters);
	}

	/** The same, where with nested each chapter's NCX entry holds the next one's. */
	static byte[] epub(String title, boolean nested, String... chapters) throws Exception {
		// The archive is written into memory and only read back once the try block has closed the
		// stream.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			StringBuilder items = new StringBuilder(), nav = new StringBuilder(), spine = new StringBuilder();
			// Chapter i becomes the page OEBPS/chi.html, a manifest item with id chi, a spine
			// entry and a navPoint with playOrder i+1 labelled with the chapter text.
			for (int i = 0; i < chapters.length; i++) {
				entry(zip, "OEBPS/ch" + i + ".html", "<html><body><p>" + chapters[i] + "</p></body></html>");
				items.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".html\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"ch").append(i).append("\"/>");
				// With nested the navPoint is left open, so the next chapter's entry lands inside
				// it.
				nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>")
						.append(chapters[i]).append("</text></navLabel><content src=\"ch").append(i).append(".html\"/>").append(nested ? "" : "</navPoint>");
			}
			// Closes the navPoints that were left open; with nested and chapters "Part One",
			// "Once" this gives n0 holding n1, and both are closed here.
			for (int i = 0; nested && i < chapters.length; i++)
				nav.append("</navPoint>");
			entry(zip, "mimetype", "application/epub+zip");
			entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			// The spine follows chapter order and the guide has one toc reference to ch0.html,
			// which importedEpubIsListedUnderItsTitle reads back as GT_TOC.
			entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>Ann Author</dc:creator>"
					+ "<dc:language>en</dc:language><dc:identifier>tiny-1</dc:identifier></metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items + "</manifest><spine toc=\"ncx\">" + spine
					+ "</spine><guide><reference type=\"toc\" title=\"Contents\" href=\"ch0.html\"/></guide></package>");
			entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head><meta name=\"dtb:uid\" content=\"tiny-1\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav
					+ "</navMap></ncx>");
		}
		// Closing the ZipOutputStream writes the archive's end records, so the bytes taken after
		// the try block form a complete zip.
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** A tiny PalmDOC pdb (TEXt/REAd): the 78-byte header, the record list, record 0 (PalmDOC header), then the text records, uncompressed. */
	static byte[] pdb(String name, byte[]... texts) {
		// Record 0 holds the PalmDOC header and each text gets its own record; the data starts
		// after the 78-byte header, an 8-byte entry per record and 2 more bytes. With the two
		// texts of the pdb test there are 3 records and the data starts at 78 + 24 + 2 = 104.
		int records = texts.length + 1;
		int offset = 78 + 8 * records + 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[78];
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		// The name is copied from byte 0 and is not length-checked, so a name over 78 bytes
		// throws, and bytes 60 to 67 are overwritten by the next copy.
		System.arraycopy(n, 0, header, 0, n.length);
		System.arraycopy("TEXtREAd".getBytes(StandardCharsets.US_ASCII), 0, header, 60, 8);
		// The record count is stored big-endian in bytes 76 and 77.
		header[76] = (byte) (records >> 8);
		header[77] = (byte) records;
		out.write(header, 0, 78);
		int length = 0;
		for (byte[] text : texts)
			length += text.length;
		// Bytes 4 to 7 hold the summed text length, big-endian, and byte 9 holds the text count
		// cast to a byte, so a count above 255 wraps.
		byte[] palmDoc = { 0, 1, 0, 0, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length,
				0, (byte) texts.length, 0x10, 0, 0, 0, 0, 0 };
		int at = offset;
		// Each entry holds its record's offset and, in its last byte, the record index. With
		// "Première page" (14 bytes in UTF-8) and "Second page", the records start at 104, 120 and
		// 134.
		for (int i = 0; i < records; i++) {
			out.write(new byte[] { (byte) (at >> 24), (byte) (at >> 16), (byte) (at >> 8), (byte) at, 0, 0, 0, (byte) i }, 0, 8);
			at += i == 0 ? palmDoc.length : texts[i - 1].length;
		}
		// These 2 bytes are the ones counted in offset before the data starts.
		out.write(new byte[2], 0, 2);
		out.write(palmDoc, 0, palmDoc.length);
		for (byte[] text : texts)
			out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** Library tab → Add document → the file browser (from /sdcard) → the book → Next → Next → the tag dialog's OK. */
	private ImportLibraryFileActivity importBook(String fileName, byte[] bytes) throws Exception {
		Files.write(new File(BOOKS, fileName).toPath(), bytes);
		// Menu item 2050 starts the import screen, whose intent is taken here and built by hand.
		menu(library, 2050);
		Intent started = shadowOf(library).getNextStartedActivityForResult().intent;
		ImportLibraryFileActivity importer = Robolectric.buildActivity(ImportLibraryFileActivity.class, started).setup().get();
		FileBrowserView browser = importer.findViewById(R.id.FileBrowser);
		// The browser opens at /sdcard, so the folder is picked first and then the file inside it.
		pick(browser.getFileListView(), BOOKS.getName());
		pick(browser.getFileListView(), fileName);
		importer.findViewById(R.id.Button_Ok).performClick();
		// Either the book's details appear, once it has been read, or a status line does when the
		// import is refused or fails.
		waitUntil(() -> importer.findViewById(R.id.ContentInfo).getVisibility() == View.VISIBLE
				|| importer.findViewById(R.id.TextView_Status).getVisibility() == View.VISIBLE);
		// On refusal the importer is returned at once, so the caller can read its status text.
		if (importer.findViewById(R.id.ContentInfo).getVisibility() != View.VISIBLE)
			return importer;
		importer.findViewById(R.id.Button_Ok).performClick();
		// This confirms the tag dialog that opens after the second Next.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(importer::isFinishing);
		// Waiting for the importer to finish first lets its final result code and intent be handed
		// back to the library tab.
		returnResult(library, started, importer);
		return importer;
	}

	/**
	 * The adapter items are compared as names with equals, and pause lets the browser move into a
	 * folder before the next pick.
	 */
	private static void pick(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i))) {
				click(list, i);
				pause();
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	private ListView libraryList() {
		return library.findViewById(R.id.Rss_ListView);
	}

	/**
	 * Waits until row 0 has a positive id and the given title, and then returns it; only row 0 is
	 * checked, so this suits a library with one book.
	 */
	private LibraryDoc listed(String title) {
		waitUntil(() -> libraryList().getAdapter().getItemId(0) > 0 && title.equals(((LibraryDoc) libraryList().getAdapter().getItem(0)).getTitle()));
		return (LibraryDoc) libraryList().getAdapter().getItem(0);
	}

	/**
	 * A tap on row 0 must start the reader; the wait ends when the WebView has loaded a URL or
	 * data, or when the reader has finished instead.
	 */
	private ActivityController<ebookActivity> open() {
		click(libraryList(), 0);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(ebookActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ebookActivity> reader = Robolectric.buildActivity(ebookActivity.class, intent).setup();
		waitUntil(() -> shadowOf(webView(reader.get())).getLastLoadedUrl() != null || shadowOf(webView(reader.get())).getLastLoadDataWithBaseURL() != null
				|| reader.get().isFinishing());
		return reader;
	}

	private static WebView webView(ebookActivity reader) {
		return reader.findViewById(R.id.WebView);
	}

	@Test
	public void importedEpubIsListedUnderItsTitle() throws Exception {
		importBook("tiny.epub", epub("Tiny Tales", "Once", "Twice"));
		LibraryDoc doc = listed("Tiny Tales");
		assertEquals("epub", doc.getFileType());

		// A fresh epubData is attached so that epubUtils.load fills it from the stored file,
		// independently of the reader screen.
		doc.setEbookData(new epubData());
		assertTrue(epubUtils.load(doc.getHtmlURL(), false, doc, doc.getId(), false));
		epubData stored = (epubData) doc.getEbookData();
		assertEquals("the stored book keeps its reading order", "ch1", stored.content.spine.items.get(1).idref);
		assertEquals("and its guide", epubContentGuideType.GT_TOC, stored.content.guide.items.get(0).type);
	}

	@Test
	public void epubReadsByChapterWithFontSizeAndKeepsThePosition() throws Exception {
		importBook("tiny.epub", epub("Tiny Tales", "Once", "Twice"));
		listed("Tiny Tales");
		ActivityController<ebookActivity> reader = open();
		ebookActivity book = reader.get();
		assertTrue(loadedUrl(book), loadedUrl(book).endsWith("/OEBPS/ch0.html"));

		book.findViewById(R.id.Button_Chapter).performClick();
		shadowOf(dialog()).clickOnItem(1);
		pause();
		assertTrue(loadedUrl(book).endsWith("/OEBPS/ch1.html"));
		// Picking item 1 of the two chapters shows as 2/2.
		assertEquals("2/2", ((TextView) book.findViewById(R.id.TextView_Rec)).getText().toString());

		book.findViewById(R.id.Button_FontSize).performClick();
		// Item 0 of the font size dialog is expected to give LARGEST.
		shadowOf(dialog()).clickOnItem(0);
		pause();
		assertEquals(WebSettings.TextSize.LARGEST, webView(book).getSettings().getTextSize());

		// The reader is destroyed and opened again from the list, so the second chapter can only
		// come back from the kept position.
		reader.pause().stop().destroy();
		assertTrue("the position is kept", loadedUrl(open().get()).endsWith("/OEBPS/ch1.html"));
	}

	/** A part holding a chapter in the NCX is listed first under its own label and opens its own page. */
	@Test
	public void aPartHoldingAChapterIsListedBeforeItAndOpensItsOwnPage() throws Exception {
		importBook("tiny.epub", epub("Tiny Tales", true, "Part One", "Once"));
		listed("Tiny Tales");
		ebookActivity book = open().get();
		book.findViewById(R.id.Button_Chapter).performClick();
		// The part enclosing chapter "Once" is listed before it, and each entry opens its own
		// page.
		assertEquals("Part One", String.valueOf(shadowOf(dialog()).getItems()[0]));
		assertEquals("Once", String.valueOf(shadowOf(dialog()).getItems()[1]));
		shadowOf(dialog()).clickOnItem(1);
		pause();
		assertTrue(loadedUrl(book), loadedUrl(book).endsWith("/OEBPS/ch1.html"));

		book.findViewById(R.id.Button_Chapter).performClick();
		shadowOf(dialog()).clickOnItem(0);
		pause();
		assertTrue(loadedUrl(book), loadedUrl(book).endsWith("/OEBPS/ch0.html"));
	}

	@Test
	public void bookmarksAreAddedOpenedAndDeleted() throws Exception {
		importBook("tiny.epub", epub("Tiny Tales", "Once", "Twice"));
		listed("Tiny Tales");
		ebookActivity book = open().get();
		book.findViewById(R.id.Button_Bookmark).performClick();
		// With no bookmarks, the bookmark button shows only a dialog with this title.
		assertEquals(book.getString(R.string.IDS_EBOOK_NO_BOOKMARK), dialogTitle());
		pause();

		book.findViewById(R.id.Button_Chapter).performClick();
		shadowOf(dialog()).clickOnItem(1);
		pause();
		// Menu item 1004 adds a bookmark at the current chapter after a confirmation.
		menu(book, 1004);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause();
		assertEquals(book.getString(R.string.IDS_EBOOK_ADD_BOOKMARK_SUCCESS), ShadowToast.getTextOfLatestToast());

		book.findViewById(R.id.Button_Chapter).performClick();
		// Returning to ch0 first means that the check at 417 can only pass if opening the bookmark
		// moves the page.
		shadowOf(dialog()).clickOnItem(0);
		pause();
		book.findViewById(R.id.Button_Bookmark).performClick();
		// The bookmark dialog's view is the list of marks, which holds the one just added.
		ListView marks = (ListView) shadowOf(dialog()).getView();
		assertEquals(1, marks.getAdapter().getCount());
		click(marks, 0);
		pause();
		assertTrue("the bookmark opens its chapter", loadedUrl(book).endsWith("/OEBPS/ch1.html"));

		// Menu item 1005 opens the bookmark manager, whose intent is built by hand like the
		// importer's.
		menu(book, 1005);
		Intent started = shadowOf(book).getNextStartedActivityForResult().intent;
		BookmarkManageActivity manage = Robolectric.buildActivity(BookmarkManageActivity.class, started).setup().get();
		ListView list = manage.findViewById(R.id.ListView);
		click(list, 0);
		assertEquals("Twice", ((TextView) manage.findViewById(R.id.EditText_Chapter)).getText().toString());
		manage.findViewById(R.id.BtnDelete).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause();
		// Back closes the manager, and its result is handed to the reader so that the bookmark
		// list is read again.
		manage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(book, started, manage);
		book.findViewById(R.id.Button_Bookmark).performClick();
		assertEquals(book.getString(R.string.IDS_EBOOK_NO_BOOKMARK), dialogTitle());
	}

	@Test
	public void importedPdbIsReadByRecordAndItsEncodingIsChangedAndKept() throws Exception {
		// The text is stored as UTF-8 bytes, which the reader must not decode by default for the
		// check at 443 to hold.
		importBook("tiny.pdb", pdb("Tiny Pdb", "Premi\u00e8re page".getBytes(StandardCharsets.UTF_8), "Second page".getBytes(StandardCharsets.UTF_8)));
		assertEquals("pdb", listed("Tiny Pdb").getFileType());
		ActivityController<ebookActivity> reader = open();
		ebookActivity book = reader.get();
		book.findViewById(R.id.Button_Chapter).performClick();
		shadowOf(dialog()).clickOnItem(1);
		pause();
		// The page begins with "Premi" but has no è, so the default decoding did not read these
		// bytes as UTF-8.
		assertTrue(loadedData(book), loadedData(book).startsWith("Premi") && !loadedData(book).contains("\u00e8"));

		// Menu item 1003 opens the encoding choice; item 3 is the one that makes the page read
		// "Première page" at 449.
		menu(book, 1003);
		shadowOf(dialog()).clickOnItem(3);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause();
		assertEquals("Premi\u00e8re page", loadedData(book));
		reader.pause().stop().destroy();
		// The chosen encoding survives destroying and reopening the reader.
		assertEquals("Premi\u00e8re page", loadedData(open().get()));
	}

	@Test
	public void aBookAlreadyInTheLibraryOrUnreadableIsRefusedAndNextWithoutAFileWaits() throws Exception {
		Files.write(new File(BOOKS, "tiny.epub").toPath(), epub("Tiny Tales", "Once"));
		menu(library, 2050);
		ImportLibraryFileActivity importer = Robolectric.buildActivity(ImportLibraryFileActivity.class,
				shadowOf(library).getNextStartedActivityForResult().intent).setup().get();
		// Next with no file chosen keeps the browser shown and no status line.
		importer.findViewById(R.id.Button_Ok).performClick();
		pause();
		assertEquals(View.VISIBLE, importer.findViewById(R.id.FileBrowser).getVisibility());
		assertEquals(View.GONE, importer.findViewById(R.id.TextView_Status).getVisibility());

		importBook("tiny.epub", epub("Tiny Tales", "Once"));
		listed("Tiny Tales");
		// The same file imported a second time is refused, with a status ending in the file-exists
		// text.
		importer = importBook("tiny.epub", epub("Tiny Tales", "Once"));
		assertTrue(status(importer).endsWith(importer.getString(R.string.IDS_EBOOK_FILE_EXISTS)));

		// A file that is not a zip ends with the failure text.
		importer = importBook("broken.epub", "not a zip".getBytes(StandardCharsets.UTF_8));
		assertTrue(status(importer).endsWith(importer.getString(R.string.IDS_FILE_FAILED)));
	}

	@Test
	public void aBookWhoseFileIsGoneIsNotOpened() throws Exception {
		importBook("tiny.epub", epub("Tiny Tales", "Once"));
		listed("Tiny Tales");
		new File(BOOKS, "tiny.epub").delete();
		// The queue of started activities is emptied, so the null check at 483 sees only what the
		// click starts.
		while (shadowOf(library).getNextStartedActivity() != null)
			;
		click(libraryList(), 0);
		assertEquals(library.getString(R.string.IDS_EBOOK_FILE_NOT_EXISTS), dialogTitle());
		assertEquals(null, shadowOf(library).getNextStartedActivity());
	}

	private static String status(ImportLibraryFileActivity importer) {
		return ((TextView) importer.findViewById(R.id.TextView_Status)).getText().toString();
	}

	private static String loadedUrl(ebookActivity book) {
		return shadowOf(webView(book)).getLastLoadedUrl();
	}

	private static String loadedData(ebookActivity book) {
		return shadowOf(webView(book)).getLastLoadDataWithBaseURL().data;
	}
}
