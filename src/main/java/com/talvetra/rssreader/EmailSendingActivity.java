/*
 * Lets the user mail a news item: the title is prefilled from the RssNews passed as the "news"
 * extra, each key event in the recipient field re-checks it with isEmail and enables sending only
 * on a match, and sending hands the fields to whatever app the system chooser offers for
 * ACTION_SEND.
 */
package com.talvetra.rssreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvetra.rssreader.library.model.RssNews;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailSendingActivity extends BaseActivity {
	
	private EditText recivers;
	private EditText title;
	private EditText contents;
	private Button submitBtn;
	private Button cancelBtn;
	
	public static boolean isEmail(String strEmail) {
        String strPattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.email_sending);
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		RssNews news = (RssNews)bundle.getSerializable("news");
		recivers = (EditText)findViewById(R.id.EmailReciverEdit);
		title = (EditText)findViewById(R.id.EmailTitleEdit);
		contents = (EditText)findViewById(R.id.EmailContentEdit);
		submitBtn = (Button)findViewById(R.id.EmailSubmitBtn);
		cancelBtn = (Button)findViewById(R.id.EmailCancelBtn);
		
		title.setText(news.getTitle());
		recivers.setOnKeyListener(new ReciversOnKeyClick());
		submitBtn.setOnClickListener(new SubmitBtnOnClick());
		cancelBtn.setOnClickListener(new CancelBtnOnClick());
		
	}
	
	private class ReciversOnKeyClick implements View.OnKeyListener{

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			submitBtn.setEnabled(isEmail(recivers.getText().toString()));
			// Returning false leaves the key unconsumed, so the text box still receives it.
			return false;
		}
		
	}
	
	private class CancelBtnOnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			finish();
		}
		
	}
	
	private class SubmitBtnOnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The activity is not finished here, so the user comes back to the filled form after
			// the chooser.
			Intent it=new Intent(Intent.ACTION_SEND);    
			it.setType("plain/text");    
			String emailSub = title.getText().toString();
			String emailBody = contents.getText().toString();
			//设置目标
			it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recivers.getText().toString()}); 
//          设置邮件主题    
			it.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSub);   
//          设置内容    
			it.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);    
//          启动对话框   
			startActivity(Intent.createChooser(it, "talveTra"));  
			
		}
		
	}
}
