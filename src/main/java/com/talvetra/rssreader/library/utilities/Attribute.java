/*
 * Holds the constant table that the rest of the program shares: identity strings, file and folder
 * names, log tags, string keys, integer IDs, and an icon resource table. The only logic is
 * getLogTag, which joins a group tag and a name with a dot. Values are read directly by other
 * classes; for example, BitmapUtils' overloads without size arguments scale to BITMAP_WIDTH by
 * BITMAP_HEIGHT. Most integer IDs fall into numeric blocks, and many sync IDs have a matching IDS_
 * string.
 */
package com.talvetra.rssreader.library.utilities;

import com.talvetra.rssreader.R;

/**
 * Every field is a static final primitive or String set to a literal, except the two arrays, so
 * Java inlines these values into the classes that use them; after a value changes, every class
 * that reads it must be recompiled, or it keeps the old value.
 */
public class Attribute {
	
	// Application Info
    public static final String USER_AGENT         = "talveTra";
    
    
    /**
     * These two URLs name the same host and differ only in scheme, http and https.
     */
    public static final String TALVETRA_URL          = "http://www.feedreader.example";
    public static final String TALVETRA_URL_S        = "https://www.feedreader.example";
    public static final String TWITTER_URL        = "http://twitter.com";
    /**
     * Both names have no directory part, so the code that opens them decides where they live.
     */
    public static final String TALVETRA_DATA_FILE    = "talvetra.dat";
    public static final String SYNC_FOLDER_NAME   = "talveTraSyncFolder";
        
    /**
     * Both markers are negative and differ from each other, so neither can match a count or index
     * of zero or more.
     */
    public static final int DATA_EMPTY            = -1;
    public static final int DATA_LOADING          = -2;
      
    
    /**
     * BitmapUtils uses these as its default target size, so each overload that takes no width or
     * height gives a 24 by 24 pixel bitmap.
     */
    public static final int BITMAP_HEIGHT         = 24;
    public static final int BITMAP_WIDTH          = 24;
    
    
    /**
     * Android alpha runs from 0 (transparent) to 255 (opaque), so the disabled value of 100 draws
     * a button at about 39 percent opacity (100 / 255).
     */
    public static final int BUTTON_ENABLED_ALPHA     = 255; 
    public static final int BUTTON_DISABLED_ALPHA    = 100; 
    
    //.......   Tags .........................................................
	
    public static final String TAG_TALVETRA          = "talveTra";
    
    /**
     * These are plain group names, and getLogTag joins them with a component name to make the full
     * log tag.
     */
    public static final String TAG_DATEPARSE      = "DATEPARSE";
    public static final String TAG_RSS            = "RSS";
    public static final String TAG_PODCAST        = "PODCAST";
    public static final String TAG_TAG            = "TAG";
    public static final String TAG_PLAYLIST       = "PLAYLIST"; 
    public static final String TAG_WATCH          = "WATCH"; 
    public static final String TAG_LIBRARY        = "LIBRARY";
    public static final String TAG_INFO           = "INFO";
    
    /**
     * The order is RSS, PODCAST, WATCH, PLAYLIST, LIBRARY, the same order as ID_RSS through
     * ID_LIBRARY, so index i matches ID 1001 + i; index 2 gives TAG_WATCH and 1003, which is
     * ID_WATCH.
     */
    public static final String[] MAIN_TAGS        = { TAG_RSS, TAG_PODCAST, TAG_WATCH, TAG_PLAYLIST, TAG_LIBRARY };
    
    /**
     * The result is tag, then a dot, then name: getLogTag(TAG_RSS, "Parser") gives "RSS.Parser".
     * String concatenation turns a null argument into the text "null", so getLogTag(null, "X")
     * gives "null.X" and does not throw.
     */
    public static String getLogTag(String tag, String name) {
    	
    	return tag + "." + name;
    }
    
    public static final String TALVETRA_NULL_LINK              = "talvetraNullLink";
    
    /**
     * Lookups by these keys match exact, case-sensitive strings, so KEY_COUNT ("Count") and
     * KEY_NEWS_COUNT ("news_count") are different keys, and "count" matches neither.
     */
    public static final String KEY_ID                       = "id";
    public static final String KEY_TITLE                    = "title";
    public static final String KEY_COUNT                    = "Count";
    public static final String KEY_ERROR                    = "error";
    public static final String KEY_MESSAGE                  = "message";
    public static final String KEY_RESULT                   = "result";
    public static final String KEY_POSITION                 = "position";
    public static final String KEY_TYPE                     = "type";
    public static final String KEY_NEWS                     = "news";
    public static final String KEY_LENGTH                   = "length";
    public static final String KEY_FOLDER_TITLE             = "folder_title";
    public static final String KEY_FOLDER_ID                = "folder_id";
    public static final String KEY_CONTENT                  = "content";
    public static final String KEY_TEXT                     = "text";
    
    public static final String KEY_ADD                      = "Add";
    public static final String KEY_ADVANCE                  = "Advance";
    
    /**
     * The key's value is spelled the same as the constant name, and because matching is exact,
     * that spelling is part of the key.
     */
    public static final String KEY_CONNECT_NETWOTK          = "ConnectNetwotk";
    public static final String KEY_FAVORITE                 = "Favorite";
    public static final String KEY_COMMEND                  = "Commend";
    /**
     * The value "SaveFinished" does not follow the constant's name, so anything that writes or
     * reads this entry by a literal string must use "SaveFinished".
     */
    public static final String KEY_NEWSTOLIBRARY_FINISHED   = "SaveFinished";
    public static final String KEY_ADD_ALL                  = "AddAll";
    public static final String KEY_MODIFY                   = "Modify";
    public static final String KEY_SHOW_FINISH              = "ShowFinish";
    public static final String KEY_SHOW_NEXT                = "ShowNext";
    public static final String KEY_SYNCABLE                 = "Syncable";
    public static final String KEY_ENTRY                    = "entry";
    public static final String KEY_LINK                     = "link";
    public static final String KEY_HREF                     = "href";        
    /**
     * These two keys store the minor and major parts of a sync version separately, under
     * "SyncMinor" and "SyncMajor".
     */
    public static final String KEY_SYNC_PARSER_MINOR_VER	= "SyncMinor";
    public static final String KEY_SYNC_PARSER_MAJOR_VER	= "SyncMajor";
    public static final String KEY_URL                      = "url";
    public static final String KEY_ITEM                     = "item";
    public static final String KEY_XMLURL                   = "xmlUrl";
    public static final String KEY_DESC                     = "description";
    
    /**
     * Each key below names one list of values, kept apart from the single-item keys such as
     * KEY_CHANNEL_ID and KEY_CHANNEL_TITLE.
     */
    public static final String KEY_CHANNEL_ICON_ID           = "channel_icon_id";
    public static final String KEY_FOLDER_LIST               = "folder_list";
    public static final String KEY_CHANNEL_LIST              = "channel_list";
    public static final String KEY_FOLDER_ID_LIST            = "folder_id_list";
    public static final String KEY_CHANNEL_ID_LIST           = "channel_id_list";    
    public static final String KEY_CHANNEL_TITLE_LIST        = "channel_title_list";
    public static final String KEY_CHANNEL_TOTAL_COUNT_LIST  = "channel_total_count_list";
    public static final String KEY_CHANNEL_READ_COUNT_LIST   = "channel_read_count_list";
        
    public static final String KEY_NEWS_LIST                 = "news_list";
    public static final String KEY_NEWS_ID                   = "news_id";
    public static final String KEY_NEWS_TITLE                = "news_title";
    public static final String KEY_NEWS_COUNT                = "news_count";
    public static final String KEY_NEWS_TYPE                 = "news_type";
    
    public static final String KEY_LASTUPDATETIME            = "lastUpdateTime";
    public static final String KEY_CHANNEL                   = "channel";
    public static final String KEY_CHANNEL_ID                = "channel_id";
    public static final String KEY_CHANNEL_TITLE             = "channel_title";
    public static final String KEY_CHANNEL_TYPE              = "channel_type";
    public static final String KEY_HTMLURL                   = "htmlUrl";
    public static final String KEY_CHANNEL_FAVORITE_LIST     = "channel_favorite_list";
    public static final String KEY_CHANNEL_XMLURL            = "channel_xmlURL";
    
    public static final String KEY_DOC                         = "doc";
    
    
    /**
     * These five IDs run in a row from 1001 to 1005, in the same order as MAIN_TAGS, so
     * MAIN_TAGS[3] (TAG_PLAYLIST) pairs with 1001 + 3 = 1004 (ID_PLAYLIST).
     */
    public static final int ID_RSS                      = 1001;
    public static final int ID_PODCAST                  = 1002;
    public static final int ID_WATCH                    = 1003;
    public static final int ID_PLAYLIST                 = 1004;
    public static final int ID_LIBRARY                  = 1005;
    
    /**
     * These three tag IDs are zero or negative, so they cannot match the 2000-block action IDs
     * that follow.
     */
    public static final int ID_TAG_ALL                  = 0;
    public static final int ID_TAG_LAST_NEWS            = -3;
    public static final int ID_TAG_MY_FAVORITE          = -2;
    /**
     * The tag action IDs use 2001 to 2006, with ID_TAG declared last but holding the lowest value,
     * 2001.
     */
    public static final int ID_TAG_REFRESH              = 2002;
    public static final int ID_TAG_CLEAR_ALL            = 2003;
    public static final int ID_TAG_CLEAR                = 2004;
    public static final int ID_TAG_DELETE               = 2005;
    public static final int ID_TAG_MANAGE               = 2006;
    public static final int ID_TAG                      = 2001;
    /**
     * The channel IDs use 2010 to 2018, each value once, but the declaration order does not follow
     * the values: ID_CHANNEL_ADD_OPML_FILE is 2017 yet comes before 2015 and 2016.
     */
    public static final int ID_CHANNEL_PROPERTIES       = 2010;
    public static final int ID_CHANNEL_ADD              = 2011;
    public static final int ID_CHANNEL_ADD_FEED         = 2012;
    public static final int ID_CHANNEL_ADD_FILE         = 2013;
    public static final int ID_CHANNEL_ADD_OPML_URL     = 2014;
    public static final int ID_CHANNEL_ADD_OPML_FILE    = 2017;
    public static final int ID_CHANNEL_ADD_GOOGLE       = 2015;
    public static final int ID_CHANNEL_ADD_DEFAULT      = 2016;
    public static final int ID_CHANNEL_ADD_GOOGLE_FEED_SEARCH  = 2018;
    
    
    public static final int ID_SORT_TYPE                = 2020;
    public static final int ID_VIEW_CHANNEL             = 2021;
    
    
    /**
     * The watch IDs use 2030 to 2037, and ID_WATCH_RESEARCH (2030) is declared after
     * ID_WATCH_CLEAR_ALL (2031).
     */
    public static final int ID_WATCH_CLEAR_ALL          = 2031;
    public static final int ID_WATCH_RESEARCH           = 2030;
    public static final int ID_WATCH_CLEAR              = 2032;
    public static final int ID_WATCH_REMOVE_ALL         = 2033;
    public static final int ID_WATCH_ADD                = 2034;
    public static final int ID_WATCH_MODIFY             = 2035;
    public static final int ID_WATCH_SEARCH             = 2036;
    public static final int ID_WATCH_REMOVE             = 2037;
    /**
     * This value, 2032, is the same as ID_WATCH_CLEAR, so code comparing an int against these
     * constants cannot tell the two apart, and one switch that lists both as case labels will not
     * compile.
     */
    public static final int ID_PLAYLIST_CLEAR           = 2032;
    public static final int ID_PLAYLIST_ADD             = 2044;
    public static final int ID_PLAYLIST_MODIFY          = 2045;
    public static final int ID_PLAYLIST_REMOVE_ALL      = 2043;
    
    /**
     * The library IDs fall between 2050 and 2057.
     */
    public static final int ID_LIBRARY_DOC_ADD          = 2050;
    public static final int ID_LIBRARY_DOC_PROPERTIES   = 2051;
    public static final int ID_LIBRARY_SAVE_SUCCESS     = 2052;
    public static final int ID_LIBRARY_SAVE_CANCEL      = 2053;
    public static final int ID_LIBRARY_SAVE_FAILURE     = 2054;
    public static final int ID_LIBRARY_DOWNLOAD_FINISHED = 2055;
    public static final int ID_LIBRARY_DOC_REMOVE       = 2057;
    
    /**
     * Several IDs in this group share values: 1021 is ID_LOAD_DATA_START and ID_DOWNLOAD_STATUS,
     * 1022 is ID_LOAD_DATA and ID_ADVANCE, 1023 is ID_LOAD_DATA_FINISHED and ID_SETTING, and 1024
     * is ID_MANAGER_PASSWORD and ID_UPDATESTATUS_FINISHED. Each pair compares equal, so a handler
     * cannot tell its two members apart.
     */
    public static final int ID_MANAGER_PASSWORD         = 1024;
    public static final int ID_LOAD_DATA_START          = 1021;
    public static final int ID_LOAD_DATA                = 1022;
    public static final int ID_LOAD_DATA_FINISHED       = 1023;
    public static final int ID_SETTING                  = 1023;
    public static final int ID_ADVANCE                  = 1022;
    public static final int ID_DOWNLOAD_STATUS          = 1021;
    public static final int ID_UPDATESTATUS_FINISHED    = 1024;
    public static final int ID_ABOUT                    = 1029;
    
    /**
     * The reorganize IDs are 1026, 1028 and 1031, plus ID_DB_REORGANIZE_UPDATE_STATUS at 1027
     * further down; keep them clear of the shared values from 1021 to 1024.
     */
    public static final int ID_DB_REORGANIZE            = 1026;
    public static final int ID_DB_REORGANIZE_FINISHED   = 1028;
    public static final int ID_DB_REORGANIZE_FAILED     = 1031;
    
    public static final int ID_SET_ANIMATION            = 1011;
    public static final int ID_DB_REORGANIZE_UPDATE_STATUS = 1027;
    
    
    /**
     * These IDs, 3003 to 3010, share the 3000 block with the thread IDs (3001, 3002) and the
     * network-service IDs (3007, 3008) further down; none of the values repeat.
     */
    public static final int ID_CLEAR_DATA               = 3006;
    public static final int ID_DELETE_DATA              = 3005;
    public static final int ID_EXIT                     = 3004;
    public static final int ID_PARSE_DATA_FINISHED      = 3003;
    public static final int ID_CHANNEL_REFRESH          = 3009;
    public static final int ID_CANCEL_ALL               = 3010;
    
    
    /**
     * Disconnection is 1500, Wi-Fi is 1501, and every other network kind is 1599.
     */
    public static final int ID_NETWORK_WIFI             = 1501;
    public static final int ID_NETWORK_DISCONNECTION    = 1500;
    public static final int ID_NETWORK_OTHER            = 1599;
    
        
    /**
     * ID_EXPORT_OPML (1025) and ID_TASK_MANAGER (1030) sit in the 1000 block, while the three
     * online IDs use the 7000 block: 7001, 7010 and 7011.
     */
    public static final int ID_TASK_MANAGER             = 1030;
    public static final int ID_TALVETRA_ONLINE             = 7001;
    public static final int ID_ONLINE_IMPORT            = 7011;
    public static final int ID_EXPORT_OPML              = 1025;
    public static final int ID_ONLINE_EXPORT            = 7010;
    
    /**
     * The four file-size units are consecutive, from auto at 3101 to GB at 3104, so each unit from
     * KB on is one more than the one before; for example, ID_FILESIZE_TYPE_KB + 1 gives 3103,
     * ID_FILESIZE_TYPE_MB.
     */
    public static final int ID_FILESIZE_TYPE_AUTO       = 3101;
    public static final int ID_FILESIZE_TYPE_KB         = 3102;
    public static final int ID_FILESIZE_TYPE_MB         = 3103;
    public static final int ID_FILESIZE_TYPE_GB         = 3104;
    
    /**
     * The refresh-finished ID is 3001 and the load-finished ID is 3002, even though the load
     * constant is declared first.
     */
    public static final int NEWS_LOAD_THREAD_FINISHED   = 3002; 
    public static final int NEWS_REFRESH_THREAD_FINISHED= 3001;  
    public static final int ID_NETWORK_TWITTER          = 3007;
    public static final int ID_NETWORK_FACEBOOK         = 3008;
    
    /**
     * The sync IDs cover 3011 to 3026 with no gaps (3013 and 3014 are declared in reverse order),
     * while ID_FINISHED at 3999 sits outside that run.
     */
    public static final int ID_SYNC_START              = 3011;
    public static final int ID_FINISHED                         = 3999;
    
    public static final int ID_SYNC_END                 = 3012;
    public static final int ID_SYNC_DATA                = 3014;
    public static final int ID_SYNC_CHECK               = 3013;
    public static final int ID_SYNC_DATA_INFO           = 3015;
    public static final int ID_SYNC_UPDATE              = 3016;
    public static final int ID_SYNC_UPDATE_INFO         = 3017;
    
    public static final int ID_SYNC_FILE                = 3018;
    public static final int ID_SYNC_NOTIFY              = 3019;
    
    public static final int ID_SYNC_PROGRESS            = 3020;
    
    public static final int ID_SYNC_VER_CHECK           = 3021;
    public static final int ID_SYNC_RUN_TALVETRA           = 3022;
    public static final int ID_SYNC_CLOSE_TALVETRA         = 3023;
    
    public static final int ID_SYNC_WAIT_START          = 3024;
    public static final int ID_SYNC_CHECK_OVERTIME      = 3025;
    public static final int ID_SYNC_CHECK_INSTALL       = 3026;
    
        

    /**
     * These are string identifiers, not ints, so they are compared by text; IDS_EXIT's value
     * "Exit_talveTra" differs from the constant's name.
     */
    public static final String IDS_SORT_TYPE            = "SortType";
    public static final String IDS_EXIT                 = "Exit_talveTra";
    public static final String IDS_NOTIFY_DATASET_CHANGED = "NotifyDataSetChanged";
    public static final String IDS_LOAD_DATA_FINISHED   = "LoadDataFinished";
    public static final String IDS_USE_TAB_CHANGE       = "UseTabChange";
    public static final String IDS_TAB_CHANGE           = "TabChange";
    public static final String IDS_UPDATE_DATA          = "UpdateData";
    public static final String IDS_SET_TAB_DIRTY        = "SetTabDirty";
    public static final String IDS_SHOW_FUNCTION_BAR    = "ShowFunctionBar";
    public static final String IDS_DISPLAY_STYLE_CHANGE = "DisplayStyleChange";
    
    /**
     * These task tags contain spaces, so they are display or grouping strings rather than
     * key-style identifiers.
     */
    public static final String TAG_TASK_CHANNEL_REFRESH     = "CHANNEL REFRESH";
    public static final String TAG_TASK_LIBRARY_SAVE        = "LIBRARY SAVEs";
    public static final String TAG_TASK_DL                  = "DOWNLOAD";
    public static final String TAG_ESOIB_TITLE              = "talveTra Mobile";

    
    /**
     * Most of these strings match an ID_SYNC_ int (IDS_SYNC_START with ID_SYNC_START, 3011).
     * CANCEL, SETUP, REJECT, REQUEST and EXTERNAL_MEMORY_REMOVE have no int counterpart, and
     * ID_SYNC_UPDATE_INFO has no string counterpart, so the two sets cannot be mapped one to one.
     */
    public static final String IDS_SYNC_CANCEL              = "SyncCancel";
    public static final String IDS_SYNC_SETUP               = "SyncSetup";
    public static final String IDS_SYNC_REJECT              = "SyncReject";
    public static final String IDS_SYNC_CHECK_OVERTIME      = "SyncCheckOverTime";
    public static final String IDS_SYNC_CHECK_INSTALL       = "SyncCheckInstall";
    public static final String IDS_SYNC_START               = "SyncStart";
    public static final String IDS_SYNC_END                 = "SyncEnd";
    public static final String IDS_SYNC_DATA                = "SyncData";
    public static final String IDS_SYNC_CHECK               = "SyncCheck";
    /**
     * This value uses an underscore, "Sync_Request", unlike the other sync strings, and exact
     * matching makes that underscore part of the identifier.
     */
    public static final String IDS_SYNC_REQUEST             = "Sync_Request";
    public static final String IDS_SYNC_FILE                = "SyncFile";
    public static final String IDS_SYNC_DATA_INFO           = "SyncDataInfo";
    public static final String IDS_SYNC_NOTIFY              = "SyncNotify";
    public static final String IDS_SYNC_UPDATE              = "SyncUpdate";
    public static final String IDS_SYNC_EXTERNAL_MEMORY_REMOVE = "SyncExternalRemove";
    public static final String IDS_SYNC_PROGRESS            = "SyncProgress";
    public static final String IDS_SYNC_VER_CHECK           = "SyncVerCheck";
    public static final String IDS_SYNC_RUN_TALVETRA           = "SyncRun_talveTra";  
    public static final String IDS_SYNC_CLOSE_TALVETRA         = "SyncClose_talveTra";
    public static final String IDS_SYNC_WAIT_START          = "SyncWaitStart";

    
    public static final String KEY_NEWS_INDEX               = "news_index";
    
    /**
     * Each of these keys names one kind of change as a string.
     */
    public static final String KEY_CHANGE_DISPLAY_STYLE     = "ChangeDisplayStyle";
    public static final String KEY_CHANGE_USE_TAB           = "ChangeUseTab";
    public static final String KEY_CHANGE_USE_CHANNEL_IMAGE = "ChangeUseChannelImage";
    public static final String KEY_CHANGE_LIST_FONT_SIZE    = "ChangeListFontSize";
    public static final String KEY_MODIFY_TAG               = "ModifyTag";
    public static final String KEY_MODIFY_WATCH             = "ModifyWatch";
    public static final String KEY_MODIFY_CHANNEL           = "ModifyChannel";
    
    public static final String KEY_MODIFY_CURRENT_TAG       = "ModifyCurrentTag";
        
    /**
     * The table holds 13 boxed drawable resource IDs: index 0 is channel_pl_icon, and each index n
     * from 1 to 12 is simple_list_media_na, so index 5 gives simple_list_media_5a. Any index
     * outside 0 to 12 throws ArrayIndexOutOfBoundsException.
     */
    public static final Integer[] PLAYLIST_ICONS = new Integer []
                                                   {
                                                        R.drawable.channel_pl_icon              , R.drawable.simple_list_media_1a,  R.drawable.simple_list_media_2a,  R.drawable.simple_list_media_3a,
                                                        R.drawable.simple_list_media_4a          , R.drawable.simple_list_media_5a,  R.drawable.simple_list_media_6a,  R.drawable.simple_list_media_7a,
                                                        R.drawable.simple_list_media_8a          , R.drawable.simple_list_media_9a,  R.drawable.simple_list_media_10a, R.drawable.simple_list_media_11a,
                                                        R.drawable.simple_list_media_12a
                                                   };
	
}
