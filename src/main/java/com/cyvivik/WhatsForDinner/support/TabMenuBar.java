/*
 * A horizontal tab bar that decides at construction, from string resources, which tab buttons to
 * show, each tied to an activity class. Checking a tab unchecks the others and starts that tab's
 * activity, unless the hosting context already is that activity. Tabs are appended to the layout
 * and to _loaded in the same order, so a Tabs value's position in _loaded is also its child index.
 * setChecked relies on that to mark the current screen's tab.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.cyvivik.WhatsForDinner.CustomizeActivity;
import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.NewsMenuActivity;
import com.cyvivik.WhatsForDinner.NoticeNewsActivity;
import com.cyvivik.WhatsForDinner.R;
import com.cyvivik.WhatsForDinner.ReportPickerActivity;
import com.cyvivik.WhatsForDinner.SearchActivity;
import com.cyvivik.WhatsForDinner.TopicsActivity;

import java.util.Vector;

public class TabMenuBar extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
	public enum Tabs {NEWS_TAB, NEWS_MENU_TAB, SEARCH_TAB, TOPICS_TAB, REPORT_TAB, CUSTOMIZE_TAB};

	/**
	 * Parallel to the child views: for example, with the default news tab, search and report
	 * enabled, this holds [NEWS_TAB, SEARCH_TAB, REPORT_TAB], and REPORT_TAB maps to child 2.
	 */
	private Vector<Tabs> _loaded = new Vector<Tabs>();

	/**
	 * A radio-styled button that remembers the activity class to open and the intent flags to use
	 * when opening it.
	 */
	class TabButton extends RadioButton
	{
		private Class _activity = null;
		private int _flags = 0;
		private int _resID = 0;
		private Drawable _buttonDrawable = null;

		public TabButton(Context context, int resID, Class activity)
		{
			super(context);
			_activity = activity;
			_resID = resID;
			
			setButtonDrawable(_resID);
			setGravity(Gravity.CENTER);
			// A width weight of 1.0 for every button makes the enabled tabs share the bar's width
			// equally.
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f); 
			params.gravity = Gravity.CENTER;
			setLayoutParams(params);
		}
		
		public void setFlags(int flags) { _flags = flags; }
		
		/**
		 * Does nothing when the hosting context's class is the target, so checking the current
		 * screen's tab does not restart it.
		 */
		public void gotoActivity()
		{
			if (!getContext().getClass().equals(_activity))
			{
			    Intent tabActivity = new Intent(getContext(), _activity);
			    tabActivity.setFlags(_flags);
			    getContext().startActivity(tabActivity);
			    // After starting the new activity, finishes whatever NNActivity.getLastSelected()
			    // returns.
			    NNActivity.getLastSelected().finish();
			}
		}
	}
	
	public TabMenuBar(Context context)
	{
		this(context, null);
	}

	public TabMenuBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        Resources rsrc = context.getResources();

		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.menu_bkg);

        // The news_tab value selects the first tab: "default" opens NoticeNewsActivity, "menu"
        // opens NewsMenuActivity, and any other value adds no news tab.
        String newsTabRsrc = rsrc.getString(R.string.news_tab, "default");
		
		if (newsTabRsrc.equals("default"))
		{
			TabButton newsTab = new TabButton(context, R.drawable.news_tab, NoticeNewsActivity.class);
			addView(newsTab);
			newsTab.setOnCheckedChangeListener(this);
			_loaded.add(Tabs.NEWS_TAB);
		} else if (newsTabRsrc.equals("menu")) {
			TabButton newsMenuTab = new TabButton(context, R.drawable.news_tab, NewsMenuActivity.class);
			addView(newsMenuTab);
			newsMenuTab.setOnCheckedChangeListener(this);
			_loaded.add(Tabs.NEWS_MENU_TAB);			
		}

        if (rsrc.getString(R.string.search_tab, "false").equals("true"))
        {
    		TabButton searchTab = new TabButton(context, R.drawable.search_tab, SearchActivity.class);
    		// SINGLE_TOP makes Android reuse a SearchActivity already at the top of the stack
    		// instead of stacking another one.
    		searchTab.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		addView(searchTab);
    		searchTab.setOnCheckedChangeListener(this);
    		_loaded.add(Tabs.SEARCH_TAB);
        }
        if (rsrc.getString(R.string.topics_tab, "false").equals("true"))
        {
    		TabButton topicsTab = new TabButton(context, R.drawable.topics_tab, TopicsActivity.class);
    		addView(topicsTab);
    		topicsTab.setOnCheckedChangeListener(this);
    		_loaded.add(Tabs.TOPICS_TAB);
        }
        if (rsrc.getString(R.string.report_tab, "false").equals("true"))
        {
			TabButton reportTab = new TabButton(context, R.drawable.report_tab, ReportPickerActivity.class);
			addView(reportTab);
			reportTab.setOnCheckedChangeListener(this);
			_loaded.add(Tabs.REPORT_TAB);
        }
        if (rsrc.getString(R.string.customize_tab, "false").equals("true"))
        {
    		TabButton customizeTab = new TabButton(context, R.drawable.customize_tab, CustomizeActivity.class);
    		addView(customizeTab);
    		customizeTab.setOnCheckedChangeListener(this);
    		_loaded.add(Tabs.CUSTOMIZE_TAB);
        }
	}

	/**
	 * Looks up the tab's child index through _loaded. A tab that was not loaded gives -1 and is
	 * ignored. Checking a button fires onCheckedChanged, which unchecks the other tabs and calls
	 * gotoActivity.
	 */
	public void setChecked(Tabs item)
	{
		int index = _loaded.indexOf(item);
		if (index >= 0 && index <= getChildCount())
		{
			TabButton t = (TabButton) getChildAt(index);
			t.setChecked(true);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Uncheck events, including those caused by the loop below, are ignored, so clearing the
		// other tabs does not recurse into navigation.
		if (isChecked)
		{
			for (int i = 0; i < this.getChildCount(); i++)
			{
				TabButton t = (TabButton)this.getChildAt(i);
				
				if (!t.equals(buttonView))
				{
					t.setChecked(false);
				}
			}
			
			TabButton selection = (TabButton) buttonView;
			selection.gotoActivity();
		}
	}
}
