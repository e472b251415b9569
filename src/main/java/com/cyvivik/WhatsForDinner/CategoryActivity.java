package com.cyvivik.WhatsForDinner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.AdView;
import com.cyvivik.WhatsForDinner.support.ArticlePreview;
import com.cyvivik.WhatsForDinner.support.NewsData;
import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.PreviewData;
import com.cyvivik.WhatsForDinner.support.SectionData;
import com.cyvivik.WhatsForDinner.support.Selectable;

import java.util.Vector;

public class CategoryActivity extends NNActivity
{
	// string keys passed to activity
	public static String CATEGORY_KEY = "Category";
	
	private NewsData mNewsData;
	/**
	 * Static, so the last category survives new instances and is reused when an intent carries
	 * none.
	 */
	private static String mCategory = "";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		
		ArticlePreview.init(getApplicationContext());
		
		// if we are using the main title image, show it and hide the text header
		if (getResources().getString(R.string.use_header_img).equals("true")) {
			((ImageView)findViewById(R.id.main_title_img)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.main_title)).setVisibility(View.GONE);
		}
		
		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();
			}
		});
		
		ImageButton refresh = (ImageButton)findViewById(R.id.refresh_button);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshData();
			}
		});
		
		TextView seeMore = (TextView)findViewById(R.id.see_more);
		new Selectable (seeMore) {
			public void clickView (View v) {
				moreArticles();
			}
		};
	}
	
	/** Called when the activity is starting. */
	@Override
	public void onStart() {
		super.onStart();
		mNewsData = NewsData.instance();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String cat = getIntent().getStringExtra(CATEGORY_KEY);
			if (cat != null && cat.length() > 0) {
				// always update category if we were passed one in
				mCategory = cat;
			}
		}
		
		((TextView)findViewById(R.id.cat_title)).setText(mCategory);

		// load the data if we are starting with no results
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		int count = articleList.getChildCount();
		// Loading only on an empty list keeps the loaded results when resuming from another
		// screen.
		if (count == 0) {
			loadArticles(10);
		}
	}

	/** Called when the activity is re-launched while at the top of the activity stack instead
	 * of a new instance of the activity being started */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The list is cleared so the following onResume sees zero children and loads the new
		// category.
		clearResults();
		Bundle extras = intent.getExtras();
		String category = extras != null ? extras.getString(CATEGORY_KEY) : null;
		if (category != null && category.length() > 0) {
			// replace the category extra on the current intent
			getIntent().removeExtra(CATEGORY_KEY);
			getIntent().putExtra(CATEGORY_KEY, category);
		}	
	}	

	@Override
	public void goBack() {
		super.goBack();
		finish();
	}
	
	@Override
	protected void init() {
		super.init();
		if (fillBottomAdPosition()) initAd();
	}
	
	private void refreshData() {
		// refresh current view at same count
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		int count = articleList.getChildCount();
		// An empty list refreshes at the default page size of 10.
		if (count == 0) count = 10;
		
		loadArticles(count);
	}

	private void loadArticles(final int articleCount) {
		Handler handler = new Handler()  {		
			public void handleMessage(Message msg) {
				// Results can arrive after the activity is gone, so a dead activity drops them
				// before touching views.
				synchronized (CategoryActivity.this) {
					// bail early if activity already went to sleep
					if (isDead()) return; 
					super.handleMessage(msg);
					if (msg.what == NoticeServer.RESULT_SUCCESS) {
						setResults(mNewsData.getSectionPreviews(mCategory));
					}
					else {
						// something went wrong: display error dialog with
						// retry option
						showConnectionAlert(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Retry repeats the same count, so a failed "see more" retries at
								// the larger size.
								loadArticles(articleCount);
							}
						});
					}
					stopProgress();
				}
			}
		};
		startProgress(getResources().getString(R.string.label_loadingmore), null);
		mNewsData.loadMorePreviews(mCategory, articleCount, handler);
	}

	private void moreArticles() {
		
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		// Each "see more" asks for ten beyond what is shown, reloading the whole list; e.g. 20
		// shown requests 30.
		int count = articleList.getChildCount() + 10;
		loadArticles(count);
	}	

	private void clearResults() {
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		articleList.removeAllViews();
		((TextView)findViewById(R.id.see_more)).setVisibility(View.GONE);
	}
	
	private void setResults(SectionData sectionData) {
		// show the see more button
		TextView seeMore = (TextView)findViewById(R.id.see_more);
		seeMore.setVisibility(View.VISIBLE);
		
		LinearLayout articleList = (LinearLayout)findViewById(R.id.article_list);
		articleList.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup)findViewById(R.id.category_activity_layout);
		
		Vector<PreviewData> previews = sectionData.articlePreviews;
		
		for (int i = 0; i < previews.size(); i++) {
			PreviewData p = previews.get(i);
			// record each preview's position in the list
			p.pos = i;
			View article = ArticlePreview.makePreview(p,
        		sectionData.section, v, 200);
			
			// only put ads on non top and >= 4 positions so at least one article shows before them
			if (i != 0 && (i % 4) == 0 && fillListAdPosition()) {
		    	AdView ad = (AdView)inflater.inflate(R.layout.ad_view,
		    			articleList, false);
		    	articleList.addView(ad);
		    	ad.initAd(this);
		    	
		    	// show the separator line between the ad and the article
				View topSeparator = article.findViewById(R.id.top_separator);
				if (topSeparator != null) {
					topSeparator.setVisibility(View.VISIBLE);
				}
			}
			articleList.addView(article);
		}
	}
}
