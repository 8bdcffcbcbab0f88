/*
 * Static helpers that connect the reader's storage and feed formats. They turn database cursor
 * rows into RssNews lists, run SAX parsing of feed or folder XML through RssHandler into a channel
 * or folder, write a checked folder tree back out as OPML text, and format times, sizes and MIME
 * types for display. Channel images are found by listing the library's Images directory for names
 * that start with the channel id and a dash, then decoded at reduced size. The parse overloads
 * pass File and String inputs to two InputSource methods. The exception is the counting channel
 * overload, which shares the static mCount with its listener and resets it at the start of each
 * call.
 */
package com.talvetra.rssreader.library.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Xml;

import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.xml.RssHandler;
import com.talvetra.rssreader.library.xml.RssTitleHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class RssUtils 
{
	/**
	 * Number of news items that the listener in parse(File, RssChannel) has reported during the
	 * current call; it is reset to 0 at the start of that call and read only when parsing throws.
	 */
	static int mCount;
	
	/**
	 * Returns the channel's image decoded at about 50 pixels on its longer side. It returns null
	 * when no file matches, when decoding fails or throws, or when the result is under 5 pixels on
	 * a side.
	 */
	public static Bitmap getChannelImage(int libIndex, int channelId)
	{
		final int SIZE	= 50;	
		Bitmap bm		= null;
		
		try
		{
				
			String file		= getImageFilename(libIndex, channelId);
			if ( file != null && file.length() != 0 )
			{
				// Read the bounds first to pick a sample size that shrinks the image to about SIZE pixels
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile( file, options);
				// Integer division gives the sample size: a 200x100 image gives max(4, 2) = 4 and
				// decodes to about 50x25. An image under 50 pixels gives 0, which BitmapFactory
				// treats as 1, so it keeps full size.
				int scale = Math.max( options.outWidth / SIZE, options.outHeight / SIZE );
	
				// The bounds pass produced no pixels, so the flag must be cleared before the real
				// decode or the second call would return null as well.
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				bm = BitmapFactory.decodeFile( file, options );
				if ( bm != null )
				{
					// Tiny images are released at once instead of being returned, so callers see
					// them the same as a missing image.
					if ( bm.getWidth() < 5 || bm.getHeight() < 5 )
					{
						bm.recycle();
						bm = null;
					}
				}
			}
		}
		catch(Exception e)
		{ }
		
		return bm;
	}

	public static Bitmap getChannelImage(int libIndex, RssChannel channel)
	{
		return getChannelImage( libIndex, channel.getId() );
	}
	
	public static long getCurrentTime()
	{
		return getCurrentTime( false );
	}

	/**
	 * Reads the clock through Calendar. Without milli the result is whole seconds, truncated,
	 * which is the unit millisToDateString expects by default.
	 */
	public static long getCurrentTime( boolean milli )
	{
		long t = 0;
		
    	Calendar cal = Calendar.getInstance();
    	if ( !milli ) {
    		t = cal.getTimeInMillis() / 1000;
    	}
    	else
    	{
    		t = cal.getTimeInMillis();
    	}
    	
    	return t;
	}
	
	/**
	 * Builds a placeholder of the matching subtype whose id is -1; getProcessNews differs only in
	 * setting -2.
	 */
	public static RssCommon getEmptyNews( boolean isChannel )
	{
        RssCommon news = null;

        if ( isChannel )
            news = new RssChannel();
        else
            news = new RssNews();
        
        news.setId( -1 );
        
        return news;
	}
	
	/**
	 * Searches '<library path>/Images/' for names beginning with '<channelId>-', so id 12 matches
	 * '12-a.png' but not '123-a.png'. Returns the full path of the first name listed, and
	 * File.list gives no order. Returns null when nothing matches or the directory cannot be
	 * listed.
	 */
	public static String getImageFilename(int libIndex, int channelId)
	{
        String path = RegData.getInstance().getPath( libIndex ) + "/Images/"; 
        File dir = new File( path );
        
        String [] filename = dir.list( new ImageFileFilter(channelId));
        if ( filename == null || filename.length == 0 )
        	return null;
        
        return path + filename[0];
	}

	public static String getImageFilename(int libIndex, RssChannel channel)
	{
		return getImageFilename( libIndex, channel.getId() );
	}
	
	/**
	 * Maps a document extension constant, ignoring case, to a MIME type; old and new Office
	 * formats share one type. Any other value gives an empty string, and type must not be null
	 * since equalsIgnoreCase is called on it.
	 */
	public static String getMimeType(String type)
	{
		String mime_type = "";
		if (type.equalsIgnoreCase(FileType.FT_XLS) || type.equalsIgnoreCase(FileType.FT_XLSX)) 
    	{
    		mime_type = "application/vnd.ms-excel";
    	}
		else if (type.equalsIgnoreCase(FileType.FT_DOC) || type.equalsIgnoreCase(FileType.FT_DOCX)) 
    	{
    		mime_type = "application/msword";
    	}
		else if (type.equalsIgnoreCase(FileType.FT_PPT) || type.equalsIgnoreCase(FileType.FT_PPTX)) 
    	{
    		mime_type = "application/vnd.ms-powerpoint";
    	}
		else if (type.equalsIgnoreCase(FileType.FT_PDF)) 
    	{
    		mime_type = "application/pdf";
    	}
		else if (type.equalsIgnoreCase(FileType.FT_RTF)) 
    	{
    		mime_type = "application/rtf";
    	}
		else if (type.equalsIgnoreCase(FileType.FT_TXT)) 
    	{
    		mime_type = "text/plain";
    	}
		return mime_type;
	}
	
	/**
	 * Parses the release string as a float: '4.4' gives 4.4, while a three-part release such as
	 * '4.4.2' throws inside parseFloat and leaves 0.
	 */
	public static float getOsVersion()
	{
		float osVersion = 0;
		try 
		{
			osVersion = Float.parseFloat( Build.VERSION.RELEASE );
		}
		catch ( Exception e)
		{
			 
		}
		return osVersion;
	}
	
    public static RssCommon getProcessNews( boolean isChannel )
    {
        RssCommon news = null;

        if ( isChannel )
            news = new RssChannel();
        else
            news = new RssNews();
        news.setId( -2 );

        return news;
    }
    
	/**
	 * Parses the whole file into a DOM tree and counts item elements at any depth under the first
	 * outline of the first body of the first opml element. If any level is missing, or one of the
	 * caught errors occurs, the count is 0; errors are only printed.
	 */
	static public int getSyncChannelItemCount(File xmlFile)
	{
		int count = 0;
		try
		{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse( xmlFile );

            Element root = (Element)doc.getElementsByTagName("opml").item(0);
            Element body = root == null ? null : (Element)root.getElementsByTagName("body").item(0);
        	Element outline = body == null ? null : (Element)body.getElementsByTagName("outline").item(0);
			if ( outline != null )
			{
				NodeList newsNodes = outline.getElementsByTagName("item");
				count = newsNodes.getLength();
			}
		}
		catch (SAXException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e2)
		{
			e2.printStackTrace();
		}
		catch (ParserConfigurationException e3)
		{
			e3.printStackTrace();
		}
		catch (FactoryConfigurationError e4)
		{
			e4.printStackTrace();
		}
		
		return count;
	}
	
	public static ArrayList<RssNews> loadDocs(Cursor cursor, int listType )
	{
		return loadDocs( cursor, listType, 0, 0 );
	}
	
	/**
	 * Turns rows into LibraryDoc objects, reading each column by name. Position 0 rewinds to the
	 * first row, a positive position jumps to that row, and a negative one leaves the cursor where
	 * it is. A count of 0 reads to the end; any other count stops after that many rows.
	 */
	public static ArrayList<RssNews> loadDocs(Cursor cursor, int listType, int position, int count )
	{
		ArrayList<RssNews> newsList = new ArrayList<RssNews>();

		if ( cursor != null &&  cursor.getCount() > 0 )
		{
            if ( position == 0 )
                cursor.moveToFirst();
            else if ( position > 0 )
                cursor.moveToPosition( position );            
            
			int index = 0;
			while( !cursor.isAfterLast() )
            {
            	LibraryDoc doc = new LibraryDoc();
        		doc.setId( cursor.getInt( cursor.getColumnIndex("doc_id")));
        		doc.setTitle( cursor.getString( cursor.getColumnIndex("doc_title")));
        		
        		doc.setFileType( cursor.getString( cursor.getColumnIndex("doc_Filetype")));
        		doc.setFilePath( cursor.getString( cursor.getColumnIndex("doc_Filepath")));
        		doc.setFileName( cursor.getString( cursor.getColumnIndex("doc_Filename")));
        		
        		doc.setLastUpdateTime( cursor.getInt( cursor.getColumnIndex("doc_lastUpdateTime")));
        		doc.setClickCount( cursor.getInt( cursor.getColumnIndex("doc_click")));

        		doc.setFavorites( cursor.getInt( cursor.getColumnIndex("doc_favorites")));

        		doc.setHtmlURL( cursor.getString( cursor.getColumnIndex("doc_htmlURL")));

        		newsList.add( doc );

                cursor.moveToNext();
                index++;
                // index counts rows already added, so the limit is checked after the cursor has
                // moved past the last row taken.
                if ( count != 0 && index == count )
                	break;
            }
		}
		return newsList;
	}

	public static ArrayList<RssNews> loadItems(Cursor cursor, int listType, boolean loadDesc )
	{
		return loadItems( cursor, listType, 0, 0, loadDesc );
	}
	
	/**
	 * Same walk as loadDocs, except that only -1 means stay on the current row; any other negative
	 * position is passed to moveToPosition. The description column is read only when loadDesc is
	 * set, and otherwise desc is left unset.
	 */
	public static ArrayList<RssNews> loadItems(Cursor cursor, int listType, int position, int count, boolean loadDesc )
	{
		ArrayList<RssNews> newsList = new ArrayList<RssNews>();

		if ( cursor != null &&  cursor.getCount() > 0 )
		{
            if ( position == 0 )
                cursor.moveToFirst();
            else if (position != -1)
                cursor.moveToPosition( position );            
            
			int index = 0;
			while( !cursor.isAfterLast() )
            {
				RssNews news = new RssNews();
        		news.setId( cursor.getInt( cursor.getColumnIndex("item_id")));
        		news.setTitle( cursor.getString( cursor.getColumnIndex("item_title")));
        		
        		if(loadDesc)
        		{
        			news.setDesc( cursor.getString( cursor.getColumnIndex("item_desc")));
        		}
        		
        		news.setLastUpdateTime( cursor.getInt( cursor.getColumnIndex("item_lastUpdateTime")));

        		// Flags are stored as integers; only exactly 1 counts as true.
        		news.setIsRead( cursor.getInt( cursor.getColumnIndex("item_isRead")) == 1 );
        		news.setIsPreload( cursor.getInt( cursor.getColumnIndex("item_isPreload")) == 1 );

        		news.setHtmlURL( cursor.getString( cursor.getColumnIndex("item_htmlURL")));

        		news.setChannelId( cursor.getInt( cursor.getColumnIndex("item_channelid")));

        		// Playlist lists carry a folder path, a sort order and a rating and are typed as
        		// playlist items; every other list type is typed as a podcast item.
        		if ( listType == RssType.RT_PLAYLIST || listType == RssType.RT_PLAYLIST_CHANNEL )
        		{
                	news.setFilePath( cursor.getString( cursor.getColumnIndex("item_folder_path")));
                    news.setType( RssType.RT_PLAYLIST_ITEM );
                    news.setSortOrder( cursor.getInt( cursor.getColumnIndex("item_sort_order")));
                    news.setRate( cursor.getInt( cursor.getColumnIndex("item_favorite")));
        		}
        		else
        		{
        			news.setType( RssType.RT_PODCAST_ITEM );
        		}

        		// Enclosure columns are read for both kinds of item; the length is read as a long,
        		// unlike the int timestamps.
        		String enclosureURL = cursor.getString( cursor.getColumnIndex("item_enclosure_link" ));
        		String enclosureType = cursor.getString( cursor.getColumnIndex("item_enclosure_type" ));
        		long enclosureLength = cursor.getLong( cursor.getColumnIndex("item_enclosure_leng" ));
        		String enclosureName = cursor.getString( cursor.getColumnIndex("item_enclosure_name" ));

        		news.setEnclosureURL( enclosureURL );
        		news.setEnclosureType( enclosureType );
        		news.setEnclosureLength( enclosureLength );
        		news.setEnclosureName( enclosureName );

        		newsList.add( news );

                cursor.moveToNext();
                index++;
                if ( count != 0 && index == count )
                	break;
            }
		}
		return newsList;
	}

	/**
	 * Reads every row from the first and keeps only those flagged as preloaded, always with their
	 * description; there is no position or count limit.
	 */
	public static ArrayList<RssNews> loadItemsWithPreload(Cursor cursor, int listType )
	{
    	ArrayList<RssNews> newsList = new ArrayList<RssNews>();
    	
    	if ( cursor != null &&  cursor.getCount() > 0 )
		{
        	cursor.moveToFirst();
        	while( !cursor.isAfterLast() )
            {
        		RssNews news = new RssNews();

        		news.setIsPreload( cursor.getInt( cursor.getColumnIndex("item_isPreload")) == 1 );
        		if ( !news.getIsPreload() )
        		{
                    // The cursor must move before continue, or the loop would read the same row
                    // forever.
                    cursor.moveToNext();
        			continue;
        		}
        		news.setId( cursor.getInt( cursor.getColumnIndex("item_id")));
        		news.setTitle( cursor.getString( cursor.getColumnIndex("item_title")));
    			news.setDesc( cursor.getString( cursor.getColumnIndex("item_desc")));
        		news.setLastUpdateTime( cursor.getInt( cursor.getColumnIndex("item_lastUpdateTime")));

        		news.setIsRead( cursor.getInt( cursor.getColumnIndex("item_isRead")) == 1 );

        		news.setHtmlURL( cursor.getString( cursor.getColumnIndex("item_htmlURL")));

        		news.setChannelId( cursor.getInt( cursor.getColumnIndex("item_channelid")));

        		if ( listType == RssType.RT_PLAYLIST || listType == RssType.RT_PLAYLIST_CHANNEL )
        		{
                	news.setFilePath( cursor.getString( cursor.getColumnIndex("item_folder_path")));
                    news.setType( RssType.RT_PLAYLIST_ITEM );
                    news.setSortOrder( cursor.getInt( cursor.getColumnIndex("item_sort_order")));
                    news.setRate( cursor.getInt( cursor.getColumnIndex("item_favorite")));
        		}
        		else
        		{
        			news.setType( RssType.RT_PODCAST_ITEM );
        		}

        		String enclosureURL = cursor.getString( cursor.getColumnIndex("item_enclosure_link" ));
        		String enclosureType = cursor.getString( cursor.getColumnIndex("item_enclosure_type" ));
        		long enclosureLength = cursor.getLong( cursor.getColumnIndex("item_enclosure_leng" ));
        		String enclosureName = cursor.getString( cursor.getColumnIndex("item_enclosure_name" ));

        		news.setEnclosureURL( enclosureURL );
        		news.setEnclosureType( enclosureType );
        		news.setEnclosureLength( enclosureLength );
        		news.setEnclosureName( enclosureName );

        		newsList.add( news );

                cursor.moveToNext();
            }
		}
        return newsList;
	}
	
	public static ArrayList<RssNews> loadNews(Cursor cursor, int listType, boolean loadDesc )
	{
		return loadNews( cursor, listType, 0, 0, loadDesc );
	}
	
	/**
	 * Same row walk and position rules as loadItems, but on the news_ columns; no enclosure or
	 * playlist fields are read.
	 */
	public static ArrayList<RssNews> loadNews(Cursor cursor, int listType, int position, int count, boolean loadDesc )
	{
		ArrayList<RssNews> newsList = new ArrayList<RssNews>();

		if ( cursor != null &&  cursor.getCount() > 0 )
		{
            if ( position == 0 )
                cursor.moveToFirst();
            else if (position != -1)
                cursor.moveToPosition( position );            
            
			int index = 0;
			while( !cursor.isAfterLast() )
            {
				RssNews news = new RssNews();
        		news.setId( cursor.getInt( cursor.getColumnIndex("news_id")));
        		news.setTitle( cursor.getString( cursor.getColumnIndex("news_title")));
        		
        		if(loadDesc)
        		{
        			news.setDesc( cursor.getString( cursor.getColumnIndex("news_desc")));
        		}
        		
        		news.setLastUpdateTime( cursor.getInt( cursor.getColumnIndex("news_lastUpdateTime")));

        		news.setIsRead( cursor.getInt( cursor.getColumnIndex("news_isRead")) == 1 );
        		news.setIsPreload( cursor.getInt( cursor.getColumnIndex("news_isPreload")) == 1 );

        		news.setHtmlURL( cursor.getString( cursor.getColumnIndex("news_htmlURL")));

        		news.setChannelId( cursor.getInt( cursor.getColumnIndex("news_channelid")));

        		
        		// Only RT_RSS lists produce RSS news; any other list type is typed as watch news.
        		if ( listType == RssType.RT_RSS )
        		{
        			news.setType( RssType.RT_RSS_NEWS );
        		}
        		else
        		{
        			news.setType( RssType.RT_WATCH_NEWS );
        		}


        		newsList.add( news );

                cursor.moveToNext();
                index++;
                if ( count != 0 && index == count )
                	break;
            }
		}
		return newsList;
	}

	public static String millisToDateString( long time, Context context )	
	{
		return millisToDateString( time, context, false );
	}

	/**
	 * Formats a stored time with the device's date and time formats as 'date time'. time is in
	 * seconds unless milli is set, so 1000 becomes 1000000 ms. A time of 0 is never applied, so
	 * the current moment is shown instead.
	 */
	public static String millisToDateString( long time, Context context, boolean milli  )
	{
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeZone( TimeZone.getDefault());
    	if ( time != 0 )
    	{
    		if ( milli ) {
    			cal.setTimeInMillis(time);
    		}
    		else
    		{
    			cal.setTimeInMillis( time * 1000 );
    		}
    	}
    	
    	Context appContext = context.getApplicationContext();
    	
    	java.text.DateFormat dateFormat = DateFormat.getDateFormat( appContext );
    	java.text.DateFormat timeFormat = DateFormat.getTimeFormat( appContext );

    	return String.format("%s %s", dateFormat.format(cal.getTime()), timeFormat.format(cal.getTime()) );
	}
	
	/**
	 * Parses a feed file into the channel and reports success. Unlike the other overloads, a parse
	 * error still counts as success when at least one news item was added before it, as counted
	 * through mCount.
	 */
	public static boolean parse( File libPath, RssChannel channel )
	{
		mCount = 0;
		boolean result = true;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            // The listener only counts items; the handler itself fills the channel.
            RssHandler handler = new RssHandler( channel );
            handler.setOnAddNewsListener( new RssHandler.OnAddNewsListener() {
				
				@Override
				public void onAddNews(RssNews news) 
				{
					++mCount;
				}
			});
            reader.setContentHandler( handler );
            FileInputStream fis = new FileInputStream( libPath );
            try
            {
            	reader.parse( new InputSource( fis ));
            }
            finally
            {
            	// The stream is closed even when parsing throws, before the outer catch decides
            	// the result.
            	fis.close();
            }
        }
        catch( Exception e )
        {
        	// A partly broken feed still counts as parsed if any news was read
        	result = mCount != 0;
        }
        return result;
	}
	
    /**
     * Opens the file and hands it to the InputSource overload; errors reach the caller instead of
     * turning into false.
     */
    public static boolean parse( File file, RssChannel channel, RssHandler handler ) throws Exception
    {
        try
        {
        	FileInputStream fis = new FileInputStream( file );
        	try
        	{
        		return parse( new InputSource ( fis ), channel, handler );
        	}
        	finally
        	{
        		fis.close();
        	}
        }
        catch( Exception e )
        {
            throw e;
        }
    }
    
    /**
     * The folder overloads swallow every error, including a missing file, and return false.
     */
    public static boolean parse( File file, RssFolder folder )
    {
    	boolean result = false;
    	
        try
        {
        	FileInputStream fis = new FileInputStream( file );
        	try
        	{
        		result = parse( new InputSource ( fis ), folder, null );
        	}
        	finally
        	{
        		fis.close();
        	}
        }
        catch( Exception e )
        {
            
        }
        return result;
    }

    public static boolean parse( File file, RssFolder folder, RssHandler handler )
    {
    	boolean result = false;
        try
        {
        	FileInputStream fis = new FileInputStream( file );
        	try
        	{
        		result = parse( new InputSource ( fis ), folder, handler );
        	}
        	finally
        	{
        		fis.close();
        	}
        }
        catch( Exception e )
        {
            
        }
        return result;
    }

    public static boolean parse( String xmlDoc, RssChannel channel )
    {
    	return parse( xmlDoc, channel, null );
    }

    /**
     * Wraps the text in a StringReader. Any failure, including a parse error thrown by the core
     * parser, returns false.
     */
    public static boolean parse( String xmlDoc, RssChannel channel, RssHandler handler )
    {
    	boolean result = false;
        try
        {
        	result = parse( new InputSource ( new StringReader( xmlDoc )), channel, handler );
        }
        catch( Exception e )
        {
            
        }
        return result;
    }

    public static boolean parse( String xmlDoc, RssFolder folder )
    {
    	boolean result = false;
        try
        {
        	result = parse(  new InputSource ( new StringReader( xmlDoc )), folder, null );
        }
        catch( Exception e )
        {
            
        }
        return result;
    }

    /**
     * Core channel parser: it either returns true or throws. A null handler is replaced by a new
     * RssHandler bound to the channel, and a supplied handler is used as given.
     */
    public static boolean parse( InputSource source, RssChannel channel, RssHandler handler ) throws Exception
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is on in every SAX parser here, so handlers receive namespace
            // URIs and local names separately.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            if ( handler == null )
            	handler = new RssHandler( channel );
            reader.setContentHandler( handler );
            reader.parse( source );
        }
        catch( Exception e )
        {
            throw e;
        }
        return true;
    }

    /**
     * Folder counterpart of the core parser: it builds its default handler from the folder and
     * reports failure as false instead of throwing.
     */
    public static boolean parse( InputSource source, RssFolder folder, RssHandler handler )
    {
    	boolean result = false;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            if ( handler == null )
            	handler = new RssHandler( folder );

            reader.setContentHandler( handler );
            reader.parse( source );
        	result = true;
        }
        catch( Exception e )
        {
            
        }
        return result;
    }
    
    /**
     * Runs RssTitleHandler over the file and returns its title; any failure returns the empty
     * string set at the start.
     */
    public static String parseTitle( File xmlDoc )
    {
    	String title = "";
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            RssTitleHandler handler = new RssTitleHandler();
            reader.setContentHandler( handler );
            FileInputStream fis = new FileInputStream( xmlDoc );
            try
            {
            	reader.parse( new InputSource( fis ) );
            }
            finally
            {
            	fis.close();
            }
            title = handler.getTitle();
        }
        catch( Exception e )
        {
        }
        return title;
    }
    

    /**
     * Uses the automatic unit choice.
     */
    public static String sizeFormat( long size )
    {
    	return sizeFormat( size, Attribute.ID_FILESIZE_TYPE_AUTO );
    }

    // format: 3101 auto, 3102 KB, 3103 MB, 3104 GB
    public static String sizeFormat( long size, int format )
    {
    	String buffer = "";
    	long i = 0;
    	long j = 0;
    	// Auto picks the largest unit whose whole part is at least 1, falling back to KB: 1536
    	// bytes give KB, while 1048576 bytes give MB.
    	if ( format == Attribute.ID_FILESIZE_TYPE_AUTO )
    	{
    		if ( size / 1073741824L > 0)
    			format = Attribute.ID_FILESIZE_TYPE_GB;
    		else if ( size / 1048576L > 0 )
    			format = Attribute.ID_FILESIZE_TYPE_MB;
    		else
    			format = Attribute.ID_FILESIZE_TYPE_KB;
    	}
    	if ( format == Attribute.ID_FILESIZE_TYPE_KB )
    	{
    		// i is the whole part and j the remainder in truncated thousandths: 1030 bytes give i
    		// = 1 and j = 6 * 1000 / 1024 = 5.
    		i = size / 1024L;
    		j = ( size % 1024L ) * 1000 / 1024L;
    	}
    	else if ( format == Attribute.ID_FILESIZE_TYPE_MB )
    	{
    		i = size / 1048576L;
    		j = ( size % 1048576L ) * 1000 / 1048576L;
    	}
    	else if ( format == Attribute.ID_FILESIZE_TYPE_GB )
    	{
    		i = size / 1073741824L;
    		j = ( size % 1073741824L ) * 1000 / 1073741824L;
    	}
    	
    	String s2 = String.format("%d", j );
    	
    	// Zero-pad the fraction to exactly three digits
    	int length = s2.length() > 3 ? 3: s2.length();
    	s2 = String.format( "0000%s", s2.substring( 0, length ));
    	// For j = 5 the padded text is '00005', and keeping its last three characters gives '005',
    	// so 1030 bytes read as 1.005 and not 1.5.
    	int beginIndex = s2.length() - 3;
    	s2 = s2.substring( beginIndex );

    	String s = String.format("%d.%s", i, s2.substring(0,3) );
    	
    	// The default locale's NumberFormat drops trailing zeros and applies local separators, so
    	// '1.500' shows as 1.5 in an English locale. A format outside the known constants leaves i
    	// and j at 0, which gives '0' with no unit.
    	NumberFormat nf = NumberFormat.getInstance();
    	buffer = nf.format( new BigDecimal( s ));

    	if ( format == Attribute.ID_FILESIZE_TYPE_KB )
    	{
    		buffer += " KB";
    	}
    	else if ( format == Attribute.ID_FILESIZE_TYPE_MB )
    	{
    		buffer += " MB";
    	}
    	else if ( format == Attribute.ID_FILESIZE_TYPE_GB )
    	{
    		buffer += " GB";
    	}

    	return buffer;
    }

    /**
     * Writes one OPML outline element for a checked channel and nothing for an unchecked one; null
     * URLs become empty attributes.
     */
    static private void writeChannelXml( RssChannel channel, XmlSerializer serializer  ) throws Exception
    {
    	if ( !channel.getChecked() )
    		return;

		serializer.startTag( "", "outline" );
		serializer.attribute( "", "type", "rss" );
		serializer.attribute( "", "text", channel.getTitle());
		serializer.attribute( "", "xmlUrl", channel.getXmlURL() == null ? "": channel.getXmlURL());
		serializer.attribute( "", "htmlUrl", channel.getHtmlURL() == null ? "": channel.getHtmlURL());
		serializer.endTag( "", "outline" );
    }    

    /**
     * Writes a folder as a nested outline with a title attribute, then writes each child in order,
     * recursing into subfolders; every child that is not a folder is cast to RssChannel.
     */
    static private void writeFolderXml( RssFolder folder, XmlSerializer serializer  ) throws Exception
    {
    	// An unchecked folder is still written if one of its direct children is checked
    	if ( !folder.getChecked() )
    	{
        	boolean checked = false;
        	for( int i = 0; i < folder.size(); i++ )
        	{
        		RssCommon news = folder.getItem( i );
        		if ( news instanceof RssFolder )
        		{
        			RssFolder tmp = (RssFolder)news;
        			checked = tmp.getChecked();
        			if ( checked )
        				break;
        		}
        		else
        		{
        			RssChannel tmp = (RssChannel)news;
        			checked = tmp.getChecked();
        			if ( checked )
        				break;
        		}
        	}
        	if ( !checked )
      			return;
    	}

		serializer.startTag( "", "outline" );
		serializer.attribute( "", "title", folder.getTitle());

    	// Each child is filtered again by its own checked state, so an unchecked channel is left
    	// out even inside a folder that is written.
    	for( int i = 0; i < folder.size(); i++ )
    	{
    		RssCommon news = folder.getItem( i );
    		if ( news instanceof RssFolder )
    		{
    			writeFolderXml((RssFolder)news, serializer );
    		}
    		else
    		{
    			writeChannelXml((RssChannel)news, serializer );
    		}
    	}
		serializer.endTag( "", "outline" );
    }
    
    /**
     * Serializes the folder's children as an OPML document: the folder title goes into head, and
     * each child goes into body through the writers above. The root folder's own checked state is
     * never consulted.
     */
    static public String writeXml(RssFolder folder) throws Exception
    {
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();

    	serializer.setOutput( writer );
    	serializer.startDocument("UTF-8", true);
    	// Prefixes set before the first start tag are declared on the opml element.
    	serializer.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
    	serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    	
    	serializer.startTag( "", "opml" );

    	serializer.startTag( "", "head" );
    	serializer.startTag( "", "title" );
    	serializer.text( folder.getTitle());
    	serializer.endTag( "", "title" );
    	serializer.endTag( "", "head" );
    	
    	serializer.startTag( "", "body" );
    	
    	for( int i = 0; i < folder.size(); i++ )
    	{
    		RssCommon news = folder.getItem( i );
    		if ( news instanceof RssFolder )
    		{
    			writeFolderXml((RssFolder)news, serializer );
    		}
    		else
    		{
    			writeChannelXml((RssChannel)news, serializer );
    		}
    	}
    	
    	serializer.endTag( "", "body" );
    	serializer.endTag( "", "opml" );
    	serializer.endDocument();
    	
    	return writer.toString();
    }

    
    /**
     * Matches file names that start with the id followed by a dash, which keeps id 1 from matching
     * the files of id 10.
     */
    private static class ImageFileFilter implements FilenameFilter
    {
    	private String mId;
    	public ImageFileFilter( long id )
    	{
    		mId = String.valueOf( id ) + "-";
    	}
    	
		@Override
		public boolean accept(File dir, String filename) 
		{
			return filename.startsWith( mId );
		}
    	
    }
}
