/*
 * Shows topics loaded through NewsData as a word cloud whose labels shrink and fade with list
 * position; tapping one opens SearchActivity with that topic. setTopics builds the labels, adds
 * them flat to topic_list and registers mLayoutListener; after layout has measured them, the
 * listener moves them into rows that fit the screen width, and mLayoutComplete limits this to once
 * per setTopics call. onResume reuses stored topics or fetches them, as do the refresh button and
 * the connection alert's retry.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.util.Vector;

public class TopicsActivity extends NNActivity{
	/**
	 * Sizes are in sp; labels with index up to MAX_ITEMS_SIZED scale linearly from MAX_FONT_SIZE
	 * down to MIN_FONT_SIZE, later ones use the minimum.
	 */
	private static final int MIN_FONT_SIZE = 12;
	private static final int MAX_FONT_SIZE = 28;
	private static final int MAX_ITEMS_SIZED = 30;
	
	/* Data */
	private static int mSearchNumber = 1;
	/**
	 * Labels in topic order, filled by setTopics and read by the layout listener when grouping
	 * rows.
	 */
	private Vector<TextView> mTopicViewList = new Vector<TextView>();
	/**
	 * Cleared by setTopics and set by the layout listener, so later layout passes, including those
	 * caused by its own row changes, do not regroup again.
	 */
	private boolean mLayoutComplete = false;
	
	/* shared data storage */
	private NewsData mNewsData;
	private View.OnClickListener mClickListener; 
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topics);

		// connect the info button
		ImageButton infoBtn = (ImageButton)findViewById(R.id.about_button);
		infoBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(i);
			}
		});
		
		// The string resource "true" swaps the text title for the header image.
		if (getResources().getString(R.string.use_header_img).equals("true")) {
			ImageView logo = (ImageView) findViewById(R.id.main_title_img);
			logo.setVisibility(View.VISIBLE);
			TextView title = (TextView) findViewById(R.id.main_title); 
			title.setVisibility(View.GONE);
		}
		
		// get the shared news data instance
		mNewsData = NewsData.instance();

		// connect the refresh button
		ImageButton refreshBtn = (ImageButton)findViewById(R.id.refresh_topics_button);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadTopics();
			}
		});
		
		// Measured widths exist only after a layout pass, so grouping waits here. A label starts a
		// new row when the running width reaches the display width, unless the row is empty, so an
		// over-wide label still gets a row and the loop advances. With a width of 480 and labels
		// 200, 200, 150: the first two fit (400), the third brings it to 550 and opens a second
		// row.
		mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
			    if(!mLayoutComplete){
			    	mLayoutComplete = true;
			    	LinearLayout topicList = (LinearLayout)findViewById(R.id.topic_list);
			    	
			    	// get the dimensions of the main window
			    	WindowManager w = getWindowManager();
			    	Display d = w.getDefaultDisplay();
			    	int maxWidth = d.getWidth();

			    	boolean needNewRow;
			    	LayoutInflater inflater = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			    	
			    	int j = 0;
			    	LinearLayout row;
			    	while(j < mTopicViewList.size()){
			    		row = (LinearLayout)inflater.inflate(R.layout.topic_row, topicList, false); 
						topicList.addView(row);
			    		int totalWidth = 0;
			    		needNewRow = false;
				    	while(!needNewRow && j < mTopicViewList.size()){
				    		TextView t = mTopicViewList.get(j);
				    		totalWidth += t.getMeasuredWidth();
				    		if(row.getChildCount() != 0 && totalWidth >= maxWidth)
				    			needNewRow = true;
				    		else{
				    			// A view can have only one parent, so the label is detached from
				    			// topicList before joining the row.
				    			topicList.removeView(t);
				    			row.addView(t);
				    			j++;
				    		}
				    	}
			    	}
			    	topicList.invalidate();
			    }
			}
		};

		// Shared by all labels: the label text becomes the search extra, SearchActivity is started
		// and this activity finishes.
		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView)v;
				String topicString = tv.getText().toString();
				Intent searchActivity = new Intent(TopicsActivity.this,
						SearchActivity.class);
				searchActivity.putExtra(SearchActivity.SEARCH_STRING_KEY, topicString);
				startActivity(searchActivity);
				finish();
			}
		}; 
	}

	@Override
	public void onResume(){
		// draw the view
		super.onResume();

		TabMenuBar menu = (TabMenuBar)findViewById(R.id.topics_menu_bar);
		menu.setChecked(TabMenuBar.Tabs.TOPICS_TAB);

		// Topics are fetched when NewsData holds none, null or empty; otherwise stored topics are
		// redrawn without a request.
		if(mNewsData.getTopics() == null ||
				mNewsData.getTopics().size() == 0){
			loadTopics();
		}
		else{
			setTopics();
		}
	}
	
	@Override
	protected void init(){
		// load ad
		super.init();
		if(fillStandardAdPosition())
			initAd();
	}
	
	/**
	 * Same pattern as the search screens: progress starts, NewsData gets a UI-thread Handler, and
	 * the callback redraws topics on success or offers a retry, skipping all UI work once the
	 * activity is dead.
	 */
	private void loadTopics(){
		Handler h = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				synchronized(TopicsActivity.this){
					/* Activity could have closed - if so, we cannot do any UI work */
					if(isDead())
						return;
					
					super.handleMessage(msg);

					if(msg.what == NoticeServer.RESULT_SUCCESS){
						setTopics();
					}
					else{
						showConnectionAlert(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								loadTopics();
							}
						});
					}

					stopProgress();
				}
			}
		};

		startProgress(getResources().getString(R.string.label_searching),
				null);
		mNewsData.loadTopics(h, 50);
	}

	public void setTopics(){
		// Reset so the listener regroups the newly built labels.
		mLayoutComplete = false;
		Vector<String> topics = mNewsData.getTopics();

		// clear out views
		LinearLayout topicList = (LinearLayout)findViewById(R.id.topic_list);
		topicList.removeAllViews();
		mTopicViewList.clear();

		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		int total = topics.size();
		for(int i = 0; i < total; i++){
			String topicString = topics.get(i);
			
			TextView t;
			t = (TextView)inflater.inflate(R.layout.topic_view, topicList, false);
			
			// An empty topic_font keeps the default typeface.
			String topicFont = getString(R.string.topic_font);
			if(topicFont.length() > 0){
				Typeface tFace = Typeface.createFromAsset(getAssets(), "fonts/" + topicFont);
				t.setTypeface(tFace);			
			}				
			t.setText(topicString);
			mTopicViewList.add(t);
			
			int fontSize = MIN_FONT_SIZE;
			// Truncated linear scale: i=0 gives 28, i=1 gives 27 (27.47 truncated), i=15 gives 20,
			// i=30 gives 12, and i=31 onward stays at 12.
			if(i <= MAX_ITEMS_SIZED)
				fontSize = (int)(MAX_FONT_SIZE - ((float)i / MAX_ITEMS_SIZED * (MAX_FONT_SIZE - MIN_FONT_SIZE))); 
			t.setTextSize(fontSize);

			// Bottom padding grows as the font shrinks: 0 at size 28, 2 at size 20, 5 at size 12.
			t.setPadding(6, 0, 6, (MAX_FONT_SIZE - fontSize) / 3);
			
			int color;
			int blue;
			// Index 0 is pure blue (0,0,255), fading to (80,80,95) at index 20; later indexes keep
			// that final color.
			if(i <= 20){
				color = i * 4;
				blue = 255 - (color * 2);
			}
			else{
				color = 80;
				blue = 95;
			}
			t.setTextColor(Color.rgb(color, color, blue));
			t.setOnClickListener(mClickListener);
		}
		// Labels go in flat first so the next layout measures them before the listener sorts them
		// into rows.
		for(int j = 0; j < mTopicViewList.size(); ++j){
			TextView t = mTopicViewList.get(j);
			topicList.addView(t);
		}
		ViewTreeObserver vto = topicList.getViewTreeObserver(); 
		// Added once: an earlier load's registration is taken off first.
		vto.removeOnGlobalLayoutListener(mLayoutListener);
		vto.addOnGlobalLayoutListener(mLayoutListener); 
			
	}

}
