/*
 * Lists a user and that user's friends as two-line rows. The constructor copies names into
 * TwitterFriendUser entries. The given username, if any, becomes the first row with a name only,
 * then each twitter4j User adds its display name and screen name in the order given. getView shows
 * the name and screen name, and getName and getScreenName read the same entries by position.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import twitter4j.User;

/**
 * Twitterフレンドリスト用アダプタ
 */
public class TwitterFriendAdapter extends BaseAdapter 
{
    private LayoutInflater  		 m_Inflater;
    private Context					m_context;
    private ArrayList<TwitterFriendUser> m_items;
       
    /*****************************************************************************
     * コンストラクタ
     *****************************************************************************/
    public TwitterFriendAdapter(Context context, String username, List<User> friends)
    {
        m_Inflater = LayoutInflater.from(context);
        m_context = context;
        m_items    = new ArrayList<TwitterFriendUser>();

        // A null username adds no leading row, so the friends then start at position 0.
        if (username != null)
        {
        	TwitterFriendUser data = new TwitterFriendUser();
        	data.setName(username);
	        m_items.add(data);
        }
        
        if (friends != null)
        {
        	for (int i=0; i<friends.size(); i++)
        	{
        		User user = friends.get(i);
        		TwitterFriendUser data = new TwitterFriendUser();
        		data.setName(user.getName());
        		data.setScreenName(user.getScreenName());
        		m_items.add(data);
        	}       	       	
        }
    }

    /*****************************************************************************
     * リストカウントを返す
     *****************************************************************************/
    public int getCount() 
    {
        return m_items.size();
    }

    public Object getItem(int position) 
    {
    	return m_items.get(position);
    }

    public long getItemId(int position) 
    {
    	// Every row reports id 0, so entries are identified by position, not by id.
    	return 0;
    }

    public String getName(int position)
    {
    	return m_items.get(position).getName();
    }
    
    public String getScreenName(int position)
    {
    	return m_items.get(position).getScreenName();
    }
    
    /*****************************************************************************
     * リスト生成
     *****************************************************************************/
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view;
        
        if (convertView == null) 
        {
        	// Platform two-line layout; text1 gets the name and text2 the screen name.
        	view = m_Inflater.inflate(android.R.layout.simple_list_item_2, null);           
        } 
        else
        {
            view =  convertView;
        }

        TwitterFriendUser data = m_items.get(position);

        //テキストをセット
        ((TextView)view.findViewById(android.R.id.text1)).setText(data.getName());

        TextView desc = (TextView)view.findViewById(android.R.id.text2);

        desc.setText(data.getScreenName());
        
        // The tag holds the TwitterFriendUser entry shown by this row.
        view.setTag(m_items.get(position));

        return view;
    }
}
