package com.talvetra.rssreader.library.model.type;

public class AuthInfoType {
	
	
	public static final int	AT_PROXY = 19;				// =0x0013,	Proxy information.
	public static final int AT_WEB = 18;				// =0x0012, Web authentiaction information.
	/**
	 * Negative, unlike every service code in this class.
	 */
	public static final int AT_SPECIFIC_CHANNEL_TYPE = -100;
	public static final int AT_GOOGLE = 31;				// =0x001F, Google service authentiaction information.
	public static final int AT_TWITTER = 32;			// =0x0020, Twitter service authentiaction information.
	public static final int AT_FACEBOOK = 33;			// =0x0021, Facebook service authentiaction information
	public static final int AT_PLURK= 34;				// =0x0022, Plurk service authentiaciton information
	public static final int AT_TALVETRA_ONLINE= 35;		// =0x0023, Talvetra online service authentiaciton information

	
	/**
	 * Maps a service type to its display name. AT_PROXY, AT_WEB and any other value give "".
	 */
	public static String getSpecificAuthChannel(int aType){
		String result = "";
		switch( aType ) {
		case AT_GOOGLE:
			result = "Google";
			break;
			
		case AT_TWITTER:
			result = "Twitter";
			break;
			
		case AT_FACEBOOK:
			result = "Facebook";
			break;
			
		case AT_PLURK:
			result = "Plurk";
			break;
			
		case AT_TALVETRA_ONLINE:
			result = "talveTra Member Service";
			break;
		}	
		
		return result;
	}
	
}
