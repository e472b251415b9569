/*
 * Posts a Twitter status through twitter4j using a name, password and message typed into three
 * fields. Field contents are saved to mSettings in onPause and written back by init. The update
 * button copies them into member strings and runs mTweet on a new thread, which reports an outcome
 * code through mHandler, created in onResume on the UI thread. handleResponse stops the progress
 * dialog and shows an alert for a failure or finishes the activity on success.
 */
package com.cyvivik.WhatsForDinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends NNActivity {
	/* data */
	private static final int SUCCESS = 0;
	private static final int FAIL_CREDENTIALS = 1;
	private static final int FAIL_SERVER = 2;
	private static final int FAIL_CONNECTION = 3;

	/**
	 * Copies taken on the UI thread before the worker starts, so mTweet reads these strings rather
	 * than the views.
	 */
	private String mName = "";
	private String mPwd = "";
	private String mText = "";
	
	/* Handlers */
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);

		// allow soft keyboard when needed
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// connect "back" button
		ImageButton backBtn = (ImageButton)findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});
		
		// connect the update Twitter button
		ImageButton updateBtn = (ImageButton)findViewById(R.id.update_button);
		updateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// hide the soft keyboard
				EditText bodyText = (EditText)findViewById(R.id.twitter_text);
				IBinder windowToken = bodyText.getWindowToken();
				InputMethodManager mgr = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(windowToken, 0);
				// send the update
				updateTwitter();
			}
			
		});
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onPause(){
		TextView text = (TextView)findViewById(R.id.twitter_name);
		// Fields are saved so init can refill them when the screen is shown again.
		mSettings.setTwitterUser(text.getText().toString());
		
		text = (TextView)findViewById(R.id.twitter_pwd);
		mSettings.setTwitterPwd(text.getText().toString());

		text = (TextView)findViewById(R.id.twitter_text);
		mSettings.setTwitterText(text.getText().toString());

		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Rebuilt on each resume; mTweet posts to whichever handler mHandler holds when it
		// finishes.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				/* this handler communicates between threads.  there is a race
				 * condition here, if you will, where the thread that posts to
				 * the handler is running and my getting the callback - there
				 * is no way to tell in the Handler interface (at least in
				 * Android's implementation) if a handler is valid or not.
				 * TODO need to find a better solution here
				 */
				if(isDead())
					return;
				
				handleResponse(msg.what);
			}			
		};
	}
	
	/**
	 * Handle back key properly - counts as a backwards state change. 
	 */
	@Override
	public void goBack(){
		Intent i = new Intent(this, ReaderActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	protected void init(){
		// load ad
		super.init();

		// initialize pre-posters
		String name, pwd, text;
		name = mSettings.getTwitterUser();
		pwd = mSettings.getTwitterPwd();
		text = mSettings.getTwitterText();
		
		TextView field = (TextView)findViewById(R.id.twitter_name);
		field.setText(name);
		
		field = (TextView)findViewById(R.id.twitter_pwd);
		field.setText(pwd);
		
		field = (TextView)findViewById(R.id.twitter_text);
		field.setText(text);
	}
	
	private void updateTwitter(){
		// gather the posting data
		TextView nameField = (TextView)findViewById(R.id.twitter_name);
		TextView pwdField = (TextView)findViewById(R.id.twitter_pwd);
		TextView textField = (TextView)findViewById(R.id.twitter_text);
		mName = nameField.getText().toString();
		mPwd = pwdField.getText().toString();
		mText = textField.getText().toString();
		
		// Progress starts before the worker thread so it is visible while posting runs.
		startProgress(
				getResources().getString(R.string.app_name) + " Twitter", 
				getResources().getString(R.string.twitter_sending));

		try{
			new Thread(mTweet).start();
		}
		catch(Exception x){
			Log.e("TwitterActivity", "*** Problem in Tweet Thread ***");
		}
	}
	
	/**
	 * Builds a twitter4j configuration from the consumer key and secret resources, gets a Twitter
	 * instance for mName and mPwd, fetches an access token and posts mText. Any exception reports
	 * FAIL_CONNECTION, except a TwitterException with HTTP status 401, which reports
	 * FAIL_CREDENTIALS.
	 */
	private Runnable mTweet = new Runnable(){
		public void run(){
			int status = SUCCESS;
			try{
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(getResources().getString(R.string.twitter_consumer_key));
				builder.setOAuthConsumerSecret(getResources().getString(R.string.twitter_consumer_secret));
				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				Twitter twitter = factory.getInstance(mName,mPwd);
				twitter.getOAuthAccessToken();
				twitter.updateStatus(mText);
				// Success is reported only after updateStatus returns without an exception.
				mHandler.sendEmptyMessage(status);
			}
			catch(Exception x){
				status = FAIL_CONNECTION;
				if(x instanceof TwitterException){
					TwitterException tException = (TwitterException)x; 
					// HTTP 401 unauthorized
					if(tException.getStatusCode() == 401)
						status = FAIL_CREDENTIALS;
				}
				mHandler.sendEmptyMessage(status);
				Log.e("ReaderActivity.shareByTwitter","*** POST TO TWITTER FAILED ***");				
			}
		}
	};	

	/**
	 * Progress is stopped first so the dialog is closed before any alert. A connection failure
	 * offers a retry that rereads the fields through updateTwitter; any code not handled by an
	 * alert, SUCCESS included, finishes the activity.
	 */
	private void handleResponse(int responseCode){
		stopProgress();
		
		/* Alert user if posting failed */
		if(responseCode == FAIL_CREDENTIALS){
			AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
			.setTitle(getResources().getString(R.string.error_twitter))
			.setMessage(getResources().getString(R.string.error_twitter_auth_failure))
			.setNegativeButton(getResources().getString(R.string.button_ok), null);
			dlg.show();				
		}
		else if(responseCode == FAIL_SERVER){
			AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
			.setTitle(getResources().getString(R.string.error_twitter))
			.setMessage(getResources().getString(R.string.error_twitter_network))
			.setNegativeButton(getResources().getString(R.string.button_ok), null);
			dlg.show();				
		}
		else if(responseCode == FAIL_CONNECTION){
			showConnectionAlert(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateTwitter();
				}
			});
		}
		else
			finish();
	}
}
