/*
 * Holds a friend's name and screen name for TwitterFriendAdapter. Each setter stores any value
 * that differs from the current one, which has the same effect as plain assignment.
 */
package com.talvetra.rssreader.library.adapter;

class TwitterFriendUser
{
	private String m_name;
	private String m_screenName;
	
	public String getName()
	{
		return m_name;
	}
	
	public String getScreenName()
	{
		return m_screenName;
	}
	
	public void setName(String data)
	{
		if (m_name == null || (m_name.equals(data) == false))
			m_name = data;
	}

	public void setScreenName(String data)
	{
		if (m_screenName == null || (m_screenName.equals(data) == false))
			m_screenName = data;
	}
}
