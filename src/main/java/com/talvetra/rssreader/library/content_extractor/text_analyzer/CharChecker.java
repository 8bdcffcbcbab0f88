package com.talvetra.rssreader.library.content_extractor.text_analyzer;

public class CharChecker
{
	/**
	 * Works on single UTF-16 chars, so characters outside the BMP arrive as surrogates and never
	 * match. U+3000, the CJK space, falls outside every range.
	 */
	public static boolean is_CJK(char target_char)
	{
		return (target_char >= 0X2e80 && target_char <= 0X2ef3) ? true 	// CJK -- CJK radicals supplement
			: ((target_char >= 0X3041 && target_char <= 0X9fc3) ? true 	// CJK -- CJK unified ideographs and CJK ideographs extension A
			: ((target_char >= 0xac00 && target_char <= 0Xd7a3) ? true : 	// CJK -- Korean hangul syllables	
				(target_char >= 0Xf900 && target_char <= 0Xfad9) ? true : false));	// CJK -- CJK compatibility ideographs
	}
	
	public static boolean is_newline(char target_char)
	{
		return (target_char == '\n' || target_char == '\r') ? true
				: false;  
	}

	/**
	 * Tab is not a space here; callers that also skip tabs test for it separately.
	 */
	public static boolean is_space(char target_char)
	{
		return (target_char == 0X20 || target_char == 0X3000) ? true //latin space or CJK space 
				: false;
	}

	/**
	 * The apostrophe is not listed, so "don't" stays one word.
	 */
	public static boolean is_LATIN_symbol(char target_char)
	{
		switch (target_char)
		{
		case ',':
		case '.':
		case '\"':
		case ':':
		case ';':
		case '?':
		case '!':
		case '/':
		case '|':
		case '-':
		case '·':
		case '&':
		case '(':
		case ')':
		case '[':
		case ']':
		case '<':
		case '>':
			return true;
		}

		return false; 
	} 

	public static boolean is_CJK_symbol(char target_char)
	{
		switch (target_char)
		{
		case '，':	//   U+FF0C
		case '。':	//   U+3002 
		case '！':	//   U+FF01 
		case '？':	//   U+FF1F
		case '：':	//   U+FF1A
		case '；':	//   U+FF1B
		case '、':	//   U+3001
		case '「':	//   U+300C
		case '」':	//   U+300D
		case '（':	//   U+FF08
		case '）':	//   U+FF09
		case '〔':	//   U+3014
		case '〕':	//   U+3015
		case '『':	//   U+300E
		case '』':	//   U+300F
		case '【':	//   U+3010
		case '】':	//   U+3011
		case '〈':	//   U+3008
		case '〉':   //   U+3009 
		case '．':   //   U+FF0E 
		case '“':   //   U+201c 
		case '”':   //   U+201d
		case '《':   //   U+300a 
		case '》':   //   U+300b
		case '＆':   //   U+FF06 
		case '／':   //   U+FF0F 
		case '～':
			return true;
		}

		return false;
	} 

	/**
	 * Callers use this as a separator test, so adding a char here splits text at it.
	 */
	public static boolean is_symbol(char target_char)
	{
        return (is_LATIN_symbol(target_char) || is_CJK_symbol(target_char))
                ? true
                : false;
	}
	
	
}
