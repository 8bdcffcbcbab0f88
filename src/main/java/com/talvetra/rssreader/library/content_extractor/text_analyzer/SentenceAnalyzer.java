/*
 * Static helpers that prepare and compare article text, using CharChecker to tell CJK chars,
 * spaces, newlines and symbols apart. HTML entities are decoded in place: numeric ones directly,
 * named ones only through HNEList, which MakeHTMLNamedEntitiesList must fill first. Whitespace is
 * trimmed or collapsed in place. DecParaIntoSentences splits text into single-script pieces with a
 * three-state scanner, and StringWordNumbers uses the same states to count words.
 * ExtractCommonTerms compares two texts' pieces and tallies shared terms in a sorted list through
 * InsertTermIntoTermFrequencyData.
 */
package com.talvetra.rssreader.library.content_extractor.text_analyzer;

import com.talvetra.rssreader.library.content_extractor.TermFrequency;

import java.util.ArrayList;
import java.util.List;

public class SentenceAnalyzer
{
	/**
	 * States of the scanners in DecParaIntoSentences and StringWordNumbers: between pieces, inside
	 * a non-CJK run, or inside a CJK run.
	 */
	final static int CHAR_RESET = 0;
	final static int CHAR_IS_LATIN = 1;
	final static int CHAR_IS_CJK = 2;
    /**
     * Shared by all callers and empty until MakeHTMLNamedEntitiesList fills it; only entities
     * listed here are replaced by name.
     */
    static List<HTMLNamedEntitiesMap> HNEList = new ArrayList<HTMLNamedEntitiesMap>();
	/**
	 * Decodes entities in place, scanning left to right from each '&'. A named entity is replaced
	 * only if it is in HNEList. A numeric one is read as decimal, or as hex after 'x' or 'X', and
	 * cast to a char. The scan stops at the first '&' with no ';' after it.
	 */
	public static void ConvertHTMLCodeToCharEntities(StringBuffer string)
	{
		int iPDollar;
		int iPSemicolon;		
		
		//convert "&...;" to corresponding characters
		//E.g., convert "&#20219;" to character '任'
		for (int i = 0; (i = string.indexOf("&", i)) != -1;)
		{
			iPSemicolon = string.indexOf(";", i+1);
			if (iPSemicolon == -1)
				break;
			
			if (string.charAt(i+1) != '#')
			{
                // If another '&' lies before the ';', start from the last one, so "& &amp;"
                // matches "&amp;".
                iPDollar = string.lastIndexOf("&", iPSemicolon - 1);
                if (i != iPDollar)
                    i = iPDollar;
			    String NE = string.substring(i, iPSemicolon + 1);
			    for (int h = 0; h < HNEList.size(); h++)
			    {
			    	if (NE.equals(HNEList.get(h).NE))
			    	{
			    		String new_char = String.valueOf(HNEList.get(h).uniChar);
			    		string.replace(i, iPSemicolon+1, new_char);
			    		break;
			    	}
			    }
			}
			else
			{				
				//numeric references that are too long are skipped
				if (iPSemicolon > i + 7)
				{
					// Example: "&#20219;" has its ';' at i+7 and is decoded; a longer reference
					// keeps its text and the scan moves on past "&#".
					i += 2;
					continue;
				}
				
				//if it is "&#x96AA;", we use "x" to judge if it is hexadecimal
				if (string.charAt(i+2) == 'x' || string.charAt(i+2) == 'X')
				{
					// Example: "&#x96AA;" passes "96AA" and yields 38570.
					int value = ConvertHexToDec(string.substring(i + 3, iPSemicolon));
					String new_char = String.valueOf((char) value);
					string.replace(i, iPSemicolon+1, new_char);
				}
				else
				{
				    int value;
				    try
				    {
                        // A decimal body that fails to parse, such as "&#abc;", yields char 160
                        // instead.
                        value = Integer.parseInt(string.substring(i + 2, iPSemicolon));
				    }
				    catch (NumberFormatException NFE)
				    {
				        value = 160;
				    }
					String new_char = String.valueOf((char) value);
					string.replace(i, iPSemicolon+1, new_char);			
				}
			}
			
			// Steps past the inserted char, or past an '&' left unchanged, so the '&' produced
			// from "&amp;" is not read again as an entity start.
			i++;
		}		
	}
	
	/**
	 * Reads digits right to left, multiplying the place value by 16 at each step: "96AA" gives 10
	 * + 10*16 + 6*256 + 9*4096 = 38570. Any char outside 0-9, A-F and a-f ends the call with the
	 * code of ' '; an empty string gives 0.
	 */
	public static int ConvertHexToDec(String HexCode)
	{
		int DecValue = 0;
		int SingleDigit = 1;
		for (int i = HexCode.length() - 1; i >= 0; i--)
		{
			char ch = HexCode.charAt(i);
			if (ch >= '0' && ch <= '9')
				DecValue += ( (ch - '0') * SingleDigit);
			else if (ch >= 'A' && ch <= 'F')
				DecValue += ( (ch - 'A' + 10) * SingleDigit);
			else if (ch >= 'a' && ch <= 'f')
				DecValue += ( (ch - 'a' + 10) * SingleDigit);
			else
				return ' ';			
			
			SingleDigit *= 16;
		}
		
		return DecValue;
	}
	
	/**
	 * Chooses the split by the class of the first char, so SBuf must not be empty. A non-CJK
	 * buffer is lowercased in place, which changes the caller's buffer, and cut at each space, so
	 * "Ab  c" gives "ab", "" and "c". A CJK-leading buffer gives one item per char.
	 */
	public static List<StringBuffer> ConvertStringBufferToList(StringBuffer SBuf)
	{
		StringBuffer item = new StringBuffer();
		List<StringBuffer> list_item = new ArrayList<StringBuffer>();
		
		if (!CharChecker.is_CJK(SBuf.charAt(0)))
		{
			//change all the string of StringBuffer to lower case
			StringBufferToLowerCase(SBuf);
			
			//split one StringBuffer into several pieces, save in a list
			for (int i = 0; i < SBuf.length(); i++)
			{
				char cursor = SBuf.charAt(i);
				if (!CharChecker.is_space(cursor))
				{
					item.append(cursor);
				}
				else
				{
					// Copied because item is cleared and reused for the next piece.
					StringBuffer new_item = new StringBuffer(item);
					list_item.add(new_item);
					item.setLength(0);
				}
			}
			// The last piece is added without a copy since item is not reused after the loop.
			if (item.length() != 0)
				list_item.add(item);
		}
		else
		{
			for (int i = 0; i < SBuf.length(); i++)
			{
				item.setLength(0);
				item.append(SBuf.charAt(i));
				list_item.add(new StringBuffer(item));
			}
		}
		
		return list_item;
	}
	
	//for Chinese and Latin characters
	public static List<StringBuffer> DecParaIntoSentences(StringBuffer para)
	{
		// Cuts para into single-script pieces. Symbols and newlines end any piece, spaces end CJK
		// pieces but stay inside non-CJK ones, and a change of script starts a new piece. Example:
		// "Hello world，你好 abc" gives "Hello world", "你好" and "abc"; "ab ," gives "ab " with its
		// trailing space.
		int status = CHAR_RESET;
		StringBuffer SB = new StringBuffer();
		List<StringBuffer> list = new ArrayList<StringBuffer>();
		
		for (int i = 0; i < para.length(); i++)
		{
			char current_char = para.charAt(i);
			switch(status)
			{
			case CHAR_RESET:
				// Separators before a piece are skipped; the first other char picks the state.
				if (current_char == ' ' || current_char == 0X3000 || CharChecker.is_newline(current_char) || CharChecker.is_symbol(current_char))
					break;
				
				status = CHAR_IS_LATIN;
				if (CharChecker.is_CJK(current_char))
					status = CHAR_IS_CJK;
				
				SB.append(current_char);
				
				break;
				
			case CHAR_IS_LATIN:
				if (CharChecker.is_symbol(current_char) || CharChecker.is_newline(current_char))
				{
					if (SB.length() > 0)
					{
						StringBuffer new_SB = new StringBuffer(SB.toString());
						list.add(new_SB);
					}
					SB.setLength(0);
					status = CHAR_RESET;
				}
				else if (CharChecker.is_CJK(current_char) && current_char != 0X3000)
				{
					if (SB.length() > 0)
					{
						StringBuffer new_SB = new StringBuffer(SB.toString());
						list.add(new_SB);
					}
					SB.setLength(0);
					SB.append(current_char);
					status = CHAR_IS_CJK;
				}
				else
					SB.append(current_char);
				
				break;
				
			// In CJK state a space also ends the piece, and a non-CJK char flushes it and starts a
			// non-CJK piece with that char.
			case CHAR_IS_CJK:
				if (current_char == ' ' || current_char == 0X3000 || CharChecker.is_newline(current_char) || CharChecker.is_symbol(current_char))
				{
					if (SB.length() > 0)
					{
						StringBuffer new_SB = new StringBuffer(SB.toString());
						list.add(new_SB);
					}
					SB.setLength(0);
					status = CHAR_RESET;
				}
				else if (!CharChecker.is_CJK(current_char))
				{
					if (SB.length() > 0)
					{
						StringBuffer new_SB = new StringBuffer(SB.toString());
						list.add(new_SB);
					}
					SB.setLength(0);
					SB.append(current_char);
					status = CHAR_IS_LATIN;
				}
				else
					SB.append(current_char);
				
				break;
			}
		}
		
		// Flushes the unfinished last piece; SB itself is added since it is not reused.
		if (SB.length() > 0)
		{
			list.add(SB);
		}
		
		return list;
	}
	
	/**
	 * Trims space, tab, CR and LF from both ends in place: "\t ab \n" becomes "ab".
	 */
	public static void DeleteOuterBlankAndNewline(StringBuffer para)
	{
		int i = para.length() - 1;
		
		//remove the ending blanks and new line
		for (i = para.length() - 1; i >= 0 && i < para.length() && para.length() > 0 && (para.charAt(i) == 0x20 || para.charAt(i) == 0x09 || para.charAt(i) == '\r' || para.charAt(i) == '\n'); i--);
		//a buffer holding only blanks and new lines is left unchanged
		if (i < 0)
			return;
		para.delete(i+1, para.length());
		
		//remove the beginning blanks and new line
		for (i = 0; i < para.length() && (para.charAt(i) == 0x20 || para.charAt(i) == 0x09 || para.charAt(i) == '\r' || para.charAt(i) == '\n'); i++);
		para.delete(0, i);
	}

	/**
	 * Finds text shared by sentences of the two inputs and counts each find in a sorted
	 * TermFrequency list. Pieces from DecParaIntoSentences are compared pairwise, only when both
	 * begin with CJK chars or both begin with non-CJK chars; non-CJK pairs are lowercased in place
	 * first.
	 */
	public static List<TermFrequency> ExtractCommonTerms(StringBuffer content_posnone, StringBuffer content_posnear)
	{
		List<TermFrequency> list = new ArrayList<TermFrequency>();
		
		if (content_posnone.equals("") || content_posnear.equals(""))
		{
			return list;
		}
		
		List<StringBuffer> sentence_posnone = DecParaIntoSentences(content_posnone);
		List<StringBuffer> sentence_posnear = DecParaIntoSentences(content_posnear);

		for (int i = 0; i < sentence_posnone.size(); i++)
		{
			//compare keyword in CP_None with CP_Near
			StringBuffer sbsplitpart_posnone = sentence_posnone.get(i);
			for (int x = 0; x < sentence_posnear.size(); x++)
			{
				StringBuffer sbsplitpart_posnear = sentence_posnear.get(x);
				
				if (CharChecker.is_CJK(sbsplitpart_posnone.charAt(0)) && CharChecker.is_CJK(sbsplitpart_posnear.charAt(0)))
				{
					// From each start, the keyword grows one char at a time while posnear still
					// holds it at or after the last match. Example: for none "新闻报道" and near
					// "报道新闻", from 0 "新闻" matches and "新闻报" does not, so "新闻" is counted and the
					// start jumps to 2, where "报道" is counted.
					for (int i_posnone = 0; i_posnone < sbsplitpart_posnone.length(); i_posnone++)
					{
						int length_of_keyword = 0;
						int i_posnear;
						int i_posnear_prev_initial = -1;
						for (i_posnear = 0; i_posnone + length_of_keyword < sbsplitpart_posnone.length(); length_of_keyword++)
						{
							String keyword = sbsplitpart_posnone.substring(i_posnone, i_posnone + length_of_keyword + 1);
							i_posnear = sbsplitpart_posnear.indexOf(keyword, i_posnear);
							if (i_posnear == -1)
							{
								break;
							}
							
							// When the longer keyword is found only further along, the previous
							// shorter match is counted too.
							if (i_posnear_prev_initial != -1 && i_posnear != i_posnear_prev_initial)
							{
								StringBuffer common_term = new StringBuffer(sbsplitpart_posnone.substring(i_posnone, i_posnone + length_of_keyword));
								InsertTermIntoTermFrequencyData(common_term, list);
							}
							
							i_posnear_prev_initial = i_posnear;
						}
						
						// The longest match found is counted and its chars are skipped; with no
						// match the start moves by one.
						if (length_of_keyword > 0)
						{
							StringBuffer common_term = new StringBuffer(sbsplitpart_posnone.substring(i_posnone, i_posnone + length_of_keyword));
							InsertTermIntoTermFrequencyData(common_term, list);

							//because of the i_posnone++ of the for loop, i_posnone should increase (length_of_keyword)
							//minus one, so that the characters of the just-appended term are skipped
							i_posnone += (length_of_keyword - 1);
						}
					}
				}
				else if (!CharChecker.is_CJK(sbsplitpart_posnone.charAt(0)) && !CharChecker.is_CJK(sbsplitpart_posnear.charAt(0)))
				{
					StringBufferToLowerCase(sbsplitpart_posnone);
					StringBufferToLowerCase(sbsplitpart_posnear);
					
					// Here the keyword grows a whole word at a time, up to the next space.
					for (int i_posnone = 0; i_posnone < sbsplitpart_posnone.length(); i_posnone++)
					{
						int length_of_keyword = 0;
						int i_posnone_cursor = sbsplitpart_posnone.indexOf(" ", i_posnone + 1);
						if (i_posnone_cursor == -1)
						{
							i_posnone_cursor = sbsplitpart_posnone.length();
						}
						
						int i_posnear = 0;
						int i_posnear_prev_initial = -1;

						while ((i_posnear = sbsplitpart_posnear.indexOf(sbsplitpart_posnone.substring(i_posnone, i_posnone_cursor), i_posnear)) != -1)
						{
							// A match with an ASCII letter just before or after it in posnear is
							// part of a longer word, so the search moves past it.
							if ((i_posnear != 0) && ((sbsplitpart_posnear.charAt(i_posnear-1) >= 'A') && sbsplitpart_posnear.charAt(i_posnear-1) <= 'Z' || (sbsplitpart_posnear.charAt(i_posnear-1) >= 'a') && sbsplitpart_posnear.charAt(i_posnear-1) <= 'z'))
							{	
								i_posnear += (i_posnone_cursor-i_posnone+1);
							}
							else if ((i_posnear+i_posnone_cursor-i_posnone < sbsplitpart_posnear.length()) && ((sbsplitpart_posnear.charAt(i_posnear+i_posnone_cursor-i_posnone) >= 'A') && (sbsplitpart_posnear.charAt(i_posnear+i_posnone_cursor-i_posnone) <= 'Z') || (sbsplitpart_posnear.charAt(i_posnear+i_posnone_cursor-i_posnone) >= 'a') && (sbsplitpart_posnear.charAt(i_posnear+i_posnone_cursor-i_posnone) <= 'z')))
							{
								i_posnear += (i_posnone_cursor-i_posnone+1);
							}
							else
							{
								if (i_posnear_prev_initial != -1 && i_posnear != i_posnear_prev_initial)
								{
									StringBuffer common_term = new StringBuffer(sbsplitpart_posnone.substring(i_posnone, i_posnone + length_of_keyword));
									InsertTermIntoTermFrequencyData(common_term, list);
								}
								
								// The match is accepted: its length is kept, then the phrase
								// extended to the next word is tried.
								length_of_keyword = i_posnone_cursor - i_posnone;
								
								if (i_posnone_cursor == sbsplitpart_posnone.length())
								{
									break;
								}
								
								i_posnone_cursor = sbsplitpart_posnone.indexOf(" ", i_posnone_cursor + 1);
								if (i_posnone_cursor == -1)
								{
									i_posnone_cursor = sbsplitpart_posnone.length();
								}

								i_posnear_prev_initial = i_posnear;
							}
						}
						
						// Example: for none "the big dog" and near "a big dog ran", "the" is not
						// found, so the start jumps to the space after it. From "big", "big dog"
						// is accepted and counted, and the start moves past it.
						if (length_of_keyword > 0)
						{						
							StringBuffer common_term = new StringBuffer(sbsplitpart_posnone.substring(i_posnone, i_posnone + length_of_keyword));
							InsertTermIntoTermFrequencyData(common_term, list); 

							i_posnone += length_of_keyword;
						}
						else
						{
							i_posnone = i_posnone_cursor;
						}
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Keeps list ordered by String.compareTo on the terms. An equal term has its frequency raised;
	 * otherwise a new entry with frequency 1 is inserted, storing the passed buffer itself. The
	 * binary search narrows [p1, p2) until a step changes neither bound.
	 */
	public static void InsertTermIntoTermFrequencyData(StringBuffer term, List<TermFrequency> list)
	{
		if (list.size() == 0)
		{
			TermFrequency new_term_frequency = new TermFrequency();
			new_term_frequency.term = term;
			new_term_frequency.frequency = 1;
			list.add(new_term_frequency);
			return;
		}
		
		int p1, p2;
		
		//binary search over the sorted list; stop when the range no longer shrinks
		for (p1 = 0, p2 = list.size(); ;)
		{
			int p_compare = (p1 + p2) / 2;
			int p1_prev = p1;
			int p2_prev = p2;

			if (list.get(p_compare).term.toString().compareTo(term.toString()) < 0)
			{
				p1 = p_compare;
			}
			else if (list.get(p_compare).term.toString().compareTo(term.toString()) > 0)
			{
				p2 = p_compare;
			}
			else
			{
				list.get(p_compare).frequency++;
				return;
			}
			
			// Example: inserting "c" into "b", "d" stalls at p1 = 0 and p2 = 1, and since "b" <
			// "c" < "d" it goes in at index 1. A term above every entry stalls with p2 equal to
			// the size and is appended.
			if (p1 == p1_prev && p2 == p2_prev)
			{
				TermFrequency new_term_frequency = new TermFrequency();
				new_term_frequency.term = term;
				new_term_frequency.frequency = 1;
				if (p2 != list.size())
				{
					if ((list.get(p1).term.toString().compareTo(term.toString()) < 0) && (list.get(p2).term.toString().compareTo(term.toString()) > 0))
					{
						list.add(p1+1, new_term_frequency);
					}
					else if (list.get(p1).term.toString().compareTo(term.toString()) > 0)
					{
						list.add(p1, new_term_frequency);
					}
				}
				else
				{
					list.add(new_term_frequency);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Rewrites the buffer in place with String.toLowerCase, which follows the default locale.
	 */
	public static void StringBufferToLowerCase(StringBuffer SB)
	{
		String item = SB.toString();
		SB.setLength(0);
		SB.append(item.toLowerCase());		
	}
	
	/**
	 * True when str is empty or holds only spaces (0x20 or U+3000), CR, LF and tabs.
	 */
	public static boolean is_empty_string(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			if (!CharChecker.is_space(str.charAt(i)) && !CharChecker.is_newline(str.charAt(i)) && str.charAt(i) != '\t')
				return false;
		}
		
		return true;
	}
	
	/**
	 * The same test for a StringBuffer.
	 */
	public static boolean is_empty_string(StringBuffer str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			if (!CharChecker.is_space(str.charAt(i)) && !CharChecker.is_newline(str.charAt(i)) && str.charAt(i) != '\t')
				return false;
		}
		
		return true;
	}	

	/**
	 * Returns the index of the last ')' when a '(' comes before it and only blank chars follow it;
	 * otherwise -1. Example: "abc (x) " gives 6.
	 */
	public static int NewsInformationPosition(StringBuffer SBuf_content)
	{
		int retval;
		int iPosStart = SBuf_content.lastIndexOf(")");
		int temp = -1;
		if (iPosStart != -1)
		{
			temp = SBuf_content.lastIndexOf("(", iPosStart-1);
		}
		if (temp == -1)
		{
			retval = -1;
		}
		else if (iPosStart == SBuf_content.length()-1 || is_empty_string(SBuf_content.substring(iPosStart+1, SBuf_content.length())))
		{
			retval = iPosStart;
		}
		else
		{
			retval = -1;
		}
		
		return retval;
	}
	
	/**
	 * Strips leading spaces, LFs and tabs, then turns every run of space, LF, tab or CR into one
	 * space in place. For example, "a \n\t b" becomes "a b", and a trailing run is left as one
	 * space.
	 */
	public static void ReformatHTMLStringBuffer(StringBuffer SBuf_content)
	{
		int i;
		for (i = 0; (SBuf_content.length() > 0) && i < SBuf_content.length() && (SBuf_content.charAt(i) == ' ' || SBuf_content.charAt(i) == '\n' || SBuf_content.charAt(i) == '\t'); i++)
		{
		}
		SBuf_content.delete(0, i);
		
		int iPos;
		for (i = 0; i < SBuf_content.length(); )
		{
			if (SBuf_content.charAt(i) == ' ' || SBuf_content.charAt(i) == '\n' || SBuf_content.charAt(i) == '\t' || SBuf_content.charAt(i) == '\r')
			{
				iPos = i + 1;
				while (iPos < SBuf_content.length() && (SBuf_content.charAt(iPos) == ' ' || SBuf_content.charAt(iPos) == '\n' || SBuf_content.charAt(iPos) == '\t' || SBuf_content.charAt(iPos) == '\r'))
					iPos++;
				SBuf_content.replace(i, iPos, " ");
				i++;
			}
			else
			{
				i++;
			}
		}		
	}
	
	/**
	 * Deletes each "&nbsp;" without putting anything in its place. The search resumes at iPos
	 * because the following text has shifted left.
	 */
	public static void Remove_nbsp(StringBuffer str)
	{
	       int iPos;
           // remove "&nbsp;"
	       for (int i = 0; (iPos = str.indexOf("&nbsp;", i)) != -1;)
	       {
	         str.delete(iPos, iPos + 6);
	         i = iPos;
	       }
	}
	
	/**
	 * Each call appends the six pairs again; lookups stop at the first match, so repeats change no
	 * result.
	 */
	public static void MakeHTMLNamedEntitiesList()
	{
		HNEList.add(new HTMLNamedEntitiesMap("&nbsp;", ' '));
		HNEList.add(new HTMLNamedEntitiesMap("&quot;", '"'));
		HNEList.add(new HTMLNamedEntitiesMap("&amp;", '&'));
		HNEList.add(new HTMLNamedEntitiesMap("&apos;", '\''));		
		HNEList.add(new HTMLNamedEntitiesMap("&lt;", '<'));
		HNEList.add(new HTMLNamedEntitiesMap("&gt;", '>'));
	}
	
	/**
	 * Counts words: each run of non-CJK text counts once, and each CJK char and each CJK symbol
	 * once. Example: "ab 你好。" gives 4, with "ab" counted at the space, one for each CJK char and
	 * one for '。'.
	 */
	public static int StringWordNumbers(StringBuffer str)
	{
		int num = 0;
				
		int status = CHAR_RESET;
		for (int i = 0; i < str.length(); i++)
		{
			char cursor = str.charAt(i);
			switch(status)
			{
			case CHAR_RESET:
				if (CharChecker.is_symbol(cursor) || cursor == ' ' || CharChecker.is_newline(cursor))
				{
					if (CharChecker.is_CJK_symbol(cursor))
						num++;					
				}
				else if (CharChecker.is_CJK(cursor))
				{
					num++;
					status = CHAR_IS_CJK;
				}
				else
					status = CHAR_IS_LATIN;				
				break;
				
			case CHAR_IS_LATIN:
				if (CharChecker.is_symbol(cursor) || cursor == ' ' || CharChecker.is_newline(cursor))
				{
					if (CharChecker.is_CJK_symbol(cursor))
						num++;
					num++;					
					status = CHAR_RESET;
				}
				else if (CharChecker.is_CJK(cursor))
				{
					// Ends the non-CJK word and counts the CJK char in one step.
					num+=2;
					status = CHAR_IS_CJK;
				}
				break;
				
			case CHAR_IS_CJK:
				if (CharChecker.is_symbol(cursor) || cursor == ' ' || CharChecker.is_newline(cursor))
				{
					num = (CharChecker.is_CJK_symbol(cursor)) ? (num+1) : num;
					status = CHAR_RESET;
				}
				else if (!CharChecker.is_CJK(cursor))
				{
					status = CHAR_IS_LATIN;
				}
				else
					num++;
				break;				
			}
		}
		
		// A non-CJK word still open at the end has not been counted yet.
		return (status == CHAR_IS_LATIN) ? (num + 1) : num;
	}
}
