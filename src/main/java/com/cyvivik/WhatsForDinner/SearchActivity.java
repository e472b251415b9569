/*
 * Runs news searches through the shared NewsData instance and lists each result as a preview built
 * by ArticlePreview. onPause saves the typed text as pending text, and the scroll offset in a
 * static field. onResume then picks the text to show from the intent extra, the pending text or
 * the last searched text, and either restores the stored results at the saved offset or starts a
 * new search. search and searchMore show progress, give NewsData a Handler, and on its callback
 * fill or extend the list, or offer a retry through a connection alert.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.ArticlePreview;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.PreviewData;
import com.cyvivik.WhatsForDinner.support.Selectable;
import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.util.Vector;

public class SearchActivity extends NNActivity{
	/**
	 * Intent extra key for an incoming search string; TopicsActivity sets it when a topic is
	 * tapped.
	 */
	public static final String SEARCH_STRING_KEY = "SearchString";
	
	/* data */
	private static int mScrollY = 0;
	/**
	 * Count of listed previews: setResults resets it to the first page's size and setMoreResults
	 * adds each later page, feeding the "Results 1-N" title.
	 */
	public int numberOfResults = 0;
	
	/* shared data storage */
	private NewsData mNewsData;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		String sectionFont = getString(R.string.section_font);
		// An empty section_font keeps the default typeface; otherwise the font is loaded from the
		// assets fonts folder.
		if(sectionFont.length() > 0){
			Typeface tFace = Typeface.createFromAsset(getAssets(), "fonts/" + sectionFont);
			TextView tv = (TextView)findViewById(R.id.news_section_title);
			tv.setTypeface(tFace);			
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();

		mNewsData = NewsData.instance();
		
		// ArticlePreview is set up with the application context before any preview is built in
		// setResults or setMoreResults.
		ArticlePreview.init(getApplicationContext());

		// initialize UI data
		TextView tv = (TextView)findViewById(R.id.see_more);
		// The "see more" label appends the next page of the current search rather than starting a
		// new one.
		new Selectable(tv){
			@Override
			public void clickView(View v) {
				searchMore();
			}
		};
		
		// initialize search call to back end
		Button searchBtn = (Button)findViewById(R.id.search_button);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide the soft keyboard
				EditText searchText = (EditText)findViewById(R.id.search_text);
				// The keyboard is dismissed through the search field's window token before the
				// search starts.
				IBinder windowToken = searchText.getWindowToken();
				InputMethodManager mgr = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(windowToken, 0);
				// search
				search();
			}
		});
		
		// get the search string from the application
		EditText text = (EditText)findViewById(R.id.search_text);
		// Shows the last searched text; onResume may replace it with intent or pending text.
		text.setText(mNewsData.getSearchText());
	}

	@Override
	public void onPause(){
		// store the search text
		mNewsData.setPendingSearchText(
			((EditText)findViewById(R.id.search_text)).getText().toString());

		// store the Y offset
		ScrollView scroll = (ScrollView)findViewById(R.id.headline_scroller);
		mScrollY = scroll.getScrollY();

		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		TabMenuBar menu = (TabMenuBar)findViewById(R.id.search_menu_bar);
		menu.setChecked(TabMenuBar.Tabs.SEARCH_TAB);
		
		// get the search strings (from the intent = result in onNewIntent, and application)
		String newSearchText = "";
		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
			newSearchText = extras.getString(SEARCH_STRING_KEY);
		if(newSearchText == null)
			newSearchText = "";
		// The extra is removed after reading, so a later resume on the same intent does not treat
		// it as a new request again.
		this.getIntent().removeExtra(SEARCH_STRING_KEY);
		
		String oldSearchText = mNewsData.getSearchText();		
		if(oldSearchText == null)
			oldSearchText = "";
		
		String currentSearchText = mNewsData.getPendingSearchText();
		
		boolean skip_search_call = false;
		// Text choice, e.g. last search "soup": an intent "pasta" wins and triggers a search; no
		// intent and empty pending text, or pending "soup", falls back to "soup" and restores
		// stored results; pending "rice" (typed but not searched) is shown without searching.
		if(!newSearchText.equals("")){
			// got a search string from the intent
			Log.i("SearchActivity.onResume", "newSearchText = initialSearchText");
		}
		else if(currentSearchText.equals("")){
			Log.i("SearchActivity.onResume", "newSearchText = oldSearchText");
			// no search string came from the intent = pull from control
			newSearchText = oldSearchText;
		}
		else if(currentSearchText.equals(oldSearchText)){
			Log.i("SearchActivity.onResume", "newSearchText = currentSearchText, but c == o");
			newSearchText = oldSearchText;
		}
		else{
			Log.i("SearchActivity.onResume", "newSearchText = currentSearchText");
			// no search string came from the intent
			// reflect possible changes made in the activity
			newSearchText = currentSearchText;
			// Unsubmitted edits are shown but do not start a search on resume.
			skip_search_call = true;
		}
		EditText text = (EditText)findViewById(R.id.search_text); 
		text.setText(newSearchText);
		text.invalidate();
		
		// populate search list
		Vector<PreviewData> results = mNewsData.getSearchResults();
		if(newSearchText.equals("")){
		}
		// Stored results are reused only when the text matches the last search and there is at
		// least one result; otherwise search() runs, which does nothing for empty text.
		if(newSearchText.equals(oldSearchText) && results.size() > 0){
			// just restore the search
			setCurrentSearchResults();
			// go back to the scroller
			ScrollView scroll = (ScrollView)findViewById(R.id.headline_scroller);
			scroll.scrollTo(0, mScrollY);
		}
		else if(!skip_search_call){
			search();
		}
	}
	
	@Override
	/**
	 * This is called by Android when the intent running this activity
	 * is changed
	 */
	public void onNewIntent(Intent intent){
		Log.i("onNewIntent", "*** processing new intent ***");

		super.onNewIntent(intent);

		String newSearchText = null;
		Bundle extras = intent.getExtras();
		if(extras != null)
			newSearchText = extras.getString(SEARCH_STRING_KEY);
		if(newSearchText != null && newSearchText.length() > 0){
			getIntent().removeExtra(SEARCH_STRING_KEY);
			getIntent().putExtra(SEARCH_STRING_KEY, newSearchText);
		}
	}
	
	@Override
	protected void init(){
		// load ad
		super.init();
		// An ad is loaded only when fillStandardAdPosition returns true.
		if(fillStandardAdPosition())
			initAd();
	}	
	
	/**
	 * Take action when user does a search
	 */
	private void search(){
		EditText text = (EditText)findViewById(R.id.search_text);
		String searchText = text.getText().toString();
		
		if(searchText.length() > 0){
			Handler h = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					synchronized(SearchActivity.this){
						/* Activity could have closed - if so, we cannot do any UI work */
						if(isDead())
							return;
						
						super.handleMessage(msg);

						if(msg.what == NoticeServer.RESULT_SUCCESS){
							setResults(mNewsData.getSearchResults());
							ScrollView scroll = (ScrollView)findViewById(R.id.headline_scroller);
							scroll.scrollTo(0, 0);
						}
						else{
							showConnectionAlert(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									search();
								}
							});
						}

						// Runs after either branch, so progress ends both on success and after a
						// failure alert is shown.
						stopProgress();
					}
				}
			};

			startProgress(getResources().getString(R.string.label_searching),
					null);
			mNewsData.search(searchText, h);
		}
	}

	/**
	 * Continues from the query stored in NewsData, not the field, so it needs a previous non-empty
	 * search; success appends the new page instead of replacing the list.
	 */
	private void searchMore(){
		if(mNewsData.getSearchText().length() > 0){
			Handler h = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					synchronized(SearchActivity.this){
						/* Activity could have closed - if so, we cannot do any UI work */
						if(isDead())
							return;
						
						super.handleMessage(msg);

						if(msg.what == NoticeServer.RESULT_SUCCESS)
							setMoreResults(mNewsData.getMoreSearchResults());
						else{
							showConnectionAlert(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									searchMore();
								}
							});
						}

						stopProgress();
					}
				}
			};

			startProgress(getResources().getString(R.string.label_searching),
					null);
			mNewsData.searchMore(h);
		}
	}
	
	/**
	 * Replaces the list: clears old previews, hides the empty sign and shows "see more". With 10
	 * previews and totalResults 240 the title reads "Results 1-10 of about 240"; zero previews
	 * with a nonzero total gives "Results 0-0 of about …", and a total of 0 gives "No Matches".
	 */
	private void setResults(Vector<PreviewData> searchResults){
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		articleList.removeAllViews();

		// remove the empty sign
		TextView tv = (TextView)findViewById(R.id.empty_sign);
		tv.setVisibility(View.GONE);
		// make the "see more" visible
		tv = (TextView)findViewById(R.id.see_more);
		tv.setVisibility(View.VISIBLE);
		
		ViewGroup v = (ViewGroup)findViewById(R.id.search_activity_layout);
		TextView results = (TextView)findViewById(R.id.news_section_title);
		if(mNewsData.totalResults != 0){
			numberOfResults = searchResults.size();
			if(numberOfResults != 0) 
				results.setText("Results 1-"+Integer.toString(numberOfResults)+" of about "+mNewsData.totalResults.toString());
			else 
				results.setText("Results 0-"+Integer.toString(numberOfResults)+" of about "+mNewsData.totalResults.toString());	
		}	
		else results.setText("No Matches");
		
		for(int i = 0; i < searchResults.size(); ++i){
			PreviewData p = searchResults.get(i);
			// pos is set to the preview's index in this list before the preview is built.
			p.pos = i;
			View article = ArticlePreview.makePreview(p, null, v, 300);
			articleList.addView(article);
		}
	}
	
	/**
	 * Appends without clearing; after pages of 10 and 10 with a total of 240 the title reads
	 * "Results 1-20 of about 240". pos here is the index within the appended page, starting at 0
	 * for each page.
	 */
	private void setMoreResults(Vector<PreviewData> result){
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		ViewGroup v = (ViewGroup)findViewById(R.id.search_activity_layout);
		TextView results = (TextView)findViewById(R.id.news_section_title);
		if (mNewsData.totalResults != 0){ 
			numberOfResults+= result.size();
			if(numberOfResults != 0) results.setText("Results 1-"+Integer.toString(numberOfResults)+" of about "+mNewsData.totalResults.toString());
			else results.setText("Results 0-"+Integer.toString(numberOfResults)+" of about "+mNewsData.totalResults.toString());	
		}	
		else results.setText("No Matches");
		
		for(int i = 0; i < result.size(); ++i){
			PreviewData p = result.get(i);
			p.pos = i;
			View article = ArticlePreview.makePreview(p, null, v, 300);
			articleList.addView(article);
		}
	}
	
	private void setCurrentSearchResults(){
		Vector<PreviewData> searchResults = mNewsData.getSearchResults(); 
		setResults(searchResults);
	}
	
	/**
	 * Empties the list and shows the empty sign with "see more" hidden, the reverse of setResults'
	 * visibility changes.
	 */
	private void clearList(){
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		articleList.removeAllViews();
		
		// a labal to show the list is empty
		TextView tv = (TextView)findViewById(R.id.empty_sign);
		tv.setVisibility(View.VISIBLE);
		// make "see more" invisible
		tv = (TextView)findViewById(R.id.see_more);
		tv.setVisibility(View.GONE);
	}

}
