/*
 * Reports the user's registration and device details to an update server once per process, on a
 * background thread. Each call to exec starts a new thread, and the class-wide lock lets only one
 * report run at a time. The shared volatile isChecked flag turns later calls into no-ops after a
 * report gets HTTP 200. Any other status leaves the flag false, so the next exec sends again. init
 * clears the flag so a fresh report can go out.
 */
package com.talvetra.rssreader.library.network;

import android.content.Context;
import android.os.Looper;

import com.talvetra.rssreader.library.model.RegData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UpdaterCheck {
	/**
	 * Set only after a 200 reply; read and written inside the class lock, and volatile so init on
	 * another thread is seen.
	 */
	static private volatile boolean isChecked=false;
	
	public static void exec(final Context context) {
		Thread thread=new Thread() {
			public void run() {
				synchronized(UpdaterCheck.class) {
				if(!isChecked) {	
					// Each exec runs on a new thread, so prepare is called at most once per
					// thread.
					Looper.prepare();
					MyHttpClient request=new MyHttpClient();
					request.setHeaderName("talvetra");
					request.addParam("U", RegData.getInstance(context).getDataFile().getUserName());
					request.addParam("I", RegData.getInstance(context).getDataFile().getInternalCode());
					request.addParam("B", RegData.getInstance(context).getDataFile().getBundle());
					request.addParam("L", String.valueOf(RegData.getInstance(context).getLangId()));
					request.addParam("V", RegData.getInstance(context).getVersion());
					request.addParam("A", RegData.getInstance(context).getManufacturer());
					request.addParam("M", RegData.getInstance(context).getModel());
					Calendar installcal=Calendar.getInstance();
					// The stored start time is in seconds. The long literal keeps the product in
					// long range: 3,000,000 s becomes 3,000,000,000 ms, which is past
					// Integer.MAX_VALUE.
					installcal.setTimeInMillis(RegData.getInstance(context).getDataFile().getStartTime()*1000L);
					// Formatted in the device's default time zone.
					String strStartTime=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(installcal.getTime());
					request.addParam("S",strStartTime);
					request.addParam("C",String.valueOf(RegData.getInstance(context).getUseCount()));

					// A null or empty value is sent as "unknown", so the MID parameter is always
					// present.
					if(RegData.getInstance(context).getIMEI()==null || RegData.getInstance(context).getIMEI().length()==0  ){
						request.addParam("MID", "unknown");
					}else{
						request.addParam("MID", RegData.getInstance(context).getIMEI());
					}	
					
					request.addParam("OSv", RegData.getInstance().getOSVersion());
					
					int status = request.get("http://updates.example/u2/utm.jsp");
					// A failed status keeps isChecked false, so a later exec retries.
					if(status==200) {
						isChecked=true;
					}
				}
				}
			}
		};	
		thread.start();
	}

	public static void init() {
		// Lets the next exec send another report even after an earlier success.
		isChecked=false;
	}
}
