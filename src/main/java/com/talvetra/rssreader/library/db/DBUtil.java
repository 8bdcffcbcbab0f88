/*
 * Static helpers for the database layer: escaping text for SQL, building ORDER BY fragments for
 * channel and item lists, copying the database files to a backup folder, and opening each database
 * once at start-up. repair makes sure the base and temp folders exist, then opens and closes one
 * adapter of each of nine types on a pool of three threads. It waits for all of them before
 * returning.
 */
package com.talvetra.rssreader.library.db;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.type.RssType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DBUtil {

	/**
	 * Prefix that checkPercentageChar puts in front of a trailing run of '%'.
	 */
	public static final String ESCAPE_CHAR = "!";
	
	/**
	 * Scans from the end to find the run of trailing '%' and puts ESCAPE_CHAR before its first
	 * one, so "abc%%" becomes "abc!%%". A string that is null or empty, has no trailing '%' or is
	 * made only of '%' comes back unchanged, and '%' elsewhere is left alone.
	 */
	public static String checkPercentageChar(String src) 
	{
		if (src == null || src.length() == 0)
			return src;
		
		int firstIndex = -1;
		
		for (int i = src.length() - 1; i >= 0; i--)
		{
			if (src.charAt(i) != '%')
			{
				if (firstIndex != -1)
				{
					return src.substring(0, firstIndex) + ESCAPE_CHAR + src.substring(firstIndex);
				}
				break;
			}
			else			
				firstIndex = i;
		}
		
		return src;
	}
	
	public static String checkString(String src) 
	{
		return (src == null) ? "" : src;
	}
	
	/**
	 * Copies each database file that exists into path, grouped into RSS, Podcast and Scrapbook
	 * subfolders; some target names differ in case from the source, so Rss.db becomes RSS.db. A
	 * missing source is skipped, and because copy catches its own I/O errors, one failed copy does
	 * not stop the rest.
	 */
	public static void cloneAllDb(String path)
	{
		final String SDCARDDB_PATH = path;
		File folder = new File(SDCARDDB_PATH);
		if (!folder.exists())
			folder.mkdirs();
		
		// split db copy
		String rssDB = RegData.getInstance().getRssPath() + File.separator + "Rss.db";
		String rssFileDB = RegData.getInstance().getRssPath() + File.separator + "RssFile.db";
		String podcastDB = RegData.getInstance().getPodcastPath() + File.separator + "Podcast.db";
		String playlistDB = RegData.getInstance().getPodcastPath() + File.separator + "Playlist.db";
		String watchDB = RegData.getInstance().getRssPath() + File.separator + "Watch.db";
		String watchFileDB = RegData.getInstance().getRssPath() + File.separator + "WatchFile.db";
		String libDB = RegData.getInstance().getLibraryPath() + File.separator + "RPT.db";
		String libFileDB = RegData.getInstance().getLibraryPath() + File.separator + "RPTFILE.db";
		
		try 
		{
			File file;
			
			file = new File(rssDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "RSS" + File.separator + "RSS.db");
				copy(file, toFile);
			}
			
			file = new File(rssFileDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "RSS" + File.separator + "RSSFile.db");
				copy(file, toFile);
			}
			
			file = new File(podcastDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "Podcast" + File.separator + "Podcast.db");
				copy(file, toFile);
			}

			file = new File(playlistDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "Podcast" + File.separator + "Playlist.db");
				copy(file, toFile);
			}

			file = new File(watchDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "RSS" + File.separator + "Watch.db");
				copy(file, toFile);
			}

			file = new File(watchFileDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "RSS" + File.separator + "WatchFile.db");
				copy(file, toFile);
			}

			file = new File(libDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "Scrapbook" + File.separator + "RPT.db");
				copy(file, toFile);
			}

			file = new File(libFileDB);
			if (file.exists())
			{
				File toFile = new File(SDCARDDB_PATH + File.separator + "Scrapbook" + File.separator + "RPTFile.db");
				copy(file, toFile);
			}
		} 
		catch (IOException e) 
		{
		}
	}
	
	public static String convertQuote(String str)
	{
		// Doubles each single quote so the value can sit inside a quoted SQL literal: it's becomes
		// it''s. null gives an empty string.
		return (str != null) ? str.replaceAll("'", "''") : "";
	}
	
	/**
	 * Creates the target folder if needed, then copies the whole file with one transferFrom call.
	 * I/O errors while opening or copying are caught here rather than thrown.
	 */
	public static void copy(File fileFrom, File fileTo) throws IOException
	{
		String fileFromPath = fileFrom.getPath();
		String fileToPath = fileTo.getPath();
		
		File parent = fileTo.getParentFile();
		if (!parent.exists())
			parent.mkdirs();
		
		FileChannel in = null;
		FileChannel out = null;
		
		try 
		{
			in = new FileInputStream(fileFromPath).getChannel();
			out = new FileOutputStream(fileToPath).getChannel();
			out.transferFrom(in, 0, in.size());
			
			in.close();
			out.close();
		} 
		catch (IOException e) 
		{
		}
		finally
		{
			// Closing a FileChannel that is already closed has no effect, so these closes only
			// matter when the try block stopped early.
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * sortType 0 sorts by most clicked, 1 by newest and 2 by title. Watch types sort newest by
	 * creation date and others by last update time; any other sortType gives null.
	 */
	public static String getChannelSortTypeString(int type, int sortType)
	{
		String order = null;
		
		switch (sortType)
		{
			case 0:		// popular, most clicked - default
				order = "channel_click DESC";
				break;
				
			case 1:		// latest
				order = (type == RssType.RT_WATCH || type == RssType.RT_WATCH_CHANNEL) ?
						  "channel_crtDate DESC" :
						  "channel_lastUpdateTime DESC";
				break;
				
			case 2:		// title
				order = "channel_title";
				break;
				
			default:
				break;
		}
		
		return order;
	}
	
	/**
	 * Takes its arguments in the opposite order to getChannelSortTypeString. The column prefix
	 * follows the item type: news_ for RSS and watch news, doc_ for library items, and item_ for
	 * the rest. Playlist items always sort by item_sort_order, and an unknown sortType gives null.
	 */
	public static String getNewsSortTypeString(int sortType, int type)
	{
		String order = null;
		
		switch (sortType)
		{
			case 0:		// popular, most clicked - default
				order = (type == RssType.RT_RSS_NEWS || type == RssType.RT_WATCH_NEWS) ?
						  "news_click DESC" : 
						  (type == RssType.RT_LIBRARY_ITEM) ?
								  "doc_click DESC" :
								  (type == RssType.RT_PLAYLIST_ITEM) ?
										  "item_sort_order ASC" :
										  "item_click DESC";
				break;
				
			case 1:		// latest
				order = (type == RssType.RT_RSS_NEWS || type == RssType.RT_WATCH_NEWS) ? 
							"news_lastUpdateTime DESC" : 
							(type == RssType.RT_LIBRARY_ITEM) ?
									"doc_lastUpdateTime DESC" :
									(type == RssType.RT_PLAYLIST_ITEM) ?
											"item_sort_order ASC" :
											"item_lastUpdateTime DESC";
				break;
				
			case 2:		// title
				order = (type == RssType.RT_RSS_NEWS || type == RssType.RT_WATCH_NEWS) ?
						  "news_title" : 
						  (type == RssType.RT_LIBRARY_ITEM) ?
								  "doc_title" :
								  (type == RssType.RT_PLAYLIST_ITEM) ?
										  "item_sort_order" :
										  "item_title";
				break;
				
			case 3:		// not-readed
				order = (type == RssType.RT_RSS_NEWS || type == RssType.RT_WATCH_NEWS) ?
						  "news_isRead DESC" :
						  (type == RssType.RT_LIBRARY_ITEM) ?
								  "doc_isRead DESC" :
								  (type == RssType.RT_PLAYLIST_ITEM) ?
										  "item_sort_order ASC" :
										  "item_isRead DESC";
				break;
				
			default:
				break;
		}
		
		return order;
	}
	
	public static void repair()
	{
		// check folder availability and create don't exist
		try
		{
			File f = new File(RegData.getInstance().getBasePath());
			if (!f.exists())
				f.mkdirs();
			
			f = new File(RegData.getInstance().getTempPath());
			if (!f.exists())
				f.mkdirs();
			
			// Includes the file and auth databases, which DBAdapter.open does not handle.
			int[] dbList = { RssType.RT_RSS, RssType.RT_RSS_FILE, RssType.RT_PODCAST, RssType.RT_WATCH, RssType.RT_WATCH_FILE, RssType.RT_PLAYLIST,
							 RssType.RT_LIBRARY, RssType.RT_LIBRARY_FILE, RssType.RT_AUTH };
			
			final int NTHREDS = 3;
			ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
			Set<Future<Integer>> set = new HashSet<Future<Integer>>();
			
			for (int db : dbList)
			{
				Callable<Integer> callable = new DbCreateExecCall(db);
				Future<Integer> future = executor.submit(callable);
				set.add(future);
			}
			
			// Waits on every future; a failure in one is printed and the loop moves on to the
			// others, so executor.shutdown is still reached.
			for (Future<Integer> future : set)
			{
				try 
				{
					future.get();
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (ExecutionException e) 
				{
					e.printStackTrace();
				}
			}
			executor.shutdown();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Opens one adapter for its type and closes it only if open succeeded. A type not listed does
	 * nothing, and the result is always 0.
	 */
	private static class DbCreateExecCall implements Callable<Integer>
	{
		private int mDbType;
		
		public DbCreateExecCall(int db)
		{
			mDbType = db;
		}
		
		@Override
		public Integer call() throws Exception
		{
			if (mDbType == RssType.RT_RSS)
			{
				RssDBAdapter rss_db = new RssDBAdapter();
				if (rss_db.open())
					rss_db.close();
			}
			else if (mDbType == RssType.RT_RSS_FILE)
			{
				RssFileDBAdapter rss_db = new RssFileDBAdapter();
				if (rss_db.open())
					rss_db.close();
			}
			else if (mDbType == RssType.RT_PODCAST)
			{
				PodcastDBAdapter podcast_db = new PodcastDBAdapter();
				if (podcast_db.open())
					podcast_db.close();
			}
			else if (mDbType == RssType.RT_WATCH)
			{
				WatchDBAdapter watch_db = new WatchDBAdapter();
				if (watch_db.open())
					watch_db.close();
			}
			else if (mDbType == RssType.RT_WATCH_FILE)
			{
				WatchFileDBAdapter watch_db = new WatchFileDBAdapter();
				if (watch_db.open())
					watch_db.close();
			}
			else if (mDbType == RssType.RT_PLAYLIST)
			{
				PlaylistDBAdapter playlist_db = new PlaylistDBAdapter();
				if (playlist_db.open())
					playlist_db.close();
			}
			else if (mDbType == RssType.RT_LIBRARY)
			{
				LibraryDBAdapter lib_db = new LibraryDBAdapter();
				if (lib_db.open())
					lib_db.close();
			}
			else if (mDbType == RssType.RT_LIBRARY_FILE)
			{
				LibraryFileDBAdapter lib_db = new LibraryFileDBAdapter();
				if (lib_db.open())
					lib_db.close();
			}
			else if (mDbType == RssType.RT_AUTH)
			{
				AuthDBAdapter auth_db = new AuthDBAdapter();
				if (auth_db.open())
					auth_db.close();
			}
			
			return 0;
		}
		
	}
}
