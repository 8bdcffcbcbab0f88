/*
 * Stores library documents, folders, tag links and bookmarks in SQLite tables whose names start
 * with the getTableType prefix, building each statement as text and running it through the
 * inherited execSQL and query helpers. repair creates the tables and indexes and seeds a root
 * folder, so it has to run before the other methods can find their tables. Inserts learn the new
 * row's id with SELECT MAX afterwards, and deleting a document also clears its tag entries, its
 * row in the file database kept by LibraryFileDBAdapter, and its attachment folder and file on
 * disk. Every method that runs SQL catches Exception and signals failure only through its return
 * value: false, -1, 0 or null.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.adapter.LibraryDocAdapter;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class LibraryDBAdapter extends BaseDBAdapter {

  @Override
  public int clearNews(int folderID) {
    // Do nothing;
    return 0;
  }

  @Override
  public int clearNews(int folderID, BaseFileDBAdapter fileDBAdapter, boolean delDir) {
    // Do nothing;
    return 0;
  }

  @Override
  public boolean deleteNews(int id) {
    // Passing null makes the two-argument overload create, open and close its own
    // LibraryFileDBAdapter.
    return deleteNews(id, null);
  }

  @Override
  public boolean deleteNews(int id, BaseFileDBAdapter fileDBA) {
    // Becomes true as soon as the Document row is deleted, so an exception in the later tag or
    // file cleanup still returns true.
    boolean retValue = false;
    try {
      // Get News;
      RssNews m = getNews(id);
      StringBuffer sb = new StringBuffer();
      // Delete record from table;
      sb.append("DELETE FROM ").append(getTableType()).append("Document WHERE ").append("doc_id").append('=').append(id);
      execSQL(sb);
      retValue = true;
      // Delete tags of the news from table TagMapping;
      deleteTagWithChannel(id);

      // A caller-supplied file adapter is used and left open; only the one created here is closed,
      // which bCloseDb tracks.
      BaseFileDBAdapter dba = fileDBA;
      boolean bCloseDb = false;
      if (dba == null) {
        // Create db;
        dba = new LibraryFileDBAdapter();
        bCloseDb = true;
      }

      // Delete file;
      if (dba.open()) {
        dba.deleteNewsFile(id);
        if (bCloseDb) {
          dba.close();
          dba = null;
        }
      }

      // Delete attachment; the filepath is in the '[library][filepath][filename].extension' folder;
      StringBuilder tmp = new StringBuilder();
      // With library path L, file path p, name n and type pdf, the folder L/p/n is removed first
      // and then the file L/p/n.pdf.
      tmp.append(RegData.getInstance().getLibraryPath()).append(File.separator).append(m.getFilePath()).append(System.getProperty("file.separator")).append(m.getFileName());
      String fileName = FileUtils.replaceFileSeparator(tmp.toString());
      // Delete Folder;
      FileUtils.deleteDir(new File(fileName));
      // Delete File;
      fileName += '.' + m.getFileType();
      File file = new File(fileName);
      file.delete();
      file = null;
      retValue = true;
    } catch (Exception e) {
    }
    return retValue;
  }

  @Override
  public boolean deleteNews(ArrayList<Integer> list, BaseFileDBAdapter fileDBA) {
    return false;
  }

  @Override
  public ArrayList<Integer> getAllNewsId(int folderID) {
    // Do nothing;
    return null;
  }

  @Override
  public RssChannel getChannel(int id) {
    return null;
  }

  @Override
  public int getChannelType() {
    return RssType.RT_LIBRARY_CHANNEL;
  }

  @Override
  public int getDBType() {
    return RssType.RT_LIBRARY;
  }

  /**
   * Counts every folder except the one with id 1, which in a newly created table is the root row
   * that repair inserts first, so a library with only the root returns 0; any failure also returns
   * 0.
   */
  public int getFolderCount() {
    int count = 0;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT COUNT(*) FROM ").append(getTableType()).append("Folder WHERE ").append("folder_id").append("<>1");
      Cursor c = query(sb);
      // COUNT(*) yields one row, so this test only rules out a null cursor.
      if (c != null && c.getCount() == 1) {
        c.moveToFirst();
        count = c.getInt(0);
      }
      if (c != null)
        c.close();
    } catch (Exception e) {
    }
    return count;
  }

  @Override
  public String getName() {
    return "RPT.db";
  }

  @Override
  public RssNews getNews(int id) {
    // Get News from Table Document;
    RssNews m = null;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT * FROM ").append(getTableType()).append("Document WHERE ").append("doc_id").append('=').append(id);
      Cursor c = query(sb);
      // An RssNews is built only when exactly one row matches the id; otherwise null is returned.
      boolean bValid = ((c != null) & (c.getCount() == 1));
      if (bValid) {
        c.moveToFirst();
        m = new RssNews();
        m.setId(id);
        m.setTitle(c.getString(c.getColumnIndex("doc_title")));
        m.setHtmlURL(c.getString(c.getColumnIndex("doc_htmlURL")));
        // Read as an int; updateDocument stores this column in seconds (milliseconds divided by
        // 1000), which keeps current times within int range.
        m.setLastUpdateTime(c.getInt(c.getColumnIndex("doc_lastUpdateTime")));
        m.setDesc(c.getString(c.getColumnIndex("doc_desc")));
        // Any nonzero stored flag counts as read.
        m.setIsRead(c.getInt(c.getColumnIndex("doc_isRead")) != 0);
        m.setFileType(c.getString(c.getColumnIndex("doc_Filetype")));
        m.setFilePath(c.getString(c.getColumnIndex("doc_Filepath")));
        m.setFileName(c.getString(c.getColumnIndex("doc_Filename")));
        m.setSource(c.getString(c.getColumnIndex("doc_Source")));
        m.setSubject(c.getString(c.getColumnIndex("doc_subject")));
        m.setParentId(c.getInt(c.getColumnIndex("doc_folderid")));
      }
      if (c != null)
        c.close();
    } catch (Exception e) {
    }
    return m;
  }

  @Override
  public int getNewsCount(int folderID) {
    int newsCount = 0;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT COUNT(*) FROM ").append(getTableType()).append("Document");
      // folderID 0 counts documents in all folders; 3 appends WHERE doc_folderid=3. Unlike
      // loadNews, documents linked to the folder only through TagMapping are not counted.
      if (folderID != 0) {
        sb.append(" WHERE ").append("doc_folderid").append('=').append(folderID);
      }
      Cursor c = query(sb);
      if (c != null && c.getCount() == 1) {
        c.moveToFirst();
        newsCount = c.getInt(0);
      }
      if (c != null)
        c.close();
    } catch (Exception e) {
    }
    return newsCount;
  }

  @Override
  public ArrayList<Integer> getNewsIdByDate(int folderID, long lDate) {
    ArrayList<Integer> alId = null;
    try {
      alId = new ArrayList<Integer>();
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT ").append("doc_id").append(" FROM ").append(getTableType()).append("Document");
      // -1 means no cutoff; otherwise only rows created strictly before lDate are listed.
      // insertNews writes 0 into doc_createTime, so any positive cutoff matches every row it
      // inserted.
      if (lDate != -1)
        sb.append(" WHERE ").append("doc_createTime").append(" < ").append(lDate);

      Cursor c = query(sb);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        while (!c.isAfterLast()) {
          alId.add(c.getInt(0));
          c.moveToNext();
        }
      }
      if (c != null)
        c.close();
    } catch (Exception e) {
      // null on failure, so callers can tell an error from an empty result.
      alId = null;
    }
    return alId;
  }

  @Override
  public int getOldestNewsId(int folderID) {
    int newsID = -1;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT ").append("doc_id").append(" FROM ").append(getTableType()).append("Document");
      // Ascending order puts the smallest lastUpdateTime first; the result is 0 for an empty table
      // and -1 on any exception.
      sb.append(" ORDER BY ").append("doc_lastUpdateTime").append(" LIMIT 1");
      Cursor c = query(sb);
      if (c.getCount() == 1) {
        c.moveToFirst();
        newsID = c.getInt(0);
      } else {
        newsID = 0;
      }
      if (c != null)
        c.close();
    } catch (SQLException e) {
      newsID = -1;
    } catch (Exception e) {
      newsID = -1;
    }
    return newsID;
  }

  @Override
  public String getPath() {
    return RegData.getInstance().getPath(RssType.RT_LIBRARY) + "/";
  }

  @Override
  protected String getTableType() {
    // Prefix for every table this adapter uses: RPTDocument, RPTFolder, RPTTagMapping and
    // RPTBookmark.
    return "RPT";
  }

  @Override
  public boolean hasRelativeItems(String url) {
    return false;
  }

  @Override
  public boolean incNewsClick(int newsID, int numberClicks) {
    boolean retValue = false;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("UPDATE ").append(getTableType()).append("Document");
      // The addition happens inside SQL against the stored value, so 5 clicks plus numberClicks 2
      // becomes 7; doc_click defaults to 0 in the schema.
      sb.append(" SET ").append("doc_click").append('=').append("doc_click");
      sb.append('+').append(numberClicks);
      sb.append(" WHERE ").append("doc_id").append('=').append(newsID);
      execSQL(sb);
      retValue = true;
    } catch (Exception e) {
    }
    return retValue;
  }

  @Override
  public boolean insertChannel(RssChannel channel) {
    return false;
  }

  @Override
  public int insertFolder(RssFolder folder, boolean bNewTransaction) {
    int retValue = -1;
    try {
      StringBuffer sb = new StringBuffer();
      boolean bIgnore = false;
      // Without a new transaction the title is checked first, and an existing title returns 1 with
      // no insert and no id set on folder; with bNewTransaction true the check is skipped and
      // duplicate titles can be inserted.
      if (!bNewTransaction) {
        sb.append("SELECT COUNT(*) FROM ").append(getTableType());
        // The title is embedded in a literal here, hence convertQuote; the INSERT below binds it
        // as a parameter instead.
        sb.append("Folder WHERE ").append("folder_title").append("='").append(DBUtil.convertQuote(folder.getTitle())).append("'");
        Cursor c = query(sb);
        if (c != null && c.getCount() == 1) {
          c.moveToFirst();
          bIgnore = c.getInt(0) != 0;
        }
        if (c != null)
          c.close();
        if (bIgnore)
          return 1;
      }
      sb.setLength(0);
      sb.append("INSERT INTO ").append(getTableType()).append("Folder (").append("folder_title").append(',');
      sb.append("folder_rcnt").append(',').append("folder_tcnt").append(',');
      sb.append("folder_expand").append(',').append("folder_parentid").append(',').append("folder_type").append(") VALUES (?,?,?,?,?,?)");
      // Every new folder starts with zero counters, collapsed, of type 1 and parented to folder id
      // 1.
      execSQL(sb, new Object[] { folder.getTitle(), 0, 0, 0, 1, 1 });
      sb.setLength(0);
      // The largest id is taken as the row just inserted, which AUTOINCREMENT keeps true as long
      // as no other insert runs in between; 0 is returned only when that id was read.
      sb.append("SELECT MAX(").append("folder_id").append(") FROM ").append(getTableType()).append("Folder");
      Cursor c = query(sb);
      if (c != null && c.getCount() == 1) {
        c.moveToFirst();
        folder.setId(c.getInt(0));
        retValue = 0;
      }
      if (c != null)
        c.close();
    } catch (Exception e) {
    }
    return retValue;
  }

  @Override
  public int insertNews(RssNews news, boolean bNewTransaction) {
    int retValue = -1;
    boolean bSkip = false;
    try {
      StringBuffer sb = new StringBuffer();
      // Returns 0 after an insert, 1 when a document with the same file name exists (its title and
      // description are then updated), and -1 on any exception.
      if (!bNewTransaction) {
        // First check its existence;
        sb.append("SELECT ").append("doc_id").append(" FROM ").append(getTableType()).append("Document ");
        // Documents are matched by file name alone; String.valueOf turns a null name into the text
        // "null" rather than failing.
        sb.append("WHERE ").append("doc_Filename").append("='").append(DBUtil.convertQuote(String.valueOf(news.getFileName()))).append("'");
        Cursor c = query(sb);
        if (c != null && c.getCount() != 0) {
          c.moveToFirst();
          // The existing row's id is copied into news so the UPDATE at the end targets that row.
          news.setId(c.getInt(0));
          bSkip = true;
          retValue = 1;
        }
        if (c != null)
          c.close();
      }
      if (!bSkip) {
        // Second: insert record into table;
        sb.setLength(0);
        sb.append("INSERT INTO ").append(getTableType()).append("Document (").append("doc_title").append(',').append("doc_htmlURL").append(',').append("doc_lastUpdateTime").append(',');
        sb.append("doc_createTime").append(',').append("doc_desc").append(',').append("doc_folderid").append(',');
        sb.append("doc_isRead").append(',').append("doc_Filetype").append(',').append("doc_Filepath").append(',');
        sb.append("doc_Filename").append(',').append("doc_Source").append(',').append("doc_type").append(',');
        sb.append("doc_author").append(',').append("doc_subject").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // createTime, isRead and type are always written as 0, and a document without a parent is
        // stored under folder 0.
        execSQL(sb, new Object[] { news.getTitle(), news.getHtmlURL(), news.getLastUpdateTime(), 0, news.getDesc(), news.getParent() == null ? 0 : news.getParent().getId(), 0, news.getFileType(), news.getFilePath(), news.getFileName(), news.getSource(), 0,
        news.getItunesAuthor(), news.getSubject() });
        // Third get id information;
        sb.setLength(0);
        sb.append("SELECT MAX(").append("doc_id").append(") FROM ").append(getTableType()).append("Document");
        Cursor c = query(sb);
        if (c != null && c.getCount() == 1) {
          c.moveToFirst();
          news.setId(c.getInt(0));
          retValue = 0;
        }
        if (c != null)
          c.close();
      } else {
        // Update
        sb.setLength(0);
        sb.append("UPDATE ").append(getTableType()).append("Document ");
        sb.append("SET ").append("doc_title").append("=?, ").append("doc_desc").append("=? ");
        sb.append("WHERE ").append("doc_id").append("=?");
        // Only title and description are refreshed; path, folder and read flag of the existing row
        // stay as they were.
        execSQL(sb, new Object[] { news.getTitle(), news.getDesc(), news.getId() });
      }
    } catch (Exception e) {
      retValue = -1;
    }
    return retValue;
  }

  @Override
  public int isNewsRead(int id) {
    return 0;
  }

  /**
   * Retrieves document of the library.
   * 
   */
  public Cursor loadDocumentEx(int folderID, String likeCriterium, int sortType) {
    // No adapter is passed, so the cursor comes back open and the caller must close it.
    return loadDocumentEx(null, folderID, likeCriterium, sortType, 0);
  }

  public void loadDocument(LibraryDocAdapter docA, int folderID, String likeCriterium, int sortType) {
    loadDocumentEx(docA, folderID, likeCriterium, sortType, 0);
  }

  /**
   * With an adapter the rows are handed to docA.load and the cursor is closed inside
   * loadDocumentEx; pageSize 0 means no LIMIT.
   */
  public void loadDocument(LibraryDocAdapter docA, int folderID, String likeCriterium, int sortType, int pageSize) {
    loadDocumentEx(docA, folderID, likeCriterium, sortType, pageSize);
  }

  /**
   * A common function for loading document from Library database.
   * 
   */
  private Cursor loadDocumentEx(LibraryDocAdapter docA, int folderID, String likeCriterium, int sortType, int pageSize) {
    Cursor c = null;
    try {
      String orderBy = DBUtil.getNewsSortTypeString(sortType, RssType.RT_LIBRARY_ITEM);
      StringBuffer sb = new StringBuffer();
      // folderID 0 lists every document, filtered only by title; any other id adds the folder and
      // tag conditions below.
      if (folderID == 0) {
        // News in all folders;
        sb.append("SELECT * FROM ").append(getTableType()).append("Document");
        // The criterion is trimmed before the empty check, so whitespace alone adds no filter
        // here, whereas loadNews does not trim.
        if (likeCriterium != null && likeCriterium.trim().length() != 0) {
          sb.append(" WHERE ").append("doc_title").append(" like '%");
          // The '!' placed before the search text is the declared ESCAPE character, so the text's
          // first character is matched literally; for abc this yields doc_title like '%!abc%'
          // ESCAPE '!'.
          sb.append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(likeCriterium)));
          sb.append("%' ESCAPE '").append("!").append('\'');
        }
      } else {
        // Generate the sql;
        sb.append("SELECT * FROM ").append(getTableType()).append("Document WHERE (").append("doc_folderid").append('=');
        sb.append(folderID);
        // TagMapping.channel_id holds document ids here, so a document appears both in its own
        // folder and in every folder it is tagged to.
        sb.append(" OR ").append("doc_id").append(" IN (SELECT channel_id FROM ");
        sb.append(getTableType()).append("TagMapping WHERE folder_id=").append(folderID).append("))");
        if (likeCriterium != null && likeCriterium.trim().length() != 0) {
          sb.append(" AND ").append("doc_title").append(" like '%");
          sb.append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(likeCriterium)));
          sb.append("%' ESCAPE '").append("!").append('\'');
        }
      }
      // A null sort string from DBUtil leaves the order unspecified; pageSize 0 adds no LIMIT.
      if (orderBy != null)
        sb.append(" ORDER BY ").append(orderBy);
      if (pageSize != 0)
        sb.append(" LIMIT ").append(pageSize);
      c = query(sb);
      // When an adapter is given, the cursor is closed after docA.load, so the returned cursor is
      // already closed and only useful to callers that passed no adapter.
      if (docA != null) {
        docA.load(c);
        if (c != null) {
          c.close();
        }
      }
    } catch (Exception e) {
    }
    return c;
  }

  @Override
  public Cursor loadNews(int folderID, String likeCriterium, int sortType) {
    return loadNews(folderID, likeCriterium, sortType, 0);
  }

  @Override
  public Cursor loadNews(int folderID, String likeCriterium, int sortType, int pageSize) {
    Cursor c = null;
    String orderBy = null;
    try {
      orderBy = DBUtil.getNewsSortTypeString(sortType, RssType.RT_LIBRARY_ITEM);
      StringBuffer sb = new StringBuffer();
      // Generate the sql;
      sb.append("SELECT * FROM ").append(getTableType()).append("Document WHERE (").append("doc_folderid").append('=');
      sb.append(folderID);
      sb.append(" OR ").append("doc_id").append(" IN (SELECT channel_id FROM ");
      sb.append(getTableType()).append("TagMapping WHERE folder_id=").append(folderID).append("))");
      if (likeCriterium != null && likeCriterium.length() != 0) {
        sb.append(" AND ").append("doc_title").append(" like '%");
        sb.append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(likeCriterium)));
        sb.append("%' ESCAPE '").append("!").append('\'');
      }
      if (orderBy != null)
        sb.append(" ORDER BY ").append(orderBy);
      if (pageSize != 0)
        sb.append(" LIMIT ").append(pageSize);
      // The cursor is returned open, or null on failure, and the caller closes it.
      c = query(sb.toString());
    } catch (Exception e) {
    }
    return c;
  }

  @Override
  public boolean repair() {
    // True only if every step below succeeds; the first exception skips all remaining steps and
    // returns false.
    boolean bRet = false;
    try {
      StringBuffer sb = new StringBuffer();
      // IF NOT EXISTS lets repair run on an existing database without touching its data.
      sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("Folder(");
      sb.append("folder_id").append(" integer PRIMARY KEY AUTOINCREMENT,").append("folder_title").append(" text NOT NULL,");
      sb.append("folder_rcnt").append(" integer NOT NULL,").append("folder_tcnt").append(" integer NOT NULL,");
      sb.append("folder_expand").append(" integer NOT NULL,").append("folder_parentid").append(" integer NOT NULL,");
      sb.append("folder_type").append(" integer NOT NULL)");
      execSQL(sb);
      createIndex("Folder", "folder_id");
      createIndex("Folder", "folder_parentid");
      // create table Document;
      sb.setLength(0);
      sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("Document(");
      sb.append("doc_id").append(" integer PRIMARY KEY AUTOINCREMENT,").append("doc_title").append(" text,");
      sb.append("doc_htmlURL").append(" text NOT NULL,").append("doc_lastUpdateTime").append(" integer,");
      sb.append("doc_createTime").append(" integer NOT NULL,").append("doc_desc").append(" text,");
      sb.append("doc_folderid").append(" integer NOT NULL,").append("doc_isRead").append(" integer NOT NULL,");
      sb.append("doc_Filetype").append(" text NOT NULL,");
      sb.append("doc_Filepath").append(" text NOT NULL,");
      sb.append("doc_Filename").append(" text NOT NULL,");
      sb.append("doc_Source").append(" text,");
      sb.append("doc_type").append(" integer,");
      sb.append("doc_author").append(" text,");
      sb.append("doc_subject").append(" text,");
      // The default of 0 gives incNewsClick a starting value to add to.
      sb.append("doc_click").append(" integer DEFAULT 0)");
      execSQL(sb);
      createIndex("Document", "doc_id");
      createIndex("Document", "doc_folderid");
      createIndex("Document", "doc_createTime");
      createIndex("Document", "doc_lastUpdateTime");
      createIndex("Document", "doc_Filename");
      createIndex("Document", "doc_isRead");
      createIndex("Document", "doc_title");
      createIndex("Document", "doc_click");
      sb.setLength(0);
      sb.append("CREATE TABLE IF NOT EXISTS DBVersion(version integer PRIMARY KEY)");
      execSQL(sb);
      sb.setLength(0);
      sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("TagMapping(id integer PRIMARY KEY AUTOINCREMENT,");
      sb.append("folder_id integer NOY NULL,");
      sb.append("channel_id integer NOT NULL)");
      execSQL(sb);
      // Composite index over both columns of the folder-to-document link used by loadNews and
      // loadDocumentEx.
      createIndex("TagMapping", "unique", new String[] { "folder_id", "channel_id" }, true);
      sb.setLength(0);
      sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("Bookmark(id integer PRIMARY KEY AUTOINCREMENT,");
      sb.append("title text,");
      sb.append("doc_id integer NOT NULL,");
      sb.append("position integer DEFAULT 0)");
      execSQL(sb);
      createIndex("Bookmark", "doc_id");
      // Generate root folder;
      Cursor c = query("SELECT COUNT(*) FROM " + getTableType() + "Folder");
      if (c != null) {
        c.moveToFirst();
        if (c.getInt(0) == 0) {
          sb.setLength(0);
          sb.append("INSERT INTO ").append(getTableType()).append("Folder(");
          sb.append("folder_title").append(", ").append("folder_rcnt").append(", ").append("folder_tcnt").append(", ").append("folder_expand").append(", ").append("folder_parentid").append(", ").append("folder_type");
          sb.append(") VALUES ('root', 0, 0, 1, 0, 0)");
          execSQL(sb);
        }
        c.close();
      }
      bRet = true;
    } catch (Exception e) {
    }
    return bRet;
  }

  @Override
  public ArrayList<Integer> searchNews(String keyWord, RssChannel channel) {
    return null;
  }

  @Override
  protected ArrayList<RssNews> toArrayList(Cursor c) {
    return null;
  }

  @Override
  public boolean update(RssNews news) {
    boolean flag = false;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("UPDATE ").append(getTableType()).append("Document SET ");
      // Only the read flag is written; unlike updateNewsReadStatus, no folder counter changes.
      sb.append("doc_isRead").append('=').append(news.getIsRead() ? 1 : 0);
      sb.append(" WHERE ").append("doc_id").append('=').append(news.getId());
      execSQL(sb);
      flag = true;
    } catch (Exception e) {
    }
    return flag;
  }

  public boolean updateDocument(LibraryDoc libDoc) {
    boolean flag = false;
    try {
      // Seconds since the epoch, matching the int that getNews reads back from doc_lastUpdateTime.
      long lDate = Calendar.getInstance().getTimeInMillis() / 1000;
      StringBuffer sb = new StringBuffer();
      sb.append("UPDATE ").append(getTableType()).append("Document ");
      sb.append("SET ").append("doc_title").append("=?, ").append("doc_desc").append("=?, ");
      sb.append("doc_lastUpdateTime").append("=? WHERE ").append("doc_id").append("=?");
      // Bound parameters keep quotes in title or description from needing convertQuote.
      execSQL(sb, new Object[] { libDoc.getTitle(), libDoc.getDesc(), lDate, libDoc.getId() });
      flag = true;
    } catch (Exception e) {
    }
    return flag;
  }

  @Override
  public boolean updateNewsPreloadStatus(int newsID, boolean bPreloaded) {
    return false;
  }

  @Override
  public boolean updateNewsReadStatus(int newsID, int folderID, boolean bRead) {
    boolean retValue = false;
    try {
      StringBuffer sb = new StringBuffer();
      int wasRead = 0;
      // The previous flag is read first so the folder counter moves by the change only; a missing
      // row counts as unread.
      Cursor c = query("SELECT doc_isRead FROM " + getTableType() + "Document WHERE doc_id=" + newsID);
      if (c != null) {
        if (c.moveToFirst())
          wasRead = c.getInt(0) == 0 ? 0 : 1;
        c.close();
      }
  
      // Update News read status in Table document;
      sb.append("UPDATE ").append(getTableType()).append("Document SET ");
      sb.append("doc_isRead").append("=").append(bRead ? 1 : 0).append(" WHERE ").append("doc_id").append("=").append(newsID);
      execSQL(sb);

      // Increase the received count of the folder;
      sb.setLength(0);
      // The counter changes by the difference between bRead and the flag the row held before.
      String temp = "folder_rcnt" + "+" + ((bRead ? 1 : 0) - wasRead);
      // For example, marking an unread document read adds 1, marking it read again adds 0, and
      // marking a read one unread adds -1.
      sb.append("UPDATE ").append(getTableType()).append("Folder");
      sb.append(" SET ").append("folder_rcnt").append('=').append(temp);
      // folderID comes from the caller and is not checked against the document's doc_folderid.
      sb.append(" WHERE ").append("folder_id").append('=').append(folderID);
      execSQL(sb);
      retValue = true;
    } catch (Exception e) {

    }
    return retValue;
  }
}
