/*
 * Keeps a reading library in SQLite on top of the shared table layout and query helpers of
 * ChannelDB: documents, their bookmarks, and the parsed parts of EPUB books. The constructor fixes
 * the table names and file path and opens a separate file-content adapter. repair then creates the
 * base tables, seeds a root folder and a version row, and finishes with the EPUB tables; DBUpgrade
 * adds later columns to databases from versions 1 and 2. Documents are item-table rows keyed by
 * doc_id, bookmarks point at them through doc_id, and every EPUB table carries doc_id so a book is
 * written, read and removed per document. Most methods catch every exception and report failure as
 * false, and the channel and PDB entry points simply return false.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.db.LibraryFileDBAdapter;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentGuideItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentManifestItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentSpineItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubContentTourItem;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.epub.model.epubNavPoint;
import com.talvetra.rssreader.library.ebook.model.Bookmark;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The SQL for the base tables is built from the inherited name fields set in the constructor,
 * while the EPUB tables use fixed names. So renaming a base table only needs the constructor
 * changed.
 */
public class LibraryDB extends ChannelDB
{	
	/**
	 * Holds document content apart from the main database. It is created and opened in the
	 * constructor, closed in close(), and used only by the *SingleFileItem methods.
	 */
	protected LibraryFileDBAdapter mFileDB = null;
	
	/**
	 * Creates the nine EPUB tables with IF NOT EXISTS, so running it again on an existing database
	 * leaves their rows alone. The first failing statement skips the rest and the method returns
	 * false; true means every statement ran. Only epub_toc_navmap has a key, and nothing links
	 * doc_id to the document table, so a book's rows stay until eb_deleteEpub removes them.
	 */
	private boolean createEpubDB() {
		try {
			StringBuffer sql = new StringBuffer();
			
			// One row per document, holding the path and media type of the book's root file as
			// eb_addEpub writes them.
			sql.append("CREATE TABLE IF NOT EXISTS epub_container (")
				.append("doc_id integer NOT NULL,")
			    .append("full_path text NOT NULL,")
			    .append("media_type text NOT NULL,")
			    .append("spine_toc text,")
			    .append("tour_id text,")
			    .append("tour_title text)");
			
			execSQL(sql);
			
			// Clearing the shared buffer before each statement keeps the next CREATE from being
			// appended to the text already executed.
			sql.setLength(0);
			// Title, language and identifier are NOT NULL, which is why eb_addEpub turns missing
			// metadata values into empty strings.
			sql.append("CREATE TABLE IF NOT EXISTS epub_content_metadata (")
				.append("doc_id integer NOT NULL,")
			    .append("title text NOT NULL,")
			    .append("language text NOT NULL,")
			    .append("identifier text NOT NULL,")
			    .append("creator text,")
			    .append("contributor text,")
			    .append("publisher text,")
			    .append("subject text,")
			    .append("description text,")
			    .append("date text,")
			    .append("type text,")
			    .append("format text,")
			    .append("source text,")
			    .append("relation text,")
			    .append("coverage text,")
			    .append("rights text)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS epub_content_manifest (")
				.append("doc_id integer NOT NULL,")
				.append("id text NOT NULL,")
				.append("href text NOT NULL,")
				.append("media_type text NOT NULL)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS epub_content_spine (")
				.append("doc_id integer NOT NULL,")
				.append("idref text NOT NULL,")
				.append("linear integer)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS epub_content_tour (")
				.append("doc_id integer NOT NULL,")
				.append("title text NOT NULL,")
				.append("href text NOT NULL)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS epub_content_guide (")
				.append("doc_id integer NOT NULL,")
				.append("type text NOT NULL,")
				.append("title text NOT NULL,")
				.append("href text NOT NULL)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS epub_toc (")
				.append("doc_id integer NOT NULL,")
				.append("doc_title text,")
				.append("doc_author text)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS epub_toc_head (")
				.append("doc_id integer NOT NULL,")
				.append("uid text NOT NULL,")
				.append("depth integer,")
				.append("totalPageCount integer,")
				.append("maxPageNumber integer)");
			execSQL(sql);
			
			sql.setLength(0);
			// sid is the only generated key among the EPUB tables. parent_id defaults to 0, and
			// eb_addEpub writes 0 for every point, so navigation points are stored as one flat
			// list per document.
			sql.append("CREATE TABLE IF NOT EXISTS epub_toc_navmap (")
				.append("sid integer PRIMARY KEY AUTOINCREMENT,")
				.append("parent_id integer DEFAULT 0,")
				.append("doc_id integer NOT NULL,")
				.append("id text NOT NULL,")
				.append("play_order integer NOT NULL,")
				.append("label_text text,")
				.append("content_src text)");
			execSQL(sql);
			
			return true;
		} catch (Exception e) {
			
		}				
		
		return false;
	}
	
	/**
	 * Applies the schema steps that databases from versions 1 and 2 lack. Any other old version
	 * matches no case and the method returns true with nothing changed. Each ALTER has its own
	 * catch of SQLiteException, so a column that already exists makes only that step fail and the
	 * remaining ones still run. A failure outside those blocks returns false.
	 */
	public boolean DBUpgrade(int oldVersion) {
		try {
			StringBuffer sql = new StringBuffer();
			
			switch(oldVersion) {			
			case 1:
			case 2:
				try {
					sql.setLength(0);
					
					sql.append("ALTER table ")
						.append(mItemTableName)
						.append(" ADD doc_favorites integer DEFAULT 0");
					
					execSQL(sql);
					
					// The index is built only after the column was added; if the ALTER throws, the
					// catch skips this call too.
					createIndex(mItemTableName, "doc_favorites");
				} catch (SQLiteException ex) {
					
				}
				
				// percentage, chapter and desc are the bookmark columns that eb_addBookmark,
				// eb_updateBookmark and eb_loadBookmark read and write.
				try {
					sql.setLength(0);
					
					sql.append("ALTER table ")
						.append(mChannelTableName)
						.append(" ADD percentage integer DEFAULT 0");
					
					execSQL(sql);					
				} catch (SQLiteException ex) {
					
				}
				
				try {
					sql.setLength(0);
					
					sql.append("ALTER table ")
						.append(mChannelTableName)
						.append(" ADD chapter integer DEFAULT 0");
					
					execSQL(sql);					
				} catch (SQLiteException ex) {
					
				}
				
				try {
					sql.setLength(0);
					
					sql.append("ALTER table ")
						.append(mChannelTableName)
						.append(" ADD desc text");
					
					execSQL(sql);					
				} catch (SQLiteException ex) {
					
				}	
				
				// The result of createEpubDB is not checked, so DBUpgrade still returns true if it
				// reports false.
				createEpubDB();				
			// Cases 1 and 2 fall through to here after their steps; every other version comes
			// straight here.
			default:
				break;
			}
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}

	/**
	 * The inherited name fields must be set before any query runs, because every method builds its
	 * SQL from them. DATABASE_VERSION 3 is what repair stores in DBVersion and is one above the
	 * versions DBUpgrade handles. The "doc" field prefix is what isItemModified joins with "_id",
	 * "_title" and so on. Each instance opens its own file adapter here and holds it until
	 * close().
	 */
	public LibraryDB() {		
		mDBPath = "./sdcard/talveTra/talveTra2/Scrapbook/";				
		mDBFilePath = mDBPath + "RPT.db";
		DATABASE_VERSION = 3;
		mType = RssType.RT_LIBRARY;
		mFolderTableName = "RPTFolder";
		mChannelTableName = "RPTBookmark";
		mItemTableName = "RPTDocument";
		mItemFieldPrefix = "doc";
		mIndexPrefix = "rpt";
		mTagTableName = "RPTTagMapping";
		
		mFileDB = new LibraryFileDBAdapter();
		
		mFileDB.open();
	}
	
	/**
	 * The library keeps no channels through this path; bookmark rows in the channel table are
	 * written only by eb_addBookmark.
	 */
	public boolean addChannel(RssChannel channel) {
		return false;
	}
	
	/**
	 * Content of length 0 is refused before anything is written; otherwise storing is left
	 * entirely to the file adapter.
	 */
	public boolean addSingleFileItem(RssNews item) {
		if(item.getContent().length() == 0)
			return false;
		
		return mFileDB.insertNewsFile(item);
	}

	/**
	 * Inserts a document row with doc_createTime, doc_isRead and doc_type set to 0, and folder id
	 * 0 when the item has no parent. It then gives the item the new doc_id. Because doc_id is
	 * AUTOINCREMENT, the new row holds the largest id: with 41 the highest before the insert, the
	 * new row gets 42 and MAX returns 42. A second insert between the two statements would make
	 * MAX return that row's id instead.
	 */
	public boolean addSingleItem(RssNews item) {
		try {
			StringBuffer sql = new StringBuffer();
			boolean ret = false;
			
			sql.setLength(0);
			sql.append("INSERT INTO ")
				.append(mItemTableName)
				.append(" (")
				.append("doc_title,")
				.append("doc_htmlURL,")
				.append("doc_lastUpdateTime,")
				.append("doc_createTime,")
				.append("doc_desc,")
				.append("doc_folderid,")
				.append("doc_isRead,")
				.append("doc_Filetype,")
				.append("doc_Filepath,")
				.append("doc_Filename,")
				.append("doc_Source,")
				.append("doc_type,")
				.append("doc_author,")
				.append("doc_subject")
				.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			// The values line up one to one with the fourteen columns listed above; doc_author
			// takes the item's iTunes author.
			execSQL(sql, new Object[] { 
					item.getTitle(), 
					item.getHtmlURL(),					 
					item.getLastUpdateTime(), 
					0, 
					item.getDesc(), 
					item.getParent() == null ? 0 : item.getParent().getId(),
					0,
					item.getFileType(), 
					item.getFilePath(), 
					item.getFileName(), 
					item.getSource(), 
					0, 
					item.getItunesAuthor(), 
					item.getSubject() 
			});
			
			sql.setLength(0);
			sql.append("SELECT MAX(doc_id) FROM ")
				.append(mItemTableName);
			
			Cursor cr = query(sql);
			// An aggregate query without GROUP BY returns exactly one row, so a count other than 1
			// only comes from a failed query.
			if(cr != null && cr.getCount() == 1) {
				cr.moveToFirst();
				item.setId(cr.getInt(0));
				ret = true;
			} else
				ret = false;
			
			if(cr != null)
				cr.close();
			
			return ret;
		} catch (Exception e) {
			
		}
		
		return false;
	}	

	/**
	 * The file adapter opened in the constructor is closed first, then the superclass closes its
	 * own connection.
	 */
	public void close(){
		mFileDB.close();
		super.close();
	}
	/**
	 * Deletes a document's files on disk and leaves its database rows in place. The base path is
	 * library path, separator, file path, separator, file name. That path is removed as a
	 * directory tree, then the same path with "." and the file type appended is removed as a file.
	 * For example, library path /lib, path books, name novel and type epub remove /lib/books/novel
	 * and /lib/books/novel.epub. The results of both deletes are ignored and true is always
	 * returned.
	 */
	public boolean deleteFileContent(RssNews item) {
		String imagePath = FileUtils.replaceFileSeparator(RegData.getInstance().getLibraryPath() + File.separator + item.getFilePath() + 
				System.getProperty("file.separator") + item.getFileName());
		
			FileUtils.deleteDir(new File(imagePath));
			
			String contentPath = imagePath + "." + item.getFileType();
			File delFile = new File(contentPath);
			
			delFile.delete();
		
		
		return true;
	}

	/**
	 * Removes only the stored content for this doc_id; the document row and EPUB rows stay.
	 */
	public boolean deleteSingleFileItem(RssNews item) {
		return mFileDB.deleteNewsFile(item.getId());
	}
	
	/**
	 * Inserts the item's active bookmark as a new row tied to the item's doc_id, so the item must
	 * already have its id. The bookmark then takes its generated id the same way addSingleItem
	 * does, by reading MAX(id) straight after the insert. eb_updateBookmark and eb_deleteBookmark
	 * later find the row by that id.
	 */
	public boolean eb_addBookmark(RssNews item) {
		try {		
			Bookmark currentBookmark = item.getActBookmark();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("INSERT INTO ")
				.append(mChannelTableName)
				.append(" (title, doc_id, position, percentage, chapter, desc) VALUES (?, ?, ?, ?, ?, ?)");
			
			execSQL(sql, new Object[] {
				currentBookmark.getTitle(),
				item.getId(),
				currentBookmark.getPosition(),
				currentBookmark.getPercentage(),
				currentBookmark.getChapter(),
				currentBookmark.getDesc()
			});
			
			sql.setLength(0);
			
			sql.append("SELECT MAX(id) FROM ")
				.append(mChannelTableName);
			
			boolean ret = false;
			Cursor cr = query(sql);
			if(cr != null && cr.getCount() == 1) {
				cr.moveToFirst();
				currentBookmark.setId(cr.getInt(0));
				ret = true;
			} else
				ret = false;
			
			if(cr != null)
				cr.close();
			return ret;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Writes every part of the item's parsed EPUB under its doc_id, so the document row must exist
	 * and the item must carry its id. There is no transaction here: if one insert throws, the rows
	 * already written stay and the method returns false. The tables have no unique keys, so
	 * calling it twice for the same document doubles every row. Run eb_deleteEpub before writing a
	 * book again.
	 */
	public boolean eb_addEpub(RssNews item) {
		try {
			epubData ebookData = (epubData)item.getEbookData();
			if(ebookData == null)
				return false;
				
			StringBuffer sql = new StringBuffer();
			
			sql.append("INSERT INTO epub_container (doc_id,full_path,media_type) VALUES (?,?,?)");
			execSQL(sql, new Object[] { 
				item.getId(), 
				ebookData.container.fullPath, 
				ebookData.container.mediaType 
			});
			
			sql.setLength(0);
			
			sql.append("INSERT INTO epub_content_metadata (")
				.append("doc_id,")
				.append("title,")
				.append("language,")
				.append("identifier,")
				.append("creator,")
				.append("contributor,")
				.append("publisher,")
				.append("subject,")
				.append("description,")
				.append("date,")
				.append("type,")
				.append("format,")
				.append("source,")
				.append("relation,")
				.append("coverage,")
				.append("rights")
				.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			
			// Each null metadata value becomes an empty string. eb_loadEpub then returns "" rather
			// than null for a value the book lacked.
			execSQL(sql, new Object[] { 
					item.getId(),
					ebookData.content.metaData.title == null ? "" : ebookData.content.metaData.title,
					ebookData.content.metaData.language == null ? "" : ebookData.content.metaData.language,
					ebookData.content.metaData.identifier == null ? "" : ebookData.content.metaData.identifier,
					ebookData.content.metaData.creator == null ? "" : ebookData.content.metaData.creator,
					ebookData.content.metaData.contributor == null ? "" : ebookData.content.metaData.contributor,
					ebookData.content.metaData.publisher == null ? "" : ebookData.content.metaData.publisher,
					ebookData.content.metaData.subject == null ? "" : ebookData.content.metaData.subject,
					ebookData.content.metaData.description == null ? "" : ebookData.content.metaData.description,
					ebookData.content.metaData.date == null ? "" : ebookData.content.metaData.date,
					ebookData.content.metaData.type == null ? "" : ebookData.content.metaData.type,
					ebookData.content.metaData.format == null ? "" : ebookData.content.metaData.format,
					ebookData.content.metaData.source == null ? "" : ebookData.content.metaData.source,
					ebookData.content.metaData.relation == null ? "" : ebookData.content.metaData.relation,
					ebookData.content.metaData.coverage == null ? "" : ebookData.content.metaData.coverage,
					ebookData.content.metaData.rights == null ? "" : ebookData.content.metaData.rights
			});
			
			// Manifest rows are written in the map's iteration order; that order does not matter,
			// because eb_loadEpub puts them back into the map by id.
			for(epubContentManifestItem conItem : ebookData.content.manifest.items.values()) {
				sql.setLength(0);
				
				sql.append("INSERT INTO epub_content_manifest (doc_id,id,href,media_type) VALUES (?,?,?,?)");
				
				execSQL(sql, new Object[] { 
						item.getId(), 
						conItem.id, 
						conItem.href, 
						conItem.mediaType 
				});
			}					
			
			// Spine, guide and tour rows keep their list order, in which eb_loadEpub reads them back.
			for(epubContentSpineItem spineItem : ebookData.content.spine.items) {
				sql.setLength(0);
				
				sql.append("INSERT INTO epub_content_spine (doc_id,idref,linear) VALUES (?,?,?)");
				
				// linear is stored as 1 for true and 0 for false; eb_loadEpub maps only 1 back to
				// true.
				execSQL(sql, new Object[] { 
						item.getId(), 
						spineItem.idref == null ? "" : spineItem.idref, 
						spineItem.linear ? 1 : 0 
				});
			}
			
			for(epubContentGuideItem guideItem : ebookData.content.guide.items) {
				sql.setLength(0);
				
				sql.append("INSERT INTO epub_content_guide (doc_id,type,title,href) VALUES (?,?,?,?)");
				
				execSQL(sql, new Object[] { 
						item.getId(), 
						guideItem.type, 
						guideItem.title == null ? "" : guideItem.title, 
						guideItem.href == null ? "" : guideItem.href 
				});
			}
			
			for(epubContentTourItem tourItem : ebookData.content.tour.items) {
				sql.setLength(0);
				
				sql.append("INSERT INTO epub_content_tour (doc_id,title,href) VALUES (?,?,?)");
				
				execSQL(sql, new Object[] { 
						item.getId(), 
						tourItem.title == null ? "" : tourItem.title, 
						tourItem.href == null ? "" : tourItem.href 
				});
			}
			
			sql.setLength(0);
			
			// epub_toc and epub_toc_head each get one row per document, and eb_loadEpub reads only
			// the first row of each.
			sql.append("INSERT INTO epub_toc (doc_id,doc_title,doc_author) VALUES (?,?,?)");
			
			execSQL(sql, new Object[] { 
					item.getId(), 
					ebookData.topic.docTitle == null ? "" : ebookData.topic.docTitle,
					ebookData.topic.docAuthor == null ? "" : ebookData.topic.docAuthor
			});
			
			sql.setLength(0);
			
			sql.append("INSERT INTO epub_toc_head (doc_id,uid,depth,totalPageCount,maxPageNumber) VALUES (?,?,?,?,?)");
			
			// depth, totalPageCount and maxPageNumber are bound as they are, with no empty-value
			// substitution.
			execSQL(sql, new Object[] { 
					item.getId(), 
					ebookData.topic.head.uid == null ? "" : ebookData.topic.head.uid,
					ebookData.topic.head.depth, 
					ebookData.topic.head.totalPageCount,
					ebookData.topic.head.maxPageNumber
			});
			// Every point is stored with parent_id 0, so any nesting among points is not kept;
			// eb_loadEpub rebuilds the list ordered by play_order.
			for(epubNavPoint nav : ebookData.topic.navMap) {
				sql.setLength(0);
				
				sql.append("INSERT INTO epub_toc_navmap (parent_id,doc_id,id,play_order,label_text,content_src) VALUES (?,?,?,?,?,?)");
				
				execSQL(sql, new Object[] { 
						0,
						item.getId(),
						nav.id,
						nav.playOrder,
						nav.labelText == null ? "" : nav.labelText,
						nav.contentSrc == null ? "" : nav.contentSrc
				});
			}
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	public boolean eb_addPdb(RssNews item) {
		return false;
	}
	
	/**
	 * Deletes the bookmark row whose id matches the item's active bookmark. It returns true even
	 * when no row matched, for example when that bookmark was never saved.
	 */
	public boolean eb_deleteBookmark(RssNews item) {
		try {
			Bookmark currentBookmark = item.getActBookmark();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("DELETE FROM ")
				.append(mChannelTableName)
				.append(" WHERE id=?");
			
			execSQL(sql, new Object[] {
				currentBookmark.getId()
			});
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Removes the document's rows from all nine EPUB tables, each by doc_id, and leaves the
	 * document row and its bookmarks alone. A throw part-way leaves the later tables untouched and
	 * returns false.
	 */
	public boolean eb_deleteEpub(RssNews item) {
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("DELETE FROM epub_container WHERE doc_id=").append(item.getId());
			execSQL(sql);			
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_content_metadata WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_content_manifest WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_content_spine WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_content_guide WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_content_tour WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_toc WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_toc_head WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("DELETE FROM epub_toc_navmap WHERE doc_id=").append(item.getId());
			execSQL(sql);
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}

	public boolean eb_deletePdb(RssNews item) {
		return false;
	}
	
	/**
	 * Reports whether any document row already has this item's htmlURL. A count of 1 or more gives
	 * true, and a count of 0, a missing cursor or an exception gives false. The initial true is
	 * always overwritten.
	 */
	public boolean eb_fileExists(RssNews item) {
		try {
			boolean ret = true;
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT COUNT(*) FROM ")
				.append(mItemTableName)
				.append(" WHERE doc_htmlURL=?");
			
			Cursor cr = query(sql, new String[] {
					item.getHtmlURL()
			});
			
			if(cr != null && cr.getCount() > 0) {
				cr.moveToFirst();
				if(cr.getInt(0) > 0)
					ret = true;
				else
					ret = false;
			} else 
				ret = false;
			
			if(cr != null)
				cr.close();
			
			return ret;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Replaces the item's bookmark list with the rows stored for its doc_id. The list is cleared
	 * first, so loading twice does not duplicate entries, and a document with no bookmarks ends
	 * with an empty list and still returns true. When the list's add() returns null, that row is
	 * skipped and the cursor still advances.
	 */
	public boolean eb_loadBookmark(RssNews item) {
		try {
			item.getBookmark().clear();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM ")
				.append(mChannelTableName)
				.append(" WHERE doc_id=").append(item.getId());
			
			Cursor cr = query(sql);
			if(cr != null && cr.getCount() != 0) {
				cr.moveToFirst();
				while(!cr.isAfterLast()) {
					Bookmark bookmarkItem = item.getBookmark().add();
					if(bookmarkItem != null) {
						bookmarkItem.setId(cr.getInt(cr.getColumnIndex("id")));
						bookmarkItem.setTitle(cr.getString(cr.getColumnIndex("title")));
						bookmarkItem.setChapter(cr.getInt(cr.getColumnIndex("chapter")));
						bookmarkItem.setPosition(cr.getInt(cr.getColumnIndex("position")));
						bookmarkItem.setPercentage(cr.getInt(cr.getColumnIndex("percentage")));
						bookmarkItem.setDesc(cr.getString(cr.getColumnIndex("desc")));
					}
					
					cr.moveToNext();
				}				
			}
			
			if(cr != null)
				cr.close();
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Fills the item's existing epubData from the EPUB tables, one table at a time. Container,
	 * metadata, toc and toc head take only the first row, and when no row exists their fields keep
	 * whatever they held. Spine, guide, tour and navMap are cleared before filling, so a reload
	 * replaces them. The manifest map is not cleared, but rows are keyed by id, so a stored id
	 * overwrites an entry with the same id. A throw part-way returns false with the earlier parts
	 * already filled.
	 */
	public boolean eb_loadEpub(RssNews item) {
		epubData ebookData = (epubData)item.getEbookData();
		
		try {										
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM epub_container WHERE doc_id=").append(item.getId());
			Cursor cr = query(sql);
			if(cr != null && cr.getCount() != 0) {
				cr.moveToFirst();
				ebookData.container.fullPath = cr.getString(cr.getColumnIndex("full_path"));
				ebookData.container.mediaType = cr.getString(cr.getColumnIndex("media_type"));
			}
			
			if(cr != null)
				cr.close();
			
			sql.setLength(0);
			sql.append("SELECT * FROM epub_content_metadata WHERE doc_id=").append(item.getId());
				
			Cursor crMetaData = query(sql);
			if(crMetaData != null && crMetaData.getCount() != 0) {
				crMetaData.moveToFirst();
				ebookData.content.metaData.title = crMetaData.getString(crMetaData.getColumnIndex("title"));
				ebookData.content.metaData.language = crMetaData.getString(crMetaData.getColumnIndex("language"));
				ebookData.content.metaData.identifier = crMetaData.getString(crMetaData.getColumnIndex("identifier"));
				ebookData.content.metaData.creator = crMetaData.getString(crMetaData.getColumnIndex("creator"));
				ebookData.content.metaData.contributor = crMetaData.getString(crMetaData.getColumnIndex("contributor"));
				ebookData.content.metaData.publisher = crMetaData.getString(crMetaData.getColumnIndex("publisher"));
				ebookData.content.metaData.subject = crMetaData.getString(crMetaData.getColumnIndex("subject"));
				ebookData.content.metaData.description = crMetaData.getString(crMetaData.getColumnIndex("description"));
				ebookData.content.metaData.date = crMetaData.getString(crMetaData.getColumnIndex("date"));
				ebookData.content.metaData.type = crMetaData.getString(crMetaData.getColumnIndex("type"));
				ebookData.content.metaData.format = crMetaData.getString(crMetaData.getColumnIndex("format"));
				ebookData.content.metaData.source = crMetaData.getString(crMetaData.getColumnIndex("source"));
				ebookData.content.metaData.relation = crMetaData.getString(crMetaData.getColumnIndex("relation"));
				ebookData.content.metaData.coverage = crMetaData.getString(crMetaData.getColumnIndex("coverage"));
				ebookData.content.metaData.rights = crMetaData.getString(crMetaData.getColumnIndex("rights"));
			}
			
			if(crMetaData != null)
				crMetaData.close();
			
			sql.setLength(0);
			sql.append("SELECT * FROM epub_content_manifest WHERE doc_id=").append(item.getId());	
			
			Cursor crManifest = query(sql);
			if(crManifest != null && crManifest.getCount() != 0) {
				crManifest.moveToFirst();
				while(!crManifest.isAfterLast()) {
					epubContentManifestItem conItem = new epubContentManifestItem();
					
					conItem.id = crManifest.getString(crManifest.getColumnIndex("id"));
					conItem.href = crManifest.getString(crManifest.getColumnIndex("href"));
					conItem.mediaType = crManifest.getString(crManifest.getColumnIndex("media_type"));
					
					ebookData.content.manifest.items.put(conItem.id, conItem);
					
					crManifest.moveToNext();
				}					
			}
			
			if(crManifest != null)
				crManifest.close();
			
			ebookData.content.spine.items.clear();
			sql.setLength(0);
			sql.append("SELECT * FROM epub_content_spine WHERE doc_id=").append(item.getId());
			
			Cursor crSpine = query(sql);
			if(crSpine != null && crSpine.getCount() != 0) {
				crSpine.moveToFirst();
				while(!crSpine.isAfterLast()) {
					epubContentSpineItem spineItem = new epubContentSpineItem();
					
					spineItem.idref = crSpine.getString(crSpine.getColumnIndex("idref"));
					// Only the stored value 1 counts as linear; 0, any other number or a NULL read
					// as 0 give false.
					spineItem.linear = crSpine.getInt(crSpine.getColumnIndex("linear")) == 1 ? true : false;
					
					ebookData.content.spine.items.add(spineItem);
					
					crSpine.moveToNext();
				}					
			}
			
			if(crSpine != null)
				crSpine.close();
			
			ebookData.content.guide.items.clear();
			sql.setLength(0);
			sql.append("SELECT * FROM epub_content_guide WHERE doc_id=").append(item.getId());	
			
			Cursor crGuide = query(sql);
			if(crGuide != null && crGuide.getCount() != 0) {
				crGuide.moveToFirst();
				while(!crGuide.isAfterLast()) {
					epubContentGuideItem guideItem = new epubContentGuideItem();
					
					// The type is stored as its code, as eb_addEpub writes it.
					guideItem.type = crGuide.getInt(crGuide.getColumnIndex("type"));
					guideItem.title = crGuide.getString(crGuide.getColumnIndex("title"));
					guideItem.href = crGuide.getString(crGuide.getColumnIndex("href"));
					
					ebookData.content.guide.items.add(guideItem);
					
					crGuide.moveToNext();
				}					
			}
			
			if(crGuide != null)
				crGuide.close();
			
			ebookData.content.tour.items.clear();
			sql.setLength(0);
			sql.append("SELECT * FROM epub_content_tour WHERE doc_id=").append(item.getId());
			
			Cursor crTour = query(sql);
			if(crTour != null && crTour.getCount() != 0) {
				crTour.moveToFirst();
				while(!crTour.isAfterLast()) {
					epubContentTourItem tourItem = new epubContentTourItem();
					
					tourItem.title = crTour.getString(crTour.getColumnIndex("title"));
					tourItem.href = crTour.getString(crTour.getColumnIndex("href"));
					
					ebookData.content.tour.items.add(tourItem);
					
					crTour.moveToNext();
				}					
			}
			
			if(crTour != null)
				crTour.close();
			
			sql.setLength(0);
			sql.append("SELECT * FROM epub_toc WHERE doc_id=").append(item.getId());	
			
			Cursor crToc = query(sql);
			if(crToc != null && crToc.getCount() != 0) {
				crToc.moveToFirst();
				ebookData.topic.docTitle = crToc.getString(crToc.getColumnIndex("doc_title"));
				ebookData.topic.docAuthor = crToc.getString(crToc.getColumnIndex("doc_author"));				
			}
			
			if(crToc != null)
				crToc.close();
						
			sql.setLength(0);
			sql.append("SELECT * FROM epub_toc_head WHERE doc_id=").append(item.getId());	
			
			Cursor crTocHead = query(sql);
			if(crTocHead != null && crTocHead.getCount() != 0) {
				crTocHead.moveToFirst();
				ebookData.topic.head.uid = crTocHead.getString(crTocHead.getColumnIndex("uid"));
				ebookData.topic.head.depth = crTocHead.getInt(crTocHead.getColumnIndex("depth"));
				ebookData.topic.head.totalPageCount = crTocHead.getInt(crTocHead.getColumnIndex("totalPageCount"));
				ebookData.topic.head.maxPageNumber = crTocHead.getInt(crTocHead.getColumnIndex("maxPageNumber"));
			}
			
			if(crTocHead != null)
				crTocHead.close();
			
			ebookData.topic.navMap.clear();
			sql.setLength(0);
			// ORDER BY play_order restores reading order whatever order the rows were inserted in;
			// points stored with play orders 3, 1, 2 come back as 1, 2, 3.
			sql.append("SELECT * FROM epub_toc_navmap WHERE doc_id=")
				.append(item.getId())
				.append(" ORDER BY play_order");	
			
			Cursor crTocNavMap = query(sql);
			if(crTocNavMap != null && crTocNavMap.getCount() != 0) {
				crTocNavMap.moveToFirst();
				while(!crTocNavMap.isAfterLast()) {
					epubNavPoint navpoint = new epubNavPoint();					
					
					navpoint.id = crTocNavMap.getString(crTocNavMap.getColumnIndex("id"));
					navpoint.playOrder = crTocNavMap.getInt(crTocNavMap.getColumnIndex("play_order"));
					navpoint.labelText =crTocNavMap.getString(crTocNavMap.getColumnIndex("label_text"));
					navpoint.contentSrc = crTocNavMap.getString(crTocNavMap.getColumnIndex("content_src"));
					
					ebookData.topic.navMap.add(navpoint);
					
					crTocNavMap.moveToNext();
				}					
			}
			
			if(crTocNavMap != null)
				crTocNavMap.close();
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	public boolean eb_loadPdb(RssNews item) {
		return false;
	}
	
	/**
	 * Rewrites every stored bookmark field except doc_id, matching by the active bookmark's id. An
	 * id that matches no row updates nothing and still returns true.
	 */
	public boolean eb_updateBookmark(RssNews item) {
		try {
			Bookmark currentBookmark = item.getActBookmark();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ")
				.append(mChannelTableName)
				.append(" SET title=?, chapter=?, position=?, percentage=?, desc=? WHERE id=?");
			
			execSQL(sql, new Object[] {
				currentBookmark.getTitle(),
				currentBookmark.getChapter(),
				currentBookmark.getPosition(),
				currentBookmark.getPercentage(),
				currentBookmark.getDesc(),
				currentBookmark.getId()
			});
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Writes the item's current file path into doc_Filepath for its doc_id and changes nothing
	 * else in the row.
	 */
	public boolean eb_updateCurrentPosition(RssNews item) {
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ")
				.append(mItemTableName)
				.append(" SET doc_Filepath=? WHERE doc_id=?");
			
			execSQL(sql, new Object[] {
				item.getFilePath(),
				item.getId()
			});
		
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}

	/**
	 * Stores the item's source value in doc_Source for its doc_id.
	 */
	public boolean eb_updatePdbEncoding(RssNews item) {
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ")
				.append(mItemTableName)
				.append(" SET doc_Source=? WHERE doc_id=?");
			
			execSQL(sql, new Object[] {
				item.getSource(),
				item.getId()
			});
		
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}

	/**
	 * Looks up a document by file name. If any row matches, the first row's doc_id is set on the
	 * item and returned. No match, a missing cursor or an exception return 0, which never clashes
	 * with a real id because AUTOINCREMENT ids start at 1.
	 */
	public int findExistItem(RssNews item) {
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT doc_id FROM ")
				.append(mItemTableName)
				.append(" ")
				.append("WHERE doc_Filename=?");
			
			int ret = 0;
			
			Cursor cr = query(sql, new String[] {
					item.getFileName()
			});
			if(cr != null && cr.getCount() != 0) {
				cr.moveToFirst();
				
				item.setId(cr.getInt(0));
				ret =  item.getId(); 
			} else 
				ret = 0;
			
			if(cr != null)
				cr.close();
			
			return ret;
		} catch (Exception e) {
			
		}
		
		return 0;
	}
	
	public boolean isChannelExist(RssChannel channel) {
		return false;
	}


	/**
	 * Asks whether the stored row still equals the item on id, title, description, click count and
	 * favorites. If a row matches on all five, the count is 1 and the answer is false (unchanged).
	 * If any field differs, or the row is gone, the count is 0 and the answer is true. For
	 * example, a stored title "A" against an item title "B" gives 0 and so true. A null item, a
	 * missing cursor or an SQLException give false.
	 */
	public boolean isItemModified(RssNews item) {
		if(item == null)
			return false;
		
		try {
			boolean ret;
		
			// The id, click count and favorites are integers formatted straight into the SQL.
			// Title and description are bound as arguments, with a null description bound as "".
			Cursor cr = query(String.format("SELECT COUNT(*) FROM %s WHERE (%s=%d AND %s=? AND %s=? AND %s=%d AND %s=%d) LIMIT 1", 
					mItemTableName, 
					mItemFieldPrefix + "_id", 
					item.getId(),
					mItemFieldPrefix + "_title",
					mItemFieldPrefix + "_desc",
					mItemFieldPrefix + "_click",
					item.getClickCount(),
					mItemFieldPrefix + "_favorites",
					item.getFavorites()), 
					new String[] {
						item.getTitle(),
						item.getDesc() == null ? "" : item.getDesc()
					});
			
			if(cr != null && cr.getCount() > 0) {
				cr.moveToFirst();
				if(cr.getInt(0) > 0)
					ret = false;
				else
					ret = true;
			} else 
				ret = false;
			
			if(cr != null)
				cr.close();
			
			return ret;					
		} catch(SQLException ex) {
			
		}
		
		return false;
	}
	
	/**
	 * Loads documents for a folder view into one RssChannel with id -1, which is added to the
	 * folder even when nothing matched. The folder id picks the filter: above 0 selects documents
	 * tagged to that folder, -2 selects favorites, -3 selects documents updated since the same
	 * time yesterday, and any other id adds no filter. Returns true only when at least one row was
	 * loaded.
	 */
	public boolean loadAllChannels(RssFolder folder, int itemSortType, String filterKeyword) {
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT * FROM ")
			.append(mItemTableName);
		
		if(folder.getId() > 0) {
			// The mapping table's channel_id column holds document ids here, so it is matched
			// against doc_id.
			sql.append(" WHERE doc_id IN (SELECT channel_id FROM ")
				.append(mTagTableName)
				.append(" WHERE folder_id=")
				.append(folder.getId())
				.append(")");
		} else if(folder.getId() == -2) { // Load all favorites items					
			sql.append(" WHERE doc_favorites=1");
		} else if(folder.getId() == -3) { // Load one day items
			Calendar c = Calendar.getInstance();
			// Calendar.set(year, month, day) keeps the current time of day, so this moves back
			// exactly one calendar day. getYear() counts from 1900, hence the added 1900. Calendar
			// is lenient by default, so on the 1st of a month day 0 rolls back to the last day of
			// the previous month.
			c.set(c.getTime().getYear() + 1900, c.getTime().getMonth(), c.getTime().getDate() - 1);
			
			// Dividing by 1000 gives seconds, the unit doc_lastUpdateTime is compared in.
			long dateTime = c.getTimeInMillis()/1000;
			sql.append(" WHERE doc_lastUpdateTime >=").append(dateTime);
		}
		
		if(filterKeyword != null && filterKeyword.length() != 0) {
			// The keyword clause opens with WHERE only when the folder id is 0; every other id
			// appends it with AND.
			if(folder.getId() == 0)
				sql.append(" WHERE ");
			else
				sql.append(" AND ");
			
			// The keyword passes through DBUtil.convertQuote and DBUtil.checkPercentageChar, then
			// goes into a quoted LIKE pattern with ESCAPE '!'. The '!' placed before it makes the
			// keyword's first character literal. For example, "abc" yields doc_title like '%!abc%'
			// ESCAPE '!'.
			sql.append("doc_title")
				.append(" like '%")
				.append("!")
				.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(filterKeyword)))
				.append("%' ESCAPE '")
				.append("!")
				.append("'");
		}
		
		// When the sort type maps to no ORDER BY text, rows come back in whatever order SQLite
		// returns them.
		String orderBy = DBUtil.getNewsSortTypeString(itemSortType, RssType.RT_LIBRARY_ITEM);
		if(orderBy != null)
			sql.append(" ORDER BY ").append(orderBy);

		Cursor cr = query(sql);
		
		boolean ret = false;
		
		// The wrapper channel is new on each call, so the folder gains another one every time this
		// runs.
		RssChannel allNews = new RssChannel();
		allNews.setId(-1);
		
		if(cr != null && cr.getCount() > 0) {			
			ArrayList<RssNews> items = RssUtils.loadDocs(cr, RssType.RT_LIBRARY);
			allNews.addAll(items, false);
			allNews.setTotalCount(items.size());
			ret = true;
		} else
			ret = false;
		
		if(cr != null)
			cr.close();
		
		folder.addItem(allNews);
		
		return ret;
	}
	
	/**
	 * Loads one page of the documents in a folder into the given channel. A channel id of -1
	 * selects every document whose doc_folderid is above -1; any other id selects that folder
	 * exactly. nonShow equal to 2 returns false before any query.
	 */
	public boolean loadChannelItemsWithSearch(RssChannel channel, 
			int newsSortType, 
			String filterKeyword,
			int nonShow, 
			int currPage,
			int pageCount, 
			boolean headlinesOnly, 
			boolean simpleMode) {
		if(nonShow == 2)
			return false;
		
		try {
			String sortString = DBUtil.getNewsSortTypeString(newsSortType, RssType.RT_LIBRARY_ITEM);
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM ")
				.append(mItemTableName);

			if(channel.getId() == -1) 
				sql.append(" WHERE doc_folderid>").append(channel.getId());
			else
				sql.append(" WHERE doc_folderid=").append(channel.getId());
			
			if(filterKeyword != null && filterKeyword.length() != 0) {
				sql.append(" AND ")
					.append("doc_title")
					.append(" like '%")
					.append("!")
					.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(filterKeyword)))
					.append("%' ESCAPE '")
					.append("!")
					.append("'");
			}
			
			if(sortString != null) 
				sql.append(" ORDER BY ").append(sortString);
			
			// A page count of 0 loads all items
			if(pageCount != 0) {
				// currPage is used directly as a row offset, not a page number. With pageCount 20
				// and currPage 40, rows 41 to 60 are returned.
				sql.append(" LIMIT " + pageCount);
				sql.append(" OFFSET " + currPage);
			}
			
			Cursor cr = query(sql.toString());
			
			boolean ret;
			
			if(cr != null && cr.getCount() > 0) {
				ArrayList<RssNews> items = RssUtils.loadDocs(cr, RssType.RT_LIBRARY);				
				channel.addAll(items, false);
				// The total count is set to the number of rows on this page, not the number of
				// matching rows in the table.
				channel.setTotalCount(items.size());
				ret = true;
			}
			else
				ret = false;
			
			if(cr != null)
				cr.close();
			
			return ret;
		} catch (Exception ex) {
			
		}
		return false;		
	}
	
	public boolean loadSingleChannel(RssChannel channel) {
		return false;
	}
	
	/**
	 * Reads the stored content for this doc_id. An empty byte array returns false. Otherwise the
	 * bytes are decoded with the platform default charset, since new String(byte[]) names none.
	 */
	public boolean loadSingleFileItem(RssNews item) {
		RssNewsFile fileItem = mFileDB.getNewsFile(item.getId());
		
		if(fileItem.getContent().length == 0)
			return false;
		
		item.setContent(new String(fileItem.getContent()));
		
		return true;
	}  

	/**
	 * Copies the document row for the item's doc_id into the item and marks it as a library item.
	 * It returns true only when exactly one row matched, and false on any exception.
	 */
	public boolean loadSingleItem(RssNews item) {
		boolean ret = false;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM ")
				.append(mItemTableName)
				.append(" WHERE doc_id=").append(item.getId());
			
			Cursor cr = query(sql);
			ret = (cr != null) & (cr.getCount() == 1);
			if(ret) {
				cr.moveToFirst();
				
				// doc_createTime, doc_folderid, doc_type and doc_author are not copied back to the
				// item.
				item.setType(RssType.RT_LIBRARY_ITEM);					
				item.setTitle(cr.getString(cr.getColumnIndex("doc_title")));
				item.setHtmlURL(cr.getString(cr.getColumnIndex("doc_htmlURL")));
				item.setLastUpdateTime(cr.getInt(cr.getColumnIndex("doc_lastUpdateTime")));
				item.setDesc(cr.getString(cr.getColumnIndex("doc_desc")));
				item.setIsRead(cr.getInt(cr.getColumnIndex("doc_isRead")) != 0);
				item.setFileType(cr.getString(cr.getColumnIndex("doc_Filetype")));
				item.setFilePath(cr.getString(cr.getColumnIndex("doc_Filepath")));
				item.setFileName(cr.getString(cr.getColumnIndex("doc_Filename")));
				item.setSource(cr.getString(cr.getColumnIndex("doc_Source")));
				item.setSubject(cr.getString(cr.getColumnIndex("doc_subject")));
				item.setClickCount(cr.getInt(cr.getColumnIndex("doc_click")));
				item.setFavorites(cr.getInt(cr.getColumnIndex("doc_favorites")));
			}						
			
			if(cr != null)
				cr.close();
		} catch (Exception e) {
			
		}		
		return ret;
	}

	/**
	 * Brings the database to a usable state by creating anything missing: the folder table,
	 * document table, DBVersion, folder mapping and bookmark table, each with its indexes. It then
	 * seeds the root folder and version row only when their tables are empty, so running it again
	 * adds no duplicates. It ends with createEpubDB, whose result becomes the return value; an
	 * exception earlier returns false.
	 */
	public boolean repair() {
		try {
			boolean ret = false;
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("CREATE TABLE IF NOT EXISTS ")
				.append(mFolderTableName)
				.append("(").append("folder_id integer PRIMARY KEY AUTOINCREMENT,")
						.append("folder_title text NOT NULL,")
						.append("folder_rcnt integer NOT NULL,")
						.append("folder_tcnt integer NOT NULL,")
						.append("folder_expand integer NOT NULL,")
						.append("folder_parentid integer NOT NULL,")
						.append("folder_type integer NOT NULL")
						.append(")");
			
			execSQL(sql);			
			
			createIndex(mFolderTableName, "folder_id");
			createIndex(mFolderTableName, "folder_parentid");
			
			sql.setLength(0);
			
			// Create default table
			sql.append("CREATE TABLE IF NOT EXISTS ")
				.append(mItemTableName)
				.append("(").append("doc_id integer PRIMARY KEY AUTOINCREMENT,")
						.append("doc_title text,")
						.append("doc_htmlURL text NOT NULL,")
						.append("doc_lastUpdateTime integer,")
						.append("doc_createTime integer NOT NULL,")
						.append("doc_desc text,")
						.append("doc_folderid integer NOT NULL,")
						.append("doc_isRead integer NOT NULL,")
						.append("doc_Filetype text NOT NULL,")
						.append("doc_Filepath text NOT NULL,")
						.append("doc_Filename text NOT NULL,")
						.append("doc_Source text,")
						.append("doc_type integer,")
						.append("doc_author text,")
						.append("doc_subject text,")
						.append("doc_click integer DEFAULT 0,")
						.append("doc_favorites integer DEFAULT 0")
						.append(")");
			
			execSQL(sql);
			
			// These indexes back the columns the queries here filter or sort on, such as
			// doc_folderid in loadChannelItemsWithSearch, doc_Filename in findExistItem, and
			// doc_favorites and doc_lastUpdateTime in loadAllChannels.
			createIndex(mItemTableName, "doc_id");
			createIndex(mItemTableName, "doc_folderid");
			createIndex(mItemTableName, "doc_createTime");
			createIndex(mItemTableName, "doc_lastUpdateTime");
			createIndex(mItemTableName, "doc_Filename");
			createIndex(mItemTableName, "doc_isRead");
			createIndex(mItemTableName, "doc_title");
			createIndex(mItemTableName, "doc_click");
			createIndex(mItemTableName, "doc_favorites");
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS DBVersion(version integer PRIMARY KEY)");
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ")
				.append(mTagTableName)
				.append("(")
				.append("id integer PRIMARY KEY AUTOINCREMENT,")
				.append("folder_id integer NOY NULL,")
				.append("channel_id integer NOT NULL)");
			
			execSQL(sql);
			
			// The unique index over folder_id and channel_id lets a document be mapped to a given
			// folder only once; a second identical row is rejected.
			createIndex(mTagTableName, "unique", new String[] {"folder_id", "channel_id"}, true);
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ")
				.append(mChannelTableName)
				.append("(")
				.append("id integer PRIMARY KEY AUTOINCREMENT,")
				.append("title text,")
				.append("doc_id integer NOT NULL,")
				.append("chapter integer DEFAULT 0,")
				.append("position integer DEFAULT 0,")
				.append("percentage integer DEFAULT 0,")
				.append("desc text)");
			execSQL(sql);
			
			createIndex(mChannelTableName, "doc_id");
			
			// COUNT(*) always yields one row, so moveToFirst lands on the count.
			Cursor cr = query("SELECT COUNT(*) FROM " + mFolderTableName);
			if(cr != null) {
				cr.moveToFirst();
				if(cr.getInt(0) == 0) {
					sql.setLength(0);
					sql.append("INSERT INTO ")
						.append(mFolderTableName)
						.append("(folder_title, folder_rcnt, folder_tcnt, folder_expand, folder_parentid, folder_type) ")
						.append("VALUES ('root', 0, 0, 1, 0, 0)");
					
					execSQL(sql);
				}
			}
			
			if(cr != null)
				cr.close();
			
			cr = query("SELECT COUNT(*) FROM DBVersion");
			if(cr != null) {
				cr.moveToFirst();
				if(cr.getInt(0) == 0) {
					sql.setLength(0);
					// The version row is written only when DBVersion is empty, so an existing
					// database keeps its stored version here.
					sql.append("INSERT INTO DBVersion(version) VALUES (").append(DATABASE_VERSION).append(")");
					
					execSQL(sql);
				}
			}
			
			if(cr != null)
				cr.close();

			
			ret = createEpubDB();
			
			return ret;
		} catch (Exception ex) {
			
		}
		
		return false;
	}

	/**
	 * Delegates to updateSingleItem, so both entry points write the same five columns.
	 */
	public boolean syncUpdateSingleItem(RssNews item) {
		return updateSingleItem(item);
	}	

	public boolean updateChannel(RssChannel channel) {
		return false;
	}
	
	/**
	 * Updates title, description, last update time, click count and favorites for the item's
	 * doc_id and leaves every other column as stored. It returns true even when no row matched,
	 * and false only on an exception.
	 */
	public boolean updateSingleItem(RssNews item) {
		try {
			// Update the news
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ")
				.append(mItemTableName)
				.append(" ")
				.append("SET doc_title=?, doc_desc=?, doc_lastUpdateTime=? ,doc_click=?, doc_favorites=? ")
				.append("WHERE doc_id=?");
			
			execSQL(sql, new Object[] { 
				item.getTitle(),
				item.getDesc(),
				item.getLastUpdateTime(),
				item.getClickCount(),
				item.getFavorites(),
				item.getId()
			});
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	
	
}
