/*
 * Turns RSS, Atom or OPML XML into the app's channel, folder and news objects, handing them out
 * through listener callbacks. startDocument creates the shared text buffer, and characters appends
 * element text to it. startElement raises an in_* flag for the element that opened and usually
 * empties the buffer. endElement reads the buffer into the channel or into pending per-item
 * fields, with the active flags choosing which one. When an item or entry closes, the pending
 * fields are copied into a new RssNews that is passed to the news listener and then reset, while
 * OPML outline elements build channels under the folder given to the constructor.
 */
package com.talvetra.rssreader.library.xml;

import android.net.Uri;

import java.net.URL;

import com.talvetra.rssreader.library.content_extractor.ContentExtractor;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.FeedDateTime;
import com.talvetra.rssreader.library.utilities.MD5Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only startDocument resets anything between documents, and it only recreates the buffer. Outline
 * depth, the cancel flag, the OPML state and the channel carry over if an instance is reused.
 */
public class RssHandler extends DefaultHandler {
	// RSS
	private final String KEY_TYPE = "type";
	/**
	 * An item link whose rel attribute equals this value replaces an href link taken earlier.
	 */
	private final String KEY_REL = "rel";
	private final String KEY_TITLE = "title";
	private final String KEY_LINK = "link";
	private final String KEY_DESC = "description";
	/**
	 * At channel level a subtitle fills the description. Inside an item it is kept only when the
	 * element is namespaced.
	 */
	private final String KEY_SUBTITLE = "subtitle";
	private final String KEY_SUMMARY = "summary";
	/**
	 * pubDate fills the publish date, while lastBuildDate, lastUpdateTime, date and updated all
	 * feed the single last-update field.
	 */
	private final String KEY_PUBDATE = "pubDate";
	private final String KEY_UPDATED = "updated";
	private final String KEY_LASTBUILDDATE = "lastBuildDate";
	private final String KEY_LASTUPDATETIME = "lastUpdateTime";
	private final String KEY_DATE = "date";
	private final String KEY_IMAGE = "image";
	private final String KEY_LOGO = "logo";
	private final String KEY_HREF = "href";
	private final String KEY_URL = "url";
	private final String KEY_ITEM = "item";
	private final String KEY_ENTRY = "entry";
	private final String KEY_CONTENT = "content";
	private final String KEY_CATAGORY = "category";
	private final String KEY_PRELOAD = "preload";
	private final String KEY_ENCLOSURE = "enclosure";
	private final String KEY_LENGTH = "length";
	private final String KEY_AUTHOR = "author";
	private final String KEY_FILETYPE = "filetype";
	private final String KEY_FILEPATH = "filepath";
	private final String KEY_FILENAME = "filename";
	private final String KEY_SOURCE = "source";
	private final String KEY_SUBJECT = "subject";
	/**
	 * At channel level this text is stored as an MD5 hash. Inside an item it becomes the item's
	 * file path.
	 */
	private final String KEY_CHANNEL_FILEPATH = "channel_filepath";
	private final String KEY_CHANNEL = "channel";
	private final String KEY_SORT_ORDER = "sortOrder";
	private final String KEY_RATE = "rate";

	/**
	 * OPML outline attribute copied into the channel's parent title.
	 */
	private final String KEY_PARENT = "parent";

	/**
	 * Root folder from the folder constructor. It is null in feed mode, and that disables every
	 * folder-building step.
	 */
	private RssFolder mFolder;
	/**
	 * Folder that currently receives OPML channels, either the one made from the head title or an
	 * open top-level folder outline.
	 */
	private RssFolder mNowFolder;

	/**
	 * In feed mode this is the channel passed in. In OPML mode it is replaced for each outline and
	 * may become null, which makes the channel-level branches skip.
	 */
	private RssChannel mChannel;
	/**
	 * Text of the element being read. Created in startDocument, so startDocument must run before
	 * any characters call.
	 */
	private StringBuilder sb;

	/**
	 * Each flag is raised in startElement and lowered in endElement, and marks which element's
	 * text the buffer holds.
	 */
	private boolean in_title = false;
	private boolean in_link = false;
	private boolean in_desc = false;
	private boolean in_pubDate = false;
	private boolean in_lastUpdateTime = false;
	/**
	 * Separates channel-image children (title, link, url) from the channel's own fields.
	 */
	private boolean in_image = false;
	private boolean in_url = false;
	/**
	 * Separates item fields from channel fields. Raised for item and entry.
	 */
	private boolean in_item = false;
	private boolean in_content = false;
	private boolean in_catagory = false;
	private boolean in_preload = false;
	private boolean in_subtitle = false;
	private boolean in_author = false;
	private boolean in_fileType = false;
	private boolean in_filePath = false;
	private boolean in_fileName = false;
	private boolean in_source = false;
	private boolean in_subject = false;
	private boolean in_channelFilePath = false;
	private boolean in_sortOrder = false;
	private boolean in_rate = false;
	/**
	 * Pending values for the current item. Cleared after each item or entry ends so the next one
	 * starts empty.
	 */
	private String m_itemTitle = null;
	private String m_itemLink = null;
	private String m_itemDesc = null;
	private String m_itemContent = null;
	private String m_itemCatagory = null;
	private boolean m_itemPreload = false;
	/**
	 * Holds a decimal string of the value from parseDateTime; Long.valueOf reads it back when the
	 * news is built.
	 */
	private String m_itemPubDate = null;
	private String m_itemLastUpdateTime = null;
	private String m_EnclosureURL = null;
	private int m_EnclosureLength = 0;
	private String m_EnclosureType = null;
	private String m_ItunesSubtitle = null;
	private String m_ItunesImageURL = null;
	private String m_ItunesImageTitle = null;
	private String m_ItunesImageLink = null;
	private String m_ItunesAuthor = null;
	private String m_FileType = null;
	private String m_FilePath = null;
	private String m_FileName = null;
	private String m_Source = null;
	private String m_Subject = null;
	/**
	 * Defaults applied to any item that has no sortOrder or rate element.
	 */
	private int m_SortOrder = -1;
	private int m_Rate = 0;

	// Opml
	private final String KEY_OUTLINE = "outline";
	/**
	 * Compared ignoring case, so an opml element matches.
	 */
	private final String KEY_OPML = "Opml";
	private final String KEY_HEAD = "head";
	private final String KEY_BODY = "body";
	private final String KEY_XMLURL = "xmlUrl";
	private final String KEY_HTMLURL = "htmlUrl";
	private final String KEY_TEXT = "text";

	/**
	 * Head title of the OPML file. It names the first folder and prefixes the names of top-level
	 * folders.
	 */
	private String mOpmlTitle = "";

	/**
	 * Outline nesting depth: startElement adds one for every outline and endElement takes one
	 * away, so 1 means top level.
	 */
	private int mFolderDeep = 0;
	/**
	 * True while a top-level folder outline is open. Channels then go to mNowFolder instead of the
	 * folder at index 0.
	 */
	private boolean mFolderOpen = false;

	private boolean in_opml = false;
	private boolean in_head = false;
	private boolean in_body = false;

	private OnSetChannelImageListener onSetChannelImageListener = null;
	private OnAddFolderListener onAddFolderListener = null;
	private OnAddChannelListener onAddChannelListener = null;
	private OnAddNewsListener onAddNewsListener = null;

	public interface OnAddFolderListener {
		public abstract void onAddFolder(RssFolder mFolder);
	}

	public interface OnAddChannelListener {
		public abstract void onAddChannel(RssChannel mChannel);
	}

	public interface OnAddNewsListener {
		public abstract void onAddNews(RssNews mNews);
	}

	public interface OnSetChannelImageListener {
		public abstract void onSetChannelImage(RssChannel mChannel);
	}

	/**
	 * Once set, startElement and endElement ignore every later event, but the parser itself keeps
	 * reading.
	 */
	private boolean mCancelFlag = false;

	/**
	 * When true, enclosures never change the channel type.
	 */
	private boolean mTypeFixed = false;

	/**
	 * Trims the buffered text and parses it as a feed date. A zero result or any exception is
	 * replaced by the current time, so a missing or unreadable date becomes the parse time.
	 */
	private long parseDateTime(StringBuilder sb) {
		long ret = 0;
		try {
			ret = FeedDateTime.parseFeedDateTime(sb.toString().trim());
			if (ret == 0) {
				ret = FeedDateTime.getCurrentTime();
			}
		} catch (Exception e) {
			ret = FeedDateTime.getCurrentTime();
		}

		return ret;
	}

	/**
	 * May be called from the listener or another thread. It only stops further handling and does
	 * not abort the parser.
	 */
	public void cancel() {
		mCancelFlag = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The cap is checked before appending and each chunk is added whole. For example, at 10000
		// characters a 500-character chunk still makes 10500, and every later chunk is dropped
		// until the buffer is cleared.
		if (sb.length() < 1024 * 10) {
			sb.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The branches are tested in order and only the first match runs, so the flag conditions
		// keep, for example, an item title from landing on the channel.
		super.endElement(uri, localName, qName);

		if (!mCancelFlag) {
			if (in_opml && localName.equalsIgnoreCase(KEY_OPML)) {
				in_opml = false;

				// Removes folders that ended up with no channels. It walks backwards so a removal
				// does not shift indexes still to be visited.
				if (mFolder != null) {
					for (int i = mFolder.getFolderCount() - 1; i >= 0; i--) {
						if (mFolder.getFolderByIndex(i).getChannelCount() == 0) {
							mFolder.removeFolderByIndex(i);
						}
					}
				}
			} else if (in_head && localName.equalsIgnoreCase(KEY_HEAD)) {
				in_head = false;
			} else if (in_body && localName.equalsIgnoreCase(KEY_BODY)) {
				in_body = false;
			} else if (localName.equalsIgnoreCase(KEY_OUTLINE)) {
				mFolderDeep--;
				if (mFolderDeep == 0) {
					mFolderOpen = false;
				}
			} else if (in_title && localName.equalsIgnoreCase(KEY_TITLE) && in_opml && in_head) {
				if (mFolder != null) {
					mOpmlTitle = sb.toString().trim();
					mNowFolder = new RssFolder();
					mNowFolder.setTitle(mOpmlTitle);
					mFolder.addItem(mNowFolder);

					if (mFolder.getTitle() == null || mFolder.getTitle().length() == 0) {
						mFolder.setTitle(mOpmlTitle);
					}
				}

				in_title = false;
			} else if (in_title && localName.equalsIgnoreCase(KEY_TITLE) && !in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getTitle() == null || mChannel.getTitle().length() == 0) {
						mChannel.setTitle(sb.toString().trim());
					}
				}
				in_title = false;
			} else if (in_link && localName.equalsIgnoreCase(KEY_LINK) && !in_image && !in_item) {
				// Only a non-namespaced link's text is the site URL. A namespaced link gets its
				// URL from the href attribute in startElement.
				if (uri.length() == 0) {
					if (mChannel != null) {
						if (mChannel.getHtmlURL() == null || mChannel.getHtmlURL().length() == 0) {
							mChannel.setHtmlURL(sb.toString().trim());
						}
					}
				}

				in_link = false;
			} else if ((in_desc && localName.equalsIgnoreCase(KEY_DESC) && !in_image && !in_item)
					|| (in_desc && localName.equalsIgnoreCase(KEY_SUBTITLE) && !in_image && !in_item)) {
				if (mChannel != null) {
					if (mChannel.getDesc() == null || mChannel.getDesc().length() == 0) {
						mChannel.setDesc(sb.toString().trim());
					}
				}

				in_desc = false;
			} else if (in_pubDate && localName.equalsIgnoreCase(KEY_PUBDATE) && !in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getPubDate() == 0) {
						mChannel.setPubDate(parseDateTime(sb));
					}
				}

				in_pubDate = false;
			} else if ((in_lastUpdateTime && localName.equalsIgnoreCase(KEY_LASTBUILDDATE) && !in_image && !in_item)
					|| (in_lastUpdateTime && localName.equalsIgnoreCase(KEY_LASTUPDATETIME) && !in_image && !in_item)
					|| (in_lastUpdateTime && localName.equalsIgnoreCase(KEY_DATE) && !in_image && !in_item)
					|| (in_lastUpdateTime && localName.equalsIgnoreCase(KEY_UPDATED) && !in_image && !in_item)) {
				if (mChannel != null) {
					if (mChannel.getLastUpdateTime() == 0) {
						mChannel.setLastUpdateTime(parseDateTime(sb));
					}
				}

				in_lastUpdateTime = false;
			} else if (in_author && localName.equalsIgnoreCase(KEY_AUTHOR) && !in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getItunesAuthor() == null || mChannel.getItunesAuthor().length() == 0) {
						mChannel.setItunesAuthor(sb.toString().trim());

						// Setting the channel author also notifies the image listener.
						if (onSetChannelImageListener != null) {
							onSetChannelImageListener.onSetChannelImage(mChannel);
						}
					}
				}

				in_author = false;
			} else if (in_channelFilePath && localName.equalsIgnoreCase(KEY_CHANNEL_FILEPATH) && !in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getFilePath() == null || mChannel.getFilePath().length() == 0) {
						mChannel.setFilePath(MD5Utils.ConvertToMD5(sb.toString().trim()));
					}
				}

				in_channelFilePath = false;
			} else if (localName.equalsIgnoreCase(KEY_CHANNEL)) {
				if (mChannel != null) {
					if (mChannel.getPubDate() == 0) {
						mChannel.setPubDate(FeedDateTime.getCurrentTime());
					}
					if (mChannel.getLastUpdateTime() == 0) {
						mChannel.setLastUpdateTime(FeedDateTime.getCurrentTime());
					}
				}
			} else if ((in_image && localName.equalsIgnoreCase(KEY_IMAGE))
					|| (in_image && localName.equalsIgnoreCase(KEY_LOGO))) {
				if (mChannel != null) {
					if (mChannel.getItunesImageURL() == null || mChannel.getItunesImageURL().length() == 0) {
						mChannel.setItunesImageURL(sb.toString().trim());

						if (onSetChannelImageListener != null) {
							onSetChannelImageListener.onSetChannelImage(mChannel);
						}
					}
				}

				in_image = false;
			} else if (in_title && localName.equalsIgnoreCase(KEY_TITLE) && in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getItunesImageTitle() == null || mChannel.getItunesImageTitle().length() == 0) {
						mChannel.setItunesImageTitle(sb.toString().trim());
					}
				}

				in_title = false;
			} else if (in_link && localName.equalsIgnoreCase(KEY_LINK) && in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getItunesImageLink() == null || mChannel.getItunesImageLink().length() == 0) {
						mChannel.setItunesImageLink(sb.toString().trim());
					}
				}
				in_link = false;
			} else if (in_url && localName.equalsIgnoreCase(KEY_URL) && in_image && !in_item) {
				if (mChannel != null) {
					if (mChannel.getItunesImageURL() == null || mChannel.getItunesImageURL().length() == 0) {
						mChannel.setItunesImageURL(sb.toString().trim());

						if (onSetChannelImageListener != null) {
							onSetChannelImageListener.onSetChannelImage(mChannel);
						}
					}
				}

				in_url = false;
			} else if ((in_item && localName.equalsIgnoreCase(KEY_ITEM)) || localName.equalsIgnoreCase(KEY_ENTRY)) {
				// A missing title is derived from the description with tags stripped. For example,
				// 250 characters of text become the first 200 plus "...", 203 in all.
				if ((m_itemTitle == null || m_itemTitle.length() == 0) && m_itemDesc != null
						&& m_itemDesc.length() != 0) {
					ContentExtractor mContentExtractor = new ContentExtractor(m_itemDesc, m_itemDesc);
					String contentText = mContentExtractor.GetStringsWithoutTags(m_itemDesc);
					if (contentText.length() > 200) {
						m_itemTitle = contentText.substring(0, 200) + "...";
					} else {
						m_itemTitle = contentText;
					}
				}

				if (mChannel != null) {
					// The news is created through the channel and tagged with the channel id
					// before the fields are copied in.
					RssNews mNews = mChannel.add();
					mNews.setChannelId(mChannel.getId());
					mNews.setTitle(m_itemTitle);
					mNews.setHtmlURL(m_itemLink);
					mNews.setDesc(m_itemDesc);
					mNews.setContent(m_itemContent);
					mNews.setCatagory(m_itemCatagory);
					mNews.setIsPreload(m_itemPreload);
					// The update time prefers an update-type date, then pubDate, then the current
					// time. Both stored values are decimal strings of longs.
					if (m_itemLastUpdateTime == null || m_itemLastUpdateTime.length() == 0) {
						if (m_itemPubDate == null) {
							m_itemPubDate = String.valueOf(FeedDateTime.getCurrentTime());
						}
						mNews.setLastUpdateTime(Long.valueOf(m_itemPubDate));
					} else {
						mNews.setLastUpdateTime(Long.valueOf(m_itemLastUpdateTime));
					}

					// Non-empty content marks the news as preloaded whatever the preload element
					// said.
					if (m_itemContent != null) {
						if (m_itemContent.length() != 0) {
							mNews.setIsPreload(true);
						}
					}

					// Each item with an enclosure can retype the channel, so the last one decides.
					// A missing type or one without "image/" (e.g. "audio/mpeg") makes it a
					// podcast, while "image/jpeg" makes it RSS. Playlist channels and fixed types
					// are left alone.
					if (m_EnclosureURL != null) {
						if (mChannel.getType() != RssType.RT_PLAYLIST_CHANNEL && !mTypeFixed) {
							if (m_EnclosureType == null || m_EnclosureType.toLowerCase().indexOf("image/") == -1) {
								mChannel.setType(RssType.RT_PODCAST_CHANNEL);
							} else {
								mChannel.setType(RssType.RT_RSS_CHANNEL);
							}
						}
					}

					// A missing or blank enclosure URL is replaced by the marker "talvetraNullLink".
					boolean noEnclosure = m_EnclosureURL == null || m_EnclosureURL.equals("") || m_EnclosureURL.trim().length() == 0;
					if (noEnclosure) {
						m_EnclosureURL = Attribute.TALVETRA_NULL_LINK;
					}
					if (m_EnclosureURL == null || m_EnclosureURL.equals("") || m_EnclosureURL.trim().length() == 0) {
						m_EnclosureType = Attribute.TALVETRA_NULL_LINK;
					}
					mNews.setEnclosureURL(m_EnclosureURL);
					mNews.setEnclosureLength(m_EnclosureLength);
					mNews.setEnclosureType(m_EnclosureType);

					mNews.setItunesSubtitle(m_ItunesSubtitle);
					mNews.setItunesImageURL(m_ItunesImageURL);
					mNews.setItunesImageTitle(m_ItunesImageTitle);
					mNews.setItunesImageLink(m_ItunesImageLink);

					mNews.setItunesAuthor(m_ItunesAuthor);

					mNews.setFileType(m_FileType);

					// Library channels keep the raw file path, other types store its MD5 hash, and
					// a missing path becomes "".
					if (mChannel.getType() == RssType.RT_LIBRARY_CHANNEL) {
						mNews.setFilePath(m_FilePath == null ? "" : m_FilePath);
					} else {
						mNews.setFilePath(m_FilePath == null ? "" : MD5Utils.ConvertToMD5(m_FilePath));
					}
					mNews.setFileName(m_FileName);

					mNews.setSource(m_Source);

					mNews.setSubject(m_Subject);

					// The author goes to the news author only when there was no enclosure. The
					// iTunes author field above is set either way.
					if (noEnclosure && m_ItunesAuthor != null
							&& m_ItunesAuthor.length() != 0) {
						mNews.setAuthor(m_ItunesAuthor);
					}

					mNews.setSortOrder(m_SortOrder);

					mNews.setRate(m_Rate);

					// After delivery, index 0 is removed from the channel. If the channel started
					// empty and the listener was set throughout, that is the news just delivered,
					// so news does not pile up in the channel.
					if (onAddNewsListener != null) {
						onAddNewsListener.onAddNews(mNews);

						mChannel.remove(0);
					}
				}

				// Clears every pending field so the next item inherits nothing.
				m_itemTitle = null;
				m_itemLink = null;
				m_itemDesc = null;
				m_itemContent = null;
				m_itemCatagory = null;
				m_itemPreload = false;
				m_itemPubDate = null;
				m_itemLastUpdateTime = null;
				m_EnclosureURL = null;
				m_EnclosureLength = 0;
				m_EnclosureType = null;
				m_ItunesSubtitle = null;
				m_ItunesImageURL = null;
				m_ItunesImageTitle = null;
				m_ItunesImageLink = null;
				m_ItunesAuthor = null;
				m_FileType = null;
				m_FilePath = null;
				m_FileName = null;
				m_Source = null;
				m_Subject = null;
				m_SortOrder = -1;
				m_Rate = 0;

				// A fresh buffer follows each item, so text left over from the item's last child
				// cannot leak into the next element.
				sb.setLength(0);
				sb = null;
				sb = new StringBuilder();

				in_item = false;
			} else if (in_title && localName.equalsIgnoreCase(KEY_TITLE) && !in_image && in_item) {
				if (m_itemTitle == null || m_itemTitle.length() == 0) {
					m_itemTitle = sb.toString().trim();
				}
				in_title = false;
			} else if (in_link && localName.equalsIgnoreCase(KEY_LINK) && !in_image && in_item) {
				if (m_itemLink == null || m_itemLink.length() == 0) {
					m_itemLink = sb.toString().trim();
				}
				in_link = false;
			} else if ((in_desc && localName.equalsIgnoreCase(KEY_DESC) && !in_image && in_item)
					|| (in_desc && localName.equalsIgnoreCase(KEY_SUMMARY) && !in_image && in_item)) {
				if (m_itemDesc == null || m_itemDesc.length() == 0) {
					try {
						m_itemDesc = sb.toString().trim();
					} catch (Exception e) {

					}
				}
				in_desc = false;
			} else if (in_content && localName.equalsIgnoreCase(KEY_CONTENT) && !in_image && in_item) {
				if (in_opml) {
					m_itemContent = sb.toString().trim();
				} else {
					if (m_itemDesc == null || m_itemDesc.length() == 0) {
						try {
							m_itemDesc = sb.toString().trim();
						} catch (Exception e) {

						}
					}
				}

				in_content = false;
			} else if (in_catagory && localName.equalsIgnoreCase(KEY_CATAGORY) && !in_image && in_item) {
				if (m_itemCatagory == null || m_itemCatagory.length() == 0) {
					try {
						m_itemCatagory = sb.toString().trim();
					} catch (Exception e) {

					}
				}

				in_catagory = false;
			} else if (in_preload && localName.equalsIgnoreCase(KEY_PRELOAD) && !in_image && in_item) {
				// Only the exact text "0" turns preload off. Anything else, including empty text,
				// turns it on.
				if (sb.toString().trim().equals("0")) {
					m_itemPreload = false;
				} else {
					m_itemPreload = true;
				}
				in_preload = false;
			} else if (in_pubDate && localName.equalsIgnoreCase(KEY_PUBDATE) && !in_image && in_item) {
				m_itemPubDate = String.valueOf(parseDateTime(sb));
				in_pubDate = false;
			} else if ((in_lastUpdateTime && localName.equalsIgnoreCase(KEY_LASTBUILDDATE) && !in_image && in_item)
					|| (in_lastUpdateTime && localName.equalsIgnoreCase(KEY_LASTUPDATETIME) && !in_image && in_item)
					|| (in_lastUpdateTime && localName.equalsIgnoreCase(KEY_DATE) && !in_image && in_item)
					|| (in_lastUpdateTime && localName.equalsIgnoreCase(KEY_UPDATED) && !in_image && in_item)) {
				m_itemLastUpdateTime = String.valueOf(parseDateTime(sb));
				in_lastUpdateTime = false;
			} else if (in_subtitle && localName.equalsIgnoreCase(KEY_SUBTITLE) && !in_image && in_item) {
				m_ItunesSubtitle = sb.toString().trim();
				in_subtitle = false;
			} else if (in_url && localName.equalsIgnoreCase(KEY_URL) && !in_image && in_item) {
				m_ItunesImageURL = sb.toString().trim();
				in_url = false;
			} else if (in_title && localName.equalsIgnoreCase(KEY_TITLE) && in_image && in_item) {
				m_ItunesImageTitle = sb.toString().trim();
				in_title = false;
			} else if (in_link && localName.equalsIgnoreCase(KEY_LINK) && in_image && in_item) {
				m_ItunesImageLink = sb.toString().trim();
				in_link = false;
			} else if (in_author && localName.equalsIgnoreCase(KEY_AUTHOR) && !in_image && in_item) {
				m_ItunesAuthor = sb.toString().trim();
				in_author = false;
			} else if (in_fileType && localName.equalsIgnoreCase(KEY_FILETYPE) && in_item) {
				m_FileType = sb.toString().trim();
				in_fileType = false;
			} else if (in_filePath && localName.equalsIgnoreCase(KEY_FILEPATH) && in_item) {
				m_FilePath = sb.toString().trim();
				in_filePath = false;
			} else if (in_fileName && localName.equalsIgnoreCase(KEY_FILENAME) && in_item) {
				m_FileName = sb.toString().trim();
				in_fileName = false;
			} else if (in_source && localName.equalsIgnoreCase(KEY_SOURCE) && in_item) {
				m_Source = sb.toString().trim();
				in_source = false;
			} else if (in_subject && localName.equalsIgnoreCase(KEY_SUBJECT) && in_item) {
				m_Subject = sb.toString().trim();
				in_subject = false;
			} else if (in_channelFilePath && localName.equalsIgnoreCase(KEY_CHANNEL_FILEPATH) && in_item) {
				m_FilePath = sb.toString().trim();
				in_channelFilePath = false;
			} else if (in_sortOrder && localName.equalsIgnoreCase(KEY_SORT_ORDER) && in_item) {
				// Non-numeric or empty text keeps the default value.
				try {
					m_SortOrder = Integer.parseInt(sb.toString().trim());
				} catch (NumberFormatException e) {
				}
				in_sortOrder = false;
			} else if (in_rate && localName.equalsIgnoreCase(KEY_RATE) && in_item) {
				try {
					m_Rate = Integer.parseInt(sb.toString().trim());
				} catch (NumberFormatException e) {
				}
				in_rate = false;
			}
		}
	}

	/**
	 * Calls clear on the folder and channel, which are the same objects given to the constructor,
	 * and nulls the buffer. Call it only after parsing has finished, since a later characters call
	 * would find no buffer.
	 */
	public void release() {

		if (mFolder != null) {
			mFolder.clear();
			mFolder = null;
		}
		if (mNowFolder != null) {
			mNowFolder.clear();
			mNowFolder = null;
		}
		if (mChannel != null) {
			mChannel.clear();
			mChannel = null;
		}
		sb.setLength(0);
		sb = null;

		mOpmlTitle = null;

		onAddChannelListener = null;
		onAddNewsListener = null;
	}

	/**
	 * Called with each channel built from a typed OPML outline, including ones of unknown type.
	 */
	public void setOnAddChannel(OnAddChannelListener l) {
		onAddChannelListener = l;
	}

	public void setOnAddFolder(OnAddFolderListener l) {
		onAddFolderListener = l;
	}

	/**
	 * Once set, each finished news is passed here and then removed from the channel.
	 */
	public void setOnAddNewsListener(OnAddNewsListener l) {
		onAddNewsListener = l;
	}

	/**
	 * Fired whenever the channel's image URL or author is first filled.
	 */
	public void setOnSetChannelImage(OnSetChannelImageListener l) {
		onSetChannelImageListener = l;
	}

	/**
	 * Creates the buffer every later event writes to.
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		sb = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (!mCancelFlag) {
			if (localName.equalsIgnoreCase(KEY_OPML)) {
				in_opml = true;
			} else if (localName.equalsIgnoreCase(KEY_HEAD)) {
				in_head = true;
			} else if (localName.equalsIgnoreCase(KEY_BODY)) {
				in_body = true;
			} else if (localName.equalsIgnoreCase(KEY_TITLE)) {
				sb.setLength(0);
				in_title = true;
			} else if (localName.equalsIgnoreCase(KEY_OUTLINE)) {
				// Depth is counted for every outline, even outside a body or when there is no
				// folder, so endElement stays balanced.
				mFolderDeep++;
				if (mFolder != null) {
					if (in_opml && in_body) {
						String tmp_title = attributes.getValue(KEY_TITLE);
						String tmp_text = attributes.getValue(KEY_TEXT);
						String tmp_type = attributes.getValue(KEY_TYPE);
						String tmp_htmlURL = attributes.getValue(KEY_HTMLURL);
						String tmp_xmlURL = attributes.getValue(KEY_XMLURL);
						// The url attribute is the fallback when xmlUrl is missing.
						if (tmp_xmlURL == null) {
							tmp_xmlURL = attributes.getValue(KEY_URL);
						}
						// An outline with a type or URL, or with neither text nor title, is
						// handled as a possible channel; the rest are folder outlines. A channel
						// needs a text or title, a type and a URL. For example, text="News"
						// type="rss" xmlUrl set makes a channel titled News, while a blank title
						// leaves the channel null.
						if (((tmp_text == null) && (tmp_title == null)) || (tmp_type != null)
								|| (tmp_xmlURL != null)) {
							if (((tmp_text != null) || (tmp_title != null)) && (tmp_type != null)
									&& (tmp_xmlURL != null)) {
								if (tmp_title == null || tmp_title.length() == 0) {
									tmp_title = tmp_text;
								}
								if (tmp_title == null || tmp_title.trim().length() == 0) {
									mChannel = null;
								} else {
									mChannel = new RssChannel();
									mChannel.setTitle(tmp_title.trim());
									mChannel.setXmlURL(tmp_xmlURL);
									mChannel.setHtmlURL(tmp_htmlURL);

									// The channel joins the open folder, or otherwise the folder
									// at index 0, which is expected to be the one created from the
									// head title.
									if (mFolderOpen) {
										mNowFolder.addItem(mChannel);
									} else {
										mFolder.getFolderByIndex(0).addItem(mChannel);
									}
								}
							} else {
								mChannel = null;
							}
						} else {
							// a top-level outline without type or url opens a folder
							if (mFolderDeep == 1) {
								// Only the first top-level folder outline opens a folder until
								// depth returns to 0. With head title "Subs" and text "Tech" the
								// folder is named "Subs,Tech".
								if (!mFolderOpen) {
									String tmp = (tmp_title == null || tmp_title.length() == 0) ? tmp_text : tmp_title;
									mFolderOpen = true;
									mNowFolder = new RssFolder();
									mNowFolder.setTitle(String.format("%s,%s", mOpmlTitle, tmp));
									mFolder.addItem(mNowFolder);
								}
							}
						}
					}
				}

				// Runs for any outline with a type attribute once mChannel is set. For example,
				// type="podcast" becomes "PODCAST" and maps to the podcast type, while unmatched
				// types become unknown and are still delivered. The attributes here override the
				// title, URLs and times set above.
				if (attributes.getValue(KEY_TYPE) != null && mChannel != null) {
					String tmp_type = attributes.getValue(KEY_TYPE).toUpperCase();
					if (tmp_type.equalsIgnoreCase("RSS")
							|| tmp_type.equalsIgnoreCase("PODCAST")
							|| tmp_type.equalsIgnoreCase("WATCH")
							|| tmp_type.equalsIgnoreCase("PLAYLIST")
							|| tmp_type.equalsIgnoreCase("LIBRARY")) {
						if (tmp_type.equalsIgnoreCase("RSS")) {
							mChannel.setType(RssType.RT_RSS_CHANNEL);
						} else if (tmp_type.equalsIgnoreCase("PODCAST")) {
							mChannel.setType(RssType.RT_PODCAST_CHANNEL);
						} else if (tmp_type.equalsIgnoreCase("WATCH")) {
							mChannel.setType(RssType.RT_WATCH_CHANNEL);
						} else if (tmp_type.equalsIgnoreCase("PLAYLIST")) {
							mChannel.setType(RssType.RT_PLAYLIST_CHANNEL);
						} else if (tmp_type.equalsIgnoreCase("LIBRARY")) {
							mChannel.setType(RssType.RT_LIBRARY_CHANNEL);
						}

						if (attributes.getValue(KEY_TEXT) != null) {
							mChannel.setTitle(attributes.getValue(KEY_TEXT));
						}
						if (attributes.getValue(KEY_XMLURL) != null) {
							mChannel.setXmlURL(attributes.getValue(KEY_XMLURL));
						}
						if (attributes.getValue(KEY_HTMLURL) != null) {
							mChannel.setHtmlURL(attributes.getValue(KEY_HTMLURL));
						}
						if (attributes.getValue(KEY_LASTUPDATETIME) != null) {
							long lastUpdateTime = 0;
							try {
								// A lastUpdateTime that is not a number stores 0.
								lastUpdateTime = Long.parseLong(attributes.getValue(KEY_LASTUPDATETIME));
							} catch (Exception e) {

							}
							mChannel.setLastUpdateTime(lastUpdateTime);
						}
						if (attributes.getValue(KEY_PARENT) != null) {
							mChannel.setParentTitle(attributes.getValue(KEY_PARENT));
						}
					} else {
						mChannel.setType(RssType.RT_UNKNOWN);
					}

					if (onAddChannelListener != null) {
						onAddChannelListener.onAddChannel(mChannel);
					}
				}
			} else if (localName.equalsIgnoreCase(KEY_TITLE)) {
				sb.setLength(0);
				in_title = true;
			} else if (localName.equalsIgnoreCase(KEY_LINK) && !in_image && !in_item) {
				sb.setLength(0);
				in_link = true;
				// a namespaced link element carries the feed URL in its href
				if (uri.length() != 0) {
					if (attributes.getValue(KEY_HREF) != null) {
						if (mChannel != null) {
							if (mChannel.getXmlURL() == null || mChannel.getXmlURL().length() == 0) {
								mChannel.setXmlURL(attributes.getValue(KEY_HREF));
							}
						}
					}
				}
			} else if ((localName.equalsIgnoreCase(KEY_DESC) && !in_image && !in_item)
					|| (localName.equalsIgnoreCase(KEY_SUBTITLE) && !in_image && !in_item)) {
				sb.setLength(0);
				in_desc = true;
			} else if (localName.equalsIgnoreCase(KEY_PUBDATE) && !in_image && !in_item) {
				sb.setLength(0);
				in_pubDate = true;
			} else if ((localName.equalsIgnoreCase(KEY_LASTBUILDDATE) && !in_image && !in_item)
					|| (localName.equalsIgnoreCase(KEY_LASTUPDATETIME) && !in_image && !in_item)
					|| (localName.equalsIgnoreCase(KEY_DATE) && !in_image && !in_item)
					|| (localName.equalsIgnoreCase(KEY_UPDATED) && !in_image && !in_item)) {
				sb.setLength(0);
				in_lastUpdateTime = true;
			} else if (localName.equalsIgnoreCase(KEY_IMAGE) || localName.equalsIgnoreCase(KEY_LOGO)) {
				if (uri.length() == 0) {
					sb.setLength(0);
				} else {
					if (attributes.getValue(KEY_HREF) != null) {
						if (mChannel != null) {
							if (mChannel.getItunesImageURL() == null || mChannel.getItunesImageURL().length() == 0) {
								mChannel.setItunesImageURL(attributes.getValue(KEY_HREF));

								if (onSetChannelImageListener != null) {
									onSetChannelImageListener.onSetChannelImage(mChannel);
								}
							}
						}
					} else {
						sb.setLength(0);
					}
				}
				in_image = true;
			} else if (localName.equalsIgnoreCase(KEY_URL)) {
				sb.setLength(0);
				in_url = true;
			} else if (localName.equalsIgnoreCase(KEY_AUTHOR)) {
				sb.setLength(0);
				in_author = true;
			} else if (localName.equalsIgnoreCase(KEY_CHANNEL_FILEPATH)) {
				sb.setLength(0);
				in_channelFilePath = true;
			} else if (localName.equalsIgnoreCase(KEY_ITEM) || localName.equalsIgnoreCase(KEY_ENTRY)) {
				in_item = true;
			} else if (localName.equalsIgnoreCase(KEY_LINK) && !in_image && in_item) {
				sb.setLength(0);
				in_link = true;
				if (attributes.getValue(KEY_HREF) != null) {
					if (m_itemLink == null || m_itemLink.length() == 0 || "alternate"
							.equalsIgnoreCase(attributes.getValue(KEY_REL))) {
						m_itemLink = attributes.getValue(KEY_HREF);
						try {
							// resolve a relative link against the feed's URL
							Uri uri_parse = Uri.parse(m_itemLink);
							if (uri_parse.getScheme() == null || uri_parse.getHost() == null) {
								if (mChannel != null) {
									if (mChannel.getXmlURL() != null) {
										uri_parse = Uri.parse(mChannel.getXmlURL());
										// A link without a scheme or host is resolved against
										// the channel's feed URL.
										m_itemLink = new URL(new URL(mChannel.getXmlURL()), m_itemLink).toString();
									}
								}
							}
						} catch (Exception ex) {

						}
					}
				}
			} else if ((localName.equalsIgnoreCase(KEY_DESC) && !in_image && in_item)
					|| (localName.equalsIgnoreCase(KEY_SUMMARY) && !in_image && in_item)) {
				sb.setLength(0);
				in_desc = true;
			} else if (localName.equalsIgnoreCase(KEY_PUBDATE) && !in_image && in_item) {
				sb.setLength(0);
				in_pubDate = true;
			} else if ((localName.equalsIgnoreCase(KEY_LASTBUILDDATE) && !in_image && in_item)
					|| (localName.equalsIgnoreCase(KEY_LASTUPDATETIME) && !in_image && in_item)
					|| (localName.equalsIgnoreCase(KEY_DATE) && !in_image && in_item)
					|| (localName.equalsIgnoreCase(KEY_UPDATED) && !in_image && in_item)) {
				sb.setLength(0);
				in_lastUpdateTime = true;
			} else if (localName.equalsIgnoreCase(KEY_CONTENT) && !in_image && in_item) {
				sb.setLength(0);
				in_content = true;
			} else if (localName.equalsIgnoreCase(KEY_CATAGORY) && !in_image && in_item) {
				sb.setLength(0);
				in_catagory = true;
			} else if (localName.equalsIgnoreCase(KEY_PRELOAD) && !in_image && in_item) {
				sb.setLength(0);
				in_preload = true;
			} else if (localName.equalsIgnoreCase(KEY_ENCLOSURE) && !in_image && in_item) {
				if (attributes.getValue(KEY_URL) != null) {
					m_EnclosureURL = attributes.getValue(KEY_URL);
				}
				if (attributes.getValue(KEY_LENGTH) != null) {
					if (attributes.getValue(KEY_LENGTH).length() != 0) {
						try {
							m_EnclosureLength = Integer.parseInt(attributes.getValue(KEY_LENGTH));
						} catch (Exception e) {
							m_EnclosureLength = 0;
						}
					}
				}
				if (attributes.getValue(KEY_TYPE) != null) {
					m_EnclosureType = attributes.getValue(KEY_TYPE);
				}
			} else if (localName.equalsIgnoreCase(KEY_SUBTITLE) && !in_image && in_item) {
				// Only a namespaced subtitle inside an item is captured. A plain one is ignored.
				if (uri.length() != 0) {
					sb.setLength(0);
					in_subtitle = true;
				}
			} else if (localName.equalsIgnoreCase(KEY_LINK) && in_image) {
				sb.setLength(0);
				in_link = true;
			} else if (localName.equalsIgnoreCase(KEY_FILETYPE) && in_item) {
				sb.setLength(0);
				in_fileType = true;
			} else if (localName.equalsIgnoreCase(KEY_FILEPATH) && in_item) {
				sb.setLength(0);
				in_filePath = true;
			} else if (localName.equalsIgnoreCase(KEY_FILENAME) && in_item) {
				sb.setLength(0);
				in_fileName = true;
			} else if (localName.equalsIgnoreCase(KEY_SOURCE) && in_item) {
				sb.setLength(0);
				in_source = true;
			} else if (localName.equalsIgnoreCase(KEY_SUBJECT) && in_item) {
				sb.setLength(0);
				in_subject = true;
			} else if (localName.equalsIgnoreCase(KEY_SORT_ORDER) && in_item) {
				sb.setLength(0);
				in_sortOrder = true;
			} else if (localName.equalsIgnoreCase(KEY_RATE) && in_item) {
				sb.setLength(0);
				in_rate = true;
			}
		}
	}

	/**
	 * Feed mode. When aTypeFixed is true, enclosures leave the channel type as given.
	 */
	public RssHandler(RssChannel mChannel, boolean aTypeFixed) {
		this.mChannel = mChannel;
		mTypeFixed = aTypeFixed;
	}

	public RssHandler(RssChannel mChannel) {
		this.mChannel = mChannel;
	}

	/**
	 * OPML mode. mChannel starts null, so channel-level feed fields are skipped until an outline
	 * creates a channel.
	 */
	public RssHandler(RssFolder mFolder) {
		this.mFolder = mFolder;
	}
}
