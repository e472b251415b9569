/*
 * Starts the launcher against the stub server on fixed port 8080, waits for it to load, then
 * prints the headlines and saves a screenshot. Nothing here asserts anything: the wait loops just
 * run out, so the printed output and the image are the result.
 */
package com.cyvivik.WhatsForDinner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import noticeserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the news server replacement on localhost:8080 (the base_url setting), then the
 * launcher under Robolectric as Android would start it. Prints what the screen shows and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        NewsServer server = NewsServer.start(8080, "stubs/server/news.json");
        server.pointClientsHere();
        try {
            NoticeNewsActivity news = Robolectric.buildActivity(NoticeNewsActivity.class).setup().get();
            ViewGroup list = (ViewGroup) news.findViewById(R.id.headline_list);
            // Stops once there is one row per enabled section, or after 400 rounds of 25 ms of
            // looper time each, with 10 ms of real sleep per round so the loading threads can run.
            for (int i = 0; i < 400 && list.getChildCount() < news.mSettings.getEnabledSections().length; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                Thread.sleep(10);
            }
            // let the thumbnails arrive
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                Thread.sleep(10);
            }
            System.out.println(((TextView) news.findViewById(R.id.sub_title)).getText());
            for (int i = 0; i < list.getChildCount(); i++) {
                View section = list.getChildAt(i);
                System.out.println("== " + ((TextView) section.findViewById(R.id.news_section_title)).getText());
                ViewGroup articles = (ViewGroup) section.findViewById(R.id.article_list);
                for (int j = 0; j < articles.getChildCount(); j++) {
                    System.out.println("   " + ((TextView) articles.getChildAt(j).findViewById(R.id.article_headline)).getText());
                }
            }

            View screen = news.getWindow().getDecorView();
            // Measured and laid out at exactly 480 by 800, the bitmap's size; NATIVE graphics mode
            // lets draw produce real pixels.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality value 100 is ignored.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            // Stopped in finally so port 8080 is released even when a step throws.
            server.stop();
        }
    }
}
