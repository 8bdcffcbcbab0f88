package com.talvetra.rssreader.library.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvetra.rssreader.library.online.commands.FindServiceUrlCmd;
import com.talvetra.rssreader.library.online.data.CmdDataPack;

public class NetworkUtils {
	
	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected();
	}
	
	/**
	 * @return Attribute.ID_NETWORK_DISCONNECTION without a connection, ID_NETWORK_WIFI on Wi-Fi and
	 *         ID_NETWORK_OTHER on any other connection.
	 */
	public static int isWifiConnect(Context context) {
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if ((networkInfo == null) || !networkInfo.isConnected())
			return Attribute.ID_NETWORK_DISCONNECTION;
		else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return Attribute.ID_NETWORK_WIFI;
		else
			return Attribute.ID_NETWORK_OTHER;
	}
	
	/**
	 * Asks the default online server for the service host (no scheme). Network work: call it off the
	 * UI thread.
	 * 
	 * @return the host, or null when the lookup failed
	 */
	public static String checkServerAddress() {
		FindServiceUrlCmd cmd = new FindServiceUrlCmd();
		CmdDataPack cdp = new CmdDataPack();
		cmd.setDataPack(cdp);
		cmd.execute();
		
		String url = cmd.getResultUrl();
		if (url == null || url.length() == 0)
			return null;
		
		return url;
	}
}
