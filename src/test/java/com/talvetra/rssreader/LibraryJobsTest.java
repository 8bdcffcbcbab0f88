/*
 * Drives the library screens end to end under Robolectric. Before each test a local site serves
 * one news page with a stylesheet and an image, plus a feed whose only item links to that page,
 * and the tab screen starts subscribed to that feed. savePage walks from the RSS tab through the
 * save screen and returns the first document the Library tab lists; most tests start from it to
 * check the stored files, viewing, editing and deleting. One test instead inserts a pdf document
 * directly through the service that backs the Library list and checks the viewer chooser.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static com.talvetra.rssreader.WatchLibraryDrive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.adapter.NewsAdapter;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The library: saving a news page with its image and style, opening, editing and deleting documents. */
@RunWith(AppTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Local server whose URLs are embedded in the page and feed; it must outlive each test body
	 * and is stopped in tearDown.
	 */
	private Site site;
	private MainTabActivity tabs;
	/**
	 * Null until a test opens the Library tab, so libraryList works only after savePage or
	 * tab(tabs, "LIBRARY").
	 */
	private TabLibrary library;

	@Before
	public void setUp() throws Exception {
		site = new Site();
		// The same image is linked twice, so the save has to rewrite every tag; the first test
		// then asserts that the image's site URL appears nowhere in the saved page.
		site.put("/page.html", "<!DOCTYPE html><html><head><title>Rover</title><link rel=\"stylesheet\" href=\""
				+ site.url("/style.css") + "\"></head><body><p>The rover landed.</p><img src=\"" + site.url("/img/logo.png")
				+ "\"><img src=\"" + site.url("/img/logo.png") + "\"></body></html>");
		site.put("/style.css", "p { color: red }");
		site.put("/img/logo.png", "PNG-bytes");
		// The feed's single item links to the page, which makes that page the thing downloaded by
		// Save to library.
		site.put("/news.xml", feed(new String[] { "Mars rover lands" }, new String[] { site.url("/page.html") }));
		tabs = startTabs(() -> subscribe("Daily", site.url("/news.xml"), 1));
	}

	@After
	public void tearDown() {
		site.stop();
		exit(tab(tabs, "RSS"));
	}

	private ListView libraryList() {
		return library.findViewById(R.id.Rss_ListView);
	}

	/** RSS tab → the channel → long-press the item → Save to library → OK; the Library tab then lists it. */
	private LibraryDoc savePage() {
		TabRss rss = tab(tabs, "RSS");
		ListView channels = rss.findViewById(R.id.Rss_ListView);
		// Rows load asynchronously; an id above zero marks a real row, while an id of zero or
		// below is read as an empty list in the delete tests.
		waitUntil(() -> channels.getAdapter().getItemId(0) > 0);
		click(channels, 0);
		RssChannelActivity channel = startNext(rss, RssChannelActivity.class);
		ListView news = channel.findViewById(R.id.RssChannel_ListView01);
		waitUntil(() -> ((NewsAdapter) news.getAdapter()).getRecCount() == 1);
		longClick(news, 0);
		// Entry 3 of the item's long-press menu is Save to library.
		shadowOf(dialog()).clickOnItem(3);
		NewsSaveToLibraryActivity save = startNext(channel, NewsSaveToLibraryActivity.class);
		save.findViewById(R.id.Button_Ok).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // connect over the mobile network
		// Lets the main looper run so the save can complete before isFinishing is checked.
		pause();
		assertTrue(save.isFinishing());
		// the user opens the Library tab once the save is done (the tab empties the temp folder that the save downloads to)
		waitUntil(() -> ServiceAgent.getInstance().takeService(128).queryTotalItemsCountAction() == 1);

		library = tab(tabs, "LIBRARY");
		waitUntil(() -> libraryList().getAdapter().getItemId(0) > 0);
		// The first listed row is the document just saved, because the library held exactly one
		// item.
		return (LibraryDoc) libraryList().getAdapter().getItem(0);
	}

	@Test
	public void savedNewsPageIsStoredWithItsImageAndStyleAndListed() throws Exception {
		LibraryDoc doc = savePage();
		assertEquals("Mars rover lands", doc.getTitle());
		assertEquals("html", doc.getFileType());
		// The page is stored as NAME.html beside a folder NAME that holds its resources. For a
		// file name "x", the page links ./x/style.css and ./x/logo.png.
		File dir = new File(RegData.getInstance().getLibraryPath() + "/Documents/" + doc.getFileName());
		String html = new String(Files.readAllBytes(new File(dir.getPath() + ".html").toPath()), "UTF-8");
		assertTrue(html, html.contains("./" + doc.getFileName() + "/style.css") && html.contains("./" + doc.getFileName() + "/logo.png"));
		assertFalse("each tag of the image points at the saved copy", html.contains(site.url("/img/logo.png")));
		assertEquals("p { color: red }", new String(Files.readAllBytes(new File(dir, "style.css").toPath()), "UTF-8"));
		// Only the image's presence is checked; its bytes are not compared.
		assertTrue(new File(dir, "logo.png").exists());
	}

	@Test
	public void tappingASavedPageShowsItInTheNewsView() throws Exception {
		LibraryDoc doc = savePage();
		click(libraryList(), 0);
		RssNewsActivity view = startNext(library, RssNewsActivity.class);
		view.findViewById(R.id.RssNews_Button_ViewMode).performClick();
		shadowOf(dialog()).clickOnItem(0);
		String url = shadowOf((WebView) view.findViewById(R.id.RssNews_WebView01)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("/Documents/" + doc.getFileName() + ".html"));
		assertTrue(new File(url.substring("file://".length())).exists());

		// Back ends the news view; returnResult hands its result to the Library tab, and after the
		// pause the list must still show the same document.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(library, view.getIntent(), view);
		pause();
		assertEquals(doc.getTitle(), ((LibraryDoc) libraryList().getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void tappingADocumentOfAnotherTypeOffersItsViewers() {
		// a document that the desktop sync put in the library
		LibraryDoc pdf = new LibraryDoc();
		pdf.setTitle("Quarterly report");
		pdf.setFileType("pdf");
		// The stored path uses a backslash; the expected URI shows it becoming /Documents, with
		// the file name taken from the html URL, report.pdf.
		pdf.setFilePath("\\Documents");
		pdf.setFileName("report");
		pdf.setHtmlURL("report.pdf");
		ServiceAgent.getInstance().takeService(128).addItemAction(pdf);
		library = tab(tabs, "LIBRARY");
		waitUntil(() -> libraryList().getAdapter().getItemId(0) > 0);
		click(libraryList(), 0);

		Intent chooser = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("file://" + RegData.getInstance().getLibraryPath() + "/Documents/report.pdf", view.getDataString());
		// A fresh RssNews with the same id is filled from storage to read the click count, which a
		// single tap raises to 1.
		RssNews stored = new RssNews();
		stored.setId(pdf.getId());
		ServiceAgent.getInstance().takeService(128).loadSingleItemAction(stored);
		assertEquals(1, stored.getClickCount());
	}

	@Test
	public void longPressEditsADocumentRefusesAnEmptyTitleAndDeletesIt() throws Exception {
		savePage();
		longClick(libraryList(), 0);
		shadowOf(dialog()).clickOnItem(0);
		Intent started = shadowOf(library).getNextStartedActivityForResult().intent;
		// The properties screen is built from the captured intent, because the started activity is
		// only recorded and not launched.
		LibraryDocPropertiesActivity props = Robolectric.buildActivity(LibraryDocPropertiesActivity.class, started).setup().get();
		EditText title = props.findViewById(R.id.EditText_Title);
		// A whitespace-only title counts as empty, so a dialog asks for a title and the screen
		// stays open.
		title.setText("  ");
		props.findViewById(R.id.Button_Ok).performClick();
		assertEquals(props.getString(R.string.IDS_DLG_DOC_PROPERTIES_INPUT_TITLE), dialogTitle());
		assertFalse(props.isFinishing());
		title.setText("Rover landing");
		// Ticking favourites makes the stored value 1, as asserted once the list reloads.
		props.findViewById(R.id.Favorites_Type).performClick();
		props.findViewById(R.id.Button_Ok).performClick();
		returnResult(library, started, props);
		waitUntil(() -> "Rover landing".equals(((LibraryDoc) libraryList().getAdapter().getItem(0)).getTitle()));
		assertEquals(1, ((LibraryDoc) libraryList().getAdapter().getItem(0)).getFavorites());

		longClick(libraryList(), 0);
		// Entry 1 of the long-press menu deletes the document after a confirmation.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(library.getString(R.string.IDS_LIBRARY_DELETE_CONFIRM), dialogTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> libraryList().getAdapter().getItemId(0) <= 0);
		assertEquals(0, ServiceAgent.getInstance().takeService(128).queryTotalItemsCountAction());
	}

	@Test
	public void tagMenuDeletesTheListedDocuments() throws Exception {
		savePage();
		// Menu 2005 deletes every listed document. Running it again on an empty list gives a toast
		// instead of a confirmation dialog.
		menu(library, 2005);
		assertEquals(library.getString(R.string.IDS_LIBRARY_DELETE_ALL_CONFIRM), dialogTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ServiceAgent.getInstance().takeService(128).queryTotalItemsCountAction() == 0
				&& libraryList().getAdapter().getItemId(0) <= 0);
		menu(library, 2005);
		assertEquals(library.getString(R.string.IDS_LIBRARY_DELETE_NO_DATA), ShadowToast.getTextOfLatestToast());
	}
}
