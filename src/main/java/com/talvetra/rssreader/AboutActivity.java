/*
 * About screen that, while the app is not activated, shows the trial-day count and two buttons.
 * One button opens the online store page, and the other starts RegisterActivity for a result. When
 * registration reports activation and the stored flag confirms it, the buttons and trial info are
 * hidden and the screen closes; otherwise the store page is offered. The StartupLogo view is
 * released when the activity is destroyed.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.view.StartupLogo;

public class AboutActivity extends BaseActivity {
	private static final int ID_REGISTER = 4;
	/**
	 * Result code from RegisterActivity that onActivityResult treats as a finished registration.
	 */
	private static final int ID_Activated = 11;
	
	private View.OnClickListener OnBtnPurchaseClick(){
    	return new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			showPurchasePage();
			}
    	};
    }

	private void showPurchasePage() {
		// A confirmation dialog comes first only while the network-confirm setting is on and
		// isWifiConnect returns 1599; in every other case the store page opens straight away.
		if(RegData.getInstance().getConnectNetworkConfirm()){
			if(NetworkUtils.isWifiConnect(this)==1599){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater factory = LayoutInflater.from(this);
				final View alertDialogView = factory.inflate(R.layout.network_confirm, null);
				builder.setView(alertDialogView);
				builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
				builder.setMessage(R.string.IDS_talveTraMobile);
				builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 CheckBox checkBox = (CheckBox) alertDialogView.findViewById(R.id.CheckBox);
						 // Ticking the box turns the confirm setting off, so later calls skip the
						 // dialog and open the page directly.
						 if(checkBox.isChecked()){
							 RegData.getInstance().setConnectNetworkConfirm(false);
						 }
						 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/en/buy/store.jsp#androidMobile"));
						 startActivity(i);
					}
				});
				builder.setNegativeButton(R.string.IDS_CANCEL,null);
				builder.show();
			}else{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/en/buy/store.jsp#androidMobile"));
				startActivity(i);				
			}
		}else{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/en/buy/store.jsp#androidMobile"));
			startActivity(i);
		}
	}

	private View.OnClickListener OnBtnRegisterClick(){
    	return new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Intent intent = new Intent(AboutActivity.this,RegisterActivity.class);
				intent.putExtra("type", 2);
				startActivityForResult(intent, ID_REGISTER);
			}
    	};
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case ID_REGISTER:
			if(resultCode==ID_Activated){
				// Besides the result code, the stored activation flag must be set before the
				// buttons are hidden and the screen finishes.
				if(RegData.getInstance().getDataFile().getIsActivated()){
					findViewById(R.id.LayoutButton).setVisibility(View.GONE);
					StartupLogo startupLogo = (StartupLogo)findViewById(R.id.startupLogo);
					startupLogo.setShowTrialDay(false);
					startupLogo.setShowCorpInfo(true);
					finish();
				}else{
					showPurchasePage();
				}
			}					
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity requests the custom title before it sets the about layout, and the
		// findViewById calls below rely on that layout being set.
		super.onCreateWithLayoutResId(savedInstanceState,R.layout.about);
		
		StartupLogo startupLogo = (StartupLogo)findViewById(R.id.startupLogo);
		// Everything in this block runs only for a non-activated install; an activated one keeps
		// the layout's default button visibility and logo settings.
		if(!RegData.getInstance().getDataFile().getIsActivated()){
			findViewById(R.id.LayoutButton).setVisibility(View.VISIBLE);
			startupLogo.setTrialDay(RegData.getInstance().getTrialDay());
			startupLogo.setShowTrialDay(true);
			startupLogo.setShowCorpInfo(false);
			
			Button btnPurchase = (Button) findViewById(R.id.Button_Purchase);
			btnPurchase.setOnClickListener(OnBtnPurchaseClick());
			Drawable icon = getResources().getDrawable(R.drawable.icon);
			// setCompoundDrawables draws a drawable only after explicit bounds are set; both icons
			// take the same size from RegData.
			icon.setBounds(RegData.getInstance().getButtonIconSize(this));
			icon.setAlpha(255);
			btnPurchase.setCompoundDrawables(icon , null, null, null);
			
			Button btnRegister = (Button) findViewById(R.id.Button_Register);
			btnRegister.setOnClickListener(OnBtnRegisterClick());
			Drawable icon2 = getResources().getDrawable(R.drawable.edit);
			icon2.setBounds(RegData.getInstance().getButtonIconSize(this));
			icon2.setAlpha(255);
			btnRegister.setCompoundDrawables(icon2 , null, null, null);
		}
	}

	@Override
	protected void onDestroy() {
		((StartupLogo)findViewById(R.id.startupLogo)).release();
		super.onDestroy();
	}

}
