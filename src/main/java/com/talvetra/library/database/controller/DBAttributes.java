/*
 * Defines the integer task codes that the database agent dispatches on. Codes are grouped by base
 * offsets: tag 0x10000, channel 0x20000, item 0x30000, independent 0x40000, batch 0x50000, auth
 * 0x60000 and agent 0x70000, with a few codes below 0x10000. DBAgent.dBAccess compares each code
 * against the batch, auth and agent bases. A new code's range therefore decides whether it runs
 * singly, in a transaction, against the auth store, or as a lifecycle step.
 */
package com.talvetra.library.database.controller;

public class DBAttributes {
	/**
	 * Inner class used only as a holder for compile-time constants, which DBAgent brings in by
	 * static import.
	 */
	public class DBAccessOperation {
		public static final int DB_DEFAULT_ACCESS_TYPE = 0;
		
		/**
		 * The small codes 2, 3, 4 and 6, together with DB_LOAD_CHANNELS (1) and DB_LOAD_TAGS (5),
		 * sit below every group base and are routed as single access.
		 */
		public static final int DB_TOTAL_CHANNEL_COUNT = DB_DEFAULT_ACCESS_TYPE + 2;
		public static final int DB_TOTAL_ITEM_COUNT = DB_DEFAULT_ACCESS_TYPE + 3;
		public static final int DB_TOTAL_ITEM_PRELOAD_COUNT = DB_DEFAULT_ACCESS_TYPE + 4;
		public static final int DB_TOTAL_TAG_COUNT = DB_DEFAULT_ACCESS_TYPE + 6;
		
		public static final int DB_DEFAULT_CHANNEL_ACCESS_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x20000;
		/**
		 * Built on the access base, not the channel base, so its value is 1, not 0x20001.
		 */
		public static final int DB_LOAD_CHANNELS = DB_DEFAULT_ACCESS_TYPE + 1;
		public static final int DB_INSERT_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 1;
		public static final int DB_UPDATE_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 2;
		public static final int DB_CHANNEL_ITEMS_COUNT = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 6;
		public static final int DB_CHANNEL_READITEMS_COUNT = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 7;
		public static final int DB_DELETE_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 3; 
		public static final int DB_LOAD_ITEMS = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 4;
		public static final int DB_DELETE_ALLITEMS = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 5;
		public static final int DB_CLEAN_PODITEMS = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 9;

		public static final int DB_DEFAULT_TAG_ACCESS_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x10000;
		/**
		 * Written as literals rather than base plus offset, so changing the tag base does not move
		 * these codes.
		 */
		public static final int DB_INSERT_TAG = 0x10001;
		public static final int DB_UPDATE_TAG = 0x10002;
		public static final int DB_DELETE_TAG = 0x10003;
		public static final int DB_DELETE_ALLCHANNELS = 0x10005;
		public static final int DB_LOAD_TAG_CHANNELS = 0x10004;
		public static final int DB_LOAD_TAGS = DB_DEFAULT_ACCESS_TYPE + 5;
		public static final int DB_INSERT_MAPPING_FOLDER = 0x10008;
		public static final int DB_CLEAR_MAPPING_TAG = 0x10006;
		public static final int DB_SEARCH_TAG = 0x10009;
		public static final int DB_LOAD_MAPPING_TAG = 0x10007;
		
		/**
		 * Item codes, including the ebook codes up to 0x3000F and beyond to 0x30015, stay below
		 * the batch base and therefore use single access.
		 */
		public static final int DB_DEFAULT_ITEM_ACCESS_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x30000;
		public static final int DB_INSERT_ITEM = 0x30001;
		public static final int DB_UPDATE_ITEM = 0x30002;
		public static final int DB_DELETE_ITEM = 0x30003;
		public static final int DB_LOAD_PRELOAD_CONTENT = 0x30004;
		public static final int DB_UPDATE_PRELOAD_CONTENT = 0x30005;
		public static final int DB_NEED_ITEM_FILE_COUNT = 0x30006;
		public static final int DB_LOAD_SINGLE_ITEM = 0x30007;
		public static final int DB_QUERY_CHANNEL_BY_EN_LINK = 0x30008;
		
		public static final int DB_EBOOK_FILE_EXISTS = 0x30009;
		public static final int DB_EBOOK_UPDATE_STATUS = 0x3000A;
		public static final int DB_EBOOK_LOAD_BOOKMARK = 0x3000B;
		public static final int DB_EBOOK_UPDATE_BOOKMARK = 0x3000D;
		public static final int DB_EBOOK_ADD_BOOKMARK = 0x3000C;
		public static final int DB_EBOOK_DELETE_BOOKMARK = 0x3000E;
		public static final int DB_EBOOK_ADD_EPUB = 0x3000F;
		public static final int DB_EBOOK_DELETE_EPUB = 0x30011;
		public static final int DB_EBOOK_LOAD_EPUB = 0x30010;
		public static final int DB_EBOOK_ADD_PDB = 0x30012;
		public static final int DB_EBOOK_DELETE_PDB = 0x30014;
		public static final int DB_EBOOK_LOAD_PDB = 0x30013;
		public static final int DB_EBOOK_UPDATE_PDB_ENCODING = 0x30015;
		
		/**
		 * Although they form a separate group, the codes 0x40001 to 0x40003 are below 0x50000, so
		 * dBAccess sends them to singleDBAccess.
		 */
		public static final int DB_DEFAULT_INDEPENDENT_DB_OPERATION_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x40000;
		public static final int DB_LOAD_AUTH_DATA = DB_DEFAULT_INDEPENDENT_DB_OPERATION_TYPE + 1;
		public static final int DB_INSERT_UPDATE_AUTH_DATA = DB_DEFAULT_INDEPENDENT_DB_OPERATION_TYPE + 2;
		public static final int DB_DELETE_AUTH_DATA = DB_DEFAULT_INDEPENDENT_DB_OPERATION_TYPE + 3;
		
		/**
		 * Lower bound of the batch range: codes from here up to the auth base go to batchDBAccess,
		 * which wraps the dispatcher call in begin, commit and rollback.
		 */
		public static final int DB_DEFAULT_BATCH_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x50000;
		
		/**
		 * Sub-bases split the batch range: tag at 0x51000, channel at 0x52000 and item at 0x53000.
		 */
		public static final int DB_DEFAULT_CHANNEL_BATCH_TYPE = DB_DEFAULT_BATCH_TYPE + 0x2000;
		public static final int DB_BATCH_CLEAR_CHANNEL_ITEMS = 0x51001;
		public static final int DB_BATCH_DELETE_CHANNELS = 0x51002;
		public static final int DB_BATCH_INSERT_CHANNELS = 0x51003;
		
		public static final int DB_DEFAULT_TAG_BATCH_TYPE = DB_DEFAULT_BATCH_TYPE + 0x1000;
		
		public static final int DB_DEFAULT_ITEM_BATCH_TYPE = DB_DEFAULT_BATCH_TYPE + 0x3000;
		/**
		 * 0x53000 + 1 = 0x53001, which is not below 0x50000 and not above 0x60000, so it is
		 * handled as a batch.
		 */
		public static final int DB_BATCH_INSERT_ITEMS = DB_DEFAULT_ITEM_BATCH_TYPE + 1;
		public static final int DB_BATCH_INSERT_UPDATE_ITEMS = DB_DEFAULT_ITEM_BATCH_TYPE + 2;
		public static final int DB_BATCH_UPDATE_ITEMS_FAST = DB_DEFAULT_ITEM_BATCH_TYPE + 3;
		public static final int DB_BATCH_CLEAN_ITEMS = DB_DEFAULT_ITEM_BATCH_TYPE + 4;
		
		/**
		 * Defined after the batch group but built on the channel base: the offsets 16 to 21 give
		 * 0x20010 to 0x20015, so these are single-access codes.
		 */
		public static final int DB_CLEAR_MAPPING_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 17;
		public static final int DB_LOAD_MAPPING_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 18;
		public static final int DB_INSERT_MAPPING_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 19;
		public static final int DB_LOAD_SINGLE_CHANNEL = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 16;
		public static final int DB_QUERY_AND_UPDATE_ITEM_COUNT = DB_DEFAULT_CHANNEL_ACCESS_TYPE + 21;
		public static final int DB_QUERY_CHANNEL_BY_XMLURL =  DB_DEFAULT_CHANNEL_ACCESS_TYPE + 20;
		
		/**
		 * Auth codes 0x60001 to 0x60005 lie strictly between the auth and agent bases, which is
		 * the test that sends them to authDBAccess.
		 */
		public static final int DB_DEFAULT_AUTH_OPERATION_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x60000;
		public static final int DB_AUTH_LOAD_ALL = DB_DEFAULT_AUTH_OPERATION_TYPE + 1;
		public static final int DB_AUTH_LOAD_SINGLE = DB_DEFAULT_AUTH_OPERATION_TYPE + 2;
		public static final int DB_AUTH_ADD_SINGLE = DB_DEFAULT_AUTH_OPERATION_TYPE + 3;
		public static final int DB_AUTH_DELETE_SINGLE = DB_DEFAULT_AUTH_OPERATION_TYPE + 4;
		public static final int DB_AUTH_UPDATE_SINGLE = DB_DEFAULT_AUTH_OPERATION_TYPE + 5;
		
		/**
		 * Codes above this base go to agentDBOperation; INITIAL_DB through REORGANIZE_DB are
		 * 0x70001 to 0x70004, and the base value itself is not used as a task code.
		 */
		public static final int DB_DEFAULT_AGENT_OPERATION_TYPE = DB_DEFAULT_ACCESS_TYPE + 0x70000;
		public static final int INITIAL_DB = DB_DEFAULT_AGENT_OPERATION_TYPE + 1;
		public static final int UPGRADE_DB = DB_DEFAULT_AGENT_OPERATION_TYPE + 2;
		public static final int RELEASE_DB = DB_DEFAULT_AGENT_OPERATION_TYPE + 3;
		public static final int REORGANIZE_DB = DB_DEFAULT_AGENT_OPERATION_TYPE + 4;
	}
}
