/*
 * Draws a speech-balloon backdrop behind its children: a rounded body starting a tenth of the
 * width in from the left, and a triangular tail in the strip to its left, both painted before the
 * children draw on top. It must sit directly inside an ArticlePreview, whose pos picks the fill
 * colour, and it must contain a LinearLayout with id article_pre.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.cyvivik.WhatsForDinner.R;

////////////////////////////////////////////////////////////
/**
 * Baloon Layout Class
 */
public class BaloonLayout extends LinearLayout
{
    ////////////////////////////////////////////////////////////

    public BaloonLayout(Context context)
    {
        super(context);
    }

    ////////////////////////////////////////////////////////////

    public BaloonLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    ////////////////////////////////////////////////////////////

    @Override
    protected void dispatchDraw (Canvas canvas)
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        LinearLayout w =  (LinearLayout) BaloonLayout.this.findViewById(R.id.article_pre);

        // The content is pushed right by the same tenth, so it sits inside the body rather than
        // over the tail.
        w.setPadding(getMeasuredWidth()/10, 0, 0, 0);

        Paint r = new Paint();

        r.setARGB(0 , 0, 0, 0);

        RectF rf = new RectF();

        Log.i("----WIDTH ---",Integer.toString(width));
        Log.i("----HEIGHT----",Integer.toString(height));


        rf.set(0, 0, width, height);

        canvas.drawRoundRect(rf, 5, 5, r);

        rf = new RectF();

        rf.set(width/10, 0, width, height);

        ArticlePreview ar = (ArticlePreview) getParent();

        Integer me = ar.pos;

        Log.i("----Position -----BB",Integer.toString(me));

        // Odd positions fill white and even ones light grey.
        if (me%2==1)
           r.setARGB(255 , 255, 255, 255);
        else
           r.setARGB(255 , 180, 180, 180);

        canvas.drawRoundRect(rf, 10, 10, r);

        Path path = new Path();

        // For a 300×140 view the tail runs from (30,70) to (0,20) to (30,35), using height/2,
        // height/7 and height/4.
        path.moveTo(width/10, height/2);

        path.lineTo(0, height/7);

        path.lineTo(width/10, height/4);

        canvas.drawPath(path,r);

        super.dispatchDraw (canvas);
    }
}
