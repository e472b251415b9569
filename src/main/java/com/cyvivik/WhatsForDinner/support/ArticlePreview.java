/*
 * Builds one news-list row for an article preview and opens that story in the reader when the row
 * is clicked. init must run first, because makePreview needs the stored context for its inflater
 * and load reads the stored settings and news data. makePreview picks a Twitter layout or a
 * standard one and copies the list position and section onto the row. load then fills the
 * headline, source, age, related count, teaser, thumbnail and font, and records the story ID in
 * the shared static map. The click handler that every constructor installs reads that ID back and
 * starts ReaderActivity with it, with the source activity and, for a sectioned row, with the
 * section and its URL.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.R;
import com.cyvivik.WhatsForDinner.ReaderActivity;

import java.util.Date;
import java.util.WeakHashMap;

////////////////////////////////////////////////////////////
/**
 * ArticlePreview Class
 * Row showing the preview of a single article; a click opens the story in the reader.
 */
public class ArticlePreview extends LinearLayout
{
    /**
     * Static map from each preview row to its story ID; it is read on click because the Selectable
     * callback only receives the clicked view. Entries are added in load(); the map holds its rows
     * weakly, so a row that is no longer shown is freed with its activity.
     */
    private static WeakHashMap<View, Long> mStoryMap = new WeakHashMap<View, Long>();
    /**
     * Shared by every row and set only by init; makePreview cannot inflate anything until init has
     * stored a context here.
     */
    private static Context             mContext;
    private static Settings            mSettings;
    private static NewsData            mNewsData;
    /**
     * List position copied from the preview data. BaloonLayout reads it from its parent row to
     * pick its fill colour, so it must be set before the row is drawn.
     */
    public Integer pos = 0;
    /**
     * Set only for Twitter layouts; such rows ignore clicks and hide the source label.
     */
    private boolean mTwitter=false;
    /**
     * Section name, or null. It decides the terse-headline rule in load and whether the section
     * and its URL go into the reader intent.
     */
    private String mSection=null;
    /**
     * Source activity code received by load and forwarded to the reader as source_id_extra.
     */
    private int    mSrcActivity=0;

    ////////////////////////////////////////////////////////////

    public ArticlePreview(Context context)
    {
        super(context);
        // Each constructor installs the click handler, so rows inflated from XML get one too.
        internalInit();
    }

    ////////////////////////////////////////////////////////////

    public ArticlePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        internalInit();
    }

    ////////////////////////////////////////////////////////////

    public static void init(Context context)
    {
        mContext = context;
        mSettings = Settings.instance();
        mNewsData = NewsData.instance();
    }

    ////////////////////////////////////////////////////////////

    public static ArticlePreview makePreview(PreviewData previewData, String section, ViewGroup parent, int srcActivity)
    {
        LayoutInflater     inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArticlePreview     res;

        // The test is a case-sensitive substring match, so any section name containing "Twitter"
        // gets the Twitter layout; a null section always takes the standard one.
        if(section != null && section.contains("Twitter"))
        {
            // attachToRoot is false, so the row comes back detached and the caller must add it to
            // parent. The layout root must be an ArticlePreview for the cast to hold.
            res = (ArticlePreview)inflater.inflate(R.layout.article_preview_twitter, parent, false);
            res.mTwitter = true;
            res.pos = previewData.pos;
            res.mSection = section;
        }
        else
        {
            res = (ArticlePreview)inflater.inflate(R.layout.article_preview, parent, false);
            res.pos = previewData.pos;
            res.mSection = section;
        }
        // Section and position are set before load because load's terse check and the later click
        // both read mSection.
        res.load(previewData, srcActivity);

        return res;
    }

    ////////////////////////////////////////////////////////////

    public int getSrcActivity()
    {
        return mSrcActivity;
    }

    ////////////////////////////////////////////////////////////

    private void internalInit()
    {
        // The anonymous Selectable is bound to this row. clickView only receives the clicked view,
        // which is why the story ID is looked up in the static map rather than read from a field.
        new Selectable(this)
        {
            @Override
            public void clickView(View v)
            {
                if(!mTwitter)
                {
                    // Null only when load never ran for this row.
                    Long storyID=mStoryMap.get(v);
                    
                    if(storyID==null)
                        Log.e("PreviewListController.clickView", "NO STORY ID for article preview");
                    else
                    {
                        // NNActivity.getLastSelected() serves as the context both for building the
                        // intent and for starting it.
                        Intent i=new Intent(NNActivity.getLastSelected(), ReaderActivity.class);
                        i.putExtra("story_id", storyID.longValue());
                        i.putExtra("source_id_extra", mSrcActivity);

                        if(mSection!=null)
                        {
                            // The section URL is looked up in the news data at click time, not
                            // stored at load.
                            i.putExtra("url", mNewsData.getSectionPreviews(mSection).url);
                            i.putExtra("section", mSection);
                        }
                        
                        NNActivity.getLastSelected().startActivity(i);
                    }
                }
            }
        };
    }

    ////////////////////////////////////////////////////////////

    private String getTimeAgo(Date storyDate)
    {
        String timeAgo;

        // A missing date gives an empty string, so the time label stays blank.
        if(storyDate==null)
            timeAgo="";
        else
        {
            long curTimeMs=System.currentTimeMillis();
            long timeMs=storyDate.getTime();
            // Each branch divides with integer truncation. For example, 90,000 ms is under an hour
            // and gives 90000/60000 = 1 minute, and 172,800,000 ms is at least a day and gives 2
            // days.
            long ago = curTimeMs-timeMs;

            // A date in the future prints as 0 minutes instead of a negative count.
            if(ago < 0)
                timeAgo="0 "+getResources().getString(R.string.time_minutes_ago);
            else if(ago < 60*1000)
                timeAgo=(ago/1000)+" "+getResources().getString(R.string.time_seconds_ago);
            else if(ago < 60*60*1000)
                timeAgo=(ago/(60*1000))+" "+getResources().getString(R.string.time_minutes_ago);
            else if(ago < 24*60*60*1000)
                timeAgo=(ago/(60*60*1000))+" "+getResources().getString(R.string.time_hours_ago);
            else
                timeAgo=(ago/(24*60*60*1000))+" "+getResources().getString(R.string.time_days_ago);
        }

        return timeAgo;
    }


    ////////////////////////////////////////////////////////////

    private void load(PreviewData previewData, int srcActivity)
    {
        // Even positions use gradient1 and odd ones gradient2, so neighbouring rows alternate.
        if(previewData.pos%2==0)
        {
            setBackgroundResource(R.drawable.gradient1);
        	 Log.i("----ID----par", Integer.toString(previewData.pos)); 
        }
        else
        {
            Log.i("----ID----impar", Integer.toString(previewData.pos));
            setBackgroundResource(R.drawable.gradient2);
        }
        
        mSrcActivity=srcActivity;
        
        // The row is keyed to its story here, and click handling depends on this entry.
        mStoryMap.put(this, new Long(previewData.storyID));

        //set up fonts
        float fontSizeMultiplier=mSettings.getFontMultiplier();
        // A null section is never terse; a terse section hides the headline entirely.
        boolean terse=(mSection==null ? false : mSettings.isTerseSection(mSection));
        
        //set up headline
        TextView articleText = (TextView)findViewById(R.id.article_headline);

 
        if(!terse)
        {
            articleText.setVisibility(VISIBLE);
            articleText.setText(previewData.headline);
            articleText.setMaxLines(3);
            // getTextSize() returns pixels, so the size is set back in pixels; calling load() twice
            // on one row would scale the text again.
            articleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleText.getTextSize()*fontSizeMultiplier);
        }
        else
            articleText.setVisibility(View.GONE);
        
        //set up source
        TextView articleSrc = (TextView)findViewById(R.id.article_src);
        
        // With the byline setting off, the label keeps its layout text and size but is still shown
        // on non-Twitter rows.
        if(mSettings.showBylineSource())
        {
            articleSrc.setText(previewData.source+" - ");
            articleSrc.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleSrc.getTextSize()*fontSizeMultiplier);
        }
        
        articleSrc.setVisibility(mTwitter ? View.GONE : View.VISIBLE);
        
        //set up date
        TextView articleTime = (TextView)findViewById(R.id.article_time);
        articleTime.setText(getTimeAgo(previewData.time));
        articleTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleTime.getTextSize()*fontSizeMultiplier);

        //set up more
        TextView articleMore = (TextView)findViewById(R.id.article_more);
        String s="";
        
        // With 3 related stories the text is " (3 " plus the label_more string plus ")"; a count
        // of zero or less leaves it empty.
        if(previewData.relatedCount>0)
            s=" ("+previewData.relatedCount+" "+getResources().getString(R.string.label_more)+")";
        
        articleMore.setText(s);
        articleMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleMore.getTextSize()*fontSizeMultiplier);

        //set up text
        TextView articleTeaser = (TextView)findViewById(R.id.article_teaser);
        String teaser = previewData.teaser;
        
        // The teaser is shown only when the preview has no image (imageID -1); with an image it is
        // cleared.
        if (previewData.imageID==-1)
        {
          articleTeaser.setText(teaser);
          articleTeaser.setTextSize(TypedValue.COMPLEX_UNIT_PX, articleTeaser.getTextSize()*fontSizeMultiplier);

          // Larger text gets fewer lines: a multiplier of 1.3 allows 1 line, 0.8 allows 3, and
          // anything from 0.9 to 1.2 allows 2.
          if(fontSizeMultiplier>1.2)
              articleTeaser.setMaxLines(1);
          else if(fontSizeMultiplier<0.9)
              articleTeaser.setMaxLines(3);
          else
              articleTeaser.setMaxLines(2);
        }
        else
        {
           articleTeaser.setText("");
        }
        
        //set up image
        if(previewData.imageID!=-1 && mSettings.getThumbnails())
        {
            // The thumbnail loads only when the preview has an image and thumbnails are enabled.
            // The final flag is true only for a non-empty movie URL.
            ImageView img=(ImageView)findViewById(R.id.article_thumbnail);

            //load thumbnail image
            mNewsData.loadImage(previewData.imageID, true, img, previewData.movieUrl!=null && previewData.movieUrl.length()>0);
        }
    
        //set up headline font
        String str=mContext.getString(R.string.headline_font);
        
        // An empty headline_font resource keeps the default typeface. Otherwise the face is built
        // from the assets fonts folder on every load.
        if(str.length()>0)
        {
        	Typeface face=Typeface.createFromAsset(mContext.getAssets(), "fonts/" + str);
        	articleText.setTypeface(face);
        }
    }

    ////////////////////////////////////////////////////////////
}

////////////////////////////////////////////////////////////
