/*
 * Lets the user walk directories from /sdcard and pick a file whose extension is in a
 * comma-separated list. getFileDir rebuilds two index-aligned lists, display labels and full
 * paths, and hands them to a new MyAdapter. onItemClick reads the clicked path back from the same
 * list and either lists that directory or reports the file. The path bar's text also serves as the
 * current location, which refresh and setExtensionFileter read back. selected keeps the last
 * clicked entry, and callers hear of choices through OnFileSelectedListener.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件浏览器
 */
public class FileBrowserView extends LinearLayout implements AdapterView.OnItemClickListener {
	public static final int ID_SELECTED_FILE = 1098;
	private List<String> items = null;
	private List<String> paths = null;
	/**
	 * Top of the tree; getFileDir adds no root or parent rows when listing it, so the list offers
	 * no way above it.
	 */
	private String rootPath = "/sdcard";
	private TextView mPath;
	private ListView mFileList;
	private Context mContext;
	/**
	 * Last clicked entry, file or directory; it starts as the root, so getSelectedFile never
	 * returns null.
	 */
	private File selected = null;
	/**
	 * Extensions without dots, separated by commas; ExtensionFileFilter trims each piece, so "xml,
	 * opml" yields xml and opml.
	 */
	private String extensions = "xml, opml";

	private OnFileSelectedListener mFileSelectedListener = null;

	/**
	 * 处理文件选择事件
	 */
	public interface OnFileSelectedListener {
		/**
		 * Called after the list has already switched to the clicked directory.
		 */
		void onDirectorySelected(File directory);

		void onFileSelected(File file);
	}

	/**
	 * 
	 * @param context  上下文
	 * @param attrSet  属性
	 */
	public FileBrowserView(Context context, AttributeSet attrSet) {
		super(context, attrSet);

		setOrientation(LinearLayout.VERTICAL);
		mContext = context;

		mPath = new TextView(context);
		mPath.setTextColor(Color.rgb(0x91, 0xfe, 0xff));
		mPath.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// Weight 0 keeps the path bar at its text height, while the list below has weight 1 and
		// takes the remaining height.
		mPath.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 0));
		this.addView(mPath);

		mFileList = new ListView(context);
		mFileList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 1));
		this.addView(mFileList);
		mFileList.setOnItemClickListener(this);
		mFileList.setSelected(true);

		getFileDir(rootPath);
		selected = new File(rootPath);
	}
	/**
	 * 获取指定目录下的所有文件和目录
	 * @param filePath  指定目录
	 */
	private void getFileDir(String filePath) {
		// refresh() lists this directory again. A file click overwrites it with the file's path,
		// and refresh() then lists that file's directory.
		mPath.setText(filePath);
		// items and paths must keep the same length and order, because the adapter and onItemClick
		// both look up a row by its index in each.
		items = new ArrayList();
		paths = new ArrayList();
		File f = new File(filePath);
		// The filter keeps every subdirectory but only the files whose extension matches, in the
		// order listFiles returns them.
		File[] files = f.listFiles(new ExtensionFileFilter(extensions));
		// Any directory other than the root gets two leading rows: marker b1 leads back to
		// rootPath and marker b2 to the parent; the adapter shows them as / and ..
		if (!filePath.equals(rootPath)) {
			items.add("b1");
			paths.add(rootPath);
			items.add("b2");
			paths.add(f.getParent());
		}
		// 目录不存在或不可读时 listFiles 返回 null
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				items.add(file.getName());
				paths.add(file.getPath());
			}
		}

		// A new adapter is made for each listing, so the four icons are scaled again on every
		// directory change.
		MyAdapter adapter = new MyAdapter(mContext, items, paths);
		mFileList.setAdapter(adapter);
	}

	/**
	 * 调用 getFileDir刷新显示的所有项目
	 */
	private void refresh() {
		String path = mPath.getText().toString();
		File current = new File(path);
		if (current.isFile() && current.getParent() != null) {
			path = current.getParent();
		}
		this.getFileDir(path);
	}

	public ListView getFileListView() {
		return mFileList;
	}

	public File getSelectedFile() {
		return selected;
	}

	/**
	 * 为元素点击事件设置处理事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Rows map straight to paths by position, so the marker rows open rootPath or the parent
		// like any other directory.
		File file = new File(paths.get(position));
		if (file.isDirectory()) {// 目录
			getFileDir(paths.get(position));
			if (mFileSelectedListener != null) {
				mFileSelectedListener.onDirectorySelected(file);
			}
		} else {// 文件
			// A file click does not rebuild the list; only the path bar changes.
			mPath.setText(file.getAbsolutePath());
			if (mFileSelectedListener != null) {
				mFileSelectedListener.onFileSelected(file);
			}
		}
		selected = file;
	}

	/**
	 * Builds one file_row per entry and picks its label and icon from the marker or from the
	 * file's type on disk.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<String> items;
		private List<String> paths;

		private Bitmap mRootIcon;
		private Bitmap mParentIcon;
		private Bitmap mFolderIcon;
		private Bitmap mFileIcon;

		public MyAdapter(Context context, List<String> items, List<String> paths) {
			mInflater = LayoutInflater.from(context);
			this.items = items;
			this.paths = paths;
			Rect rc;
			// Every icon is scaled to the size RegData reports for button icons; the root, parent
			// and folder rows all use the same folder drawable.
			rc = RegData.getInstance().getButtonIconSize(context);
			
			mRootIcon = BitmapUtils.bitmapScale1(context.getResources(), R.drawable.folder,
					rc.width(), rc.height());
			mParentIcon = BitmapUtils.bitmapScale1(context.getResources(), R.drawable.folder,
					rc.width(), rc.height());
			mFolderIcon = BitmapUtils.bitmapScale1(context.getResources(), R.drawable.folder,
					rc.width(), rc.height());
			mFileIcon = BitmapUtils.bitmapScale1(context.getResources(), R.drawable.lib_item_default,
					rc.width(), rc.height());
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so each inflated row runs the two
			// findViewById lookups only once.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.file_row, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			File f = new File(paths.get(position));
			// Marker rows are matched by label, not by path; other rows call isDirectory on each
			// bind to choose the folder or file icon.
			if (items.get(position).equals("b1")) {
				holder.text.setText("/");
				holder.icon.setImageBitmap(mRootIcon);
			} else if (items.get(position).equals("b2")) {
				holder.text.setText("..");
				holder.icon.setImageBitmap(mParentIcon);
			} else {
				holder.text.setText(f.getName());
				if (f.isDirectory()) {
					holder.icon.setImageBitmap(mFolderIcon);
				} else {
					holder.icon.setImageBitmap(mFileIcon);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

	/**
	 * 制定文件扩展名过滤
	 */
	public class ExtensionFileFilter implements FileFilter {
		private String[] extensions;

		public ExtensionFileFilter(String extensionList) {
			extensions = extensionList.split(",");
		}

		/**
		 * Directories always pass so the user can enter them. A file passes only when the text
		 * after its last dot equals one of the trimmed extensions, case-sensitively. Example:
		 * report.opml passes, while report.OPML, README and notes. fail.
		 */
		public boolean accept(File file) {
			if (file.isDirectory())
				return true;

			String fileName = file.getName();
			int i = fileName.lastIndexOf(".");
			if (i == -1)
				return false;
			if (i == (fileName.length() - 1))
				return false;
			for (String extension : extensions)
				if (extension.trim().equals(fileName.substring(i + 1)))
					return true;
			return false;
		}
	}

	/**
	 * 设置后缀名过滤
	 */
	public void setExtensionFileter(String ext) {
		extensions = ext;
		// Lists the directory in mPath, or the shown file's directory, again with the new filter.
		refresh();
	}

	public void setOnFileSelectedListener(OnFileSelectedListener listener) {
		mFileSelectedListener = listener;
	}

}
