/*
 * Deletes and sets up rows of the RPTFile table in the separate RPTFile.db database, where each
 * document's content is keyed by doc_id. LibraryDBAdapter.deleteNews opens one of these adapters,
 * calls deleteNewsFile and closes it; the remaining overrides return false or null without
 * touching the database.
 */
package com.talvetra.rssreader.library.db;

import android.database.SQLException;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

public class LibraryFileDBAdapter extends BaseFileDBAdapter {
  /**
   * Prefix joined with "File" in deleteNewsFile, giving the same RPTFile name that repair writes
   * out literally.
   */
  private String mTableType;

  public LibraryFileDBAdapter() {
    super();
    mTableType = "RPT";
  }

  @Override
  public boolean clearNewsFiles(ArrayList<Integer> list) {
    return false;
  }

  @Override
  public boolean deleteNewsFile(long docID) {
    ArrayList<Integer> list = new ArrayList<Integer>();
    // The long id is cast to int so the list version can build the statement.
    list.add((int) docID);
    return deleteNewsFile(list);
  }

  @Override
  public boolean deleteNewsFile(ArrayList<Integer> list) {
    boolean bRet = false;

    try {
      StringBuffer sb = new StringBuffer();
      sb.append("DELETE FROM ").append(mTableType).append("File");
      sb.append(" WHERE ").append("doc_id").append(" IN (");
      // Ids are joined with commas, so [3, 7] yields WHERE doc_id IN (3,7); only SQLException is
      // caught, so a null list throws to the caller.
      for (int i = 0; i < list.size(); i++) {
        if (i != 0)
          sb.append(',');
        sb.append(list.get(i));
      }
      sb.append(")");
      execSQL(sb);
      bRet = true;
    } catch (SQLException e) {
    }
    return bRet;
  }

  @Override
  public String getName() {
    return "RPTFile.db";
  }

  @Override
  public RssNewsFile getNewsFile(long docId) {
    return null;
  }

  @Override
  public String getPath() {
    return RegData.getInstance().getPath(RssType.RT_LIBRARY) + "/";
  }

  @Override
  public boolean insertNewsFile(RssNews m) {
    return false;
  }

  @Override
  public boolean repair() {
    boolean bRet = false;
    try {
      StringBuffer sb = new StringBuffer();
      sb.append("CREATE TABLE IF NOT EXISTS ");
      sb.append("RPTFile(").append("doc_id");
      // doc_id as primary key allows one content row per document.
      sb.append(" integer PRIMARY KEY,").append("file_length");
      sb.append(" integer NOT NULL,").append("file_content");
      sb.append(" text)");
      execSQL(sb);
      sb.setLength(0);
      sb.append("CREATE INDEX IF NOT EXISTS ");
      sb.append("idx_rptfile_doc_id ON RPTFile(").append("doc_id");
      sb.append(")");
      execSQL(sb);
      bRet = true;
    } catch (Exception e) {
    }
    return bRet;
  }
}
