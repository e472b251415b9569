package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Need to override touch events on ListView for dragging - otherwise it will steal all of the
 * events and not pass them up to be handled by our custom handler.  This simply passes them
 * on unmodified.
 */
public class CustomizeListView extends ListView {
    private int mCacheX = 0;
    private int mCacheY = 0;
    private OnTouchListener mTouchProxy;
    
    public CustomizeListView(Context context) {
        super(context);
        // Stops row children from taking focus, so touches land on the list where the proxy can
        // see them.
        setItemsCanFocus(false);
    }
    
    public CustomizeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setItemsCanFocus(false);
    }
    
    public void setTouchProxy(OnTouchListener touchProxy) {
        mTouchProxy = touchProxy;
        
        // A listener that leaves every event unhandled.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // Touch events are handed to the proxy in the onTouchEvent override below.
                return false;
            }
        });
    }
    
    /**
     * Returning true here keeps all later events of a gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent e) {
        if (mTouchProxy != null && mTouchProxy.onTouch(this, e)) {
            return true;
        }
        return super.onTouchEvent(e);
    }
}
