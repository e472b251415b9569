/*
 * Draws a floating copy of a dragged row. setDragInfo stores a bitmap and a top y, updateDragInfo
 * moves it and requests a redraw, and clearDragInfo recycles it and resets the position.
 * dispatchDraw paints nothing while no bitmap is set.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DragLayer extends ImageView {
    private Bitmap mDragBM;
    private int mY = 0;
    
    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDragInfo(Bitmap dragBM, int y) {
        mDragBM = Bitmap.createBitmap(dragBM);
        mY = y;
    }
    
    public void clearDragInfo() {
        mDragBM.recycle();
        mDragBM = null;
        mY = 0;
    }

    public void updateDragInfo(int y) {
        // Moves made while no bitmap is set are ignored.
        if (mDragBM != null) {
            mY = y;
            invalidate();
        }
    }
    
    protected void dispatchDraw(Canvas canvas) {
        if (mDragBM != null) {
            int h = mDragBM.getHeight();
            int w = mDragBM.getWidth();
            
            Rect r = new Rect();
            r.top = mY;
            r.bottom = mY + h;
            r.left = 0;
            r.right = w;
            
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            
            // A translucent grey band the size of the bitmap is drawn first, then a white band
            // inset 5 px at top and bottom. For example, with h = 60 at mY = 100, grey covers 100
            // to 160 and white covers 105 to 155. The row bitmap is then drawn over both at x = 0,
            // y = mY.
            p.setColor(0x66B7BFC6);
            canvas.drawRect(r, p);
            
            r.top += 5;
            r.bottom -= 5;
            p.setColor(0xFFFFFFFF);
            canvas.drawRect(r, p);

            canvas.drawBitmap(mDragBM, 0, mY, null);
        }
    }
}
