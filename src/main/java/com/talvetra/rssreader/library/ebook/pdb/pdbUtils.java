/*
 * Reads pdb book files with RandomAccessFile. load parses the 78-byte header into the pdbData held
 * by an RssNews and, when asked, the 8-byte record entries after it. loadContent later decodes one
 * record into text, so load must have filled recordList first, because each record's length comes
 * from the next entry's offset.
 */
package com.talvetra.rssreader.library.ebook.pdb;

import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbRecord;
import com.talvetra.rssreader.library.model.RssNews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class pdbUtils {

	/**
	 * Copies length bytes from startIndex; returns null for a null array or zero length, and
	 * throws if the range passes the array end.
	 */
	private static byte[] getBytes(byte[] bytes, int startIndex, int length) {
		byte[] ret = null;
		if (bytes != null && length != 0) {
			ret = new byte[length];
			int j = 0;
			for (int i = startIndex; i < startIndex + length; i++) {
				ret[j] = bytes[i];
				j++;
			}
		}
		return ret;
	};

	private static int getBytesToDWord(byte[] bytes, int startIndex) {
		byte[] tmp = getBytes(bytes, startIndex, 4);
		int ret = 0;

		if (tmp != null) {
			// Big-endian, e.g. 00 00 01 02 gives 256 + 2 = 258; a first byte of 0x80 or more wraps
			// to a negative int.
			ret = (tmp[0] & 0xFF) * 256 * 256 * 256 + (tmp[1] & 0xFF) * 256
					* 256 + (tmp[2] & 0xFF) * 256 + (tmp[3] & 0xFF);
		}

		return ret;
	}

	private static String getBytesToString(byte[] bytes, int startIndex,
			int length, String encoding) {
		String ret = "";
		byte[] tmp = getBytes(bytes, startIndex, length);
		if (tmp != null) {
			try {
				// trim also strips NUL padding, as it removes every char at or below space.
				ret = (new String(tmp, encoding)).trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	private static int getBytesToWord(byte[] bytes, int startIndex) {
		byte[] tmp = getBytes(bytes, startIndex, 2);
		int ret = 0;

		if (tmp != null) {
			// Big-endian, e.g. 01 2C gives 256 + 44 = 300.
			ret = (tmp[0] & 0xFF) * 256 + (tmp[1] & 0xFF);
		}

		return ret;
	}

	/*
	 * read pdb file
	 * 
	 * @readRecord: true = read header & records; false = read header only
	 */
	public static boolean load(String filename, boolean readRecord,
			RssNews news, String encoding) {
		File f;
		RandomAccessFile raf = null;

		// name fills bytes 0-31, twelve fields reach byte 75, and numRecords fills 76-77,
		// totalling 78.
		byte[] header = new byte[78];
		int start = 0;

		try {
			f = new File(filename);
			long len = f.length();
			raf = new RandomAccessFile(f, "r");

			if (raf.read(header) == header.length) {
				// Throws unless the news item already holds pdbData, and the catch then returns
				// false.
				pdbData data = (pdbData) news.getEbookData();

				// create header
				data.header.name = getBytesToString(header, start, 32, encoding);
				start += 32;
				data.header.attributes = getBytesToWord(header, start);
				start += 2;
				data.header.version = getBytesToWord(header, start);
				start += 2;
				data.header.createTime = getBytesToDWord(header, start);
				start += 4;
				data.header.modifyTime = getBytesToDWord(header, start);
				start += 4;
				data.header.backupTime = getBytesToDWord(header, start);
				start += 4;
				data.header.modificationNumber = getBytesToDWord(header, start);
				start += 4;
				data.header.appInfoID = getBytesToDWord(header, start);
				start += 4;
				data.header.sortInfoID = getBytesToDWord(header, start);
				start += 4;
				data.header.type = getBytesToString(header, start, 4, encoding);
				start += 4;
				data.header.creator = getBytesToString(header, start, 4,
						encoding);
				start += 4;
				data.header.idSeed = getBytesToDWord(header, start);
				start += 4;
				data.header.nextRecordList = getBytesToDWord(header, start);
				start += 4;
				data.header.numRecords = getBytesToWord(header, start);
				start += 2;

				// create records
				if (readRecord) {
					// The file pointer now sits at byte 78, so each read takes the next entry;
					// entries are appended without clearing recordList.
					for (int i = 0; i < data.header.numRecords; i++) {

						byte[] tmp = new byte[8];
						if (raf.read(tmp) == tmp.length) {
							start = 0;

							pdbRecord rec = new pdbRecord();

							data.recordList.add(rec);

							rec.offset = getBytesToDWord(tmp, start);
							start += 4;

							// Entry byte 4 holds the flags; only its top four bits are checked.
							byte[] bFlags = getBytes(tmp, start, 1);
							bFlags[0] &= 0xFF;
							if ((bFlags[0] & 0x10) != 0) {
								rec.secret = true;
							}
							if ((bFlags[0] & 0x20) != 0) {
								rec.busy = true;
							}
							if ((bFlags[0] & 0x40) != 0) {
								rec.dirty = true;
							}
							if ((bFlags[0] & 0x80) != 0) {
								rec.delete = true;
							}
							start++;

							// Bytes 5-7 give a 3-byte big-endian id, e.g. 00 01 00 is 256.
							byte[] bUid = getBytes(tmp, start, 3);
							start += 3;
							if (bUid != null) {
								rec.uniqueId = (bUid[0] & 0xFF) * 256 * 256
										+ (bUid[1] & 0xFF) * 256
										+ (bUid[2] & 0xFF);
							}

						} // end read record-list
					} // end loop read record-list
				} // end readRecord

			}

		} catch (Exception e) {
			return false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public static StringBuilder loadContent(String filename, pdbData data,
			int index, String encoding) {
		StringBuilder sb = new StringBuilder();
		File f;
		RandomAccessFile raf = null;
		long offset = 0L;

		try {

			f = new File(filename);
			raf = new RandomAccessFile(f, "r");

			pdbRecord rec = data.recordList.get(index);
			// Length is the gap to the next entry, e.g. offsets 100 and 350 give 250 bytes; the
			// last record runs to file end.
			if (index < data.recordList.size() - 1) {
				offset = data.recordList.get(index + 1).offset - rec.offset;
			} else {
				// last
				offset = (int) f.length() - rec.offset;
			}

			raf.seek(rec.offset);

			long total = 0L;
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			BUFFER_LOOP: do {
				byte[] tmp;
				int remaining;

				// A 5000-byte record reads 2048, 2048, then a final 904-byte buffer.
				if (2048L + total <= offset) {
					tmp = new byte[2048];
				} else {
					// last
					tmp = new byte[(int) (offset - total)];
				}

				remaining = raf.read(tmp);

				// At end of file, read returns -1 and the loop stops with what was gathered so
				// far.
				if (remaining != -1) {
					bytesOut.write(tmp, 0, remaining);
					total += remaining;
				} else {
					break BUFFER_LOOP;
				}

			} while (total != offset);
			sb.append(new String(bytesOut.toByteArray(), encoding));

		} catch (Exception e) {

			// Any failure, such as a bad index or unknown encoding, returns null.
			return null;

		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}

		return sb;
	}

}
