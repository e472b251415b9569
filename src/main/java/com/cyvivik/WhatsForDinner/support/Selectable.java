/*
 * Gives views a highlight on touch or focus and routes their clicks to a subclass's clickView. The
 * first construction creates static touch and focus listeners shared by every view, and each
 * instance registers its view in the weak map. Touch down highlights, touch up clears the
 * highlight and dispatches through the map, and cancel only clears. Only one view is highlighted
 * at a time, and its old background is saved for restoring.
 */
package com.cyvivik.WhatsForDinner.support;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class Selectable 
{
	protected View.OnClickListener mClickListener;
	/**
	 * Ensures the shared listeners are created once, by the first constructor call.
	 */
	protected static boolean mInit = false;
	protected static View.OnTouchListener mTouchListener;
	protected static View.OnFocusChangeListener mFocusListener;
	/**
	 * The one highlighted view, or null; mPrevBackground holds its original background.
	 */
	protected static View mSelection = null;
	// Weak both ways: each view's click listener keeps its Selectable, so a closed screen is freed.
	protected static WeakHashMap<View, WeakReference<Selectable>> mMap = new WeakHashMap<View, WeakReference<Selectable>>();

	public Selectable(View v)
	{
		if (!mInit)
		{
			mInit = true;
			
			mTouchListener = new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent e) 
				{
					// Returning true consumes the touch, so the view's own click handling does not
					// fire from it. Touch clicks therefore go through clickViewStatic, while
					// mClickListener handles clicks that do not come from touch.
					boolean handled = false;
					
					// Handle highlighting
					if (e.getAction() == MotionEvent.ACTION_DOWN)
					{
						selectView(v);
						handled = true;
					}
					else if (e.getAction() == MotionEvent.ACTION_UP)
					{
						clearSelection();
						clickViewStatic(v);
						handled = true;
					}
					else if (e.getAction() == MotionEvent.ACTION_CANCEL)
					{
						clearSelection();
						handled = true;
					}
					
					return handled;
				}
			};
			
			mFocusListener = new View.OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					// Only gaining focus highlights; losing focus leaves the highlight in place.
					if (hasFocus)
						selectView(v);
				}
			};
			
		}
		
		mMap.put(v, new WeakReference<Selectable>(this));
		
		mClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				clickView(v);
			}
		};

		// Trap events
		v.setOnFocusChangeListener(mFocusListener);
		v.setOnTouchListener(mTouchListener);
		v.setOnClickListener(mClickListener);
	}

	/**
	 * Restores the old view before saving the new background. For example, moving from A to B
	 * gives A its saved background back, then saves B's and colors B. The color comes from
	 * NNActivity.getLastSelected(), which must be non-null here.
	 */
	protected static void selectView(View v)
	{
		if (mSelection != null)
		{
			mSelection.setBackgroundDrawable(mPrevBackground);
		}
		
		mPrevBackground = v.getBackground();
		
		mSelection = v;
		mSelection.setBackgroundColor(NNActivity.getLastSelected().getResources().getColor(R.color.selection));
	}
	
	// Background of the selected view, restored when the selection moves or clears
	static Drawable mPrevBackground;
	
	protected static void clearSelection()
	{
		if (mSelection != null)
		{
			mSelection.setBackgroundDrawable(mPrevBackground);
			mSelection = null;
		}
	}
	
	protected static void clickViewStatic(View v)
	{
		// Finds the Selectable registered for this view in the constructor and calls its
		// clickView.
		mMap.get(v).get().clickView(v);
	}
	
	protected abstract void clickView(View v);
}
