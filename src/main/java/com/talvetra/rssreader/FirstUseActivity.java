/*
 * Runs the first-use choice screen and, for the first two options, chains two import screens
 * before closing. The Next handler reads the four radio buttons, may save the cleared
 * import-channel flag through RegData, and either starts the first ImportDefaultOpmlActivity with
 * type 8 or finishes. Each import screen reports back under request code 2016. onActivityResult
 * uses the ShowNext field to decide whether to launch the second import with type 16 or to finish.
 */
package com.talvetra.rssreader;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.talvetra.rssreader.library.model.RegData;

public class FirstUseActivity extends BaseActivity {
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	
	/**
	 * STEP_1 means the type 16 import has not been launched yet. STEP_2 means the next 2016 result
	 * closes the activity.
	 */
	private int ShowNext = STEP_1; 
	
    /**
     * Each checked button's branch is tested in turn. Options one and two save the cleared flag
     * and open the type 8 import, option three saves and closes, and option four only closes.
     */
    private View.OnClickListener OnBtnNextClickListener(){
    	return new Button.OnClickListener(){
    		public void onClick(View v){
    			Intent intent;
    			
    			RadioButton radioButton = (RadioButton) findViewById(R.id.RadioButton1);
    			if (radioButton.isChecked()){
    		        RegData.getInstance().setShowImportChannel(false);
    		        
    		        RegData.save(FirstUseActivity.this);
    		        
    		        intent = new Intent(FirstUseActivity.this, ImportDefaultOpmlActivity.class);
    				intent.putExtra("type", 8);
    				intent.putExtra("title", true);
    				intent.putExtra("ShowNext", true);
    				// AddAll is the only extra that differs between the first and second options,
    				// and onActivityResult reads RadioButton1 again to pass it on.
    				intent.putExtra("AddAll", true);
    				// Request code 2016 sends the result into the chaining logic in
    				// onActivityResult.
    				startActivityForResult(intent, 2016);
    		    }
    			
    			radioButton = (RadioButton) findViewById(R.id.RadioButton2);
    			if (radioButton.isChecked()){
    				RegData.getInstance().setShowImportChannel(false);
    		        
    		        RegData.save(FirstUseActivity.this);
    		        
    		        intent = new Intent(FirstUseActivity.this, ImportDefaultOpmlActivity.class);
    				intent.putExtra("type", 8);
    				intent.putExtra("title", true);
    				intent.putExtra("ShowNext", true);
    				startActivityForResult(intent, 2016);
    		    }
    			
    			radioButton = (RadioButton) findViewById(R.id.RadioButton3);
    			if (radioButton.isChecked()){
    				RegData.getInstance().setShowImportChannel(false);
    		        
    		        RegData.save(FirstUseActivity.this);
    		        
    				doFinish();
    		    }
    			
    			radioButton = (RadioButton) findViewById(R.id.RadioButton4);
    			if (radioButton.isChecked()){
    				// The fourth option leaves RegData untouched, so the stored import-channel
    				// flag keeps its value.
    				doFinish();
    		    }
    		}
     	};
    }
    
    private void doFinish(){
		finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// With ConnectNetwotk true, the first return finds STEP_1 and launches the type 16 screen,
    	// whose return then finds STEP_2 and finishes. With it false, the first return goes
    	// straight to finish.
    	switch (requestCode) { 
			case 2016: { 
				// Without a network connection the second import step is skipped
				if (!data.getExtras().getBoolean("ConnectNetwotk")) {
					ShowNext = STEP_2;
				}
				if (ShowNext == STEP_1){
					// Advancing before the launch makes the second screen's 2016 result end the
					// chain instead of launching it again.
					ShowNext = STEP_2;
					Intent intent = new Intent(this, ImportDefaultOpmlActivity.class);
					intent.putExtra("type", 16);
					intent.putExtra("title", true);
					intent.putExtra("ShowFinish", true);
					// The connectivity result from the first screen is passed on to the second.
					intent.putExtra("ConnectNetwotk", data.getExtras().getBoolean("ConnectNetwotk"));
					
					RadioButton radioButton = (RadioButton) findViewById(R.id.RadioButton1);
					if (radioButton.isChecked()){
	    				intent.putExtra("AddAll", true);
	    		    }
					
					startActivityForResult(intent, 2016);
				}
				else if (ShowNext == STEP_2){
					doFinish();
				}
				break; 
			} 
			default: 
				break; 
    	} 
    } 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreateWithLayoutResId(savedInstanceState, R.layout.first_use);
        
        RadioButton radioButton = (RadioButton) findViewById(R.id.RadioButton1);
		radioButton.setChecked(true);
        
        Button button = (Button)findViewById(R.id.Button_Next);
        
        Drawable drawable = getResources().getDrawable(R.drawable.next);
        Rect rect = RegData.getInstance().getButtonIconSize(this);
        drawable.setBounds(rect);
		
		int alpha = 255;
		
		drawable.setAlpha(alpha);
		button.setCompoundDrawables(drawable, null, null, null);
		
        button.setOnClickListener(OnBtnNextClickListener());
        
        button = (Button)findViewById(R.id.Button_Cancel);
        
        drawable = getResources().getDrawable(R.drawable.cancel);
		rect = RegData.getInstance().getButtonIconSize(this);
		drawable.setBounds(rect);
		
		alpha = 255;

		drawable.setAlpha(alpha);
		button.setCompoundDrawables(drawable, null, null, null);
		
        button.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			  	// Cancel and the Back key both close without setting a result.
			  	doFinish();
			}
        });
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
