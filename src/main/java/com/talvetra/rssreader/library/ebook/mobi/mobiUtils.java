/*
 * Reads a Palm-database-style ebook file with RandomAccessFile. load parses the fixed 78-byte
 * header into the mobiData held by the RssNews object, converting fields big-endian through the
 * getBytes helpers, and then, if asked, the 8-byte record entries that follow into recordList.
 * loadContent takes an already loaded pdbData, finds one record's bytes between its offset and the
 * next record's offset (or the end of the file), reads them in 2048-byte chunks and decodes them
 * with the given encoding. No state is kept between calls; each opens and closes the file itself.
 */
package com.talvetra.rssreader.library.ebook.mobi;

import android.util.Log;

import com.talvetra.rssreader.library.ebook.mobi.model.mobiData;
import com.talvetra.rssreader.library.ebook.mobi.model.mobiRecord;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbRecord;
import com.talvetra.rssreader.library.model.RssNews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class mobiUtils {

    /**
     * Returns null for a null array or zero length; an offset or length beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] getBytes(byte[] b, int offset, int length) {
        byte[] a = null;
        if (b == null || length == 0) {
            return a;
        }

        a = new byte[length];
        int i = offset;
        int j = 0;
        while (i < offset + length) {
            a[j++] = b[i++];
        }
        return a;
    }

    private static int getBytesToWord(byte[] b, int offset) {
        int value = 0;
        byte[] a = getBytes(b, offset, 2);
        if (a != null) {
            // Masking with 0xff stops sign extension, so bytes 0x01 0xFF give 1*256+255 = 511
            // instead of using -1 for the second byte.
            value = (a[0] & 0xff) * 256
                    + (a[1] & 0xff);
        }
        return value;
    }

    private static int getBytesToDWord(byte[] b, int offset) {
        int value = 0;
        byte[] a = getBytes(b, offset, 4);
        if (a != null) {
            // The sum is an int, so a first byte of 0x80 or more wraps negative: 80 00 00 00
            // becomes -2147483648.
            value = (a[0] & 0xff) * 256 * 256 * 256
                    + (a[1] & 0xff) * 256 * 256
                    + (a[2] & 0xff) * 256
                    + (a[3] & 0xff);
        }
        return value;
    }

    private static String getBytesToString(byte[] b, int offset, int length, String encoding) {
        String value = "";
        byte[] a = getBytes(b, offset, length);
        if (a != null) {
            try {
                // trim also drops NUL characters, which are below U+0020, so zero padding in
                // fixed-width fields vanishes; an unsupported encoding leaves "".
                value = new String(a, encoding).trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns true whenever no exception occurs, including when the file is shorter than 78 bytes
     * and nothing was parsed; any exception, such as getEbookData not being a mobiData, gives
     * false.
     */
    public static boolean load(String path, boolean loadRecordList, RssNews data, String encoding) {
        boolean bResult = false;
        RandomAccessFile raf = null;

        // 00 - 4D : 78 bytes
        int dataLength = 78;
        byte[] sData = new byte[dataLength];
        try {
            int n;
            File file = new File(path);
            file.length();
            raf = new RandomAccessFile(file, "r");
            n = raf.read(sData);
            // The header is parsed only from a full 78-byte read.
            if (n == sData.length) {
                mobiData mData = (mobiData)data.getEbookData();
                int offset = 0;
                // Fields are read in file order: 32-byte name at 0x00, words at 0x20 and 0x22,
                // nine dwords and two 4-byte strings from 0x24, and numRecords at 0x4C, so offset
                // ends at 78.
                mData.header.name = getBytesToString(sData, offset, 0x20, encoding);
                offset += 0x20;
                mData.header.attributes = getBytesToWord(sData, offset);
                offset += 0x02;
                mData.header.version = getBytesToWord(sData, offset);
                offset += 0x02;
                mData.header.createTime = getBytesToDWord(sData, offset);
                offset += 0x04;
                mData.header.modifyTime = getBytesToDWord(sData, offset);
                offset += 0x04;
                mData.header.backupTime = getBytesToDWord(sData, offset);
                offset += 0x04;
                mData.header.modificationNumber = getBytesToDWord(sData, offset);
                offset += 0x04;
                mData.header.appInfoID = getBytesToDWord(sData, offset);
                offset += 0x04;
                mData.header.sortInfoID = getBytesToDWord(sData, offset);
                offset += 0x04;

                // 60 - 67 : 8 bytes
                mData.header.type = getBytesToString(sData, offset, 0x04, encoding);
                offset += 0x04;
                mData.header.creator = getBytesToString(sData, offset, 0x04, encoding);
                offset += 0x04;

                // 68 - 75 : 8 bytes
                mData.header.idSeed = getBytesToDWord(sData, offset);
                offset += 0x04;
                mData.header.nextRecordList = getBytesToDWord(sData, offset);
                offset += 0x04;

                // 76 - 77 : 2 bytes
                mData.header.numRecords = getBytesToWord(sData, offset);
                offset += 0x02;

                // each record list entry is 8 bytes
                if (loadRecordList) {
                    // The file position is already at byte 78, so entries are read one after
                    // another; a short read skips that entry, and later reads at end of file add
                    // nothing more.
                    for (int i = 0; i < mData.header.numRecords; i++) {
                        sData = new byte[8];
                        n = raf.read(sData);
                        if (n != sData.length) {
                            continue;
                        }
                        mobiRecord record = new mobiRecord();
                        mData.recordList.add(record);
                        // Bytes 0-3 of an entry are the record offset, byte 4 holds attribute
                        // flags, bytes 5-7 a 24-bit id.
                        record.offset = getBytesToDWord(sData, 0);
                        offset = 0 + 0x04;

                        byte[] a = getBytes(sData, offset, 0x01);
                        a[0] = (byte)(a[0] & 0xff);
                        if ((a[0] & 0x10) != 0) {
                            // bit 4
                            record.secret = true;
                        }
                        if ((a[0] & 0x20) != 0) {
                            // bit 5
                            record.busy = true;
                        }
                        if ((a[0] & 0x40) != 0) {
                            // bit 6
                            record.dirty = true;
                        }
                        if ((a[0] & 0x80) != 0) {
                            // bit 7
                            record.delete = true;
                        }
                        offset++;

                        a = getBytes(sData, offset, 0x03);
                        offset += 3;
                        if (a != null) {
                            // uniqueID
                            record.uniqueId = (a[0] & 0xff) * 256 * 256
                                    + (a[1] & 0xff) * 256
                                    + (a[2] & 0xff);
                        }
                    }
                }
            }
            bResult = true;
        }
        catch (Exception ex) {
            // Failures are only logged; the finally block still closes the file.
            Log.d("talveTra", ex.toString());
        }
        finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bResult;
    }

    /**
     * Returns null on any failure, including a recordIndex out of range or an unsupported
     * encoding, so callers must check for null.
     */
    public static StringBuilder loadContent(String path, pdbData mData, int recordIndex, String encoding) {
        StringBuilder content = new StringBuilder();
        RandomAccessFile raf = null;
        byte bs[];
        long curTotal = 0;
        long size = 0;

        try {
            File file = new File(path);
            raf = new RandomAccessFile(file, "r");

            pdbRecord record = mData.recordList.get(recordIndex);
            if (recordIndex < mData.recordList.size() - 1) {
                // Relies on offsets rising with index: offsets 1000 and 5096 give a size of 4096,
                // while a smaller next offset gives a negative size, the byte array allocation
                // throws, and the result is null.
                size = mData.recordList.get(recordIndex + 1).offset - record.offset;
            } else {
                // The last record runs to the end of the file.
                size = (int)file.length() - record.offset;
            }
            raf.seek(record.offset);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
                // Chunks are 2048 bytes and the last one is cut to what remains: a size of 5000
                // reads 2048, 2048 and then 904.
                if (curTotal + 0x0800 <= size) {
                    bs = new byte[0x0800];
                } else {
                    bs = new byte[(int)(size - curTotal)];
                }
                int n = raf.read(bs);
                // A read returning -1 at end of file stops early and keeps what was already read;
                // for a size of 0 the empty read returns 0 and the size check ends the loop.
                if (n == -1) {
                    break;
                }
                bytes.write(bs, 0, n);
                curTotal += n;
                if (curTotal == size) {
                    break;
                }
            }
            // Decoding the whole record at once keeps multi-byte characters from being split at
            // chunk borders.
            content.append(new String(bytes.toByteArray(), encoding));
        }
        catch (Exception ex) {
            Log.d("talveTra", "pdbUtils.loadContent failed : " + ex.toString());
            return null;
        }
        finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {

                }
            }
        }
        return content;
    }
}
