/*
 * Pulls the main article text out of an HTML page, using the feed item's title as a guide, and
 * returns it as <p>-wrapped paragraphs. ExtractPlainText runs the steps in order. It reads the
 * HTML title, trims the page to its body, and splits the body into text blocks at container and
 * paragraph tags. It then drops the blocks up to the detected title and merges the remaining
 * paragraph-adjacent blocks into candidate runs. The run sharing the most terms with the feed
 * title is chosen; with no runs, blocks well above the mean length are used instead. All steps
 * share the instance's buffers and lists, and ExtractPlainText clears the HTML buffers, so a
 * second call returns an empty buffer.
 */
package com.talvetra.rssreader.library.content_extractor;

import com.talvetra.rssreader.library.content_extractor.text_analyzer.SentenceAnalyzer;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ContentExtractor {
	// --- feeds ---
	private StringBuffer m_sbHTML;
	/**
	 * Lower-cased copy of the page, searched for tags so that the offsets found can be used on
	 * m_sbHTML; ReserveBody deletes the same ranges from both buffers to keep those offsets
	 * matching.
	 */
	private StringBuffer m_sbHTMLLwr;
	
	private String m_sRSSTitle;
	/**
	 * Set at the start of ExtractPlainText, before SearchTitleIndex reads it.
	 */
	private String m_sHTMLTitle;
	// ---
	
	// --- outputs ---
	private List<ContentStruct> m_ContentList;
	/**
	 * Candidate runs built by ExtractCandidateBlocks, each holding merged text with start and end
	 * offsets in the body text.
	 */
	private List<ContentPosStruct> m_BlocksList;
	/**
	 * Each entry holds the raw tag text from the original-case page and its start offset; iPosEnd
	 * is not set.
	 */
	private List<ContentPosStruct> m_ImgsList;	// contains <img> tags
	// ---
	
	
	// --- inner processing vars ---
	private int m_iPosTitle;		// position of title in html file
	/**
	 * All three stay -1 until a title block or a chosen run sets them.
	 */
	private int m_iPosContentStart;	// position of content start in html file
	private int m_iPosContentEnd;	// position of content end in html file
	// ---
	
	// --- global constants ---
	private final double title_similarity_upper_threshold = 0.55;
	/**
	 * Both compare the shorter string length with the longer one in SearchTitleIndex, e.g. 24 of
	 * 40 characters gives 0.6, which passes the upper threshold.
	 */
	private final double title_similarity_lower_threshold = 0.4;
	
	private final int distance_threshold_strict = 6;
	/**
	 * Used in ExtractCandidateBlocks: a gap above the loose value always ends the current run, and
	 * a gap above the strict value ends it only when a container tag lies between the two blocks.
	 */
	private final int distance_threshold_loose = 9;
	// ---
	
	public ContentExtractor(String s, String sTitle) {
		m_sbHTML = new StringBuffer(s);
		m_sbHTMLLwr = new StringBuffer(s.toLowerCase());
		
		m_sRSSTitle = sTitle;
		
		m_ContentList = new ArrayList<ContentStruct>();
		m_BlocksList = new ArrayList<ContentPosStruct>();
		m_ImgsList = new ArrayList<ContentPosStruct>();
		
		m_iPosTitle = -1;
		m_iPosContentStart = -1;
		m_iPosContentEnd = -1;
	}
	
	/**
	 * Mean of iContent_length over m_ContentList, or 0 for an empty list; lengths 10, 20 and 60
	 * give 30.
	 */
	private double ComputeAverageLength() {
		double dAverage = 0.0;
		
		int size = m_ContentList.size();
		
		if (size == 0) {
			dAverage = 0.0;
		} else {
			double dSum = 0.0;
			
			for (int i = 0; i < size; i++) {
				dSum += (double)(m_ContentList.get(i).iContent_length);
			}
			
			dAverage = dSum / size;
		}
		
		return dAverage;

	}
	
	/**
	 * Population deviation (divides by the count, not count minus one); for lengths 10, 20, 60
	 * around mean 30 it is sqrt((400+100+900)/3), about 21.6. The only caller reaches it with two
	 * or more blocks.
	 */
	private double ComputeStandardDeviation(double average) {
		double sigma = 0.0;
		
		for (int i = 0; i < m_ContentList.size(); i++) {
			double temp = (double)(m_ContentList.get(i).iContent_length) - average;
			
			sigma += temp * temp;
		}
		
		sigma /= m_ContentList.size();
		
		return Math.sqrt(sigma);
	}

	/**
	 * Picks the run most like the feed title and records where the chosen text starts and ends in
	 * the body. With a single run, that run is used as is; with none, the result is empty and the
	 * positions stay -1.
	 */
	private StringBuffer DeterminePureTextContent() {
		StringBuffer sb = new StringBuffer("");
		
		if (m_BlocksList.size() > 1) {
			int basePos = SearchBaseBlockPosition();
			sb.append(m_BlocksList.get(basePos).sbContent);
				
			// When a title was found, run 0 is the run built from the text that directly follows
			// it. If the best run is a later one, run 0 is prepended to keep that opening text,
			// and the content start moves back to run 0's offset.
			if (m_iPosTitle == -1 || basePos == 0) {
				m_iPosContentStart = m_BlocksList.get(basePos).iPosStart;
			} else {
				// title is seperated from the rest of the content, insert the title at first
				sb.insert(0, m_BlocksList.get(0).sbContent + "\r\n");
				m_iPosContentStart = m_BlocksList.get(0).iPosStart;
			}
			
			m_iPosContentEnd = m_BlocksList.get(basePos).iPosEnd;
		} else if (m_BlocksList.size() == 1) {
			sb.append(m_BlocksList.get(0).sbContent);
			
			m_iPosContentStart = m_BlocksList.get(0).iPosStart;
			m_iPosContentEnd = m_BlocksList.get(0).iPosEnd;
		}
		
		// These checks run only when the JVM has assertions enabled.
		if (m_BlocksList.size() > 0) {
			assert(m_iPosContentStart != -1);
			assert(m_iPosContentEnd != -1);
		}
		
		return sb;
	}
	
	/**
	 * Fallback when no candidate run exists. A lone block is returned as its own buffer rather
	 * than a copy. Otherwise, blocks whose length is above mean plus one deviation are kept,
	 * unless they contain "all rights reserved" in any case. Example: lengths 10, 20, 60 give mean
	 * 30 and deviation about 21.6, so only the 60-character block passes 51.6.
	 */
	private StringBuffer DeterminePureTextContentByLength() {
		StringBuffer result;
		
		if (m_ContentList.size() == 0) {
			result = new StringBuffer("");
		} else if (m_ContentList.size() == 1) {
			result = m_ContentList.get(0).sbContent;
		} else {
			double average = ComputeAverageLength();
			double sigma = ComputeStandardDeviation(average);
			
			List<ContentStruct> tempList = new ArrayList<ContentStruct>();
			
			for (int i = 0; i< m_ContentList.size(); i++) {
				ContentStruct cs = m_ContentList.get(i);
				
				// Lower-cases a copy so the stored block text keeps its case.
				StringBuffer sbLwr = new StringBuffer(cs.sbContent);
				SentenceAnalyzer.StringBufferToLowerCase(sbLwr);
				
				if (sbLwr.indexOf("all rights reserved") == -1) {					
					double tempLength = (double)(cs.iContent_length);
					
					// keep blocks longer than average plus one standard deviation
					if (tempLength - average - sigma > 0) {
						tempList.add(cs);
					}
				}
			}
			
			if (tempList.size() == 0) {
				result = new StringBuffer("");
			} else {
				result = ExtractContentBlockByLength(tempList);
			}	
		}
		
		return result;
	}

	// --- helper functions which have been used in our core algorithm ---
	
	// ---
	private List<ContentPosStruct> ExtractCandidateBlocks() {
		
		// No.1 掐头去尾
		// 去掉标题及标题前的内容块
		int iTitleIdx = SearchTitleIndex();
		
		// If SearchTitleIndex finds the title block, its start offset goes into m_iPosTitle. That
		// block and every block before it are removed, and the rest are renumbered so that iIndex
		// again equals the list position, which the index arithmetic below relies on.
		if (iTitleIdx != -1) {
			SetTitlePosition(iTitleIdx);
			
			// 去掉标题及之前的块
			for (int i = 0; i <= iTitleIdx; i++) {
				m_ContentList.remove(0);
			}

			// 因为把头去掉了，所以要重新把后头的块的索引整理一下
			for (int i = 0; i < m_ContentList.size(); i++) {
				m_ContentList.get(i).iIndex = i;	
			}
		}

		// Seeds are the blocks flagged near p/br tags. Merging later spans whole m_ContentList
		// index ranges, so blocks without the flag that lie between seeds still end up in the
		// output.
		List<ContentStruct> tempList = new ArrayList<ContentStruct>();
		
		// 选择靠近 <p>、<br> 标记的块
		for (int i = 0; i < m_ContentList.size(); i++) {
			ContentStruct cs = m_ContentList.get(i);

			if (cs.bIsNearSpecificTag == true) {
				tempList.add(cs);
			}	
		}
		// No.2 本文的头与尾的选择
		
		// 去掉开头处于<li></li>内部且词数不超过10的块
		while (tempList.size() > 0) {
			
			// Leading seeds that sit inside list items and have at most 10 words are dropped,
			// stopping at the first seed that is outside a list item or longer.
			ContentStruct cs = tempList.get(0);
			
			if (cs.bIsBetweenLiTags == true) {
				if (SentenceAnalyzer.StringWordNumbers(cs.sbContent) <= 10) {
					tempList.remove(0);
				} else {
					break;
				}
			} else {
				break;
			}
		}

		
		List<ContentPosStruct> mList = new ArrayList<ContentPosStruct>();
		
		if (tempList.size() > 0) {
			// iIndexStart marks the m_ContentList position where the run being accumulated begins.
			int iIndexStart = tempList.get(0).iIndex;
			StringBuffer sb = new StringBuffer();
			// Offset of the text prepended from before the first seed, or -1 when none was
			// prepended.
			int iPos = -1;
			
			// No.3 把标题跟内容（标题下面的内容）结合起来

			if (m_iPosTitle != -1) {
				// Text before the first seed is considered only when a title was found.
				int iCountLi = 0;
				
				// 找出iIndexStart前共有几个<li></li>内部的块
				for (int i = 0; i < iIndexStart; i++) {
					ContentStruct cs = m_ContentList.get(i);
					
					if (cs.bIsBetweenLiTags == true) {
						iCountLi++;
					}
				}
				
				if (iIndexStart > 0) {
					int iIndexBetween = -1;
					
					// 如果iIndexStart之前不在<li></li>内部的块数不超过5个
					if (iIndexStart - iCountLi <= 5) {
						iIndexBetween = 0;
					} else {
						int iIndex = iIndexStart >= 3 ? iIndexStart - 3 : 0;

						// 在前3个块中找处于<h>标签内部的块
						for (int i = iIndex; i < iIndexStart; i++) {
							ContentStruct cs = m_ContentList.get(i);
							
							if (cs.bIsBetweenHTags == true) {
								iIndexBetween = i;
								break;
							}
						}
					}
					
					if (iIndexBetween != -1) {
						for (int i = iIndexBetween; i < iIndexStart; i++) {
	
							// A list-item block is left out when the HTML from its enclosing "<li"
							// to the block's end contains "<a ".
							if (m_ContentList.get(i).bIsBetweenLiTags == true) {
								// 跳过含有链接的<li>块
								int iPosLi = this.m_sbHTMLLwr.lastIndexOf("<li", m_ContentList.get(i).iPosStart - 1);
								if (this.m_sbHTMLLwr.substring(iPosLi, m_ContentList.get(i).iPosEnd + 1).indexOf("<a ") != -1) {
									continue;
								}
							}
							
							sb.append(m_ContentList.get(i).sbContent.toString());
								
							// A line break separates consecutive prepended blocks at container
							// boundaries, except between two list-item blocks, which stay on one
							// line.
							if (i != iIndexStart - 1) {
								if (m_ContentList.get(i).bIsContainerTagAfter ==true 
										    || m_ContentList.get(i+1).bIsContainerTagBefore == true) {
									if (!(m_ContentList.get(i).bIsBetweenLiTags == true && m_ContentList.get(i+1).bIsBetweenLiTags == true)) {
										sb.append("\r\n");
									}
								}
							}
						}
						
						SentenceAnalyzer.DeleteOuterBlankAndNewline(sb);
						// After trimming, a break is added when a container boundary lies between
						// the prepended text and the first seed.
						if (m_ContentList.get(iIndexStart - 1).bIsContainerTagAfter == true || m_ContentList.get(iIndexStart).bIsContainerTagBefore == true) {
							sb.append("\r\n");
						}
						
						// 保存这个块在整个页面中的位置
						iPos = m_ContentList.get(iIndexBetween).iPosStart;
					}
				}
			}
			
			// No.4「有时中间有些小块，比如中间有一些在<li></li>内部的块，如何处理？」
			
			// 考虑了头尾后是开始页面中部的「小块合并」工作
			if (tempList.size() > 1) {
				// Walks consecutive seed pairs and measures their gap in m_ContentList positions.
				for (int i = 1, l = tempList.size(); i < l; i++) {
					ContentStruct cs_before = tempList.get(i - 1);
					ContentStruct cs_back = tempList.get(i);
					
					// (cs_back.iIndex - cs_before.iIndex) 的计算结果是2个块之间隔着的小块个数
					int iDistanceCount = 0;	// 显然2个块不一定邻邻，“distance”的值实际上是一个比小块总数小的数值
					int iCountEnterLi = 0;
					int iCountOuterLi = 0;
					for (int j = (cs_before.iIndex + 1); j <= cs_back.iIndex; j++) {
						// 统计隔着的块中，有几块是刚好在<li></li>内部
						if (m_ContentList.get(j).bIsBetweenLiTags == true) {
							iCountEnterLi++;
							
							// 是否进入新的<li></li>的最外一层
							if (m_ContentList.get(j - 1).bIsBetweenLiTags == false) {
								iCountOuterLi++;
							}
						}
					}
					
					// Each list-item block in the gap is subtracted, and each entry into a new
					// list run is added back once, so a whole list counts as one block. Example:
					// seeds at 3 and 10 with blocks 4..8 in one list give 7-5+1=3.
					iDistanceCount = cs_back.iIndex - cs_before.iIndex - iCountEnterLi + iCountOuterLi;

					// When true, the current run closes at cs_before and a new run starts at
					// cs_back; otherwise the two seeds stay in the same run.
					boolean bMerge = false;

					// 如果2个块中间连同小块总数在九块以上
					if (iDistanceCount > distance_threshold_loose) {
						// 肯定不合并
						bMerge = true;
					} else {
						// 否则就检查一下，是否真的无需合并
						// "distance"值在7~9之间：
						if (iDistanceCount > distance_threshold_strict) {
							// 中间存在容器标记时不合并
							check: for(int r = cs_before.iIndex + 1; r <= cs_back.iIndex; r++) {
								// Checks every boundary between consecutive blocks from cs_before
								// through cs_back.
								if (m_ContentList.get(r - 1).bIsContainerTagAfter == true || m_ContentList.get(r).bIsContainerTagBefore == true) {
									bMerge = true;
									break check;
								}
							}
						}		
					}
					
					if (bMerge) {
						// 把所有的块合并到一个StringBuffer中
						for (int j = iIndexStart; j <= cs_before.iIndex; j++) {
							// Appends every block from iIndexStart through cs_before, each with
							// CRLF, and then removes the final CRLF. Text prepended earlier is
							// already in sb, so only the first run includes it.
							sb.append(m_ContentList.get(j).sbContent + "\r\n");
						}
						
						sb.delete(sb.length() - 2, sb.length());
							
						ContentPosStruct cps = new ContentPosStruct();
							
						// 把“把所有的块合并到一个StringBuffer中”的结果保存到一个struct中
						cps.sbContent = new StringBuffer(sb);
							
						// Only the first closed run can start at the prepended text's offset.
						if (mList.size() == 0 && iPos != -1) {
							// 开始页面中部的块合并了
							cps.iPosStart = iPos;
						} else {
							cps.iPosStart = m_ContentList.get(iIndexStart).iPosStart;
						}
							
						cps.iPosEnd = m_ContentList.get(cs_before.iIndex).iPosEnd;
							
						// sb is then emptied and iIndexStart moves to cs_back for the next run.
						mList.add(cps);
							
						// 清空sb用于保存下一个合并的小块的内容的合并结果
						sb.setLength(0);
						// 页面中部的小块合并时，新的开始位置
						iIndexStart = cs_back.iIndex;
					}						
				}
			}		
				
			// 所有比较都结束了，都是属于2个块之间需要判断的（因为“比较”本身就是2个块之间才能发生）
			// 把剩下所有在tempList中在合并的结果
			for (int i = iIndexStart; i <= tempList.get(tempList.size() - 1).iIndex; i++) {
				// The final run ends at the last seed. iIndexStart never passes the last seed's
				// index, so this loop appends at least once, the CRLF removal below is valid, and
				// at least one run is returned whenever a seed exists.
				sb.append(m_ContentList.get(i).sbContent + "\r\n");
			}
			
			sb.delete(sb.length() - 2, sb.length());
			
			// 把“把所有的块合并到一个StringBuffer中”的结果保存到一个struct中
			ContentPosStruct cps = new ContentPosStruct();
			cps.sbContent = new StringBuffer(sb);
				
			if (mList.size() == 0 && iPos != -1) {
				cps.iPosStart = iPos;
			} else {
				cps.iPosStart = m_ContentList.get(iIndexStart).iPosStart;
			}
				
			cps.iPosEnd = m_ContentList.get(tempList.get(tempList.size() - 1).iIndex).iPosEnd;
				
			mList.add(cps);	
		}
		
		return mList;	// mList是合并了后才的列表
	}
	
	/**
	 * Finds the longest kept block (the first one on ties) and extends left and right while
	 * neighbouring kept blocks lie within 10 positions in m_ContentList. It then joins every
	 * m_ContentList block between the two ends, dropped ones included, each ending in "\n".
	 * Example: kept blocks at positions 2, 9 and 30 with the longest at 9 reach back to 2 (gap 7)
	 * but stop before 30 (gap 21), giving blocks 2..9.
	 */
	private StringBuffer ExtractContentBlockByLength(List<ContentStruct> contentList) {
		int iMaxLength = 0;
		int iIndex = 0;
		
		for (int i = 0; i < contentList.size(); i++) {
			ContentStruct cs = contentList.get(i);	
			if (cs.iContent_length > iMaxLength) {
				iMaxLength = cs.iContent_length;
				iIndex = i;
			}
		}

		// 最长一段的前和后相连太远，就当不属于一段，只取最长的那一段
		int iStartIndex;
		int iEndIndex;
		
		for (iStartIndex = iIndex; iStartIndex > 0; iStartIndex--) {
			ContentStruct cs_forward = contentList.get(iStartIndex);
			ContentStruct cs_back = contentList.get(iStartIndex - 1);
			
			if (cs_forward.iIndex - cs_back.iIndex > 10) {
				break;
			}
		}
		
		for (iEndIndex = iIndex; iEndIndex < contentList.size() - 1; iEndIndex++) {
			ContentStruct cs_back = contentList.get(iEndIndex);
			
			if (contentList.get(iEndIndex + 1).iIndex - cs_back.iIndex > 10) {
				break;
			}
		}
		
		// 把前面处理出来的最长的一端的内容都加进来
		StringBuffer sb = new StringBuffer();
		
		ContentStruct csStart = contentList.get(iStartIndex);
		ContentStruct csEnd = contentList.get(iEndIndex);
		
		for (int i = csStart.iIndex; i <= csEnd.iIndex; i++) {
			sb.append(m_ContentList.get(i).sbContent + "\n");
		}

		return sb;
	}
	
	/**
	 * Scans the body once and fills m_ContentList with text blocks, each with its text, length,
	 * position, start and end offsets, and flags for the tags around it.
	 */
	private void ExtractContentIntoList() {
		// Find body
		int m_iPos = -1;
		
		int iBodyBegin = this.m_sbHTMLLwr.indexOf("<body");
		// Without "<body", the scan starts at the first tag of any kind.
		if (iBodyBegin == -1) {
			iBodyBegin = this.m_sbHTMLLwr.indexOf("<");
		}
		
		if (iBodyBegin != -1) {
			m_iPos = this.m_sbHTMLLwr.indexOf(">", iBodyBegin + 1);
		}
			
		// If there is no complete tag, the whole text becomes one block with both offsets set to
		// 0.
		if (iBodyBegin == -1 || m_iPos == -1) {
			// no complete tag found, the whole text is one block
			ContentStruct cs = new ContentStruct();
			cs.sbContent = new StringBuffer(m_sbHTML);
			cs.iContent_length = m_sbHTML.length();
			cs.iIndex = 0;
			cs.iPosStart = 0;
			cs.iPosEnd = 0;
			
			m_ContentList.add(cs);		
			
			return;
		}
		
		// A content block is seperated by container tags (div, tr, table, li, dd, dt, h1~h6) and specific tags (p, br)
		boolean bIsTag = false;
		boolean bIsNearSpecificTag;	

		ContentStruct cs;

		// The tag name is read after an optional '/' and ends at the first space or just before
		// '>'.
		String tag = this.m_sbHTMLLwr.substring(iBodyBegin, m_iPos + 1);	// 把标记拿过来看看
		
		int iTagNameStart = (tag.charAt(1) != '/' ? 1 : 2);
		int iTagNameEnd = tag.indexOf(' ', iTagNameStart + 1);	// if there's some attributes following tag name
		String tagName;
		if (iTagNameEnd != -1) {
			tagName = tag.substring(iTagNameStart, iTagNameEnd);
		} else {
			tagName = tag.substring(iTagNameStart, tag.length() - 1);
		}
		
		boolean bIsBetweenHTags = false;		// yes, <hn></hn>
		boolean bIsBetweenLiTags = false;		// yes, <li></li>|
		
		// If the first tag opens a skipped element, the scan starts in skip mode.
		if (tagName.equals("body") == true) {
			bIsTag = false;
		} else if (tagName.indexOf("!--") == 0) {
			// the comment end is searched right after "<!--"
			tagName = "!--";
			// This makes the search for "-->" begin right after "<!--".
			m_iPos = iBodyBegin + 3;
			bIsTag = true;
		} else if (tagName.equals("script") == true 
				|| tagName.equals("style") || tagName.equals("noscript") ||
				tagName.equals("select") || tagName.equals("textarea")) {
			bIsTag = true;
		} else {
			bIsTag = false;
		}
		
		// start is the offset of the last character consumed; each search begins one past it.
		int start = m_iPos;		// the starting point at index in the precessing (searching) progress
		StringBuffer sb = new StringBuffer();	// content in a block
		
		// These flags describe the surroundings of the next block to be stored and carry over from
		// one tag to the next.
		boolean bContainerTagBefore = false;	// <p>|
		bIsNearSpecificTag = false;		
		bIsBetweenLiTags = false;		// yes, <li></li>|
		bIsBetweenHTags = false;		// yes, <h></h>
		
		int iContentPosStart = m_iPos + 1;		// index the position of content's start
		
		int iContentIndex = 0;			// index the block's number
		
		// In text mode, the text up to the next '<' is collected and the tag is classified. In
		// skip mode (bIsTag), the closing of a comment or script-like element is found and
		// skipped.
		while (true) {
			int temp = -1 ;
			int temp_end = -1;
			int temp1 = -1;
			String tempText = ""; 
			String lastTag;
			String newTag;
			
			// bIsTag means "begin with '<script>', '<!--' or ... "
			if (bIsTag == false) {
				temp = this.m_sbHTMLLwr.indexOf("<", start + 1);
				
				if (temp == -1) {
					break;
				} else {
					tempText = m_sbHTML.substring(start + 1, temp);
					temp_end = temp - 1;
					temp1 = this.m_sbHTMLLwr.indexOf(">", temp + 1);
					
					if (temp1 != -1) {
						// The block's start offset is the first non-blank text; whitespace-only
						// text is not appended while the block is still empty.
						if (sb.length() == 0 && SentenceAnalyzer.is_empty_string(tempText) == false) {
							iContentPosStart = start + 1;
						}
						
						if (SentenceAnalyzer.is_empty_string(tempText) == false || sb.length() > 0) {
							sb.append(tempText);	
						}
						
						tag = this.m_sbHTMLLwr.substring(temp, temp1 + 1);
						
						iTagNameStart = (tag.charAt(1) == '/' ? 2 : 1);
						iTagNameEnd = tag.indexOf(' ', iTagNameStart + 1);
						
						if (iTagNameEnd != -1) {
							tagName = tag.substring(iTagNameStart, iTagNameEnd);
						} else {
							tagName = tag.substring(iTagNameStart, tag.length() - 1);
						}

						// Specific tags (p, br, div class p or br) and container tags (div, tr,
						// table, li, dd, dt, h1-h6) end a block. Normal tags such as <b> do not,
						// so the text continues across them.
						int TAGVALUE_SPECIFIC = 3;
						int TAGVALUE_CONTAINER = 2;
						int TAGVALUE_NORMAL = 1;
						int iTagValue = TAGVALUE_NORMAL;
						
						if (tagName.equals("div") == true) {
							// Matches only when the lower-cased tag begins with exactly this text,
							// quotes included.
							if (tag.indexOf("<div class=\"p\"") == 0 || tag.indexOf("<div class=\"br\"") == 0) {
								iTagValue = TAGVALUE_SPECIFIC;
							} else {
								iTagValue = TAGVALUE_CONTAINER;
							}
						} else {
							if (tagName.equals("tr") == true 
									|| tagName.equals("table") == true 
									|| tagName.equals("li") || tagName.equals("dd") 
									|| tagName.equals("dt")) {
								iTagValue = TAGVALUE_CONTAINER;
							} else {
								if (tagName.equals("p") == true 
										|| tagName.equals("br") == true 
										|| tagName.equals("br/") == true) {
									iTagValue = TAGVALUE_SPECIFIC;
								} else if (tagName.indexOf("img") == 0) {
									// The character after "<img" must be whitespace, so longer
									// names starting with "img" are not recorded.
									char c_space = tag.charAt(4);
									if (c_space == ' ' || c_space == '\n' || c_space == '\t') {
										ContentPosStruct cps = new ContentPosStruct();
										cps.sbContent = new StringBuffer(m_sbHTML.substring(temp, temp1 + 1));
										cps.iPosStart = temp;
										m_ImgsList.add(cps);
									}
									iTagValue = TAGVALUE_NORMAL;
								} else if (tagName.indexOf("!--") == 0) {
									// Comments and script-like elements switch to skip mode
									// without ending the block, so the text before them joins the
									// text after them.
									tagName = new String("!--");
									
									start = temp + 3;
									
									bIsTag = true;
									continue;
								} else if (tagName.equals("script") == true || tagName.equals("style") == true 
										|| tagName.equals("noscript") == true || tagName.equals("select") == true 
										|| tagName.equals("textarea") == true) {
									// Here start is set to the tag's '>' so the closing tag is
									// searched after it.
									bIsTag = true;
									
									start = temp1;
									
									continue;									
								} else if (tagName.charAt(0) == 'h' && (tagName.charAt(1) >= '1' && tagName.charAt(1) <= '6')) { // get tag:h1, h2, h3, h4, h5 and h6
									iTagValue = TAGVALUE_CONTAINER;
								} else {
									iTagValue = TAGVALUE_NORMAL;
								}
							}
						}
						
						// the tag may contain '<' inside, move on to its real end
						int iLastLt = this.m_sbHTMLLwr.lastIndexOf("<", temp1 - 1);
						// If another '<' lies inside the tag, the scan advances to later '>'
						// characters until one has no new '<' before it. Reaching the end without
						// one ends the scan, and the text pending in sb is not stored.
						if (iLastLt > temp) {
							while (true) {
								temp1 = this.m_sbHTMLLwr.indexOf(">", temp1 + 1);
								
								if (temp1 == -1) {
									return;
								}
								
								int iNextLt = this.m_sbHTMLLwr.lastIndexOf("<", temp1 - 1);
								if (iNextLt <= iLastLt) {
									break;
								}
								iLastLt = iNextLt;
							}
						}
						
						// Pending text becomes a block that ends just before this tag and carries
						// the current flags.
						if (iTagValue == TAGVALUE_CONTAINER || iTagValue == TAGVALUE_SPECIFIC) {
							if (SentenceAnalyzer.is_empty_string(sb) == false) {
								SentenceAnalyzer.ReformatHTMLStringBuffer(sb);
								
								cs = new ContentStruct();
								cs.sbContent = new StringBuffer(sb.toString());
								cs.iContent_length = sb.length();
								cs.iIndex = iContentIndex++;
								cs.iPosStart = iContentPosStart;
								cs.iPosEnd = temp_end;
								cs.bIsContainerTagBefore = bContainerTagBefore;
								cs.bIsBetweenLiTags = bIsBetweenLiTags;
								cs.bIsBetweenHTags = bIsBetweenHTags;
								
								// A specific tag marks this block, and the blocks after it, as
								// near; a container tag other than li or h1-h6 clears that.
								if (iTagValue == TAGVALUE_SPECIFIC) {
									cs.bIsNearSpecificTag = true;
									bIsNearSpecificTag = true;
									
									bContainerTagBefore = false;
								} else {
									cs.bIsNearSpecificTag = bIsNearSpecificTag;
									cs.bIsContainerTagAfter = true;
									
									// A tag starting "<li" opens a list item and a closing tag
									// ends it; either way the next block is marked as following a
									// container tag. Headings are handled the same way.
									if(tagName.equals("li") == true) {
										if (tag.indexOf("<li") == 0) {
											bIsBetweenLiTags = true;
											bContainerTagBefore = true;
										} else {
											bIsBetweenLiTags = false;
											bContainerTagBefore = true;
										}
									} else if (tagName.charAt(0) == 'h' && (tagName.charAt(1) >= '1' && tagName.charAt(1) <= '6')) {
										if (tag.charAt(1) == 'h') {
											bIsBetweenHTags = true;
											bContainerTagBefore = true;
										} else {
											bIsBetweenHTags = false;
											bContainerTagBefore = true;
										}
									} else {
										bIsNearSpecificTag = false;
										
										bContainerTagBefore = true;
									}
								}
								
								m_ContentList.add(cs);
								
								sb.setLength(0);
							} else {
								// With no pending text, the tag's effect is applied to the
								// previous block.
								if (m_ContentList.size() > 0) {
									cs = m_ContentList.get(m_ContentList.size() - 1);
									
									if (iTagValue == TAGVALUE_SPECIFIC) {
										if (cs.bIsContainerTagAfter == false) {
											cs.bIsNearSpecificTag = true;									
										} else {
											// A heading block followed by p/br becomes
											// near-specific only if no closing div, tr, table, dd
											// or dt lies between them.
											if (cs.bIsBetweenHTags == true) {
												int temp2 = cs.iPosEnd + 1;
												if (temp2 != -1 && temp2 < temp) {
													String tempStr2 = this.m_sbHTMLLwr.substring(temp2, temp); 
													if (tempStr2.indexOf("/div") == -1 
															&& tempStr2.indexOf("/tr") == -1
															&& tempStr2.indexOf("/table") == -1
															&& tempStr2.indexOf("/dd") == -1
															&& tempStr2.indexOf("/dt") == -1) {
														cs.bIsNearSpecificTag = true;
													}
												}
											}
										}
										
										bIsNearSpecificTag = true;
									} else {
										cs.bIsContainerTagAfter = true;
										
										if(tagName.equals("li") == true) {
											if (tag.indexOf("<li") == 0) {
												bIsBetweenLiTags = true;
												bContainerTagBefore = true;
											} else {
												bIsBetweenLiTags = false;
												bContainerTagBefore = true;
											}
										} else if (tagName.charAt(0) == 'h' && 
												(tagName.charAt(1) >= '1' && tagName.charAt(1) <= '6')) {
											if (tag.charAt(1) == 'h') {
												bIsBetweenHTags = true;
												bContainerTagBefore = true;
											} else {
												bIsBetweenHTags = false;
												bContainerTagBefore = true;
											}
										} else {
											bIsNearSpecificTag = false;
											
											bContainerTagBefore = true;
										}
									}
								} else {
									// Before the first block exists, only the flags for upcoming
									// blocks change.
									if (iTagValue == TAGVALUE_SPECIFIC) {
										bIsNearSpecificTag = true;
									} else {
										if(tagName.equals("li") == true) {
											if (tag.indexOf("<li") == 0) {
												bIsBetweenLiTags = true;
												bContainerTagBefore = true;
											} else {
												bIsBetweenLiTags = false;
												bContainerTagBefore = true;
											}
										} else if (tagName.charAt(0) == 'h' && 
												(tagName.charAt(1) >= '1' && tagName.charAt(1) <= '6')) {
											if (tag.charAt(1) == 'h') {
												bIsBetweenHTags = true;
												bContainerTagBefore = true;
											} else {
												bIsBetweenHTags = false;
												bContainerTagBefore = true;
											}
										} else {
											bIsNearSpecificTag = false;
											
											bContainerTagBefore = true;
										}
									}
								}
								
							}
						}
					
						// The tag is consumed and scanning resumes after its '>'.
						bIsTag = false;
						start = temp1;
					
						continue;
					}
				}
				
			} else {
				// The closing text is "-->" for comments and "</name>" otherwise; if it is
				// missing, the scan ends.
				if (tagName.equals("!--")) {
					newTag = "-->";
				} else {
					lastTag = "</";
					lastTag += tagName;
					lastTag += ">";
					newTag = lastTag;
				}
				
				temp = this.m_sbHTMLLwr.indexOf(newTag, start + 1);
				
				if (temp == -1) {
					return;
				} else {
					bIsTag = false;
					// start lands on the last character of the closing text.
					start = temp + newTag.length() - 1;
				}
				
				continue;
			}
			
			// Reached when a '<' has no '>' after it; the pending text is not stored.
			break;
		}

	}
	
	/**
	 * Returns the text between the '>' of the "<title" nearest before the first "</title>" and
	 * that closing tag. It is lower-case because it is read from m_sbHTMLLwr, and it is empty when
	 * either tag is missing.
	 */
	private String ExtractHTMLTitle() {
		String sTitle = new String("");
		
		int temp = this.m_sbHTMLLwr.indexOf("</title>");
		if (temp != -1) {
			int tempStart = this.m_sbHTMLLwr.lastIndexOf("<title", temp - 7);
			if (tempStart != -1) {
				if ((tempStart = this.m_sbHTMLLwr.indexOf(">", tempStart + 6)) != -1) {
					if (tempStart + 1 <= temp) {
						sTitle = this.m_sbHTMLLwr.substring(tempStart + 1, temp);
					}
				}
			}
		}
		
		return sTitle;
	}
	
	/**
	 * Returns the run that shares the most common terms with the feed title, the earliest one on
	 * ties, and 0 when no run shares any.
	 */
	private int SearchBaseBlockPosition() {
		int maxComonwords = 0;
		int iPos = -1;
		
		for (int i = 0; i < m_BlocksList.size(); i++) {
			List<TermFrequency> commontermsList = SentenceAnalyzer.ExtractCommonTerms(new StringBuffer(m_sRSSTitle), m_BlocksList.get(i).sbContent);
			
			if (commontermsList.size() > maxComonwords) {
				maxComonwords = commontermsList.size();
				iPos = i;
			}
		}

		if (iPos == -1) {
			iPos = 0;
		}
		
		return iPos;
	}
	
	/**
	 * Returns the m_ContentList index of the block that holds the title, or -1. Both titles are
	 * lower-cased and reformatted. rssTitle_2 is the feed title cut at the position
	 * NewsInformationPosition reports, and it is used for length ratios.
	 */
	private int SearchTitleIndex() {
		StringBuffer rssTitle = new StringBuffer(m_sRSSTitle);
		StringBuffer rssTitle_1 = new StringBuffer(m_sHTMLTitle);
		
		if (rssTitle.length() == 0 && rssTitle_1.length() == 0) {
			return -1;
		}

		SentenceAnalyzer.StringBufferToLowerCase(rssTitle);
		SentenceAnalyzer.StringBufferToLowerCase(rssTitle_1);
		SentenceAnalyzer.ReformatHTMLStringBuffer(rssTitle);
		SentenceAnalyzer.ReformatHTMLStringBuffer(rssTitle_1);
		
		// 有些rss里的标题后面带有修饰信息，去掉这部分
		StringBuffer rssTitle_2 = new StringBuffer(rssTitle);
		int iPos = SentenceAnalyzer.NewsInformationPosition(rssTitle_2);
		if (iPos != -1) {
			rssTitle_2.delete(iPos, rssTitle_2.length());
		}
	
		//		================================================
		// Loop
		//		================================================		
		for (int i = 0, j=m_ContentList.size(); i < j; i++) {
			if (i == 2 || i == 113 || i == 147) {
				System.out.println("Pause.");
			}
			
			ContentStruct cs = m_ContentList.get(i);

			StringBuffer sbContent = cs.sbContent;
			// These calls change the block's own buffer, so each block examined here keeps its
			// reformatted, trimmed, lower-cased text in later steps and in the output.
			SentenceAnalyzer.ReformatHTMLStringBuffer(sbContent);
			SentenceAnalyzer.DeleteOuterBlankAndNewline(sbContent);
			SentenceAnalyzer.StringBufferToLowerCase(sbContent);	// 就为了下面的判断是否包含机制

			// The block and the non-empty feed title must contain one another in either direction;
			// an exact match returns at once.
			if ((rssTitle.indexOf(sbContent.toString()) != -1 || sbContent.indexOf(rssTitle.toString()) != -1)
					&& rssTitle.length() != 0) {
				if (rssTitle.toString().equalsIgnoreCase(sbContent.toString())) { 
					return i;	// 这个块刚刚好就是标题,已经找到了
				} else {
					int temp = SentenceAnalyzer.NewsInformationPosition(sbContent);
					if (temp != -1) {
						sbContent.delete(temp, sbContent.length());
					}
					
					// iStrLen1 is the longer length and iStrLen2 the shorter one.
					int iStrLen1, iStrLen2;
					if (rssTitle_2.length() > sbContent.length()) {
						iStrLen1 = rssTitle_2.length();
					} else {
						iStrLen1 = sbContent.length();
					}
					if (rssTitle_2.length() < sbContent.length()) {
						iStrLen2 = rssTitle_2.length(); 
					} else {
						iStrLen2 = sbContent.length();
					}					
						
					if ( ((float)iStrLen2 / (float)iStrLen1) >= title_similarity_upper_threshold) {
						return i;
					} else {
						// A block inside the feed title with a ratio from 0.4 up to 0.55 may be
						// one piece of a title split across blocks. Each matched piece is cut from
						// a copy of the title, and the next block must appear at or after the cut.
						// If at least one following block continues the title, the last one found
						// is returned; otherwise the next block is skipped.
						if (rssTitle.indexOf(sbContent.toString()) != -1 
								&& 
								((float)iStrLen2 / (float)iStrLen1) >= title_similarity_lower_threshold) {
							// 如果多个块是作为大标题的分隔？
							int iPos1 = rssTitle.indexOf(sbContent.toString());
							int k = 0;
							StringBuffer newRssTitle = new StringBuffer(rssTitle.toString());	// just for below loop

							do {
								k++;
	
								if (i + k < m_ContentList.size()) {
									try {
										newRssTitle.delete(iPos1, iPos1 + sbContent.length());
									} catch (Exception e) {
										// the range may be invalid, keep the title unchanged
									}
									
									ContentStruct cs_e = m_ContentList.get(i + k);
									sbContent = cs_e.sbContent;
									SentenceAnalyzer.DeleteOuterBlankAndNewline(sbContent);
									SentenceAnalyzer.StringBufferToLowerCase(sbContent);			
								} else {
									break;
								}
								
								iPos1 = newRssTitle.indexOf(sbContent.toString(), iPos1);
							} while(iPos1 != -1);

							if (k > 1) {
								return (i + k - 1);
							} else {
								i = i + 1;
							}
						}
					}
				}
			}
			
			// Otherwise the block matches if it lies inside the HTML title, is at least 4
			// characters long and covers at least 0.55 of that title's length.
			if (rssTitle_1.length() > 0 && rssTitle_1.indexOf(sbContent.toString()) != -1) {
				if (sbContent.length() >= 4 && ((float)sbContent.length() / (float)rssTitle_1.length()) >= title_similarity_upper_threshold) {
					return i;
				}
			}
		}
			
		return -1;
	}
	
	/**
	 * Stores the title block's start offset; a negative index leaves m_iPosTitle unchanged.
	 */
	private void SetTitlePosition(int iIndex) {
		if (iIndex >= 0) {
			m_iPosTitle = m_ContentList.get(iIndex).iPosStart;
		}
	}
	
	// --- private functions ---
	
	// --- public functions ---
	/*===============================================================
	 Function:		extract plain text in hypertext file
	===============================================================*/
	public StringBuffer ExtractPlainText() {
		// Empty input gives an empty buffer. Otherwise the steps below must run in this order
		// because each one fills the state the next one reads.
		StringBuffer sb;
		
		if (m_sbHTML.length() == 0) {
			sb = new StringBuffer();
		} else {
			// prepareation: get html's title
			m_sHTMLTitle = ExtractHTMLTitle();
			
			// Trimming comes before scanning, so all block offsets refer to the trimmed body.
			ReserveBody();	// reserve <body></body>
					
			ExtractContentIntoList();		
	
			m_BlocksList = ExtractCandidateBlocks();
			
			StringBuffer sbText;
			if (m_BlocksList.size() > 0) {
				sbText = DeterminePureTextContent();
			} else {
				sbText = DeterminePureTextContentByLength();
			}
			
			// Clears both HTML buffers, so block offsets no longer point into text and a later
			// call takes the empty-input branch.
			m_sbHTML.setLength(0);
			m_sbHTMLLwr.setLength(0);
			
			// slice and seperate the text string into paragraphs
			sb = new StringBuffer();
			
			// Each non-empty line becomes <p>...</p> followed by CRLF, and only the final '\n' is
			// removed.
			StringTokenizer st = new StringTokenizer(sbText.toString(), "\n");
			
			while(st.hasMoreTokens()) {
				sb.append("<p>" + st.nextToken() + "</p>\r\n");
			}
			
			if (sb.length() > 0) {
				if (sb.charAt(sb.length() - 1) == '\n') {
					sb.deleteCharAt(sb.length() - 1);
				}	
			} else {
				// a NULL link
				sb.append(Attribute.TALVETRA_NULL_LINK);
			}
		}

		return sb;	
	}
	
	public String GetStringsWithoutTags(String s) {
		return GetStringsWithoutTags(new StringBuffer(s)).toString();
	}
	
	/**
	 * Removes everything from each '<' to the next '>'. Non-blank pieces between tags are kept,
	 * and the text after the last tag is kept even if blank. An unclosed '<' cuts off the rest.
	 * Example: "a<b>c</b>" gives "ac". Input without '<' is returned as the same buffer.
	 */
	public StringBuffer GetStringsWithoutTags(StringBuffer strSrc) {
		int start = 0;
		int iPos = 0;
		StringBuffer sb = new StringBuffer();
		
		if ((iPos = strSrc.indexOf("<", start)) != -1) {
			while (true) {
				if (SentenceAnalyzer.is_empty_string(strSrc.substring(start, iPos)) == false) {
					sb.append(strSrc.substring(start, iPos));
				}
				
				iPos = strSrc.indexOf(">", iPos + 1);
				if (iPos == -1) {
					return sb;
				}
				
				start = iPos + 1;
				
				iPos = strSrc.indexOf("<", iPos + 1);
				if (iPos != -1) continue;
				break;
			}
			
			sb.append(strSrc.substring(start, strSrc.length()));
			return sb;
		} else {
			return strSrc;	// strSrc does not contain any tag
		} 
	}
	
	/*===============================================================
	 Function:		reserve <body></body>
	===============================================================*/
	public void ReserveBody() {
		// Cuts both buffers to start at the first "<body" and end after the last "</body>".
		// Without "<body", nothing changes; without the closing tag, only the part before the body
		// is removed.
		int iStart, iEnd;
		
		if ((iStart = this.m_sbHTMLLwr.indexOf("<body")) != -1) {
			m_sbHTML.delete(0, iStart);
			this.m_sbHTMLLwr.delete(0, iStart);
		} else {
			return;
		}
		
		// Searching back from length minus 7 still finds a closing tag that ends the text.
		if ((iEnd = this.m_sbHTMLLwr.lastIndexOf("</body>", this.m_sbHTMLLwr.length() - 7)) != -1) {
			m_sbHTML.delete(iEnd + 7, m_sbHTML.length());
			this.m_sbHTMLLwr.delete(iEnd + 7, this.m_sbHTMLLwr.length());
		} else {
			return;
		}
	}	
}
