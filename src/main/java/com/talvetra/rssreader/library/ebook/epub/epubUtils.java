/*
 * Extracts an EPUB zip archive into a per-news folder under the app's temp path, then fills an
 * epubData by parsing three XML files in a fixed order, or hands the news item to a library
 * service instead. container.xml is read first because its handler's result,
 * data.container.fullPath, locates the package file. The package file is parsed next because its
 * manifest yields the NCX file's href, which parseTopic needs. Each parse step builds its own
 * namespace-aware SAX reader with the empty entity resolver and turns any exception into a false
 * result.
 */
package com.talvetra.rssreader.library.ebook.epub;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.epub.xml.epubContainerHandler;
import com.talvetra.rssreader.library.ebook.epub.xml.epubContentHandler;
import com.talvetra.rssreader.library.ebook.epub.xml.epubTopicHandler;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class epubUtils {
	/**
	 * Chunk size for both the read buffer and the BufferedOutputStream when copying one zip entry.
	 */
	private static final int BUFFER_SIZE = 4096;

	// resolves external entities to empty content so parsing never reads other files
	private static final EntityResolver EMPTY_RESOLVER = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Removes the ebook root for every news id at once by handing it to FileUtils.deleteDir, but
	 * only when it exists.
	 */
	public static void deleteTempEbookPath() {
		String szDirPath = getTempEbookPath();
		File dir = new File(szDirPath);
		if (dir.exists())
			FileUtils.deleteDir(dir);
	}

	/**
	 * Same as the method above, but limited to one news id's extraction folder.
	 */
	public static void deleteTempEbookPath(int newsId) {
		String szDirPath = getTempEbookPath(newsId);
		File dir = new File(szDirPath);
		if (dir.exists())
			FileUtils.deleteDir(dir);
	}

	/**
	 * With a temp path of "/tmp" this gives "/tmp/ebook/", the parent of every per-news folder.
	 */
	private static String getTempEbookPath() {
		return String.format("%s/ebook/", RegData.getInstance().getTempPath());
	}

	/**
	 * With temp path "/tmp" and newsId 7 this gives "/tmp/ebook/7/"; the trailing slash lets
	 * callers append relative paths such as "META-INF/container.xml" directly.
	 */
	public static String getTempEbookPath(int newsId) {
		return String.format("%s/ebook/%d/", RegData.getInstance().getTempPath(), newsId);
	}

	/**
	 * With decompress false the files must already be extracted for newsId. With bLocalParse true,
	 * news must hold an epubData or the cast throws, and each parser runs only if the one before
	 * it succeeded. The do/while(false) block lets any failure break out to the single return.
	 */
	public static boolean load(String filePath, boolean bLocalParse, RssNews news, int newsId, boolean decompress) {
		boolean result = false;

		do {
			// Passes all=true, so every entry is extracted, not only the container and package
			// files.
			result = !decompress ? true : unzip(filePath, true, newsId);
			if (false == result)
				break;

			if (bLocalParse) {
				epubData data = (epubData)news.getEbookData();
				result = parseContainer(data, newsId);
				if (result) {
					result = parseContent(data, newsId);
					if (result) {
						result = parseTopic(data, newsId);
					}
				}
				if (false == result)
					break;
			}
			else
				result = ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY).eb_loadEpub(news);

		} while (false);

		return result;
	}

	public static boolean paeseEncryption(epubData data, int newsId) {
		return false;
	}

	/**
	 * Must run before parseContent, which builds its path from data.container.fullPath. A missing
	 * file or a malformed document lands in the empty catch, so result stays false; the stream is
	 * closed in either case.
	 */
	public static boolean parseContainer(epubData data, int newsId) {
		boolean result = false;

		try {
			String szPath = getTempEbookPath(newsId) + "META-INF/container.xml";
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setEntityResolver(EMPTY_RESOLVER);
			epubContainerHandler chain = new epubContainerHandler(data);
			xr.setContentHandler(chain);
			FileInputStream fis = new FileInputStream(new File(szPath));
			try {
				xr.parse(new InputSource(fis));
			} finally {
				fis.close();
			}
			result = true;
		} catch (Exception e) {}
		
		return result;
	}

	public static boolean parseContent(epubData data, int newsId) {
		boolean result = false;

		try {
			// fullPath is relative to the extraction root, so "OEBPS/content.opf" becomes
			// "/tmp/ebook/7/OEBPS/content.opf". A null fullPath is concatenated as the text
			// "null", the file is then not found, and the method returns false.
			String szPath = getTempEbookPath(newsId) + data.container.fullPath;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setEntityResolver(EMPTY_RESOLVER);
			epubContentHandler chain = new epubContentHandler(data);
			xr.setContentHandler(chain);
			FileInputStream fis = new FileInputStream(new File(szPath));
			try {
				xr.parse(new InputSource(fis));
			} finally {
				fis.close();
			}
			result = true;
		} catch (Exception e) {}
		
		return result;
	}

	public static boolean parseRights(epubData data, int newsId) {
		return false;
	}

	public static boolean parseSignatures(epubData data, int newsId) {
		return false;
	}

	/**
	 * Requires parseContent to have filled the manifest, because the NCX href comes from it and is
	 * resolved against the package file's folder.
	 */
	public static boolean parseTopic(epubData data, int newsId) {
		boolean result = false;

		try {
			String szPath = getTempEbookPath(newsId) + data.container.fullPath;
			// Keeps everything up to and including the last separator, so
			// "/tmp/ebook/7/OEBPS/content.opf" becomes "/tmp/ebook/7/OEBPS/".
			szPath = szPath.substring(0, szPath.lastIndexOf(File.separator) + 1);
			// With no "ncx" entry, get returns null, the field access throws a
			// NullPointerException, and the catch turns that into false.
			szPath += data.content.manifest.items.get(epubDefine.MANIFEST_ITEM_NCX).href;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setEntityResolver(EMPTY_RESOLVER);
			epubTopicHandler chain = new epubTopicHandler(data);
			xr.setContentHandler(chain);
			FileInputStream fis = new FileInputStream(new File(szPath));
			try {
				xr.parse(new InputSource(fis));
			} finally {
				fis.close();
			}
			result = true;
		} catch (Exception e) {}
		
		return result;
	}

	/**
	 * Returns true only if at least one file entry was written; directory entries alone don't
	 * count. With all false, only entries whose names contain "container.xml" or ".opf" are
	 * copied, but folders for every entry are still created.
	 */
	public static boolean unzip(String filePath, boolean all, int newsId) {
		boolean result = false;

		// A newsId of -1 leaves the existing ebook tree in place.
		if (newsId != -1) {
			String szDirPath = getTempEbookPath();
			File dir = new File(szDirPath);
			if (dir.exists()) {
				FileUtils.deleteDir(dir, false);
			}
		}
		String szCachePath = getTempEbookPath(newsId);
		new File(szCachePath).mkdirs();
		
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			fis = new FileInputStream(filePath);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			// The separator is appended so the prefix test below can't be passed by a sibling
			// folder: "/tmp/ebook/70/x" does not start with "/tmp/ebook/7/".
			String szCacheDir = new File(szCachePath).getCanonicalPath() + File.separator;
			ZipEntry ze = null;
			int nSize = 0;
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(szCachePath + ze.getName());
				// skip entries that would be extracted outside the cache directory
				if (!file.getCanonicalPath().startsWith(szCacheDir))
					continue;
				if (ze.isDirectory()) {
					if (!file.exists())
						file.mkdirs();
				} else {
					String szPath = file.getAbsolutePath();
					String szName = file.getName();
					// Strips the file name off the absolute path to get its parent folder, so
					// "/tmp/ebook/7/OEBPS/ch1.html" yields "/tmp/ebook/7/OEBPS/".
					szPath = szPath.substring(0, szPath.length() - szName.length());
					File dir = new File(szPath);
					if (!dir.exists())
						dir.mkdirs();
					// The match is a substring test anywhere in the entry name, so
					// "META-INF/container.xml" and "OEBPS/content.opf" are kept while
					// "OEBPS/ch1.html" is skipped.
					boolean bLoad = all ? true : (ze.getName().indexOf("container.xml") != -1 || ze.getName().indexOf(".opf") != -1);
					if (bLoad) {
						FileOutputStream fos = null;
						try {
							byte[] buffer = new byte[BUFFER_SIZE];
							fos = new FileOutputStream(szCachePath + ze.getName());
							BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
							int nRead = 0;
							// ZipInputStream.read returns -1 at the end of the current entry, not
							// of the whole archive, so this copies exactly one entry.
							while ((nRead = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
								bos.write(buffer, 0, nRead);
							}
							bos.flush();
							bos.close();
							// The count rises only after a complete write; if an IOException is
							// thrown, the count is skipped and the loop moves on to the next
							// entry.
							++nSize;
						} catch (IOException e) {
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {}
							}
						}
						// without a full extraction only the container and the package file are needed
						if (!all && nSize == 2)
							break;
					}
				}
			}
			// An exception thrown while walking the archive jumps past this line, so the result is
			// false even if some files were already written.
			result = nSize != 0;
		} catch (Exception e) {} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
}
