/*
 * An ImageView whose onTouchEvent reports every touch as unhandled, so touches on it reach the
 * enclosing views. setProxy stores a listener in a field.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragHandleView extends ImageView {
    private View.OnTouchListener mTouchProxy;

    public DragHandleView(Context context) {
        super(context);
    }
    
    public DragHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DragHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setProxy(View.OnTouchListener touchProxy) {
        mTouchProxy = touchProxy;
    }
    
    /**
     * Returning false for the initial down declines the whole gesture, so its later events go to
     * the views that enclose this one.
     */
    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }
}
