package com.cyvivik.WhatsForDinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class NewsJobTest extends JobTest {

    @Test
    public void launcherShowsTheHeadlinesOfTheDefaultSections() throws Exception {
        NoticeNewsActivity news = startNews();
        ViewGroup list = (ViewGroup) news.findViewById(R.id.headline_list);

        assertEquals("US", ((TextView) list.getChildAt(0).findViewById(R.id.news_section_title)).getText().toString());
        assertTrue(texts(list).contains("City council approves new river park"));
        assertTrue(texts(list).contains("Leaders meet to sign ocean protection pact"));
        assertTrue(texts(list).contains("New phone battery lasts a full week"));
        assertTrue(((TextView) news.findViewById(R.id.sub_title)).getText().toString().startsWith("Updated - "));
    }
}
