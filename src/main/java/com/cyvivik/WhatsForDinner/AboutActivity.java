/*
 * Shows the about screen: a WebView loads the bundled about.html asset, and the notice logo and
 * link text both open the about_url string resource in a browser through one shared listener. The
 * back button closes the screen and then hands over to NNActivity's goBack.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends NNActivity {

/**
 * Shared by the logo and the link text, so both taps read the same about_url resource and fire an
 * ACTION_VIEW intent for it.
 */
protected View.OnClickListener mNoticeLinkListener = new View.OnClickListener() {
	@Override
	public void onClick(View view) {
		String url = AboutActivity.this.getResources().getString(R.string.about_url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		AboutActivity.this.startActivity(i);
	}		
};

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.about);
	
	Button backButton = (Button)findViewById(R.id.back_button);
	backButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
			goBack();
		}
	});

	WebView webView = (WebView) findViewById(R.id.about_view);
	
	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	webView.loadUrl("file:///android_asset/about.html");
	
	ImageView noticeLogo = (ImageView)findViewById(R.id.notice_logo);
	noticeLogo.setOnClickListener(mNoticeLinkListener);
	
	TextView noticeLink = (TextView)findViewById(R.id.notice_url);
	noticeLink.setOnClickListener(mNoticeLinkListener);
	String aboutURL = getResources().getString(R.string.about_url);
	if (aboutURL.startsWith("http://"))
		aboutURL = aboutURL.substring(7);
	noticeLink.setText(Html.fromHtml("<u>" + aboutURL + "</u>"));
}

/** Called when the activity is starting. */
@Override
public void onStart() {
	super.onStart();
}

/** Called when the activity is paused. */
@Override
public void onPause() {
	super.onPause();
}

/** Called when the activity is resumed from a pause */
@Override
public void onResume() {
	super.onResume();
}
	
@Override
public void goBack() {
	// finish() only marks this activity to close, so the parent's goBack still runs afterwards.
	finish();
	super.goBack();
}	

@Override
protected void init() {
	super.init();
}
	
}
