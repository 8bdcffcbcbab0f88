package com.talvetra.rssreader.library.utilities;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	private MD5Utils() {
	}
	
	public static String ConvertToMD5(String str) {
		  MessageDigest md;
		  byte[] b = null;
		  String MD5str = null;
		  
		  try {
			  // encode in UTF-8 (Unicode) format
			  b = str.getBytes("UTF8");
			  
			  // use MD5 for creating a hash encoded value of input string 
			  md = MessageDigest.getInstance("MD5");
			  md.reset();
			  
			  // first we get digest values of the string using MD5
			  // we get 16 bytes(128 bit) digest value for our input string
			  md.update(b);
			  b =  md.digest();

			  // next we represent each byte as two hex digits
			  StringBuffer finalVal = new StringBuffer();
			  for (int i = 0; i < b.length; i++) {
				  // Masking treats the byte as unsigned: byte -1 gives "ff", not "ffffffff".
				  String s = Integer.toHexString(b[i] & 0xff);
				  // Pads single digits, e.g. 0x0a becomes "0a", so the result is always 32 hex
				  // characters.
				  if(s.length() == 1)
					  finalVal.append('0');
			  	  finalVal.append(s);
			  }

			  MD5str = finalVal.toString();

		  } 
		  catch (NoSuchAlgorithmException e) {
		  } 
		  catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
		  }
		    
		  // Null when either exception was caught.
		  return MD5str;  
	}
}
