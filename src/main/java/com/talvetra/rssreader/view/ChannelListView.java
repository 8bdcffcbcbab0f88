/*
 * A ListView that shows the channels, or documents, of one folder as checkable rows, backed by an
 * inner BaseAdapter that holds RssChannel objects. initPrepareRemoveList sets the type, builds a
 * multi-choice adapter, has the service read the folder, and keeps only channels mapped to exactly
 * one matching folder; it then attaches the adapter and registers the view as its own click
 * listener. Clicks store check state on the adapter's RssChannel items, and in multi-choice mode a
 * listener hears each change. An empty list is one placeholder row with id -1, which click
 * handling and check-all skip and insertion replaces.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.adapter.FolderViewHolder;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;

/**
 * 
 * rss 阅读器，频道列表显示
 */
public class ChannelListView extends ListView implements
		AdapterView.OnItemClickListener {
	private CheckableChannelAdapter mAdapter;
	/**
	 * Compared only with RFA_SINGLE_CHOICE in onItemClick; any other value, including the default
	 * 0, takes the toggle branch.
	 */
	private int mChoiceType;// mode 操作类型（单选或多选类型）
	private int mType;// 频道类型
	/**
	 * -1 means no row is selected; single-choice clicks store the clicked row here and
	 * resetCheckedLocation puts -1 back.
	 */
	private int mCheckedLocation = -1;// 已检查过定位
	private ArrayList<Integer> allChannels = null;
	private OnItemCheckedChangeListener onItemCheckedChangeListener = null;
	public interface OnItemCheckedChangeListener {
		/**
		 * checked is the clicked row's state after the toggle; allChecked is true when the
		 * adapter's checked count equals its total count.
		 */
		void OnItemCheckedChange(int position, long id,boolean checked, boolean allChecked);
	}
	/**
	 * Only the XML-inflation constructor exists, and it sets nothing up: mAdapter stays null, and
	 * so does getAdapter(), until initPrepareRemoveList runs.
	 */
	public ChannelListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads the folder's channels in the sort order registered for mType, loads them into the
	 * adapter, then filters them by folder mapping.
	 */
	private void loadDataPrepareRemoveList(final int folderId) {
		Service service = ServiceAgent.getInstance().takeService(mType);
		RssFolder folder = new RssFolder();
		folder.setId(folderId);
		service.readChannelsAction(folder, RegData.getInstance()
				.getChannelSortType(mType), null, false);
		mAdapter.load(folder);
		// Walks backwards so removing a row does not shift the rows still to be checked. A row
		// survives only if its mapping holds exactly one folder, and, when its parent id is at
		// least 1, that folder is the parent: with parent 3, [3] stays, while [5] and [3, 5] are
		// removed.
		for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
			RssChannel channel = (RssChannel) mAdapter.getItem(i);
			ArrayList<Integer> folderIds = new ArrayList<Integer>();
			service.loadTagMapping(folderIds, channel);
			if(folderIds == null)
				mAdapter.remove(i);
			else if (folderIds.size() != 1)// 如果此频道不是恰好属于一个文件夹
				mAdapter.remove(i);// 删除此频道项
			else if (folderIds.size() == 1 && channel.getParentId() >= 1 && !folderIds.contains(channel.getParentId())) {
				// 如果已经有其它文件夹ID，则删除此频道项
				mAdapter.remove(i);
			}
		}
	}

	/**
	 * 
	 * @see android.widget.AbsListView#getAdapter()
	 */
	@Override
	public CheckableChannelAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 获取已检查过之位置
	 * 
	 * @return 点击之位置
	 */
	public int getCheckedPosition() {
		return mCheckedLocation;
	}

	/**
	 * 初始准备删除列表
	 * 
	 * @param type
	 *            频道类型
	 * @param parentId
	 *            文件夹ID
	 */
	public void initPrepareRemoveList(final int type, final int parentId) {
		// mType must be set before the adapter is built, since the adapter picks its icon from the
		// type and the loader asks the service for that type; the data is loaded before setAdapter
		// so the list first draws filled rows.
		mType = type;
		mAdapter = new ChannelListView.CheckableChannelAdapter(getContext(),
				mType, CheckableChannelAdapter.RFA_MULTI_CHOICE);
		loadDataPrepareRemoveList(parentId);
		setAdapter(mAdapter);
		this.setOnItemClickListener(this);
	}


	/**
	 * 单击频道列表项，依选择类型设置选定状态
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// 单选类型判断
		if (mChoiceType == CheckableChannelAdapter.RFA_SINGLE_CHOICE) {
			// Clicking the already selected row does nothing, so in single-choice mode a row
			// cannot be unchecked by clicking it again.
			if (mCheckedLocation != position) {// 如果上次用户未点击相同的位置
				if (mCheckedLocation != -1) {
					// 如果用户之前单击过该Item,则设置为未选
					mAdapter.setCheckedByPosition(mCheckedLocation, false);
				}
				// The placeholder row has id -1, so clicking it leaves both the selection and
				// mCheckedLocation unchanged.
				if(mAdapter.getItemId(position) != -1){
					// 重新记录用户点击的位置
					mCheckedLocation = position;
					// 设置项目状态为选定
					mAdapter.setCheckedByPosition(position, true);
					// 刷新界面
					mAdapter.notifyDataSetChanged();
				}
			}
		} else if (mAdapter.getItemId(position) != -1) {
			// In multi-choice each click on a data row toggles it. The listener gets the new state and
			// whether every row in the adapter is now checked.
			mAdapter.setCheckedByPosition(position);
			// The toggle only changes the item, so the list is refreshed here before the listener
			// is told.
			mAdapter.notifyDataSetChanged();
			if (null != onItemCheckedChangeListener) {
				// Example: 3 rows with all 3 checked gives true; unchecking one gives 2 != 3, so
				// false.
				boolean blAllChecked = mAdapter.getCheckdCount() == mAdapter.getCount();
				onItemCheckedChangeListener.OnItemCheckedChange(position, id,mAdapter.getChecked(position), blAllChecked);
			}
		}
	}



	/**
	 * 重置检查位置
	 */
	public void resetCheckedLocation() {
		// Only forgets the position; the row that was selected keeps its checked flag.
		mCheckedLocation = -1;
	}

	/**
	 * 选中更改事件侦听器 设置
	 * @param onItemCheckedChangeListener
	 */
	public void setOnItemCheckedChangeListener( OnItemCheckedChangeListener onItemCheckedChangeListener) {
		this.onItemCheckedChangeListener = onItemCheckedChangeListener;
	}

	/**
	 * 自定义RSS阅读器对应的频道适配器，用于处理复选框
	 * 
	 */
	public class CheckableChannelAdapter extends BaseAdapter {
		/**
		 * The mode picks the row layout in getView and the click branch in onItemClick.
		 */
		public static final int RFA_SINGLE_CHOICE = 1;//单选
		public static final int RFA_MULTI_CHOICE = 2;//多选
		/**
		 * Fixed by the constructor; it is read again on every getView call.
		 */
		private int mMode;
		private ArrayList<RssCommon> mItems; // 记录频道列表
		private LayoutInflater mInflater; // 操作显示
		private Context mContext; // 上下文
		/**
		 * The numeric type selects the icon in getIcon and getView and the column names and icon
		 * handling in load.
		 */
		private int mType;// 频道类型
		/**
		 * Scaled once in init; shared by every row of types 8, 16 and 32 and by the placeholder
		 * row.
		 */
		private Bitmap mIconTag;
		/**
		 * Count of real rows; it is 0 while only the placeholder is shown, even though getCount
		 * then returns 1.
		 */
		private int mRecCount;
		/**
		 * When false, setAllChecked does nothing at all.
		 */
		private boolean mEnabledAllChecked = true;

		/**
		 * 构造函数 初始化
		 * 
		 * @param context
		 *            上下文
		 * @param type
		 *            频道类型
		 */
		public CheckableChannelAdapter(Context context, int type) {
			// Without a mode argument the adapter is single-choice.
			mContext = context;
			mType = type;
			mMode = RFA_SINGLE_CHOICE;
			init();
		}
		
		public CheckableChannelAdapter(Context context, int type, int mode) {
			mContext = context;
			mType = type;
			mMode = mode;
			init();
		}
		
		/**
		 * The placeholder is an RssChannel with id -1; getView draws it as a no-data message row
		 * and getItemId returns -1 for it.
		 */
		private void addNoDataItem() {
			RssChannel channel = new RssChannel();
			channel.setId(-1);
			mItems.add(channel);
			mRecCount = 0;
 		}
		
		/**
		 * Decodes the drawable that matches the type and scales it to RegData's small list icon
		 * size; each pair of cases shares one drawable, and an unlisted type returns null.
		 */
		private Bitmap getIcon(int type){
			Bitmap bitmapIcon = null;
			Rect rectSmallListViewIconSize = RegData.getInstance().getSmallListViewIconSize(mContext);
			switch(type){
			case 8:
			case 520:
				bitmapIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.channel_rss_icon),rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
				break;
			case 16:
			case 528:
				bitmapIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.channel_pod_icon),rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
				break;
			case 32:
			case 544:
				bitmapIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.channel_watch_icon),rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
				break;
			case 64:
			case 576:
				bitmapIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.channel_pl_icon),rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
				break;
			case 128:
			case 640:
				bitmapIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.channel_lib_icon),rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
				break;
			}
			return bitmapIcon;
		}
		
		/**
		 * Must run after mType and mContext are assigned, because the icon depends on both.
		 */
		private void init(){
			mItems = new ArrayList<RssCommon>();
			mInflater = LayoutInflater.from(mContext);
			mIconTag = getIcon(mType);
		}

		/**
		 * 重置清除列表
		 */
		public void clear() {
			// Leaves exactly one placeholder row, so getCount becomes 1 and getRecCount 0.
			mItems.clear();
			addNoDataItem();
		}

		/**
		 * 获取选择的项目
		 * 
		 * @return 包含选择的RssCommon项的列表中的计数
		 */
		public int getCheckdCount() {
			// Scans every item, the placeholder included, and casts each to RssChannel.
			int rc = 0;
			for (int i = 0; i < mItems.size(); i++) {
				RssChannel item = (RssChannel) mItems.get(i);
				if (item.getChecked())
					rc++;
			}
			return rc;
		}

		public boolean getChecked(int position) {
			RssChannel item = (RssChannel) mItems.get(position);
			return item.getChecked();
		}

		/**
		 * 获取选中的项目列表
		 * 
		 * @return 包含选择的RssCommon项的列表
		 */
		public ArrayList<Integer> getCheckedIdArrayList() {
			// Ids are returned in list order.
			ArrayList<Integer> checkedIdArrayList = new ArrayList<Integer>();
			for (int i = 0; i < mItems.size(); i++) {
				RssChannel item = (RssChannel) mItems.get(i);
				if (item.getChecked())
					checkedIdArrayList.add(item.getId());
			}
			return checkedIdArrayList;
		}

		/**
		 * 返回当前列表中的项数。
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * 根据Position信息，返回该位置关联的数据项。
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// An out-of-range position returns null instead of throwing; getItemId below has no
			// such guard.
			Object item = null;
			try {
				item = mItems.get(position);
			} catch (Exception e) {

			}
			return item;
		}

		/**
		 * Linear search returning the first item whose id matches, or null when none does.
		 */
		public Object getItemById(int id) {
			Object item = null;
			for (int i = 0; i < mItems.size(); i++) {
				item = (RssCommon) mItems.get(i);
				if (((RssCommon) item).getId() == id) {
					break;
				} else
					item = null;
			}
			return item;
		}

		/**
		 * 根据Position信息，返回位置与item唯一关联的ID。
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// Returns -1 for the placeholder, which onItemClick uses to ignore clicks on it.
			return ((RssCommon) mItems.get(position)).getId();
		}

		/**
		 * 获取接口模式
		 */
		public int getMode() {
			return mMode;
		}

		/**
		 * 获取文件夹内的频道记录计数
		 */
		public int getRecCount() {
			return mRecCount;
		}

		/**
		 * 获取列表的某项视图
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 从列表内获取频道
			RssChannel channel = (RssChannel) mItems.get(position);
			View v; // Item视图

			// Data rows reuse convertView only when it carries a FolderViewHolder tag; placeholder
			// rows are inflated without a tag, so they are never recycled as data rows.
			if (channel.getId() != -1) { // 有数据
				FolderViewHolder list = null; // 文件夹列表

				// 如果该位置无缓存，或是已缓存Item不对，则重新进行初始化;否则，则雇佣缓存Item.
				if (convertView == null || (convertView != null && convertView.getTag() == null)) {
					// 根据不同模式显示不同布局
					if (mMode == CheckableChannelAdapter.RFA_SINGLE_CHOICE) { // 单选
						v = mInflater.inflate(R.layout.folder_list_item_single,null);
					} else { // 多选
						v = mInflater.inflate(R.layout.folder_list_item_multi,null);
					}
					// 初始化文件夹数据
					list = new FolderViewHolder();
					// Looked up once per inflated view and kept in the holder, so recycled views
					// skip findViewById.
					list.icon = (ImageView) v.findViewById(R.id.icon); // 图标
					list.checkedTextView = (CheckedTextView) v
							.findViewById(R.id.title); // 标题
					v.setTag(list);
				} else {
					// 获取缓存内视图
					v = convertView;
					list = (FolderViewHolder) v.getTag();
				}
				// The holder keeps a reference to the channel currently bound to this view.
				list.common = channel;
				// 设置标题信息
				list.checkedTextView.setText(channel.getTitle());
				// 设置CheckedTextView复选框状态
				list.checkedTextView.setChecked(channel.getChecked()); 
				// Types 8, 16 and 32 use the shared icon, while 64 and 128 decode a per-row
				// drawable from the channel's icon id.
				switch (mType) {
				case 8:
				case 16:
				case 32:
					list.icon.setImageBitmap(mIconTag);
					break;
				case 64:
				case 128:
					int rid = channel.getIconid();
					Rect rectSmallListViewIconSize = RegData.getInstance().getSmallListViewIconSize(mContext);
					// 播放列表的图标ID为PLAYLIST_ICONS的索引
					if(mType == 64){
						rid = Attribute.PLAYLIST_ICONS[rid];
					}
					// Decoded and scaled again every time the row is bound.
					Bitmap bitmap = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),rid),rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
					list.icon.setImageBitmap(bitmap);
				}
			} else { // 无动态数据，显示提示信息
				// The message row is built fresh each time and returned directly, without a
				// holder.
				v = mInflater.inflate(R.layout.simple_list_item_1, null);
				TextView text = (TextView) v.findViewById(android.R.id.text1); // 文字设置
				text.setText(mContext.getString(R.string.IDS_TAG_NO_DATA));
				ImageView icon = (ImageView) v.findViewById(android.R.id.icon); // 图标设置
				icon.setImageBitmap(mIconTag);
				return v;
			}

			return v;
		}

		/**
		 * 插入数据项
		 * 
		 * @param position
		 *            插入点位置
		 * @param id
		 *            数据项Id
		 * @param title
		 *            数据项标题
		 */
		public void insertItem(int position, int id, String title) {
			// Drops the placeholder before inserting, so the new row does not appear beside the
			// no-data message.
			if (mItems.size() == 1
					&& ((RssChannel) mItems.get(0)).getId() == -1)
				// 如果无数据，删除其它项
				mItems.remove(0);

			// 创建频道RSS插入
			try {
				RssChannel channel = new RssChannel();
				channel.setId(id);
				channel.setTitle(title);
				// A negative position appends; a position beyond the list size throws inside the
				// try, leaving the list and mRecCount unchanged, e.g. insertItem(5, ...) on 2 rows
				// adds nothing.
				if (position >= 0)
					mItems.add(position, channel);
				else
					mItems.add(channel);
				mRecCount = mItems.size();
			} catch (Exception ex) {
			}
		}

		/**
		 * 频道或文档记录集合载入。
		 * 
		 * @param rs
		 */
		public void load(Cursor rs) {
			// Column names depend on the type: type 128 reads the doc_ columns, every other type
			// the channel_ columns.
			mItems.clear();
			String key_title = null;
			String key_id = null;
			String key_parent_id = null;
			// A null or empty cursor yields only the placeholder row.
			if (null != rs && rs.getCount() > 0) {
				rs.moveToFirst();
				while (rs.isAfterLast() == false) {
					if (mType == 128) {// 如果为文档信息
						key_title = "doc_title";
						key_id = "doc_id";
						key_parent_id = "doc_folderid";
					} else {// 其它类型信息
						key_title = "channel_title";
						key_id = "channel_id";
						key_parent_id = "channel_parentid";
					}
					RssChannel item = new RssChannel();
					item.setId(rs.getInt(rs.getColumnIndex(key_id)));
					item.setTitle(rs.getString(rs.getColumnIndex(key_title)));
					item.setParentId(rs.getInt(rs
							.getColumnIndex(key_parent_id)));
					// Two independent checks: type 64 reads the stored icon index, and type 128
					// maps the file extension case-insensitively, e.g. "PDF" to lib_item_pdf, with
					// any unlisted extension getting lib_item_default.
					if (mType == 64) {// 类型为播放列表，则进行图标ID处理
						item.setIconid(rs.getInt(rs
								.getColumnIndex("channel_iconid")));
					}if (mType == 128) {// 类型为文档，进行文档图标识别处理
						String fileType = rs
								.getString(rs
										.getColumnIndex("doc_Filetype"));
						if (fileType.equalsIgnoreCase("html") || fileType.equalsIgnoreCase("htm")) {
							item.setIconid(R.drawable.lib_item_html);
						} else if (fileType.equalsIgnoreCase("doc")
								|| fileType.equalsIgnoreCase("docx")) {
							item.setIconid(R.drawable.lib_item_doc);
						} else if (fileType.equalsIgnoreCase("xls")
								|| fileType.equalsIgnoreCase("xlsx")) {
							item.setIconid(R.drawable.lib_item_xls);
						} else if (fileType.equalsIgnoreCase("ppt")
								|| fileType.equalsIgnoreCase("pptx")) {
							item.setIconid(R.drawable.lib_item_ppt);
						} else if (fileType.equalsIgnoreCase("pdf")) {
							item.setIconid(R.drawable.lib_item_pdf);
						} else if (fileType.equalsIgnoreCase("rtf")) {
							item.setIconid(R.drawable.lib_item_rtf);
						} else if (fileType.equalsIgnoreCase("txt")) {
							item.setIconid(R.drawable.lib_item_txt);
						} else if (fileType.equalsIgnoreCase("pdb")) {
							item.setIconid(R.drawable.lib_item_pdb);
						} else {
							item.setIconid(R.drawable.lib_item_default);
						}
					}
					// 如果标题不为空，则加入频道集合mItems
					if (item.getTitle() != null
							&& item.getTitle().trim().length() != 0)
						mItems.add(item);
					// Rows with a blank or whitespace-only title are skipped, but the cursor still
					// advances.
					rs.moveToNext();
				}
				// 设置频道记录集合大小
				mRecCount = mItems.size();
			} else { // 加入无数据类型
				addNoDataItem();
			}
		}

		/**
		 * 依据类型，频道或文档记录集合载入。
		 * 
		 * @see load(Cursor rs)
		 */
		public void load(RssFolder folder) {
			// Type 128 reads the folder as documents; every other type reads it as channels.
			if (mType == 128)
				loadDoc(folder);
			else
				loadChannel(folder);
		}

		/**
		 * 频道记录集合载入。
		 * 
		 * @param folder
		 *            文件夹
		 */
		public void loadChannel(RssFolder folder) {
			// Adds the RssChannel objects the folder returns, skipping blank titles, and falls
			// back to the placeholder when none remain.
			mItems.clear();
			for (int i = 0; i < folder.getChannelCount(); i++) {
				RssChannel channel = folder.getChannelByIndex(i);
				// 如果频道标题不为空，则记录此频道
				if (channel.getTitle() != null
						&& channel.getTitle().trim().length() != 0)
					mItems.add(channel);
			}
			// 设置文件集合大小
			mRecCount = mItems.size();
			if (mRecCount == 0) {
				addNoDataItem();
			}
		}

		/**
		 * 文档记录集合载入。
		 * 
		 * @param folder
		 *            文件夹
		 */
		public void loadDoc(RssFolder folder) {
			mItems.clear();
			// Documents are read as the news items of the channel the folder returns for id -1;
			// each becomes a new RssChannel carrying its id, title and a file-type icon.
			RssChannel doc = folder.getChannelById(-1);
			// A null news list gives the placeholder row with mRecCount 0.
			if (null == doc.getAllNews()) {
				mRecCount = 0;
				addNoDataItem();
			} else {
				for (RssNews item : doc.getAllNews()) {
					RssChannel channel = new RssChannel();
					channel.setId(item.getId());
					channel.setTitle(item.getTitle());
					String fileType = item.getFileType();
					if (fileType.equalsIgnoreCase("html") || fileType.equalsIgnoreCase("htm")) {
						channel.setIconid(R.drawable.lib_item_html);
					} else if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx")) {
						channel.setIconid(R.drawable.lib_item_doc);
					} else if (fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")) {
						channel.setIconid(R.drawable.lib_item_xls);
					} else if (fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")) {
						channel.setIconid(R.drawable.lib_item_ppt);
					} else if (fileType.equalsIgnoreCase("pdf")) {
						channel.setIconid(R.drawable.lib_item_pdf);
					} else if (fileType.equalsIgnoreCase("rtf")) {
						channel.setIconid(R.drawable.lib_item_rtf);
					} else if (fileType.equalsIgnoreCase("txt")) {
						channel.setIconid(R.drawable.lib_item_txt);
					} else if (fileType.equalsIgnoreCase("pdb")) {
						channel.setIconid(R.drawable.lib_item_pdb);
					} else {
						channel.setIconid(R.drawable.lib_item_default);
					}
					if (channel.getTitle() != null&& channel.getTitle().trim().length() != 0){
						mItems.add(channel);
					}
				}
				// 设置文件集合大小
				mRecCount = mItems.size();
				
				if (mRecCount == 0)
					addNoDataItem();
			}
		}

		/**
		 * mRecCount is lowered before the removal; if the list becomes empty the placeholder is
		 * added and mRecCount resets to 0, e.g. removing the only row leaves getCount 1 and
		 * getRecCount 0.
		 */
		public void remove(int position) {
			mRecCount--;
			mItems.remove(position);
			if (mItems.size() == 0)
				addNoDataItem();
		}

		/**
		 * Skips the placeholder and refreshes the list; nothing is refreshed when check-all is
		 * disabled.
		 */
		public void setAllChecked(boolean isChecked) {
			if (this.mEnabledAllChecked) {
				for (int i = 0; i < mItems.size(); i++) {
					RssChannel item = (RssChannel) mItems.get(i);
					if (item.getId() != -1)
						item.setChecked(isChecked);
				}
				this.notifyDataSetChanged();
			}
		}

		/**
		 * 通过ID设置项目状态为选定或未选定
		 * 
		 * @param id
		 *            指定ID
		 * @param isChecked
		 *            是否选定
		 * @return Item的位置,如果为没有相匹配的位置，返回-1
		 */
		public int setCheckedById(int id, boolean isChecked) {
			// Sets only the first item with a matching id and does not refresh the list, so
			// callers must call notifyDataSetChanged.
			int rc = -1;
			for (int i = 0; i < mItems.size(); i++) {
				RssChannel item = (RssChannel) mItems.get(i);
				if (item.getId() == id) {
					item.setChecked(isChecked);
					rc = i;
					break;
				}
			}
			return rc;
		}

		/**
		 * 通过Position信息控制列表中的条目
		 * 
		 * @param position
		 *            指定Position
		 */
		public void setCheckedByPosition(int position) {
			// Flips the item's checked flag; the caller refreshes the list, as onItemClick does.
			RssChannel item = (RssChannel) mItems.get(position);
			item.setChecked(!item.getChecked());
		}

		/**
		 * 设置项目状态为选定或未选定
		 * 
		 * @param position
		 *            指定位置
		 * @param isChecked
		 *            是否选定
		 */
		public void setCheckedByPosition(int position, boolean isChecked) {
			RssChannel item = (RssChannel) mItems.get(position);
			item.setChecked(isChecked);
		}

		/**
		 * 允许全选
		 * @param enabled
		 */
		public void setEnabledAllChecked(boolean enabled) {
			// Passing false turns setAllChecked into a no-op until it is enabled again.
			this.mEnabledAllChecked = enabled;
		}
	}

}
