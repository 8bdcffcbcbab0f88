/*
 * Holds a set of values (machine code, internal code, registered and activated flags, user name,
 * start time, bundle name, and a list of tagged over-time flags) in memory, and writes or reads
 * them as one binary file. Save writes a fixed header and a version byte. It then writes each
 * value as a record of tag, 2-byte length, fixed-size payload XOR-coded by En_De_code, and a
 * one-byte sum of the coded payload. Load reads the same records at fixed offsets, decodes them
 * and checks each sum. Part of the XOR key comes from mIMEI, so setIMEI must be given the same
 * value before a Save and any later Load of that file.
 */
package com.talvetra.rssreader.library.datafile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Setters change only the in-memory fields; nothing reaches disk until Save, and Load replaces the
 * fields with the file's values.
 */
public class talveTraDataFile
{
	/**
	 * Status codes returned by Load and Save; Load returns 0, equal to ERROR_STATUS_DATA_NO_ERROR,
	 * on success, and each CHECK_SUM code names the first record that failed.
	 */
	public static final int ERROR_STATUS_DATA_NO_ERROR = 0x0000;
	public static final int ERROR_STATUS_DATA_OTHER_ERROR = 0xFFFF;
	public static final int ERROR_STATUS_DATA_FILE_NOT_FOUND = 0x1000;
	public static final int ERROR_STATUS_DATA_FILE_HEADER = 0x1001;
	public static final int ERROR_STATUS_DATA_FILE_VERSION = 0x1002;
	public static final int ERROR_STATUS_DATA_MACHINE_CODE_CHECK_SUM = 0x1003;
	public static final int ERROR_STATUS_DATA_INTERNAL_CODE_CHECK_SUM = 0x1004;
	public static final int ERROR_STATUS_DATA_IS_REGISTERED_CHECK_SUM = 0x1005;
	public static final int ERROR_STATUS_DATA_IS_ACTIVATED_CHECK_SUM = 0x1006;
	public static final int ERROR_STATUS_DATA_USER_NAME_CHECK_SUM = 0x1007;
	public static final int ERROR_STATUS_DATA_START_TIME_CHECK_SUM = 0x1008;
	public static final int ERROR_STATUS_DATA_BUNDLE_CHECK_SUM = 0x100A;
	public static final int ERROR_STATUS_DATA_IS_OVERTIME_CHECK_SUM = 0x1009;
	public static final int ERROR_STATUS_DATA_IS_OVERTIME_LENGTH = 0x100B;
	public static final int ERROR_STATUS_DATA_TAG_ERROR = 0x100C;
	
	/**
	 * Over-time entries in file order; Load appends to it, and Save fills an empty list through
	 * setIsOverTime, so Save always writes at least one entry.
	 */
	private List<overTimeStruct> struct_list = new ArrayList<overTimeStruct>();
	
	/**
	 * One over-time record: its tag, its stored length field, its decoded flag and the sum byte
	 * read from the file (0 for entries made by setIsOverTime).
	 */
	private class overTimeStruct
	{
		private int dbTag;
		private int dwLeng;
		private boolean ar_dbOvertime;
		private int dbSum;		
		
		private boolean getar_dbOvertime(){ return ar_dbOvertime;}
		private int getdbSum(){ return dbSum;}
		private int getdbTag(){ return dbTag;}
		private int getdwLeng(){ return dwLeng;}
		private void setar_dbOvertime( boolean value ){ ar_dbOvertime = value; }
		private void setdbSum( int value ){ dbSum = value; }
		private void setdbTag( int value ){ dbTag = value; }
		private void setdwLeng( int value ){ dwLeng = value; }
	}
	
	//Check File Header , 7 Bytes
	private byte[] Xheader = new byte[]{0x03,0x65,0x73,0x6F,0x62,0x69,0x04};
	//Check File Version , 1 Byte
	private byte[] VERSION_001 = new byte[]{0x50};
	
	//Encode Head
	private char[] Xcode = new char[] 
	{
			0x33,0x31,0x34,0x31,0x35,0x39,0x32,0x36,0x35,0x33,
			0x35,0x38,0x39,0x37,0x39,0x33,0x32,0x33,0x38,0x34,
			0x36,0x32,0x36,0x34,0x33,0x33,0x38,0x33,0x32,0x37,
			0x39,0x35,0x30,0x32,0x38,0x38,0x34,0x31,0x39,0x37,
			0x31,0x36,0x39,0x33,0x39,0x39,0x00
	};	
	
	
	
	//Define
	private final String MACHINE_CODE = "MachineCode";
	
	//IsRegistered , IsActivated , IsOverTime
	private int VALUE_IS_REGISTERED_ON = 0x65;
	/**
	 * Marker bytes repeated across the 30-byte flag fields; every ON and OFF value differs, so
	 * byte_boolean can tell the states apart from one byte.
	 */
	private int VALUE_IS_REGISTERED_OFF = 0x67;
	private int VALUE_IS_ACTIVATED_ON = 0x6B;
	private int VALUE_IS_ACTIVATED_OFF = 0x6D;
	private int VALUE_IS_OVERTIME_ON = 0x71;
	private int VALUE_IS_OVERTIME_OFF = 0x7F;
	
	private int VALUE_INVALID = 0xFFFF;
	
	private int TAG_OVERTIME_TALVETRA_TA_020 = 102;
	private int TAG_OVERTIME_TALVETRA_SA_020 = 103;
	private int TAG_OVERTIME_TALVETRA_TW_025 = 104;
	private int TAG_OVERTIME_TALVETRA_SW_025 = 105;
	private int TAG_OVERTIME_TALVETRA_SA_025 = 106;
	private int TAG_OVERTIME_TALVETRA_STWCA_025 = 107;
	private int TAG_OVERTIME_TALVETRA_SAB_020 = 108;	
	private int TAG_OVERTIME_TALVETRA_TM_025 = 109;
	private int TAG_OVERTIME_TALVETRA_TT_025 = 110;
	private int TAG_OVERTIME_TALVETRA_SWS_020 = 111;
	/**
	 * The only over-time tag this class looks up; the entry carrying it supplies getIsOverTime.
	 */
	private int TAG_OVERTIME_TALVETRA_SWM_020WM = 112;
	private int TAG_OVERTIME_TALVETRA_RESERVE_001 = 113;
	private int TAG_OVERTIME_TALVETRA_RESERVE_002 = 114;
	private int TAG_OVERTIME_TALVETRA_RESERVE_003 = 115;
	private int TAG_OVERTIME_TALVETRA_SAB_020P = 116;
	
	//Data Length
	private int CODE_LENGTH = 30;
	/**
	 * Values written into record headers; the payload sizes themselves are fixed by the *_30byte
	 * and String_200byte helpers.
	 */
	private int NAME_LENGTH = 200;
	
	//Data records
	private int dbTagMachineCode = 0x00;
	/**
	 * Length fields hold 30 for most records and 200 for the user name; Load overwrites them with
	 * whatever the file holds.
	 */
	private int dwLengMachineCode = CODE_LENGTH;
	private String ar_dbMachineCode = MACHINE_CODE;
	
	private int dbTagInternalCode = 0x01;
	private int dwLengInternalCode = CODE_LENGTH;
	private String ar_dbInternalCode = "talve_SWM020GA"; // the data file keeps 15 characters (30 bytes)
	
	private int dbTagIsRegistered = 0x02;
	private int dwLengIsRegistered = CODE_LENGTH;
	private boolean ar_dbIsRegistered = false;
	
	private int dbTagIsActivated = 0x03;
	private int dwLengIsActivated = CODE_LENGTH;
	private boolean ar_dbIsActvated = false;
	
	private int dbTagUserName = 0x04;
	private int dwLengUserName = NAME_LENGTH;
	private String ar_dbUserName = "unknow";
	
	private int dbTagStartTime = 0x05;
	private int dwLengStartTime = CODE_LENGTH;
	private long ar_dbStartTime = 0;
	
	private int dbTagBundle = 0x06;
	private int dwLengBundle = CODE_LENGTH;
	private String ar_dbBundle = "talveTra";
	
	private int dbTagIsOverTime = 0x07;
	/**
	 * The current_* fields mirror the over-time entry with the SWM_020WM tag; only
	 * current_ar_dbIsOverTime is read back, through getIsOverTime.
	 */
	private int current_dwLengIsOverTime;
	private boolean current_ar_dbIsOverTime;
	private int current_dbSumIsOverTime;
	private int current_dbTagIsOverTime;
	/**
	 * Entry count read by Load; Save writes the list size instead.
	 */
	private int dwLengIsOverTime;
	
	/**
	 * Location used by the Load() and Save() overloads that take no path.
	 */
	private String defPath = "/data/data/com.talvetra.rssreader/talvetraData.dat";
	
	//Device IMEI
	private String mIMEI;
	
	//Actvated_30byte(boolean act)
	private byte[] Actvated_30byte(boolean act)
	{
		// Fills all 30 bytes with one marker byte, so byte_boolean can recognise the value from
		// the first decoded byte alone.
		byte[] buf = new byte[30];
		byte[] data;
		
		if(act)
		{
			data = int_1byte(VALUE_IS_ACTIVATED_ON);			
		}
		else
		{
			data = int_1byte(VALUE_IS_ACTIVATED_OFF);
		}		
		
		for(int i = 0;i<buf.length;i++) buf[i] = data[0];
		
		return buf;
	}
	
	//En_De_code(byte[] data)
	private byte[] En_De_code(byte[] data)
	{
		// XORs each byte with the 50-character key and the 47-entry Xcode table, each repeating by
		// index. XOR undoes itself, so the same call encodes for Save and decodes for Load as long
		// as mIMEI is unchanged between them. It returns a new array and leaves data as it was.
		byte[] buf = new byte[data.length];
		
		// The key is rebuilt from the current mIMEI on every call.
		char[] zMobile = GetMobileDigitalProductId();
		
		for(int i = 0;i<data.length;i++)
		{
			buf[i] = (byte) (data[i] ^ zMobile[i%50] ^ Xcode[i%Xcode.length]);
		}
		
		return buf;
	}
	
	//GetMobileDigitalProductId
	private char[] GetMobileDigitalProductId()
	{
		String str = null;
		// Builds a 50-character key of lower-case hex digits, two per source byte; slots that are
		// not filled stay zero.
		char[] zz = new char[50];
		// Without an IMEI, the first 14 table entries give 28 hex characters and the last 22 key
		// slots stay zero.
		if( mIMEI == null || mIMEI.length() == 0 )
		{
			char[] zMobile = new char[] 
			{
				0x65,0x53,0x6F,0x62,
				0x69,0x4D,0x4F,0x42,
				0x49,0x4C,0x45,0x65,
				0x53,0x6F,0x62,0x69
			};
			
			for( int i=0 ; i < 14 ; i++ )
			{				
				str = Integer.toHexString((int)zMobile[i]);
				byte[] zb = str.getBytes();
				
				zz[i*2] = (char)zb[0];
				zz[i*2+1] = (char)zb[1];
			}
		}
		else
		{
			//Copy
			str = mIMEI;
					
			//repeat until at least 25 characters
			while(str.length()<25) str += mIMEI;

			// Only the first 25 bytes are used, giving 50 key characters; for example, a 15-digit
			// IMEI is doubled to 30 characters and its last 5 are dropped.
			byte[] zb = str.getBytes();
			
			//convert to HEX
			for( int i=0 ; i < 25 ; i++ )
			{
				// Each byte becomes two hex characters, e.g. the digit '3' (0x33) gives '3','3'.
				str = Integer.toHexString((int)zb[i]);
				byte[] zhex = str.getBytes();
				
				zz[i*2] = (char)zhex[0];
				zz[i*2+1] = (char)zhex[1];
			}
		}
		return zz;
	}
	
	//OverTime_30byte(boolean act)
		private byte[] OverTime_30byte(boolean act)
		{
			// Same filling as Actvated_30byte, using the over-time markers.
			byte[] buf = new byte[30];
			byte[] data;
			
			if(act)
				data = int_1byte(VALUE_IS_OVERTIME_ON);
			else
				data = int_1byte(VALUE_IS_OVERTIME_OFF);
			
			for(int i = 0;i<buf.length;i++) buf[i] = data[0]; 
			
			return buf;
		}
	
	//Registered_30byte(boolean act)
	private byte[] Registered_30byte(boolean act)
	{
		// Same filling as Actvated_30byte, using the registered markers.
		byte[] buf = new byte[30];
		byte[] data;
		
		if(act)
			data = int_1byte(VALUE_IS_REGISTERED_ON);
		else
			data = int_1byte(VALUE_IS_REGISTERED_OFF);
		
		for(int i = 0;i<buf.length;i++) buf[i] = data[0]; 
		
		return buf;
	}
	
	//String_200byte(String STR)
	private byte[] String_200byte(String STR)
	{
		// Places each string byte at an even index, so the 200-byte field holds up to 100 bytes of
		// text, with zero bytes between and after them.
		byte[] buf = new byte[200];
		byte_wbyte(buf,STR.getBytes());
		
		return buf;
	}
	
	//String_30byte(String STR)
	private byte[] String_30byte(String STR)
	{
		// Same layout as String_200byte; 30 bytes hold up to 15 string bytes.
		byte[] buf = new byte[30];
		byte_wbyte(buf,STR.getBytes());
		
		return buf;
	}
		
	//byte_String(byte[] buf)
	private String byte_String(byte[] buf)
	{
		// After decoding, wbyte_byte keeps the even-index bytes up to the first zero, into a
		// half-size array. For example, "talveTra" in a 30-byte field gives 8 characters plus 7
		// zero bytes, and trim removes those zeros.
		buf = En_De_code(buf);
		byte[] byteString = wbyte_byte(buf);
		
		return new String(byteString).trim();
	}	
	
	//byte_boolean(byte[] buf)
	private boolean byte_boolean(byte[] buf)
	{
		//If buf = VALUE_IS_ON return true
		//If buf = VALUE_IS_OFF return false
		
		buf = En_De_code(buf);
		// Only the first decoded byte is compared. Any of the three ON markers gives true,
		// whichever flag the field belongs to, and an unknown byte gives false.
		boolean val = false;
		
		if( byte_int(buf) == VALUE_IS_REGISTERED_ON ||
		    byte_int(buf) == VALUE_IS_ACTIVATED_ON ||
		    byte_int(buf) == VALUE_IS_OVERTIME_ON    )
		{			
			val = true;
		}
		else if( byte_int(buf) == VALUE_IS_REGISTERED_OFF ||
				 byte_int(buf) == VALUE_IS_ACTIVATED_OFF ||
				 byte_int(buf) == VALUE_IS_OVERTIME_OFF )
		{			
			val = false;
		}
		else
		{			
			val = false;
		}
		
		return val;
	}
			
	//byte_int(byte[] buf)
	private int byte_int(byte[] buf)
	{
		// Reads only the first byte as an unsigned value from 0 to 255; Load passes 2-byte length
		// fields here too, so only their low byte counts.
		int i = 0 | (int)buf[0] & 0xFF;
		if(i < 0) i += 0x100;
		
		return i;
	}
	
	//byte_long(byte[] buf)
	private long byte_long(byte[] buf)
	{		
		// Decodes the 30-byte start-time field, then reads its first four bytes.
		buf = En_De_code(buf);
		return byte_long(buf,0);
	}
	
	//byte_long(byte[] buf,int offset)
	private long byte_long(byte[] buf,int offset)
	{
		// Assembles four bytes little-endian into an unsigned 32-bit value, the inverse of
		// long_30byte; e.g. 0x78,0x56,0x34,0x12 gives 0x12345678.
		long result = 0;
		int y=0;
		byte[] zbuf = new byte[4];
		
		//Rewrite to zbuf
		for(int i=offset;i<offset+4;i++)
		{
			zbuf[y] = buf[i];
			y++;
		}
						
		//change byte to long
		offset = 0;
		for(int i=0; i<32; i+=8)
		{
			result |= ((long)(zbuf[offset]  & 0xFF) << i);
			offset++;
		}
		
		return result;
	}
			
	//byte_wbyte(byte[] buf ,byte[] zz)
	private void byte_wbyte(byte[] buf ,byte[] zz)
	{
		// Writes zz into every second slot of buf from index 0; the odd slots keep their zeros
		// from the fresh arrays the callers pass.
		for(int i=0;i<zz.length;i++) buf[i*2] = zz[i];
	}
		
	//getArray(byte[] buf,int offset,int len)
	private byte[] getArray(byte[] buf,int offset,int len)
	{
		// Copies len bytes starting at offset; Load reads every fixed-offset field through it.
		byte[] zbuf = new byte[len];
		
		for(int y=0;y<len;y++)
		{
			zbuf[y] = buf[offset+y];
		}
		
		return zbuf;
	}
	
	//GetCurrentTime
	private long getCurrentTime()
	{
		// Seconds since the epoch; stays 0 if the Calendar call throws.
		long CurrentTime = 0;
		
		try 
        {
			Calendar current = Calendar.getInstance();
            CurrentTime = current.getTimeInMillis()/1000;
        } 
        catch (Exception e) { }
        
		return CurrentTime;
	}
	
	//getSum(byte[] buf)
	private byte[] getSum(byte[] buf )
	{
		// Adds the bytes as unsigned values, taking 256 off whenever the total passes 256, then
		// keeps the low 8 bits; e.g. 200 and 100 give 300, reduced to 44. Save and Load both sum
		// the coded bytes, so the check covers the file contents.
		int data = 0;
		byte[] zbyte = new byte[1];
		
		for(int i=0;i<buf.length;i++)
		{
			zbyte[0] = buf[i];
			data += byte_int(zbyte);
			if(data > 256) data -= 256;
		}			
		
		return int_1byte(data);
	}

	//int_1byte(int n)
	private byte[] int_1byte(int n)
	{
		return new byte[]{(byte)(n&0xFF)};
	}
		
	//int_2byte(int n)
	private byte[] int_2byte(int n)
	{
		// Little-endian, low byte first; e.g. 200 gives 0xC8,0x00.
		return new byte[]{ (byte)(n&0xFF) ,(byte)( (n&0xFF00)>>8 ) };
	}
		
	//long_30byte(long data)
	private byte[] long_30byte(long data)
	{
		// Stores the low 32 bits little-endian in the first four bytes and leaves the other 26
		// zero; any higher bits of data are dropped.
		byte[] ret = new byte[30];
		ret[0] = (byte) (data &0xFF);
		ret[1] = (byte) ((data&0xFF00) >>8);
		ret[2] = (byte) ((data&0xFF0000)>>16);
		ret[3] = (byte) ((data&0xFF000000)>>24);
				
		return ret;
	}
	
	//wbyte_byte(byte[] buf)
	private byte[] wbyte_byte(byte[] buf)
	{
		// Takes the even-index bytes into a half-length array and stops at the first zero among
		// them; odd-index bytes are ignored.
		byte[] zbyte = new byte[buf.length/2];		
		for(int i=0;i<buf.length;i++)
		{
			if(i%2==0)
			{
				if(buf[i] == 0x00) break;
				
				zbyte[i/2] = buf[i];
			}
		}
		
		return zbyte;
	}
	
	//Load
	public int Load()
	{
		return Load(defPath);
	}
	
	//Load(String path)
	public int Load(String path)
	{
		byte[] buffer = null;
		try 
		{
			long size;
			File file = new File(path);
			// A missing file is reported by status code, not by exception, and the fields keep
			// their values.
			if(!file.exists())
			{
				//does not find talveTraData
				return ERROR_STATUS_DATA_FILE_NOT_FOUND;
			}
			else
			{
				size = file.length();
	            // read talveTraData
	            FileInputStream fis;
	            fis = new FileInputStream(path);
	            buffer = new byte[(int)size];
	            while (fis.available() > 0) 
	            {  
	               if (fis.read (buffer) == -1) 
	            	   break;
	            } 
	            fis.close();									
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// Read failures are printed and returned as OTHER_ERROR before any field changes.
			return ERROR_STATUS_DATA_OTHER_ERROR;
		}
		
		
		//Check File Header
        byte[] zz = getArray(buffer,0,7) ;     
        //talveTra File is not.!!
		if(!Arrays.equals(zz, Xheader))
		{
			// The first 7 bytes must match Xheader exactly.
			return ERROR_STATUS_DATA_FILE_HEADER;
		}
		
		//Check File Version
		zz = getArray(buffer,7,1) ;
        //talveTraData is not 0x50.!!
		if(!Arrays.equals(zz, VERSION_001))
		{
			// Byte 7 must equal VERSION_001; byte 8 is the zero byte that Save writes after it,
			// and Load does not check it.
			return ERROR_STATUS_DATA_FILE_VERSION;
		}
        
        //MachineCode , Check Sum
        dbTagMachineCode = byte_int(getArray(buffer,9,1));
        // Record layout: tag at 9, 2-byte length at 10, coded bytes at 12 to 41, sum at 42. Each
        // later record starts right after the previous sum, so resizing a record shifts every
        // later offset, in both Load and Save.
        dwLengMachineCode = byte_int(getArray(buffer,10,2));
        // Fields are assigned before their sum is checked, so a failed Load can leave earlier
        // fields already replaced. A file coded under another IMEI decodes to different text here
        // and normally fails the MachineCode comparison below.
        ar_dbMachineCode = byte_String(getArray(buffer,12,30));
        if(byte_int(getSum(getArray(buffer,12,30))) != byte_int(getArray(buffer,42,1)))
        {
        	return ERROR_STATUS_DATA_MACHINE_CODE_CHECK_SUM;
        }
        
        //check ar_dbMachineCode = "MACHINE_CODE"
        if(!ar_dbMachineCode.equals(MACHINE_CODE))
        {
        	//the initialization data were changed
        	return ERROR_STATUS_DATA_MACHINE_CODE_CHECK_SUM;
        }
        
        //InternalCode , Check Sum
        dbTagInternalCode = byte_int(getArray(buffer,43,1));
        // A record with a 30-byte payload spans 34 bytes (1+2+30+1), so this one starts at 43 and
        // the next at 77.
        dwLengInternalCode = byte_int(getArray(buffer,44,2));
        ar_dbInternalCode = byte_String(getArray(buffer,46,30));
        if(byte_int(getSum(getArray(buffer,46,30))) != byte_int(getArray(buffer,76,1))) return ERROR_STATUS_DATA_INTERNAL_CODE_CHECK_SUM;
        
        //IsRegistered , Check Sum
        dbTagIsRegistered = byte_int(getArray(buffer,77,1));
        dwLengIsRegistered = byte_int(getArray(buffer,78,2));
        ar_dbIsRegistered = byte_boolean(getArray(buffer,80,30));
        if(byte_int(getSum(getArray(buffer,80,30))) != byte_int(getArray(buffer,110,1))) return ERROR_STATUS_DATA_IS_REGISTERED_CHECK_SUM;
        
        //IsActivated , Check Sum
        dbTagIsActivated = byte_int(getArray(buffer,111,1));
        dwLengIsActivated = byte_int(getArray(buffer,112,2));
        ar_dbIsActvated = byte_boolean(getArray(buffer,114,30));
        if(byte_int(getSum(getArray(buffer,114,30))) != byte_int(getArray(buffer,144,1))) return ERROR_STATUS_DATA_IS_ACTIVATED_CHECK_SUM;
        
        //UserName , Check Sum
        dbTagUserName = byte_int(getArray(buffer,145,1));
        dwLengUserName = byte_int(getArray(buffer,146,2));
        // The 200-byte payload makes this record 204 bytes long, with its sum at 348.
        ar_dbUserName = byte_String(getArray(buffer,148,200));
        if(byte_int(getSum(getArray(buffer,148,200))) != byte_int(getArray(buffer,348,1))) return ERROR_STATUS_DATA_USER_NAME_CHECK_SUM;
        
        //StartTime , Check Sum
        dbTagStartTime = byte_int(getArray(buffer,349,1));
        dwLengStartTime = byte_int(getArray(buffer,350,2));
        ar_dbStartTime = byte_long(getArray(buffer,352,30));
        if(byte_int(getSum(getArray(buffer,352,30))) != byte_int(getArray(buffer,382,1))) return ERROR_STATUS_DATA_START_TIME_CHECK_SUM;
        
        //Bundle , Check Sum
        dbTagBundle = byte_int(getArray(buffer,383,1));
        dwLengBundle = byte_int(getArray(buffer,384,2));
        ar_dbBundle = byte_String(getArray(buffer,386,30));
        if(byte_int(getSum(getArray(buffer,386,30))) != byte_int(getArray(buffer,416,1))) return ERROR_STATUS_DATA_BUNDLE_CHECK_SUM;
        
        //IsOverTime entries
        dbTagIsOverTime = byte_int(getArray(buffer,417,1));
        // Only the low byte of the count is read, so at most 255 entries come back.
        dwLengIsOverTime = byte_int(getArray(buffer,418,2));
        
        // Each entry spans 35 bytes: tag at start, a byte Save sets to 0x65 at start+1, length at
        // start+2, 30 coded bytes at start+4 and sum at start+34. The first entry starts at 420,
        // the second at 455.
        int ii = 420;
        for(int i=0;i<dwLengIsOverTime;i++)
        {
	        overTimeStruct iz = new overTimeStruct();
	        iz.setdbTag(byte_int(getArray(buffer,ii,2)));
	        ii++;
	        
	        // The ii=ii+1 inside the argument advances ii before the read, so the length comes
	        // from entry start + 2; the data read below works the same way.
	        iz.setdwLeng(byte_int(getArray(buffer,ii=ii+1,2)));
	        ii++;
	        
			iz.setar_dbOvertime(byte_boolean(getArray(buffer,ii=ii+1,30)));
			ii=ii+30;
			
			iz.setdbSum(byte_int(getArray(buffer,ii,1)));
			ii++;
			
			// If several entries carry this tag, the last one read wins; if none does, the
			// current_* fields keep their previous values.
			if(iz.getdbTag() == TAG_OVERTIME_TALVETRA_SWM_020WM)
			{
				current_dbTagIsOverTime = iz.getdbTag();
		        current_dwLengIsOverTime = iz.getdwLeng();
		        current_ar_dbIsOverTime = iz.getar_dbOvertime();
		        current_dbSumIsOverTime= iz.getdbSum();	
			}
	        // Entries are added to any already in the list, so a second Load adds another copy of
	        // each.
	        struct_list.add(iz);
		}
        
		return 0;
	}
	
	//Save
	public int Save()
	{
		return Save(defPath);
	}

	//Save
	public int Save(String path)
	{
		try 
		{
			File file = new File(path);
	        //Create talveTraData.dat
			if(!file.exists()) file.createNewFile();
	        
	 		FileOutputStream fos;      
			// FileOutputStream truncates an existing file, so the whole file is rewritten each
			// time.
			fos = new FileOutputStream(path);
			
			//Write talveTraData Header
			fos.write(Xheader);
			
			//Write talveTraData Version
			fos.write(VERSION_001);
			
			//Write "0x00"
			byte[] zz = new byte[]{(byte) 0x00};
			// This zero byte fills offset 8, so the first record starts at 9, as Load expects.
			fos.write(zz);
			
			//Write MachineCode			
			zz = En_De_code(String_30byte(ar_dbMachineCode));
			// Each record goes out as tag byte, 2-byte little-endian length, coded payload, then
			// the sum of the coded payload.
			fos.write(int_1byte(dbTagMachineCode));
			fos.write(int_2byte(dwLengMachineCode));
			fos.write(zz);
			fos.write(getSum(zz));			
			
			//Write InternalCode
			zz = En_De_code(String_30byte(ar_dbInternalCode));
			fos.write(int_1byte(dbTagInternalCode));
			fos.write(int_2byte(dwLengInternalCode));
			fos.write(zz);
			fos.write(getSum(zz));
			
			//write IsRegistered
			zz = En_De_code(Registered_30byte(ar_dbIsRegistered));
			fos.write(int_1byte(dbTagIsRegistered));
			fos.write(int_2byte(dwLengIsRegistered));
			fos.write(zz);
			fos.write(getSum(zz));
			
			//write IsActivated
			zz = En_De_code(Actvated_30byte(ar_dbIsActvated));
			fos.write(int_1byte(dbTagIsActivated));
			fos.write(int_2byte(dwLengIsActivated));
			fos.write(zz);
			fos.write(getSum(zz));
			
			//write User Name
			zz = En_De_code(String_200byte(ar_dbUserName));
			fos.write(int_1byte(dbTagUserName));
			fos.write(int_2byte(dwLengUserName));
			fos.write(zz);
			fos.write(getSum(zz));
			
	        //Start Time
	        if(ar_dbStartTime == 0) ar_dbStartTime = getCurrentTime();	        
	        
	        //Write start time.
			zz = En_De_code(long_30byte(ar_dbStartTime));
			// A start time of 0, from setStartTime(0) or a failed clock read, was replaced just
			// above by the current time.
			fos.write(int_1byte(dbTagStartTime));
			fos.write(int_2byte(dwLengStartTime));
			fos.write(zz);
			fos.write(getSum(zz));
			
	        //Write Bundle
			zz = En_De_code(String_30byte(ar_dbBundle));
			fos.write(int_1byte(dbTagBundle));
			fos.write(int_2byte(dwLengBundle));
			fos.write(zz);
			fos.write(getSum(zz));
			
	        //Write IsOverTime entries
			fos.write(int_1byte(dbTagIsOverTime));
			// An empty list gets one false entry with the SWM_020WM tag, so the count written is
			// at least 1.
			if(struct_list.size() == 0) setIsOverTime(false);
			zz = int_2byte(struct_list.size());
			fos.write(zz);
			
			for(int i=0;i<struct_list.size();i++)
			{
				//是否已經逾時
		        zz = En_De_code(OverTime_30byte(struct_list.get(i).getar_dbOvertime()));
				// Each entry is tag byte, the 0x65 byte that Load skips over, 2-byte length, 30
				// coded flag bytes and their sum.
				fos.write(int_1byte(struct_list.get(i).getdbTag()));
				fos.write(new byte[]{(byte) 0x65});
				fos.write(int_2byte(struct_list.get(i).getdwLeng()));
				fos.write(zz);
				fos.write(getSum(zz));
			}
			
			
			//write "0x00"
			zz = new byte[]{0x00};
			// Load does not read this trailing byte.
			fos.write(zz);
			
			//close talveTraData
			fos.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			// Write failures are printed and reported as OTHER_ERROR; bytes written before the
			// failure may remain in the file.
			return ERROR_STATUS_DATA_OTHER_ERROR;
		}
		
		return ERROR_STATUS_DATA_NO_ERROR;
	}
	
	/**
	 * Prints the in-memory values to standard output without reading the file.
	 */
	protected void ShowDebug()
	{
		System.out.println(new String("Machine Code : ") + getMachineCode());
		System.out.println(new String("Internal Code : ") + getInternalCode());
		System.out.println(new String("IsRegistered : ") + getIsRegistered());
		System.out.println(new String("IsActivated : ") + getIsActivated());
		System.out.println(new String("IsOverTime : ") + getIsOverTime());
		System.out.println(new String("UserName : ") + getUserName());
		System.out.println(new String("StartTime : ") + getStartTime());
		System.out.println(new String("Bundle : ") + getBundle());
	}
	
	//getBundle()
	public String getBundle()
	{
		return ar_dbBundle;
	}
	
	//getInternalCode()
	public String getInternalCode()
	{
		return ar_dbInternalCode;
	}
	
	//getIsActivated()
	public boolean getIsActivated()
	{
		return ar_dbIsActvated;
	}
	
	//getIsOverTime()
	public boolean getIsOverTime()
	{
		// Reflects whichever came last: a setIsOverTime call or the SWM_020WM entry found by Load.
		return current_ar_dbIsOverTime;
	}
	
	//getIsRegistered()
	public boolean getIsRegistered()
	{
		return ar_dbIsRegistered;
	}
	
	//getMachineCode()
	public String getMachineCode()
	{
		return ar_dbMachineCode;
	}
		
	//getStartTime()
	public long getStartTime()
	{
		// Seconds since the epoch; holds the construction time until Load or setStartTime replaces
		// it.
		return ar_dbStartTime;
	}
		
	//getUserName()
	public String getUserName()
	{
		return ar_dbUserName;
	}
		
	//setBundle()
	public int setBundle(String bundle)
	{
		ar_dbBundle = bundle;
		return 0;
	}
	
	
	// setIMEI(String IMEI)
	public void setIMEI(String IMEI){
		// Null is ignored, so an IMEI that has been set cannot be cleared; the value changes the
		// En_De_code key, so set it before Load or Save.
		if( IMEI != null && !IMEI.equals(mIMEI) ){
			mIMEI = IMEI;
		}
	}
	
	
	//setInternalCode()
	public int setInternalCode(String value)
	{
		// Null keeps the current internal code.
		if(value != null)
		{
			ar_dbInternalCode = value;
		}
		return 0;
	}
	
	//setIsActivated()
	public int setIsActivated(boolean isActvated)
	{
		ar_dbIsActvated = isActvated;
		return 0;
	}
	
	
	//setIsOverTime()
	public int setIsOverTime( boolean value )
	{
		overTimeStruct zStr;		
		// The flag read by getIsOverTime changes even if no list entry carries the SWM_020WM tag.
		current_ar_dbIsOverTime = value;
		
		// An empty list gets one entry with that tag, length 30 and sum 0; otherwise every entry
		// with that tag is updated and the others are left alone.
		if(struct_list.size() ==0)
		{
			zStr = new overTimeStruct();
			zStr.setdbTag(TAG_OVERTIME_TALVETRA_SWM_020WM);
			zStr.setdbSum(0);
			zStr.setdwLeng(CODE_LENGTH);
			zStr.setar_dbOvertime(value);			
			struct_list.add(zStr);
		}		
		else
		{
			for(int i=0;i<struct_list.size();i++)
			{
				if(struct_list.get(i).getdbTag() == TAG_OVERTIME_TALVETRA_SWM_020WM)
				{
					struct_list.get(i).setar_dbOvertime(value);
				}
			}
		}
		
		return 0;
	}
	
	//setIsRegistered()
	public int setIsRegistered(boolean isRegistered)
	{
		ar_dbIsRegistered = isRegistered;
		return 0;
	}
	
	//setMachineCode
	public int setMachineCode(String Code)
	{		
		// Null is ignored; any text other than MachineCode is saved, but Load later rejects that
		// file with the machine-code status.
		if(Code != null)
		{
			ar_dbMachineCode = Code;
		}
		return 0;
	}
	
	//setStartTime()
	public int setStartTime(long value)
	{
		ar_dbStartTime = value;
		return 0;
	}
	
	//setUserName()
	public int setUserName(String userName)
	{
		ar_dbUserName = userName;
		return 0;
	}
	
	public talveTraDataFile() {
		// Gives an object that is saved without a Load a start time; Load replaces it with the
		// time stored in the file.
		ar_dbStartTime = getCurrentTime();
	}

}
