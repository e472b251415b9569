/*
 * Holds the app's single shared cache of story previews, section lists, search results, related
 * stories, topics and image bitmaps, and fetches each of them from the notice server. Load methods
 * start the work either through the server's async request, with a handler created on the caller's
 * thread, or on a new Thread making a blocking request. Both paths parse the JSON into the caches
 * and then send the result code as an empty message to the caller's handler, after which the
 * getters return the filled data. Every parsed preview is also stored in the preview cache keyed
 * by story ID, which getURL and getCachedPreview read. create must run before instance returns
 * anything but null.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.cyvivik.WhatsForDinner.R;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsData implements Serializable {

	public static final int INIT_FAILURE = 0;
	public static final int INIT_SUCCESS = 1;

	// Singleton implementation
	private static NewsData mInstance = null;
	/**
	 * Total match count taken from the last search response's "count" field, not the number of
	 * results held.
	 */
	public Integer totalResults = 0;
	private Context mContext;
	private Bitmap mMask;
	private NinePatchDrawable mMask9;
	private BitmapDrawable mTrans;
	// Server interfaces
	private NoticeServer mServer;
	// Image handling
	private HashMap<ImageView, Long> mImageLoadList = new HashMap<>();
	/**
	 * Bitmaps keyed by the ID passed to loadImage; getBitmap treats recycled entries as absent.
	 */
	private HashMap<Long, Bitmap> mPix = new HashMap<>();
	/**
	 * Views currently showing a cached bitmap, so clearBitmaps can switch them to the transparent
	 * image before recycling what they display.
	 */
	private Vector<ImageView> mImageViews = new Vector<>();
	// Subscription settings
	private Settings mSettings;
	// Local caching
	private long mCurrentArticle = -1;
	private String mSearchString = "";
	private String mPendingSearchString = "";
	private Vector<PreviewData> mSearchResults = new Vector<>();
	/**
	 * Holds only the page added by the latest follow-up search.
	 */
	private Vector<PreviewData> mMoreSearchResults = new Vector<>();
	private Vector<PreviewData> mRelated = new Vector<>();
	private Vector<String> mTopics = new Vector<>();
	/**
	 * Sorting buffer used only inside setTopicsData and emptied after each use.
	 */
	private TreeSet<TopicData> mTopicSorter;
	private HashMap<Long, PreviewData> mPreviewCache = new HashMap<>();
	/**
	 * Per-section preview lists keyed by section name; the constructor creates the map through
	 * clearSectionCache, so it is never null afterwards.
	 */
	private HashMap<String, SectionData> mSectionCache;
	/**
	 * Subscription timestamp the section cache was built against, compared in
	 * getSectionPreviewsLoaded.
	 */
	private Date mLastModified = new Date();
	private int mNewsScroll = 0;

	private NewsData(Context c) {
		mContext = c;
		mSettings = Settings.instance();
		mServer = NoticeServer.instance(c);
		// The map is still null here, so this call creates it.
		clearSectionCache();
		Comparator<TopicData> comp = new Comparator<TopicData>() {

			@Override
			public int compare(TopicData t1, TopicData t2) {
				// Orders topics by rank, highest first, with equal ranks falling back to reversed
				// tag order. Example: (9,"c"), (5,"b"), (5,"a") sort as c, b, a. Two topics with
				// the same rank and tag compare as 0, so the TreeSet keeps only one of them.
				int comp = t2.rank - t1.rank;
				if (comp == 0) {
					comp = t2.tag.compareTo(t1.tag);
				}
				return comp;
			}

		};
		mTopicSorter = new TreeSet<>(comp);
	}

	/**
	 * Builds the instance on the first call. Later calls only swap in the new context, so the
	 * settings and server captured by the constructor stay those from the first call.
	 */
	public static NewsData create(Context c) {
		Log.i("***** NewsData.create() *****", "CREATING NEWS DATA");
		if (mInstance == null) {
			mInstance = new NewsData(c);
		} else {
			mInstance.mContext = c;
		}
		return mInstance;
	}

	/**
	 * Returns null until create has run once.
	 */
	public static NewsData instance() {
		return mInstance;
	}

	// ----------------------------------------
	// Populate the story cache
	// ----------------------------------------
	public void loadStory(long storyID, Handler h) {
		final Handler externalHandler = h;
		// Created on the calling thread, so handleMessage runs on that thread's looper once the
		// server replies.
		Handler loadStoryHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				int resultCode = bundle.getInt("result_code");
				String results = bundle.getString("data");
				if (resultCode == NoticeServer.RESULT_SUCCESS) {
					// Server call was successful. Parse the JSON data and store the Stories.
					try {
						JSONObject jData = new JSONObject(results);
						JSONObject preview = jData.getJSONObject("story");
						// The story is kept only as a side effect of unpacking into the preview
						// cache.
						unpackPreviewData(preview);
					} catch (Exception e) {
						// A successful reply that fails to parse is reported to the caller as code
						// 3 instead of the server's success code.
						resultCode = 3;
					}
				}
				// Notify initiator
				externalHandler.sendEmptyMessage(resultCode);
			}
		};
		String url = "StoryByID?id=" + storyID;
		mServer.sendRequestAsync(url, loadStoryHandler);
	}

	public void loadPreviews(Handler h) {
		// Bitmaps are dropped only when at least 50 are cached; see clearBitmaps.
		clearBitmaps();
		final Handler externalHandler = h;
		Handler loadPreviewHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				int resultCode = bundle.getInt("result_code");
				String results = bundle.getString("data");
				if (resultCode == NoticeServer.RESULT_SUCCESS) {
					// Server call was successful. Parse the JSON data and store the Stories.
					setPreviewData(results);
				}
				// Notify initiator
				externalHandler.sendEmptyMessage(resultCode);
			}
		};

		// Get the selected sections.
		String list = "IncidentsForCategory?cat=";
		String[] sections = mSettings.getEnabledSections();
		// With no enabled sections the cache is emptied and no data is reported straight away, without
		// any request.
		if (sections.length == 0) {
			// There are no sections enabled.
			mSectionCache.clear();
			externalHandler.sendEmptyMessage(NoticeServer.RESULT_FAILURE_NO_DATA);
		} else {
			// Load up the selected sections.
			for (String s : sections) {
				// URL categories are left out of the request. Example: enabled sections "Food",
				// "Web" and "Local", with "Web" a URL category, build
				// "IncidentsForCategory?cat=Food,Local". If every section is a URL category, the
				// request ends with "cat=" and nothing after it.
				if (!mSettings.isURLCat(s)) {
					list += URLEncoder.encode(s) + ",";
				}
			}

			// Trim off the trailing comma, if any section was added.
			if (list.endsWith(","))
				list = list.substring(0, list.length() - 1);
			// A single enabled section asks for 25 items; otherwise no count is sent.
			if (mSettings.isSingleSection()) {
				list += "&count=25";
			}

			// Send the async request to the server.
			mServer.sendRequestAsync(list, loadPreviewHandler);
		}
	}

	/**
	 * Fetches up to count previews for one section and, on success, replaces that section's cached
	 * list with them through setMorePreviewData.
	 */
	public void loadMorePreviews(final String section, int count, Handler h) {
		final Handler externalHandler = h;
		final String currentSection = section;
		Handler loadMoreHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				int resultCode = bundle.getInt("result_code");
				String results = bundle.getString("data");
				if (resultCode == NoticeServer.RESULT_SUCCESS) {
					// Server call was successful. Parse the JSON data and store the Stories.
					setMorePreviewData(currentSection, results);
				}
				// Notify initiator
				externalHandler.sendEmptyMessage(resultCode);
			}
		};

		// Create the url request string.
		String url = "IncidentsForCategory?cat=" + URLEncoder.encode(section) + "&count=" + count;

		// Send the async request to the server.
		mServer.sendRequestAsync(url, loadMoreHandler);
	}

	/**
	 * Never returns null. A missing section gets an empty entry that is also stored, so later
	 * loads fill that same object.
	 */
	public SectionData getSectionPreviews(String section) {
		SectionData sd = mSectionCache.get(section);
		if (sd == null) {
			sd = SectionData.createSection(section, mContext, new Vector<PreviewData>());
			mSectionCache.put(section, sd);
		}
		return sd;
	}

	/**
	 * Returns true only when the subscription timestamp is unchanged and at least one section is
	 * cached. The first call after the timestamp changes empties the cache and returns false.
	 */
	public boolean getSectionPreviewsLoaded() {
		boolean success = false;
		if (!mLastModified.equals(mSettings.getLastModified())) {
			// The subscription has changed. Invalidate the cache.
			mLastModified = mSettings.getLastModified();
			clearSectionCache();
		} else {
			// The subscription hasn't changed. Check the cache.
			success = getSectionPreviewsCached();
		}
		return success;
	}

	public boolean getSectionPreviewsCached() {
		return mSectionCache != null && mSectionCache.size() > 0;
	}

	public synchronized void clearSectionCache() {
		if (mSectionCache == null) {
			mSectionCache = new HashMap<>();
		} else {
			mSectionCache.clear();
		}
	}

	public synchronized void clearBitmaps() {
		// Below 50 cached bitmaps nothing is freed, so the views keep their images.
		if (mPix.values().size() >= 50) {
			Log.i("clearBitmaps", "*** CLEARING " + mPix.size() + " BITMAPS ***");

			BitmapDrawable trans = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.trans);

			// Clear the bitmaps
			for (ImageView v : mImageViews) {
				// Views are switched to the transparent bitmap first, so none is still drawing a
				// bitmap that is about to be recycled.
				v.setImageBitmap(trans.getBitmap());
			}
			mImageViews.clear();
			Collection<Bitmap> bmList = mPix.values();
			for (Iterator<Bitmap> ii = bmList.iterator(); ii.hasNext(); ) {
				Bitmap b = ii.next();
				b.recycle();
			}
			mPix.clear();
		}
	}

	/**
	 * Stores the query and starts at offset 0, because the private search clears the held results
	 * before the request is built.
	 */
	public void search(String searchString, Handler h) {
		mSearchString = searchString;
		final boolean isNew = true;
		search(isNew, h);
	}

	/**
	 * Reuses the stored query. The offset is the number of results already held, so after two
	 * pages of 10 the request asks for offset 20.
	 */
	public void searchMore(Handler h) {
		final boolean isNew = false;
		search(isNew, h);
	}

	public Vector<PreviewData> getSearchResults() {
		return mSearchResults;
	}

	public Vector<PreviewData> getMoreSearchResults() {
		return mMoreSearchResults;
	}

	public String getSearchText() {
		return mSearchString;
	}

	public void setPendingSearchText(String s) {
		mPendingSearchString = s;
	}

	public String getPendingSearchText() {
		return mPendingSearchString;
	}

	/**
	 * Runs a blocking GetTagCloud request on a new thread; the handler receives the server's
	 * result code whether or not parsing succeeded.
	 */
	public void loadTopics(final Handler h, final int topicCount) {
		final Handler externalHandler = h;
		mRelated.clear();
		Runnable loader = new Runnable() {
			@Override
			public void run() {
				String request = "GetTagCloud?count=" + topicCount;
				NoticeServer.ServerResults results = NoticeServer.instance(mContext).sendRequest(request);
				// Connection and response failures are passed on without parsing. Any other code,
				// including success, triggers parsing of the returned data.
				if (results.resultCode == NoticeServer.RESULT_FAILURE_CONNECTION || results.resultCode == NoticeServer.RESULT_FAILURE_RESPONSE) {
					externalHandler.sendEmptyMessage(results.resultCode);
				} else {
					setTopicsData(results.jsonData);
					externalHandler.sendEmptyMessage(results.resultCode);
				}
			}
		};

		// Run the loader.
		try {
			new Thread(loader).start();
		} catch (Exception x) {
			Log.e("NewsData.topicsData", x.toString());
		}
	}

	public Vector<String> getTopics() {
		return mTopics;
	}

	/**
	 * Clears the related list at once, then fills it from IncidentByID on a background thread, so
	 * getRelated returns an empty list until the handler is notified.
	 */
	public void loadRelated(long id, Handler h) {
		final Handler externalHandler = h;
		final long storyID = id;
		mRelated.clear();
		Runnable loader = new Runnable() {
			@Override
			public void run() {
				String request = "IncidentByID?id=" + storyID;
				NoticeServer.ServerResults results = NoticeServer.instance(mContext).sendRequest(request);
				if (results.resultCode == NoticeServer.RESULT_SUCCESS) {
					setRelatedData(results.jsonData);
				}
				externalHandler.sendEmptyMessage(results.resultCode);
			}
		};

		// Run the loader.
		try {
			new Thread(loader).start();
		} catch (Exception x) {
			Log.e("NewsData.loadRelated", x.toString());
		}
	}

	public synchronized Vector<PreviewData> getRelated() {
		return mRelated;
	}

	public synchronized void loadImage(long storyID, ImageView imgView) {
		// Shows a transparent placeholder when the bitmap is absent or recycled; no download is
		// started.
		Bitmap b = getBitmap(storyID);
		loadImage(b, imgView);
	}

	public synchronized void loadImage(Bitmap b, ImageView imgView) {
		if (b == null || b.isRecycled()) {
			if (mTrans == null) {
				mTrans = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.trans);
			}
			imgView.setImageBitmap(mTrans.getBitmap());
		} else {
			// Only views given a real bitmap are tracked, and each view at most once.
			if (!mImageViews.contains(imgView)) {
				mImageViews.add(imgView);
			}
			imgView.setImageBitmap(b);
		}
	}

	/**
	 * Shows the cached bitmap at once, or else downloads it on a new thread. The map entry for
	 * this view is overwritten on every call, so only the most recent request for a view is
	 * applied when its download finishes; earlier downloads still end up in the cache.
	 */
	public synchronized void loadImage(long imgID, boolean thumbnail, ImageView imgView, boolean isMovie) {
		final Bitmap bm = getBitmap(imgID);
		final long id = imgID;
		final ImageView v = imgView;
		mImageLoadList.put(imgView, imgID);
		if (bm != null) {
			// If the bitmap has already been loaded, attach it to the image view.
			loadImage(bm, imgView);
		} else {
			// If the bitmap isn't in the cache, attempt to load it.
			final long imgID2 = imgID;
			final boolean th = thumbnail;
			final boolean movie = isMovie;

			// This handler is used to switch back to the application thread.
			Handler loadHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					synchronized (NewsData.this) {
						// Check if any other call has requested an image for this ImageView.
						long lastImageID = mImageLoadList.get(v);
						// A view reused for another image since this load began now holds a newer
						// ID, so the stale bitmap is not applied.
						if (lastImageID == id) {
							// Reads from the cache rather than using the downloaded bitmap
							// directly, which also yields the placeholder if that bitmap was
							// recycled in the meantime.
							loadImage(imgID2, v);
						}
					}
				}
			};

			// This loader executes in its own thread, to perform the work of loading a
			// bitmap from the server.
			Runnable loader = new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap rawBm = NoticeServer.instance(mContext).loadImage(id, th);
						// Copies the raw image into a new ARGB bitmap of the same size, cleared to
						// transparent, and then recycles the raw one.
						Bitmap bm = Bitmap.createBitmap(rawBm.getWidth(), rawBm.getHeight(), Bitmap.Config.ARGB_8888);

						Canvas c = new Canvas(bm);
						c.drawColor(0x00000000);
						Log.i("--WIDTH--", Integer.toString(bm.getWidth()));
						Log.i("--WIDTH--", Integer.toString(bm.getHeight()));

						Paint p = new Paint();
						p.setColor(mContext.getResources().getColor(R.color.article_bkg));
						p.setStyle(Paint.Style.FILL);
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

						c.drawBitmap(rawBm, 0, 0, null);
						rawBm.recycle();

						// For movies, the video overlay is drawn at its own size over the top-left
						// corner.
						if (movie) {
							BitmapDrawable videoOverlay = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.video_overlay);
							c.drawBitmap(videoOverlay.getBitmap(), 0, 0, null);
						}

						// Put the newly loaded bitmap into the image cache.
						putBitmap(id, bm);

						// Notify the app thread that the bitmap has been added to the cache,
						// so it can now be applied on the appropriate image view.
						// This happens if multiple threads have been started to load the same
						// bitmap, but only one handler will apply it to the actual ImageView.
						loadHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						// A failed download is only logged. The handler is never notified, so the
						// view keeps whatever it showed.
						Log.e("loadImage.loader.run", "failed to load image");
					}
				}
			};

			// Run the loader.
			try {
				new Thread(loader).start();
			} catch (Exception x) {
				Log.e("NewsData.loadImage", x.toString());
			}
		}
	}

	public synchronized Bitmap getBitmap(long storyId) {
		Bitmap bm = null;
		bm = mPix.get(storyId);
		if (bm == null || bm.isRecycled()) {
			bm = null;
		}
		return bm;
	}

	/**
	 * Also records storyID as the current article, even when no preview is cached and null is
	 * returned. The original URL is chosen when the original_url string resource is "true";
	 * origUrl is set only for previews whose JSON had original_url.
	 */
	public String getURL(long storyID) {
		mCurrentArticle = storyID;
		PreviewData p = mPreviewCache.get(storyID);
		return p == null ? null :
			mContext.getResources().getString(R.string.original_url).equals("true") ? p.origUrl : p.url;
	}

	public PreviewData getCachedPreview(long storyID) {
		PreviewData currentArticle = mPreviewCache.get(storyID);
		return currentArticle;
	}

	public long getCurrentArticle() {
		return mCurrentArticle;
	}

	public void clearPreviewCache() {
		mPreviewCache.clear();
	}

	public int getNewsScroll() {
		return mNewsScroll;
	}

	public void setNewsScroll(int top) {
		mNewsScroll = top;
		Log.i("setNewsScroll", "value = " + top);
	}

	/**
	 * For each enabled section present in the response, a new entry replaces the cached one.
	 * Enabled sections missing from the response keep their previous list. A parse error stops the
	 * loop, leaving the sections already processed updated.
	 */
	private synchronized void setPreviewData(String results) {
		try {
			JSONObject data = new JSONObject(results);

			String[] sectionList = mSettings.getSections();

			for (String element : sectionList) {
				if (mSettings.getSectionEnabled(element) && data.has(element)) {
					JSONArray jSection = data.getJSONArray(element);
					SectionData sectionData = SectionData.createSection(element, mContext, new Vector<PreviewData>());
					mSectionCache.put(element, sectionData);
					int numPreviews = jSection.length();
					for (int j = 0; j < numPreviews; j++) {
						JSONObject jPreview = jSection.getJSONObject(j);

						if (jPreview != null) {
							PreviewData preview = unpackPreviewData(jPreview);
							if (preview != null) {
								sectionData.articlePreviews.add(preview);
							} else {
								Log.e("NewsData.setPreviewData", "preview == null");
							}
						} else {
							Log.e("NewsData.setPreviewData", "jPreview == null");
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("NewsData.setPreviewData", "Error processing preview data");
		}
	}

	private synchronized void setMorePreviewData(String section, String results) {
		// Looked up before parsing, so an unknown section gets an empty cached entry even if the
		// reply fails to parse.
		SectionData sectionData = getSectionPreviews(section);

		try {
			JSONObject data = new JSONObject(results);
			JSONArray jSection = data.getJSONArray(section);

			// The section's list is replaced, not appended to, so the reply must hold every
			// preview to be shown.
			sectionData.articlePreviews = new Vector<>();

			int numPreviews = jSection.length();
			for (int j = 0; j < numPreviews; j++) {
				JSONObject jPreview = jSection.getJSONObject(j);
				PreviewData preview = unpackPreviewData(jPreview);
				sectionData.articlePreviews.add(preview);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Always returns a preview, which may be only partly filled if a field was missing.
	 */
	private synchronized PreviewData unpackPreviewData(JSONObject jPreview) {
		PreviewData p = new PreviewData();
		unpackPreviewData(p, jPreview);
		return p;
	}

	private synchronized void unpackPreviewData(PreviewData preview, JSONObject jPreview) {
		try {
			// The ID comes from the first key present among latest_id, story_id and id.
			if (jPreview.has("latest_id")) {
				preview.storyID = jPreview.getLong("latest_id");
			} else if (jPreview.has("story_id")) {
				preview.storyID = jPreview.getLong("story_id");
			} else {
				preview.storyID = jPreview.getLong("id");
			}

			// Cached before the remaining fields are read, so a preview whose later field fails to
			// parse stays in the cache with the fields set up to that point.
			mPreviewCache.put(preview.storyID, preview);
			preview.headline = jPreview.getString("name");
			preview.source = jPreview.getString("source");
			preview.time = new Date(jPreview.getLong("timestamp"));
			// The count includes the story itself, so a count of 4 gives 3 related stories.
			preview.relatedCount = jPreview.getInt("count") - 1;
			preview.teaser = jPreview.getString("summary");
			preview.url = jPreview.getString("url");
			if (jPreview.has("original_url")) {
				preview.origUrl = jPreview.getString("original_url");
			}

			if (jPreview.has("movie_url")) {
				preview.movieUrl = jPreview.getString("movie_url");
			}

			// Check if this has an image.
			boolean hasImage = jPreview.getBoolean("image");

			// Load up the image story ID, if there is one.
			if (hasImage) {
				try {
					// imageID stays unchanged when image_story_id is missing or not a number.
					preview.imageID = jPreview.getLong("image_story_id");
				} catch (Exception x) {
				}
			}
		} catch (Exception e) {
			Log.e("unpackPreviewData", "Error unpacking preview");
		}
	}

	private synchronized void setRelatedData(String jsonData) {
		try {
			JSONObject data = new JSONObject(jsonData);
			JSONArray stories = data.getJSONArray("stories");
			for (int i = 0; i < stories.length(); i++) {
				JSONObject jPreview = stories.getJSONObject(i);
				PreviewData preview = unpackPreviewData(jPreview);
				mRelated.add(preview);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The offset is read when the thread runs, from the size of mSearchResults, which is why a new
	 * search empties that list first.
	 */
	private void search(boolean newSearch, Handler h) {
		final Handler externalHandler = h;
		final boolean isNew = newSearch;
		if (newSearch) {
			mSearchResults.clear();
		}
		Runnable loader = new Runnable() {
			@Override
			public void run() {
				StringBuilder req = new StringBuilder("SearchForIncident?query=");
				req.append(URLEncoder.encode(mSearchString));
				req.append("&count=10&offset=").append(mSearchResults.size());
				String request = req.toString();

				NoticeServer.ServerResults results = NoticeServer.instance(mContext).sendRequest(request);
				if (results.resultCode == NoticeServer.RESULT_SUCCESS) {
					setSearchData(results.jsonData, isNew);
				}
				externalHandler.sendEmptyMessage(results.resultCode);
			}
		};

		// Run the loader.
		try {
			new Thread(loader).start();
		} catch (Exception x) {
			Log.e("NewsData.loadRelated", x.toString());
		}
	}

	private synchronized void setSearchData(String jsonData, boolean newSearch) {
		// mMoreSearchResults ends up holding only this page for a follow-up search and stays empty
		// for a new one. A parse error keeps whatever was added before the failure.
		if (newSearch) {
			mSearchResults.clear();
		}
		mMoreSearchResults.clear();
		try {
			JSONObject data = new JSONObject(jsonData);
			JSONArray stories = data.getJSONArray("results");
			Integer g = data.getInt("count");
			totalResults = g;
			for (int i = 0; i < stories.length(); i++) {
				JSONObject jPreview = stories.getJSONObject(i);
				PreviewData preview = unpackPreviewData(jPreview);
				mSearchResults.add(preview);
				if (!newSearch) {
					mMoreSearchResults.add(preview);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Tags go into the sorter and are copied out in rank order, so mTopics lists the
	 * highest-ranked tag first; entries with the same rank and tag appear once.
	 */
	private synchronized void setTopicsData(String jsonData) {
		mTopics.clear();
		mTopicSorter.clear();
		try {
			JSONObject data = new JSONObject(jsonData);
			JSONArray stories = data.getJSONArray("tagcloud");
			for (int i = 0; i < stories.length(); i++) {
				JSONObject jTopic = stories.getJSONObject(i);
				TopicData topic = new TopicData();
				topic.tag = jTopic.getString("tag");
				topic.rank = jTopic.getInt("percent");
				mTopicSorter.add(topic);
			}
			Iterator<TopicData> sorted = mTopicSorter.iterator();
			while (sorted.hasNext()) {
				mTopics.add(sorted.next().tag);
			}
			mTopicSorter.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * Called from download threads. It is synchronized with getBitmap and clearBitmaps, which use
	 * the same map.
	 */
	private synchronized void putBitmap(long storyId, Bitmap b) {
		mPix.put(storyId, b);
	}
}
// END CLASS
