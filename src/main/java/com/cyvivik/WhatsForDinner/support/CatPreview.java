/*
 * Builds the row for one news section and routes a click to the right screen. init must run first
 * to store the context, settings and news data shared by every row. load picks the background from
 * the section's index in the settings' section list and sets the name, header gravity, thumbnail
 * and a teaser line. It also keeps the section data that the click handler later reads. A section
 * with its own URL opens that URL in ReaderActivity, a one-story section opens its first story
 * there, and any other section opens CategoryActivity.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.CategoryActivity;
import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.R;
import com.cyvivik.WhatsForDinner.ReaderActivity;

import java.util.Date;

////////////////////////////////////////////////////////////
/**
 * CatPreview class
 * Preview row for a section; a click opens the section or its story.
 *
 */
public class CatPreview extends LinearLayout
{
    /**
     * Base sizes that load multiplies by the font multiplier and the screen density to get pixels.
     */
    private static final int     HEADER_TEXT_SIZE=18;
    private static final int     TEASER_TEXT_SIZE=12;
    /**
     * Set by load; a click before load has no section to act on.
     */
    private SectionData          mSectionData;
    private static Settings      mSettings;
    private static NewsData      mNewsData;
    private static Context       mContext;

    ////////////////////////////////////////////////////////////

    public static void init(Context context)
    {
        mContext = context;
        mSettings = Settings.instance();
        mNewsData = NewsData.instance();
    }

    ////////////////////////////////////////////////////////////

    public CatPreview(Context context)
    {
        super(context);
        internalInit();

    }

    ////////////////////////////////////////////////////////////

    public CatPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        internalInit();
    }

    ////////////////////////////////////////////////////////////

    public void load(SectionData sectionData)
    {
        // A section missing from the list gives -1, and -1 % 2 is -1 in Java, so it takes
        // gradient2 like the odd positions.
        int pos = mSettings.getSectionList().indexOf(sectionData.section);

        if(pos%2==0)
            setBackgroundResource(R.drawable.gradient1);
        else
            setBackgroundResource(R.drawable.gradient2);
        
        //set up text
        TextView articleText = (TextView)findViewById(R.id.article_headline);
        TextView articleTeaser = (TextView)findViewById(R.id.article_teaser);
        ImageView img=(ImageView)findViewById(R.id.article_thumbnail);
        
        articleText.setText(sectionData.section);

        String query = getResources().getString(R.string.cat_header_gravity);

        // "left" and "right" pick those sides; any other value centres the header.
        if (query.equals("left"))
        {
          articleText.setGravity(Gravity.LEFT);
        }  
        else if (query.equals("right"))
        {
          articleText.setGravity(Gravity.RIGHT);
        } else
        {
          articleText.setGravity(Gravity.CENTER);
        } 
        
        // The section thumbnail is requested first; a story image further down is requested into
        // the same ImageView afterwards.
        mNewsData.loadImage(sectionData.thumbnail, img);
        mSectionData=sectionData;
        
        // Without a section URL the teaser comes from the first article preview, so
        // articlePreviews must hold at least one entry.
        if(sectionData.url==null)
        {
            PreviewData previewData = sectionData.articlePreviews.get(0);
            String s;
            
            if(mSettings.isNoTimestamptSection(sectionData.section))
                s="";
            else
                s=getTimeAgo(previewData.time)+" - ";

            String t="";
            
            if(mSettings.showBylineSource())
                t+=previewData.source+" - ";
            
            // The result reads source, " - ", the time-ago text, " - ", then the teaser. The
            // source part is dropped when the byline setting is off, and the time part is dropped
            // for a no-timestamp section.
            t+=s+previewData.teaser;
            
            articleTeaser.setText(t);
            
            if(previewData.imageID!=-1 && mSettings.getThumbnails())
            {
                //load thumbnail image
                mNewsData.loadImage(previewData.imageID, true, img, previewData.movieUrl!=null && previewData.movieUrl.length()>0);
            }
        }
        else
        {
            String s;
            
            // With a section URL the age comes from the settings' last-modified time rather than
            // from any story, and it is followed by the section description.
            if(mSettings.isNoTimestamptSection(sectionData.section))
                s="";
            else
                s=getTimeAgo(Settings.instance().getLastModified())+" - ";
        
            articleTeaser.setText(s+sectionData.desc);
        }
        
        //set up fonts
        float fontSizeMultiplier=mSettings.getFontMultiplier();
        // Sizes are scaled by density as well as the multiplier: 18 × 1.0 × 1.5 gives 27 pixels.
        articleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (HEADER_TEXT_SIZE*fontSizeMultiplier)*mSettings.getDensity());
        articleTeaser.setTextSize(TypedValue.COMPLEX_UNIT_PX, (TEASER_TEXT_SIZE*fontSizeMultiplier)*mSettings.getDensity());
        
        String str=mContext.getString(R.string.headline_font);
        
        if(str.length()>0)
        {
            Typeface face=Typeface.createFromAsset(mContext.getAssets(), "fonts/"+str);
            articleText.setTypeface(face);
        }

        // f combines the multiplier and the density: 1.5 gives 2 lines, 0.75 gives 4, and from 1.0
        // to 1.2 the layout's own limit stands.
        float f = fontSizeMultiplier*mSettings.getDensity();
        
        if(f>1.2)
            articleTeaser.setMaxLines(2);
        else if(f<1.0)
            articleTeaser.setMaxLines(4);
    }

    ////////////////////////////////////////////////////////////

    private void internalInit()
    {
        new Selectable(this)
        {
            @Override
            public void clickView(View v)
            {
                // A section URL wins over the one-story setting, so a one-story section that has a
                // URL still opens by URL.
                if(mSectionData.url!=null)
                {
                    Intent i=new Intent(NNActivity.getLastSelected(), ReaderActivity.class);  
                    i.putExtra("url", mSectionData.url);
                    i.putExtra("section", mSectionData.section);
                    i.putExtra("source_id_extra", 100);
                    
                    NNActivity.getLastSelected().startActivity(i);
                }
                else if(mSettings.isOneStorySection(mSectionData.section))
                {
                    Intent i=new Intent(NNActivity.getLastSelected(), ReaderActivity.class);  
                    i.putExtra("story_id", mSectionData.articlePreviews.get(0).storyID);
                    // The URL is fetched from the news data at click time, not from mSectionData.
                    i.putExtra("url", mNewsData.getSectionPreviews(mSectionData.section).url);
                    i.putExtra("section", mSectionData.section);
                    i.putExtra("source_id_extra", 100);
                    
                    NNActivity.getLastSelected().startActivity(i);
                }
                else
                {
                    // Unlike the reader intents, this one is started from the context stored by
                    // init.
                    Intent i=new Intent(mContext, CategoryActivity.class);
                    i.putExtra("Category", mSectionData.section);
                    mContext.startActivity(i);   
                }
            }
        };
    }

    ////////////////////////////////////////////////////////////

    private String getTimeAgo(Date storyDate)
    {
        String timeAgo;

        // Same thresholds as the article row: under a minute counts seconds, under an hour
        // minutes, under a day hours, and otherwise whole days, all truncated. A null date gives
        // an empty string.
        if(storyDate==null)
            timeAgo="";
        else
        {
            long curTimeMs=System.currentTimeMillis();
            long timeMs=storyDate.getTime();
            long ago = curTimeMs-timeMs;

            if(ago < 0)
                timeAgo="O "+getResources().getString(R.string.time_minutes_ago);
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
}

////////////////////////////////////////////////////////////
