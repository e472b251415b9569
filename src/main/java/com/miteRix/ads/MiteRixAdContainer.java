/*
 * Builds a clickable ad view that shows the ad's banner image over a generated gradient
 * background, and swaps the banner for an indeterminate progress indicator while the ad reports
 * network activity. init registers the container as the ad's connection listener, adds the banner
 * and indicator only when the ad has an image, and reads optional colors from layout attributes.
 * Background bitmaps for the normal, pressed and focused states are rebuilt in onSizeChanged and
 * swapped in by setPressed and onFocusChanged. Touch, trackball, Enter/center-key and programmatic
 * clicks all go through adClick, which plays a grow-then-shrink pulse before calling ad.clicked().
 * The clickInProgress flag then blocks further presses and clicks until onNetworkActivityEnd
 * clears it.
 */
package com.miteRix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * This class controls the banner image and activity indicator for the ads.
 */
class MiteRixAdContainer extends RelativeLayout implements MiteRixAd.ConnectionListener, Animation.AnimationListener {

    /**
     * The pulse lasts 0.5 s in all: the grow phase takes the first 0.4 of it, scaling from 1.0 to
     * 1.2, and the shrink phase takes the rest, scaling down to 0.001.
     */
    private static final float PULSE_ANIMATION_DURATION = 0.5F;
    private static final float PULSE_GROW_KEY_TIME = 0.4F;
    private static final float PULSE_INITIAL_SCALE = 1.0F;
    private static final float PULSE_GROWN_SCALE = 1.2F;
    private static final float PULSE_SHRUNKEN_SCALE = 0.001F;

    private static final Typeface AD_FONT = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private static final float AD_FONT_SIZE = 13F;
    
    // Padding around the activity indicator in screen pixels
    private static final int PADDING_DEFAULT = 8;
    
    private static final int NUM_MILLIS_IN_SECS = 1000;
    
    /**
     * Ids let RelativeLayout rules refer to the children; MITERIX_TEXT_ID is given to the activity
     * indicator.
     */
    private static final int BANNER_ID = 1;
    private static final int AD_TEXT_ID = 2;
    private static final int MITERIX_TEXT_ID = 3;

    /**
     * FOCUS_COLOR strokes the focus ring, the two highlight colors build the pressed background,
     * and GRADIENT_BACKGROUND_COLOR is the opaque fill under the gradient of the default and
     * focused backgrounds.
     */
    private static final int FOCUS_COLOR = 0xffee7f27;
    private static final int HIGHLIGHT_BACKGROUND_COLOR = 0xffee7f27;
    private static final int HIGHLIGHT_COLOR = 0xffffb400;
    private static final int HIGHLIGHT_TEXT_COLOR = 0xff000000;

    private static final int GRADIENT_BACKGROUND_COLOR = 0xffffffff;
    private static final int GRADIENT_TOP_ALPHA = 0x7f;
    private static final double GRADIENT_STOP = 0.4375; // 7/16th

    private static final float FOCUS_WIDTH = 3F;
    private static final float FOCUS_CORNER_ROUNDING = 3F;

    public static final int DEFAULT_BG_COLOR = 0xff000000;
    public static final int DEFAULT_TXT_COLOR = 0xffffffff;

    // Maximum width for the ad view in screen pixels
    public static final int MAX_WIDTH = 320;

    private ImageView bannerView;

    /**
     * The setters force full alpha on both colors; bgColor is baked into the default and focused
     * bitmaps when they are generated.
     */
    private int bgColor = DEFAULT_BG_COLOR;
    private int txtColor = DEFAULT_TXT_COLOR;
    
    /**
     * Set only by click() and cleared at the end of every adClick, so it lets exactly one adClick
     * run without a pressed state.
     */
    private boolean externalClick;
    private ProgressBar activityIndicator;
    
    private int padding;
    /**
     * Background that was in place when a press began (default or focused), restored when the
     * press ends.
     */
    private Drawable lastBackground;
    /**
     * The three state bitmaps stay null until the first non-zero size and are nulled again by
     * recycleBitmaps.
     */
    private BitmapDrawable defaultBg;
    private BitmapDrawable pressedBg;
    private BitmapDrawable focusedBg;
    /**
     * Set when a click starts and cleared only by onNetworkActivityEnd; while set, presses are
     * ignored and adClick does nothing.
     */
    private boolean clickInProgress;

    private MiteRixAd ad;

    /**
     * Constructor with layout attributes.
     */
    public MiteRixAdContainer(MiteRixAd ad, final Context context, final AttributeSet attrs) {
        this(ad, context, attrs, 0);
    }
    
    /**
     * Constructor for manually putting ads together.
     */
    public MiteRixAdContainer(MiteRixAd ad, final Context context) {
        super(context);
        init(ad, context, null, 0);
    }

    /**
     * Constructor with layout attributes and a default style.
     */
    public MiteRixAdContainer(MiteRixAd ad, final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(ad, context, attrs, defStyle);
    }
    
    /**
     * Common initializer for the constructors.
     */
    private void init(final MiteRixAd ad, final Context context, final AttributeSet attrs, final int defStyle) {
        // Registering as connection listener routes the ad's network start/end callbacks to the
        // indicator and banner toggling below.
        this.ad = ad;
        ad.setConnectionListener(this);
        defaultBg = null;
        pressedBg = null;
        focusedBg = null;
        activityIndicator = null;
        clickInProgress = false;
        // Focusable and clickable are needed for the key, trackball and focus callbacks further
        // down to be delivered.
        setFocusable(true);
        setClickable(true);

        final Bitmap banner = ad.getImage();

        bannerView = null;
        padding = PADDING_DEFAULT;
        // With no image, neither the banner nor the indicator is created, and every later use of
        // them checks for null.
        if (banner != null) {
            bannerView = new ImageView(context);
            bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bannerView.setImageBitmap(ad.getImage());
            final LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            

            bannerView.setLayoutParams(params);
            bannerView.setId(BANNER_ID);
            addView(bannerView);

            // The indicator is a square as tall as the banner bitmap, pinned to the left edge with
            // padding on the left, top and bottom.
            final LayoutParams progressParams = new LayoutParams(banner.getHeight(),
                    banner.getHeight());
            progressParams.setMargins(padding, padding , 0, padding );
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            activityIndicator = new ProgressBar(context);
            activityIndicator.setIndeterminate(true);
            activityIndicator.setId(MITERIX_TEXT_ID);
            activityIndicator.setLayoutParams(progressParams);
            // Hidden until onNetworkActivityStart shows it.
            activityIndicator.setVisibility(View.INVISIBLE);
            addView(activityIndicator);
        } 

        int tc = DEFAULT_TXT_COLOR;
        int bc = DEFAULT_BG_COLOR;

        // Without layout attributes the defaults stand; either way the values pass through the
        // setters, which force full alpha.
        if (attrs != null) {
        	final String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
            tc = attrs.getAttributeUnsignedIntValue(namespace, "txtColor",
                    DEFAULT_TXT_COLOR);
            bc = attrs.getAttributeUnsignedIntValue(namespace, "bgColor",
                    DEFAULT_BG_COLOR);
        } 

        setTxtColor(tc);
        setBgColor(bc);
    }
    
    /**
     * Sets the text color for the ad.
     */
    public void setTxtColor(final int color) {
        // Only the alpha byte is forced: 0x123456 becomes 0xff123456, and an already opaque color
        // is unchanged.
        this.txtColor = 0xff000000 | color;
        postInvalidate();
    }
    
    /**
     * Returns the text color for the ad.
     */
    public int getTxtColor() {
        return txtColor;
    }
    
    /**
     * Sets the background color for the ad.
     */
    public void setBgColor(final int color) {
        // No redraw happens here; the new color appears in the backgrounds only after the next
        // onSizeChanged rebuilds them.
        this.bgColor = 0xff000000 | color;
    }
    
    /**
     * Returns the background color for the ad.
     */
    public int getBgColor() {
        return bgColor;
    }

    /**
     * Returns the wrapped Ad object.
     */
    protected MiteRixAd getAd() {
        return ad;
    }
    
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmaps cannot be created with a height or width of zero.
        if (w != 0 && h != 0) {
            final Rect r = new Rect(0, 0, w, h);
            // Note the argument order: the fill color comes first and bgColor is used as the
            // gradient and lower-band color; focused is the default image plus a ring.
            defaultBg = generateBackgroundDrawable(r, GRADIENT_BACKGROUND_COLOR, bgColor);
            pressedBg = generateBackgroundDrawable(r, HIGHLIGHT_BACKGROUND_COLOR, HIGHLIGHT_COLOR);
            focusedBg = generateBackgroundDrawable(r, GRADIENT_BACKGROUND_COLOR, bgColor, true);
            // Every resize resets the view to the default background.
            setBackgroundDrawable(defaultBg);
        }
    }
    
    /**
     * Recycle bitmaps to free up native heap.
     */
    void recycleBitmaps() {
        // Each field is cleared before its bitmap is recycled, so the field never refers to a
        // recycled bitmap.
        if (defaultBg != null) {
            BitmapDrawable temp = defaultBg;
            defaultBg = null;
            recycleBitmapDrawable(temp);
        }

        if (pressedBg != null) {
            BitmapDrawable temp = pressedBg;
            pressedBg = null;
            recycleBitmapDrawable(temp);
        }
        
        if (focusedBg != null) {
            BitmapDrawable temp = focusedBg;
            focusedBg = null;
            recycleBitmapDrawable(temp);
        }
    }
    
    /**
     * Recycles a given bitmap drawable.
     */
    private void recycleBitmapDrawable(final BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable != null) {
            Bitmap b = bitmapDrawable.getBitmap();
            if (b != null) {
                b.recycle();
            }
        }
    }
    
    /**
     * Draws the light-themed background of the ad.
     */
    private static void drawBackground(final Canvas c, final Rect r, final int color, final int txtColor) {
        // Draw a background fill for the alpha of the gradient
        final Paint fillPaint = new Paint();
        // The opaque fill shows through the half-transparent top of the gradient.
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
        c.drawRect(r, fillPaint);
        
        // Draw our slightly transparent gradient
        final int topColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(txtColor), Color.green(txtColor),
                Color.blue(txtColor));
        final int[] colors = { topColor, txtColor };
        final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // For a rect 50 pixels tall at top 0, 50 * 0.4375 = 21.875 truncates to 21, so the
        // gradient covers rows 0 to 21.
        final int stop = (int)(r.height() * GRADIENT_STOP) + r.top;
        grad.setBounds(r.left, r.top, r.right, stop);
        grad.draw(c);
        
        // Fill the rest of the background
        final Rect lowerRect = new Rect(r.left, stop, r.right, r.bottom);
        final Paint paint = new Paint();
        paint.setColor(txtColor);
        c.drawRect(lowerRect, paint);
    }
    
    private BitmapDrawable generateBackgroundDrawable(final Rect r, final int color, final int txtColor) {
        return generateBackgroundDrawable(r, color, txtColor, false);
    }
 
    /**
     * Generate and return a bitmap for the background using a gradient.
     */
    private BitmapDrawable generateBackgroundDrawable(final Rect r, final int color, final int txtColor,
			final boolean addFocusRing) {
		BitmapDrawable drawable = null;

		// Any Throwable, such as an OutOfMemoryError from createBitmap, is swallowed and null is
		// returned; callers then set a null background.
		try {
			final Bitmap bitmap = Bitmap
					.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawBackground(canvas, r, color, txtColor);

			if (addFocusRing) {
				drawFocusRing(canvas, r);
			}

			drawable = new BitmapDrawable(bitmap);

		}  catch (Throwable e) {
			// Not fatal; the background will just be missing.
		}

		return drawable;
	}
    
    /**
     * Called when a network operation is finished.
     */
    public void onNetworkActivityEnd() {
        // post runs the body on the view's UI thread. It resets the banner's image matrix to
        // identity, shows it again, and clears clickInProgress, re-enabling presses and clicks.
        post(new Thread() {
            public void run() {
                if (activityIndicator != null) {
                    activityIndicator.setVisibility(View.INVISIBLE);
                }
                if (bannerView != null) {
                    bannerView.setImageMatrix(new Matrix());
                    bannerView.setVisibility(View.VISIBLE);
                }
                clickInProgress = false;
            }
        });
    }

    /**
     * Called when a network operation is started.
     */
    public void onNetworkActivityStart() {
        // Hides the banner and shows the spinner in its place for the length of the network
        // operation.
        post(new Thread() {
            public void run() {
                if (bannerView != null) {
                    bannerView.setVisibility(View.INVISIBLE);
                }
                if (activityIndicator != null) {
                    activityIndicator.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Draws the focus ring around the ad
     */
    private static void drawFocusRing(final Canvas c, final Rect r) {
        // The stroke is centered on the bitmap's edges, so roughly half of the 3-pixel width falls
        // outside and is clipped.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(FOCUS_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FOCUS_WIDTH);
        paint.setPathEffect(new CornerPathEffect(FOCUS_CORNER_ROUNDING));

        RectF oval = new RectF(r);
        Path path = new Path();
        path.addRoundRect(oval, FOCUS_CORNER_ROUNDING,
                FOCUS_CORNER_ROUNDING, Path.Direction.CW);
        c.drawPath(path, paint);
    }
    
    /**
     * We are mimicking some button functionality here, so we know what specific
     * key press is triggering the movement
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Log.isLoggable("miteRix", Log.VERBOSE)) {
            Log.v("miteRix", "onKeyDown: keyCode=" + keyCode);
        }
        // Only Enter and the D-pad center press the ad; other keys fall through to the normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Log.isLoggable("miteRix", Log.VERBOSE)) {
            Log.v("miteRix", "onKeyUp: keyCode=" + keyCode);
        }
        // adClick needs isPressed() to still be true, so it must run before the setPressed(false)
        // below; any key release clears the pressed state.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            adClick();
        }
        setPressed(false);
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Handles UI changes when this ad is touched.
     */
    public boolean dispatchTouchEvent(final MotionEvent e) {
        final int action = e.getAction();
        if (Log.isLoggable("miteRix", Log.VERBOSE)) {
            Log.v("miteRix", "dispatchTouchEvent: action=" + action + " x=" + e.getX() + " y=" + e.getY());
        }

        // A press made while a click is in progress is ignored by setPressed, so the later
        // ACTION_UP finds the view unpressed and does not click.
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // ACTION_OUTSIDE isn't delivered if the motion is still happening
            // over this ad. We need to check if their touch event coordinates
            // are inside of our ad view.
            final float x = e.getX();
            final float y = e.getY();

            // Touch coordinates are relative to this view.
            int left = 0;
            int top = 0;
            int right = getWidth();
            int bottom = getHeight();

            // If the beginning of the move events aren't in the view already
            // then the user shouldn't be able to click on this ad.
            if (x < left || x > right || y < top || y > bottom) {
                setPressed(false);
            } else {
                setPressed(true);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Clicks only if the finger lifted while still over the view.
            if (isPressed()) {
                adClick();
            }
            setPressed(false);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        
        return super.dispatchTouchEvent(e);
    }
    
    /**
     * Handles trackball presses on the ad.
     */
    public boolean dispatchTrackballEvent(final MotionEvent event) {
        if (Log.isLoggable("miteRix", Log.VERBOSE)) {
            Log.v("miteRix", "dispatchTrackballEvent: action=" + event.getAction());
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Trackball clicks also require focus; adClick further needs the pressed state set at
            // ACTION_DOWN.
            if (hasFocus()) {
                adClick();
            }
            setPressed(false);
        }
        
        // The result comes from onTrackballEvent rather than the superclass dispatch.
        return super.onTrackballEvent(event);
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Before the first non-zero size focusedBg is null, which leaves the view with no
            // background.
            setBackgroundDrawable(focusedBg);
        } else {
            setBackgroundDrawable(defaultBg);
        }
    }

    
    /**
     * When a touch ad is clicked, we need to make it apparent that the touch event is intended for the ad.
     */
    public void setPressed(final boolean pressed) {
        // Releases are still handled while a click is in progress; only new presses are blocked.
        if (pressed && clickInProgress) {
            return;
        }
        
        // Acting only on a real change keeps repeated ACTION_MOVE presses from overwriting
        // lastBackground with pressedBg.
        if (isPressed() != pressed) {
            Drawable newBackground;
            
            if (pressed) {
                // Saved so a release restores the focused background if the view was focused when
                // pressed.
                lastBackground = getBackground();
                newBackground = pressedBg;
            } else {
                newBackground = lastBackground;
            }
            
            setBackgroundDrawable(newBackground);
            super.setPressed(pressed);

            invalidate();
        }
    }
    
    /**
     * Allows programmatic ad clicks.
     */
    public void click() {
        // Lets adClick pass its pressed-or-external check without any touch or key state.
        externalClick = true;
        adClick();
    }
    
    /**
     * Runs the click animation and notifies the ad of the click.
     */
    private void adClick() {
        // Clearing the pressed state first restores the pre-press background before the pulse
        // runs.
        if (ad != null && (isPressed() || externalClick)) {
            setPressed(false);
            if (!clickInProgress) {
                clickInProgress = true;
                if (bannerView != null) {
                    AnimationSet animSet = new AnimationSet(true);
                    // 0.5 * 0.4 * 1000 gives 200 ms to grow; 0.5 * 0.6 * 1000 gives 300 ms for the
                    // remaining phase.
                    final long firstDuration = (long)((PULSE_ANIMATION_DURATION * PULSE_GROW_KEY_TIME) * NUM_MILLIS_IN_SECS);
                    final long secondDuration = (long)((PULSE_ANIMATION_DURATION * (1.0F - PULSE_GROW_KEY_TIME)) * NUM_MILLIS_IN_SECS);
                    final float x = bannerView.getWidth() / 2.0f;
                    final float y = bannerView.getHeight() / 2.0f;
                    ScaleAnimation growAnim = new ScaleAnimation(PULSE_INITIAL_SCALE, PULSE_GROWN_SCALE, PULSE_INITIAL_SCALE, PULSE_GROWN_SCALE, x, y);
                    growAnim.setDuration(firstDuration);
                    animSet.addAnimation(growAnim);
                    ScaleAnimation shrinkAnim = new ScaleAnimation(PULSE_GROWN_SCALE, PULSE_SHRUNKEN_SCALE, PULSE_GROWN_SCALE, PULSE_SHRUNKEN_SCALE, x, y);
                    // The shrink starts at 200 ms and lasts 299 ms, so it ends at 499 ms, just
                    // before the delayed click at 500 ms.
                    shrinkAnim.setDuration(secondDuration - 1);
                    shrinkAnim.setStartOffset((long)(PULSE_ANIMATION_DURATION * PULSE_GROW_KEY_TIME * NUM_MILLIS_IN_SECS));
                    shrinkAnim.setAnimationListener(this);
                    animSet.addAnimation(shrinkAnim);
                    // ad.clicked() runs 500 ms later on the UI thread, independently of the
                    // animation callbacks.
                    postDelayed(new Thread() {
                        public void run() {
                           ad.clicked();
                        }
                    }, (long) (PULSE_ANIMATION_DURATION * NUM_MILLIS_IN_SECS));
                    bannerView.startAnimation(animSet);
                }  else {
                    ad.clicked();
                }
            } 
        }
        // Reset on every path so a later touch or key event cannot reuse an earlier programmatic
        // click.
        externalClick = false;
    }

    public void onAnimationRepeat(Animation animation) {
        // unused
    }

    public void onAnimationStart(Animation animation) {
        // unused
    }

    /**
     * Registered on the shrink phase but does nothing; the click is delivered by the delayed
     * runnable in adClick.
     */
    public void onAnimationEnd(Animation animation) {
        // unused
    }

}
