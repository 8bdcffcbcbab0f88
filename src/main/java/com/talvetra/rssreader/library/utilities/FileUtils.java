/*
 * Filesystem helpers for podcast storage under RegData's base path: recursive copy, delete, size
 * and file count of directory trees, free-space lookup, and cleanup of temporary download files.
 * getMediaFile works out a podcast file's location from its news entry. It takes the name from the
 * enclosure name or, failing that, from the enclosure URL. deletePodcastFile uses getMediaFile and
 * deletes only paths that resolve inside the Podcast folder. The remaining string helpers clean up
 * folder names, separators and URL spaces.
 */
package com.talvetra.rssreader.library.utilities;

import android.os.StatFs;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
	
	public static void clearPodTempFile() {
		// All files are gathered first and deleted after the scan, so no directory changes while
		// it is still being listed.
		ArrayList<File> deleteFiles = new ArrayList<File>();
		
        String realPath = RegData.getInstance().getPodcastPath();
        File mediaFile = new File(realPath);
        File[] dirs = mediaFile.listFiles();
        if(dirs == null)
        	return;
        for(File dir : dirs) {
        	if(dir.isDirectory()) {
                // The first filter is built with ".info". Each name it passes acts as a marker for
                // the temporary files to remove.
                PodTempFileFilter filter = new PodTempFileFilter(0, ".info");
                String[] filterFiles = dir.list(filter);
                
                for(String tempFile : filterFiles) {
        			// The stem before the first dot, e.g. ep1 from ep1.mp3.info, builds a second
        			// filter. Every name that filter passes in the same directory is queued for
        			// deletion.
        			String[] separate = tempFile.split("\\.");
        			PodTempFileFilter filter2 = new PodTempFileFilter(1, separate[0]);
        			
        			for(String fileName : dir.list(filter2)) {
        				String delFileName = dir.getPath() + File.separator + fileName;
        				deleteFiles.add(new File(delFileName));
        			}
                }
        	}
        }
        
        for(File file : deleteFiles) {
        	if(file.exists()) {
        		file.delete();
        	}
        }
        
	}
	
	/**
	 * Recurses through directories, creating each missing destination directory before copying its
	 * children. Files are copied in 1024-byte chunks. The nested finally blocks close the output
	 * and then the input even when a read or write throws.
	 */
	public static void copyDir(File source, File dest) throws IOException {
		if (source.isDirectory()) {
			if(!dest.exists())
				dest.mkdir();

		    for (String f : source.list()) {
		    	copyDir(new File(source, f), new File(dest, f));
			}
		} 
		else {
		    InputStream is = new FileInputStream(source);
		    try {
		        OutputStream os = new FileOutputStream(dest);
		        try {
		            byte[] buff = new byte[1024];
		            int len;
		            // read returns -1 at end of stream, which ends the loop.
		            while((len = is.read(buff)) > 0){
		                os.write(buff, 0, len);
		            }
		        }
		        finally {
		            os.close();
		        }
		    }
		    finally {
		        is.close();
		    }
		}
	}
	
	/**
	 * Deletes contents depth-first so each directory is already empty when its own delete runs,
	 * since File.delete does not remove a non-empty directory.
	 */
	public static void deleteDir(File dir) {
		if(dir.exists()) {
			File[] files = dir.listFiles();
			
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDir(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * With deleteSelf false only the contents are removed and dir itself remains. Nested
	 * subdirectories are always removed through the one-argument version.
	 */
	public static void deleteDir(File dir, boolean deleteSelf) {
		if(dir.exists()) {
			File[] files = dir.listFiles();
			
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDir(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		if(deleteSelf)
			dir.delete();
	}
	
	/**
	 * Returns false whether or not a file was removed. A null path from RssUtils.getImageFilename
	 * means nothing is deleted.
	 */
	public static boolean deleteImageFile(int iType, int iRssID)  {

		String strPath = RssUtils.getImageFilename(iType, iRssID);
		if(strPath != null)
		{
			File file = new File(strPath);
			if(file.exists())
				file.delete();
		}
		
		return false;
	}

	public static boolean deleteImageFile(int iType, RssChannel channel) {
		return deleteImageFile(iType, channel.getId());
	}

	/**
	 * A blank enclosure name sends the lookup through getMediaFile, which derives the name from
	 * the URL. Otherwise the path is base/Podcast/ + strFilePath + separator + name.
	 */
	public static boolean deletePodcastFile(RssNews News, String strFilePath)
	{
		File delFile = null;
		String strFileName = News.getEnclosureName();
		
		if(strFileName == null || strFileName.trim().equals(""))
			delFile = FileUtils.getMediaFile(News, strFilePath);
		else {
			String strPath = RegData.getInstance().getBasePath() + File.separator + "Podcast/";
			delFile = new File(strPath + strFilePath + File.separator + strFileName);
		}
		
		File podcastDir = new File(RegData.getInstance().getBasePath() + File.separator + "Podcast/");
		// The canonical containment check stops a strFilePath or name holding ".." from deleting
		// outside the Podcast folder. If the deletion leaves the parent directory empty, the
		// parent is removed too. The result is true in every case.
		if(delFile != null && delFile.exists() && isInsideFolder(podcastDir, delFile)) {
			File parent = delFile.getParentFile();
			delFile.delete();
			if(parent.isDirectory() && parent.listFiles().length == 0)
				parent.delete();
		}
		
		return true;
	}

	/**
	 * Canonical paths resolve ".." and links before the comparison. Appending the separator stops
	 * a sibling such as /base/Podcast2/a from counting as inside /base/Podcast. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch(IOException e) {
			return false;
		}
	}

	/**
	 * Creates dir when it is missing, since StatFs needs an existing path. Both factors are cast
	 * to long before multiplying: 3,000,000 free blocks of 4096 bytes make 12,288,000,000, which
	 * is beyond the int range.
	 */
	public static long getAvailableSize(String dir) throws SecurityException {
		
		File temp = new File(dir);  
		
	    if(!temp.exists())
	        temp.mkdirs();
	    
	    StatFs fs = new StatFs(dir);

	    	return (long)fs.getFreeBlocks() * (long)fs.getBlockSize();
	}
	
	/**
	 * Sums file lengths recursively. A file passed in directly yields its own length.
	 */
	public static long getDirSize(File dir) {
	    long size = 0;
	    if (dir.isFile()) {
	        size = dir.length();
	    } else {
	        File[] subFiles = dir.listFiles();
	        for (File file : subFiles) {
	            if (file.isFile()) {
	                size += file.length();
	            } else {
	                size += getDirSize(file);
	            }
	        }
	    }
	    return size;
	}
	
	/**
	 * Counts regular files recursively. Directories add nothing themselves, so a tree of empty
	 * directories gives 0.
	 */
	public static long getFileCount(File dir) {
	    long size = 0;
	    if (dir.isFile()) {
	        size++;
	    } else {
	        File[] subFiles = dir.listFiles();
	        for (File file : subFiles) {
	            if (file.isFile()) {
	                size++;
	            } else {
	                size += getFileCount(file);
	            }
	        }
	    }
	    return size;
	}

	public static File getMediaFile(RssNews news, String strFilePath) {
		
		String  strFolder;
		
        if(strFilePath != null)
        	strFolder = strFilePath;
        else
        	strFolder = news.getFilePath();

        String realPath = RegData.getInstance().getBasePath() + File.separator + "Podcast/";
        
        String strFileName = news.getEnclosureName();
        int startPos = 0;
        if(strFileName == null || strFileName.length() == 0) {
        	startPos = news.getEnclosureURL().indexOf("?");
        	if(startPos == -1)
        		startPos = news.getEnclosureURL().length();
			String strTmp = news.getEnclosureURL().substring(0, startPos);
			strTmp = strTmp.replaceAll("%2F", "/");
			strFileName = strTmp.substring(strTmp.lastIndexOf("/") + 1);
        }
        
        File mediaFile = new File(realPath + strFolder + File.separator + strFileName);
        
        // If that file is missing, the URL from startPos on is searched in lower case for the
        // first listed extension that appears. That text is the query when the name came from the
        // URL, and the whole URL otherwise. The name starts just after the last "?", "=" or "/"
        // before the extension, so ?file=Show.mp3 gives Show.mp3, with case kept from the original
        // URL.
        if(!mediaFile.exists() && startPos != -1) {
			String strTmp = news.getEnclosureURL().substring(startPos);
			strTmp = strTmp.toLowerCase();
			strTmp = strTmp.replaceAll("%2F", "/");
			
			String[] ext = { ".mp3", ".mp4", ".mpeg", ".avi", ".m4v", ".wma" };
			for (int i=0; i<ext.length; i++) {
				int iStartPos = strTmp.lastIndexOf(ext[i]);
				if(iStartPos != -1) {
					int id1 = strTmp.lastIndexOf("?", iStartPos);
					int id2 = strTmp.lastIndexOf("=", iStartPos);
					if(id2 > id1)
						id1 = id2;
					int id3 = strTmp.lastIndexOf("/", iStartPos);
					if(id3 > id1)
						id1 = id3;
					String str1 = news.getEnclosureURL().substring(startPos);
					strFileName = str1.substring(id1 + 1, iStartPos) + ext[i];
					mediaFile = new File(realPath + strFolder + File.separator + strFileName);
					break;
				}
			}
        }

		return mediaFile;
	}
	
	/**
	 * Returns true for the TALVETRA_NULL_LINK constant, for null, and for a link whose text from
	 * the last dot, lower-cased, is a listed media extension, e.g. x/Ep.MP3. A link without a dot
	 * is compared whole. Any exception leaves the result as it was.
	 */
	public static boolean isNullLink(String link) {
		boolean bResult = false;
		String[] aryExt = { ".mp3", ".mp4", ".mpeg", ".avi", ".m4v", ".wma" };
		
		if(Attribute.TALVETRA_NULL_LINK.equals(link))
			bResult = true;
		else {
	       try {    	   
	        	if(link != null) {
		        	int iPos = link.lastIndexOf(".");
		        	if(iPos != -1)
		        		link = link.substring(iPos).toLowerCase();
		    
		        	for(int i=0; i<aryExt.length; i++) {
		        		if(link.equals(aryExt[i])) {
		        			bResult = true;
		        			break;
		        		}
		        	}
	        	}
	        	else
	        		bResult = true;
	        }
	        catch(Exception e) {}
		}
		return bResult;
	}
	
	/**
	 * Each entry is a regex, hence the escaped backslash, * and ?. Every match becomes "_", so
	 * a:b/c? becomes a_b_c_.
	 */
	public static String makeFolderNameValid(String strTmp) {

		// Regex patterns of characters not allowed in folder names
		String[] aryChk = {"/", "\\\\", ":", "\\*", "\\?", "\"", "<", ">"};
		
		for(String temp : aryChk) {
			strTmp = strTmp.replaceAll(temp, "_");
		}
		
		return strTmp;
	}
	
	/**
	 * Turns backslashes into the platform separator. Any exception, such as from a null input,
	 * returns the input unchanged.
	 */
	public static String replaceFileSeparator(String strSrc) {
		String strDest = strSrc;
		try {
			strDest = strSrc.replace("\\", System.getProperty("file.separator"));
		}
		catch(Exception e) {
			strDest = strSrc;
		}
		
		return strDest;
	}
	
	/**
	 * Encodes only spaces as %20; all other characters pass through unchanged.
	 */
	public static String replaceURLSpace(String strSrc) {
		String strDest = strSrc;
		strDest = strSrc.replaceAll(" ", "%20");
		
		return strDest;
	}
}
