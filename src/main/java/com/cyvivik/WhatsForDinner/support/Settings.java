/*
 * Holds the app's settings as a lazily created singleton that wraps a SharedPreferences file,
 * display metrics and a location provider, and loads the section (category) setup on a background
 * thread. create must run first; initSettings then parses comma-separated resource lists, picks a
 * location provider and starts a loader thread. That thread queries the server (ApplicationLoad,
 * plus CategoryStructure in grouped style) and merges the loaded sections with the order saved in
 * preferences. It then reports the server result code to the caller's Handler. The public setters
 * commit to preferences at once, and changes to section enablement, alerts, widget or the C2DM id
 * re-register alerts with the server and start or stop AlertService. The loader thread fills
 * mSections, mLoadedSections and mSectionBuffer, and the getters read them.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.adwhirl.util.AdWhirlUtil;
import com.cyvivik.WhatsForDinner.AlertService;
import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.R;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings  {
	
	/**
	 * The single shared instance; it stays null until create runs, so instance() returns null
	 * before that.
	 */
	private static Settings mInstance = null;
	/**
	 * Set only by the loader thread, under the Settings class lock, to whether the last load got
	 * RESULT_SUCCESS; isInit and initSettings read it under the same lock.
	 */
	private static boolean mInit = false;
	
	// Dimensions
	private static final int THUMB_WIDTH = 100;
	
	// Category set style
	public static final int CAT_FORMAT_LIST = 0;
	/**
	 * getSectionStyle returns this only when the cat_style resource is exactly "grouped"; every
	 * other value means CAT_FORMAT_LIST.
	 */
	public static final int CAT_FORMAT_GROUPED = 1;

	
	/**
	 * Builds the instance on the first call only; later calls return the same object and ignore
	 * their Context, so the first Context passed is the one kept.
	 */
	public static Settings create( Context c ) {
		if ( mInstance == null ) {
			mInstance = new Settings( c );
			// Metrics are read right away so density-based getters can work before initSettings
			// runs, if resetMetrics manages to read them.
			mInstance.resetMetrics();
		}
		return mInstance;
	}

	// get instance after initial creation
	public static Settings instance() {
		if ( mInstance != null ) {
			// Metrics are re-read on every lookup, so density and thumbnail size follow the
			// display of the activity NNActivity.getLastCreated returns.
			mInstance.resetMetrics();
		}
		return mInstance;
	}
	
	/**
	 * Synchronized like the loader thread's update of mInit, so a caller sees either the old flag
	 * or the finished result.
	 */
	public static synchronized boolean isInit () {
		return mInit;
	}
	
	// fire up the loader in a thread
	public static synchronized Settings initSettings ( Context c, final Handler h ) {
		
		// Requires create to have run, since it calls through mInstance. Until a load succeeds,
		// each call starts a new loader thread; after success the handler is told RESULT_SUCCESS
		// at once without reloading.
		if ( ! mInit ) {
			mInstance.initSettingsPrivate( h );
		} else {
			h.sendEmptyMessage( NoticeServer.RESULT_SUCCESS );
		}
		
		return mInstance;
	}
	
	public static String getDeviceToken ( Context c ) {
		
		String token;
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE); 

        // Joins the telephony device id with the tag resource, then turns every character outside
        // ASCII letters and digits into an underscore, e.g. id "12-34" with tag "ab c" gives
        // "12_34ab_c".
        token = mTelephonyMgr.getDeviceId() + c.getResources().getString( R.string.tag );
        token = token.replaceAll( "[^a-zA-Z0-9]", "_" );
        
		return token;
	}
	
	public String getTag() {
		return mContext.getResources().getString( R.string.tag );
	}
	
	public Date getLastModified() {
		return mLastModified;
	}
	
	public boolean getThumbnails() {
		return mThumbnails;
	}
	
	public void setThumbnails( boolean on ) {
		// Bumps the timestamp that getLastModified reports, then stores the new value both in
		// memory and in preferences.
		setLastModified();
		mThumbnails = on;
		Editor editor = mPrefs.edit();
		editor.putBoolean( PREF_THUMB, mThumbnails );
		editor.commit();
	}
	
	public int getThumbWidth() {
		// Scales the 100-pixel base by screen density and truncates, e.g. density 1.5 gives 150
		// and 0.75 gives 75.
		int thumbWidth = (int)( (float)THUMB_WIDTH * mMetrics.density );
		return thumbWidth;
	}
	
	public boolean getFirstTime() {
		// Defaults to true, so a fresh install counts as a first run until setFirstTime(false) is
		// stored; load() and sortSections use it to seed section state.
		return mPrefs.getBoolean( PREF_FIRST, true );
	}
	
	public void setFirstTime( boolean on ) {
		Editor editor = mPrefs.edit();
		editor.putBoolean( PREF_FIRST, on );
		editor.commit();

	}
	
	public boolean getAlertsChecked() {
		return mPrefs.getBoolean( PREF_ALERTS_CHECKED, false );
	}
	
	public void setAlertsChecked( boolean on ) {
		Editor editor = mPrefs.edit();
		editor.putBoolean( PREF_ALERTS_CHECKED, on );
		editor.commit();

	}
	
	public int getFontSize() {
		return mFontSize;
	}
	
	public void setFontSize( int value ) {
		setLastModified();
		mFontSize = value;
		Editor editor = mPrefs.edit();
		editor.putInt( PREF_FONT_SIZE, mFontSize );
		editor.commit();
	}
	
	// Base font size accomodates a range of configurable sizes.
	// This can stay the same but appear bigger because of changes in density
	public float getFontMultiplier () {
		// Density is read here only to choose a correction: below 1 the size is multiplied by 1.5,
		// above 1 by 0.75, and at exactly 1 it is left alone.
		float fontMult = mMetrics.density;
		
		// adjust for density
		float densityAdjust = 1.0f;
		
		if ( fontMult < 1.0 )	densityAdjust = (float)( densityAdjust * 1.5 );
		else if ( fontMult > 1.0 )	densityAdjust = (float)( densityAdjust * 0.75 );
		
		// Each font size step away from 5 changes the base by 5%, so size 5 gives 1.0 and size 9
		// gives 1.2; at density 1.5 size 9 ends as 1.2 × 0.75 = 0.9.
		fontMult = 1.0f + ( ( (float)getFontSize() - 5.0f ) / 20.0f );
		fontMult = fontMult * densityAdjust;
		return fontMult;
	}
	
	public int getSectionStyle() {
		int style = CAT_FORMAT_LIST;
		if ( mContext.getResources().getString( R.string.cat_style ).equals( "grouped" ) ) {
			style = CAT_FORMAT_GROUPED;
		}
		return style;
	}

	
	public String[] getSections() {
		// The array is sized to the vector, so toArray fills and returns it in the current section
		// order.
		String[] list = new String[mSections.size()];
		return mSections.toArray(list);
	}
	
	public String[] getEnabledSections() {
		Vector<String> v = new Vector<String>();
		

		// Keeps the saved order and drops sections whose preference flag is off; see
		// getSectionEnabled for the default of an unset flag.
		for ( int i = 0 ; i < mSections.size() ; ++i ) {
			
			String s = mSections.get(i);
			if ( getSectionEnabled( s ) ) {
				v.add(s);
			}
		}
		String[] list = new String[v.size()];
		list = v.toArray(list);
		return list;
	}
	
	 public Vector<String> getSectionList() {
		 // Returns a copy, so callers can reorder or change the result without touching mSections.
		 return mSections == null ? new Vector<String>() : (Vector<String>) mSections.clone();
	 }
		
	public Vector<String> getEnabledSectionList() {

		if ( mSections == null ) return new Vector<String>();

		Vector<String> list = new Vector<String>();
    	Iterator<String> itr = mSections.iterator();

        while ( itr.hasNext() ) {
        	String s = itr.next();
			if ( getSectionEnabled( s ) ) {
				list.add(s);
			}
		}

        return list;
	}
	
	public String getSection( int pos ) {
		return mSections.get( pos );
	}
	
	public boolean getSectionEnabled( String section ) {
		// Each section's flag is stored under the section name itself as the preference key; an
		// unset section counts as enabled in list style and disabled in grouped style.
		boolean def = getSectionStyle() == CAT_FORMAT_LIST;
		return mPrefs.getBoolean( section, def );
	}
	
	public void setSectionEnabled( String section, boolean on ) {
		// After storing the flag, sections are re-sorted (enabled first, unless cat_style is
		// "list") and alerts are re-registered, which sends a server request with the new enabled
		// set.
		setSectionEnabledPrivate( section, on );
		sortSections();
		resetAlerts();
	}
	
	
	public boolean isGroup ( String group ) {
		
		// Answers false for every name.
		return false;
	}
	
	public boolean isLandscapeSection ( String section ) {
		// These lookups search lists parsed from resources in initSettingsPrivate, so they need
		// that setup to have run.
		return mLandscapeSectionList.contains( section );
	}
	
	public boolean isPortraitSection ( String section ) {
		return mPortraitSectionList.contains( section );
	}
	
	public boolean isTerseSection ( String section ) {
		return mTersePreviewSectionList.contains( section );
	}
	
	public boolean isNoTimestamptSection ( String section ) {
		return mNoTimestampSectionList.contains( section );
	}
	
	public boolean isOneStorySection ( String section ) {
		return mOneStorySectionList.contains( section );
	}
	
	public boolean isSingleSection() {
		// True for zero or one section.
		return ( mSections.size() <= 1 );
	}
	
	public static boolean getAlertsOrWidgetEnabled( Context context ) {
		// Static so it can be asked without an instance; it opens the preference file named by
		// R.string.prefs and reads the same two keys the instance alert and widget getters use.
		SharedPreferences prefs = context.getSharedPreferences( context.getResources().getString( R.string.prefs ), 0 );
		boolean alerts = prefs.getBoolean( "alerts_enabled", false );
		boolean widget = prefs.getBoolean( "widget_enabled", false );
		
		return alerts || widget;
	}

	public boolean getAlertsEnabled() {
		return mPrefs.getBoolean( "alerts_enabled", false );
	}
	
	public void setAlertsEnabled( boolean on ) {
		Editor editor = mPrefs.edit();
		editor.putBoolean( "alerts_enabled", on );
		editor.commit();
		// Re-registering only after the commit lets resetAlerts read the new flag back from
		// preferences.
		resetAlerts();
	}

	public boolean getWidgetEnabled() {
		return mPrefs.getBoolean( "widget_enabled", false );
	}
	
	public void setWidgetEnabled( boolean on ) {
		Editor editor = mPrefs.edit();
		editor.putBoolean( "widget_enabled", on );
		editor.commit();
		resetAlerts();
	}
	
	public int getSectionCount() {
		return mSections.size();
	}
	
	public void moveSection ( String section, int to ) {
		// If section is absent, indexOf gives -1, so unless to is -1 the section is inserted as a
		// new entry. Otherwise it is removed and reinserted at to, shifting the entries between,
		// e.g. moving C to 0 in [A,B,C] gives [C,A,B].
		int from = mSections.indexOf( section );
		if ( from != to ) {
			mSections.remove( section );
			mSections.insertElementAt( section, to );
			// Persists the new order; see saveSections for how many entries are written.
			saveSections();
		}	
	}

	public SectionList getSectionGroup (String name) {
		
		// A null name or "Categories" returns the whole tree root; any other name is searched for
		// below it and may yield null.
		return name == null || name.equals( "Categories" ) ? mLoadedGroups : getSectionGroup( name, mLoadedGroups );
	}

	private SectionList getSectionGroup (String name, SectionList group) {

		
		// Depth-first: the group itself is checked first, then each nested SectionList child in
		// order, and the first match wins; plain string children are skipped.
		if ( name.equals( group.getName() ) ) {
			return group;
		}
		
		for ( int i = 0; i < group.size(); ++i ) {
		
			Object o = group.getChild( i );
			if ( o instanceof SectionList ) {
				SectionList g = getSectionGroup( name, (SectionList) o );
				if ( g != null ) {
					return g;
				}
			}
			
		}
		return null;
	}
	
	public boolean isURLCat( String section ) {
        // Builds the resource name from the section: spaces become underscores and letters go
        // lower case, so "Top Stories" looks for string cat_url_top_stories; getIdentifier returns
        // 0 when no such resource exists.
        String sectionKey = section.replaceAll( " ", "_" ).toLowerCase();
        Resources r = mContext.getResources();
        int urlID = r.getIdentifier("cat_url_" + sectionKey, "string", "com.cyvivik.WhatsForDinner");  

        return ( urlID != 0 );
	}
	
	public String getTwitterUser() {
		return mPrefs.getString( TWITTER_USER, "" );
	}
	
	public void setTwitterUser( String user ) {
		Editor editor = mPrefs.edit();
		editor.putString( TWITTER_USER, user );
		editor.commit();
	}
	
	public String getTwitterPwd() {
		return mPrefs.getString( TWITTER_PASSWORD, "" );
	}
	
	public void setTwitterPwd( String pwd ) {
		Editor editor = mPrefs.edit();
		editor.putString( TWITTER_PASSWORD, pwd );
		editor.commit();
	}
	
	public String[] getTwitterToken() {
		// An absent key yields "", which JSONArray rejects, so the method returns null both when
		// no token is stored and when the stored text fails to parse.
		String jsonToken = mPrefs.getString( TWITTER_TOKEN, "" );
		String[] token = null;
		if ( jsonToken != null ) {
			try {
				JSONArray a = new JSONArray( jsonToken );
				token = new String[a.length()];
				
				for ( int i = 0 ; i < a.length() ; ++i ) {
					token[i] = a.getString( i );
				}
			} catch ( Exception e ) { 
				token = null;
			}
		}
		return token;
	}
	
	public void setTwitterToken( String[] token ) {
		Editor editor = mPrefs.edit();
		if ( token == null ) {
			// A null token removes the key, so getTwitterToken then returns null.
			editor.remove( TWITTER_TOKEN );
		} else {
			JSONArray a = new JSONArray();
			for ( int i = 0 ; i < token.length ; ++i ) {
				a.put( token[i] );
			}
			
			editor.putString( TWITTER_TOKEN, a.toString() );
		}
		editor.commit();
	}
    
	public String getTwitterText() {
		return mPrefs.getString( TWITTER_TEXT, "" );
	}
	
	public void setTwitterText( String text ) {
		Editor editor = mPrefs.edit();
		editor.putString( TWITTER_TEXT, text );
		editor.commit();
	}
	
	public String getFacebookText() {
		return mPrefs.getString( FACEBOOK_TEXT, "" );
	}
	
	public void setFacebookText( String text ) {
		Editor editor = mPrefs.edit();
		editor.putString( FACEBOOK_TEXT, text );
		editor.commit();
	}
	
	public String getUserEmail() {
		return mPrefs.getString( USER_EMAIL, "" );
	}
	
	public void setUserEmail( String value ) {
		Editor editor = mPrefs.edit();
		editor.putString( USER_EMAIL, value );
		editor.commit();
	}
	
	public String getUserPhone() {
		return mPrefs.getString( USER_PHONE, "" );
	}
	
	public void setUserPhone( String value ) {
		Editor editor = mPrefs.edit();
		editor.putString( USER_PHONE, value );
		editor.commit();
	}

	public String getReportMsg() {
		return mPrefs.getString( REPORT_MSG, "" );
	}
	
	public void setReportMsg( String value ) {
		Editor editor = mPrefs.edit();
		editor.putString( REPORT_MSG, value );
		editor.commit();
	}
	
	public Vector<Uri> getReportAttachments () {
		Vector<Uri> uriList = new Vector<Uri>();
		String uriString = mPrefs.getString( REPORT_ATTACHMENTS, null );
		if ( uriString != null ) {
			try {
				JSONArray uriArray = new JSONArray( uriString );
				for ( int i = 0 ; i < uriArray.length() ; ++i ) {
					uriList.add( Uri.parse( uriArray.getString( i ) ) );				
				}
			} catch ( Exception e ) {
				// On a parse failure the URIs read before the bad entry stay in the returned list.
				Log.e( "Settings.getReportAttachments", "*** Attachments could not be parsed from prefs ***" );
			}
		}
		return uriList;
	}
	
	public void setReportAttachments ( Vector<Uri> attachments ) {
		Editor editor = mPrefs.edit();
		// Stored as strings: newer JSONArray versions write objects they don't know as null.
		JSONArray uriArray = new JSONArray();
		for ( Uri uri : attachments ) {
			uriArray.put( uri.toString() );
		}
		editor.putString( REPORT_ATTACHMENTS, uriArray.toString() );
		editor.commit();		
	}
	
	public Uri getReportCurrentPhoto() {
		Uri cp = null;
		String photoPath = mPrefs.getString( REPORT_CURRENT_PHOTO, "" );
		// An empty stored path means no photo and gives null.
		if ( photoPath.length() > 0 ) {
			cp = Uri.parse( photoPath );
		}
			
		return cp;
	}
	
	public void setReportCurrentPhoto(Uri currentPhoto  ) {
		Editor editor = mPrefs.edit();
		// currentPhoto must be non-null because toString is called on it.
		editor.putString( REPORT_CURRENT_PHOTO, currentPhoto.toString() );
		editor.commit();		
	}
	
	public void clearReport () {
		clearReportMsg ();
		clearReportAttachments();
	}

	public void clearReportMsg() {
		setReportMsg( "" );
	}

	public void clearReportAttachments() {
		// Stores an empty JSON array "[]", which getReportAttachments reads back as an empty list.
		setReportAttachments( new Vector<Uri>() );
	}
	
	public DisplayMetrics getMetrics() {
		return mMetrics;
	}
	
	public float getDensity () {
		return mMetrics.density;
	}
	
	public boolean showBylineSource() {
		boolean result = false;
		int id = mContext.getResources().getIdentifier( "show_article_byline_src", "string", "com.cyvivik.WhatsForDinner" );
		if ( id != 0 ) {
			result = mContext.getResources().getString( id ).equals( "true" );
		}
		return result;
	}

	public static boolean useC2DM() {
		// VERSION.SDK is the API level as a string; parsing it allows a numeric comparison with
		// FROYO, so C2DM is chosen on API 8 and later.
		Integer sdkInt = new Integer( android.os.Build.VERSION.SDK );
		return sdkInt.intValue() >= android.os.Build.VERSION_CODES.FROYO;
	}
	
	public String getC2DMID() {
		return mPrefs.getString( PREF_C2DM_ID, "" );
	}
	
	public void setC2DMID( String value ) {
		Editor editor = mPrefs.edit();
		// A non-null id is stored and alerts re-registered so the server receives it; null removes
		// the id, which only the final commit writes.
		if ( value != null ) {
			editor.putString( PREF_C2DM_ID, value );
			editor.commit();
			resetAlerts();
		} else {
			editor.remove( PREF_C2DM_ID );
		}
			
		editor.commit();

	}
	
	public boolean debugEnabled() {
		return mContext.getResources().getString( R.string.debug ).equals( "true" );
	}

	public Location getLocation() {
		// Asks the provider picked in initSettingsPrivate, so this needs that setup to have run.
		return mLocMgr.getLastKnownLocation( mLocProvider);
	}
	
	public Thread getLoader() {
		return mLoader;
	}

	public void resetMetrics() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			// Reads metrics from the default display of the activity NNActivity.getLastCreated
			// returns; if any step throws, the message is logged and the earlier mMetrics value
			// stays, which is null before the first success.
			NNActivity a = NNActivity.getLastCreated();
			
			Display d = a.getWindowManager().getDefaultDisplay();
			
			
			d.getMetrics( metrics );
			mMetrics = metrics;

		} catch ( Exception e ) {
			Log.i("Settings.initSettingsPrivate", "Trouble getting metrics - using default density");
		}

	}
	
	
	public static String getPrefsString () {
		return NN_PREFS;
	}
	
	// Private stuff
	private static final String    NN_PREFS = "notice_news_prefs";
	private static final String    PREF_THUMB = "pref_thumb";
	private static final String    PREF_FIRST = "pref_first";
	private static final String    PREF_ALERTS_CHECKED = "alerts_checked";
	private static final String    PREF_FONT_SIZE = "pref_font_size";
	private static final String    TWITTER_USER = "twitter_user_name";
	private static final String    TWITTER_PASSWORD = "twitter_password";
	private static final String    TWITTER_TOKEN = "twitter_token";
	private static final String    TWITTER_TEXT = "twitter_text";
	private static final String    FACEBOOK_TEXT = "facebook_text";
	private static final String    REPORT_MSG = "report_msg";
	private static final String    REPORT_ATTACHMENTS = "report_attachments";
	private static final String    REPORT_CURRENT_PHOTO = "report_current_photo";

	public static final String 		PREF_C2DM_ID = "c2dm_id";
	
	private static final String    USER_EMAIL = "user_email";
	private static final String    USER_PHONE = "user_phone";


	private Context mContext;
	private SharedPreferences mPrefs;
	private DisplayMetrics mMetrics;
	private LocationManager mLocMgr;
	private String mLocProvider;
	
	// size settings
	private int mFontSize = 12;
	private boolean mThumbnails = true;
	/**
	 * Current ordered section names; load() fills it from saved preferences or from
	 * mLoadedSections, and moveSection and sortSections reorder it.
	 */
	private Vector<String> mSections = new Vector<String>();
	private Date mLastModified = new Date();

	// local section config info
	private String[] mLoadedSections = null;
	/**
	 * Fallback section names, used unless the default_cats resource replaces them; in list style
	 * these, minus hidden ones, become mLoadedSections.
	 */
	private String[] mDefaultSections = { "US", "World", "Business", "Tech", "Science", "Arts", "Health", "Politics", "Sports", "Entertainment" };
	/**
	 * Filled only in grouped style, from default_cats; on a first run load() enables each of
	 * these.
	 */
	private String[] mGroupDefaultSections = {};
	/**
	 * Each of these lists is parsed from a comma-separated resource and stays null when that
	 * resource string is null.
	 */
	private List<String> mHiddenSectionList = null;
	private List<String> mLandscapeSectionList = null;
	private List<String> mPortraitSectionList = null;
	private List<String> mTersePreviewSectionList = null;
	private List<String> mNoTimestampSectionList = null;
	private List<String> mURLCatList = null;
	private List<String> mOneStorySectionList = null;

	/**
	 * Root of the category tree parsed by groupInit; it stays null in list style.
	 */
	private SectionList mLoadedGroups = null;
	/**
	 * Scratch list that buildGroupTree appends each leaf section name to, in traversal order;
	 * groupInit clears it before a build and copies it into mLoadedSections afterward.
	 */
	private Vector<String> mSectionBuffer = new Vector<String>();
	
	private boolean mUseNoticeAds = false;
	private Thread mLoader = null;
	
	// sort sections to put enabled ones first (stable so same relative order)
	private Comparator mSectionComparator = new Comparator() {
		public int compare (Object o1, Object o2) {
			String s1 = (String)o1;
			String s2 = (String)o2;
			
			// The stored flags are read during each comparison, so the order reflects preferences
			// at sort time.
			boolean e1 = getSectionEnabled( s1 );
			boolean e2 = getSectionEnabled( s2 );
			
			// If both same then no order, else enabled first
			return e1 == e2 ? 0 : e1 ? -1 : 1;
		}
	};
	
	private Settings( Context c ) {
		mContext = c;
	}
	
	private void initSettingsPrivate( final Handler externalHandler ) {

				
		// Metrics are refreshed first, then mPrefs is opened; every later step and the loader
		// thread rely on mPrefs.
		resetMetrics();

		// parse config strings
		mPrefs = mContext.getSharedPreferences( mContext.getResources().getString( R.string.prefs ), 0 );
		
		// A non-null default_cats resource replaces the built-in defaults with its comma-separated
		// names, e.g. "US,World" gives two sections.
		String defaultSections = mContext.getResources().getString( R.string.default_cats, null );
		if ( defaultSections != null ) {
			mDefaultSections = defaultSections.split( "," );
		}
		
		if ( getSectionStyle() == CAT_FORMAT_GROUPED ) {
			// In grouped style the same default_cats string also becomes the group defaults that
			// load() enables on a first run.
			String groupDefaultSections = mContext.getResources().getString( R.string.default_cats, null );
			mGroupDefaultSections = groupDefaultSections.split( "," );
		}
			
		String defaultHiddenSections = mContext.getResources().getString( R.string.hidden_cats, null );
		if ( defaultHiddenSections != null ) {
			String[] hiddenCatsArray = defaultHiddenSections.split( "," );
			// Arrays.asList gives a fixed-size list backed by the split array; these lists are
			// only searched, never changed.
			mHiddenSectionList = Arrays.asList( hiddenCatsArray );
		}
		
		String landscapeSections = mContext.getResources().getString( R.string.landscape_cats, null );
		if ( landscapeSections != null ) {
			String[] ls = landscapeSections.split( "," );
			mLandscapeSectionList = Arrays.asList( ls );
		}
		
		String portraitSections = mContext.getResources().getString( R.string.portrait_cats, null );
		if ( portraitSections != null ) {
			String[] ps = portraitSections.split( "," );
			mPortraitSectionList = Arrays.asList( ps );
		}
		
		String terseSections = mContext.getResources().getString( R.string.terse_preview_cats, null );
		if ( terseSections != null ) {
			String[] ts = terseSections.split( "," );
			mTersePreviewSectionList = Arrays.asList( ts );
		}
		
		String noTimeSections = mContext.getResources().getString( R.string.no_timestamp_cats, null );
		if ( noTimeSections != null ) {
			String[] nts = noTimeSections.split( "," );
			mNoTimestampSectionList = Arrays.asList( nts );
		}
		
		String oneStorySections = mContext.getResources().getString( R.string.one_story_cats, null );
		if ( oneStorySections != null ) {
			String[] oss = oneStorySections.split( "," );
			mOneStorySectionList = Arrays.asList( oss );
		}

		// load actual category data from server
		Runnable loader = new Runnable() {
			
			public void run () {
				
				// Runs on the loader thread: mainInit always runs, and in grouped style groupInit
				// runs after it and its result code replaces mainInit's.
				int results = mainInit();
								
				if ( getSectionStyle() == CAT_FORMAT_GROUPED ) {
					results = groupInit();
				}
				
				// load() runs whatever the result codes were, so saved preferences are applied
				// even when the server calls fail.
				load();

				// mInit is set and the handler told under the class lock, the same lock isInit and
				// initSettings take, so a concurrent initSettings sees either the old state or the
				// finished result.
				synchronized ( Settings.class ) {
					mInit = ( results == NoticeServer.RESULT_SUCCESS );
					externalHandler.sendEmptyMessage( results );	
				}
				
				resetAlerts(); // force alerts in case changed from saved values
			}
		};
		
        mLocMgr = (LocationManager)mContext.getSystemService( Context.LOCATION_SERVICE );
        
        // Find best provider based on criteria
		Criteria criteria = new Criteria();
		// Asks for coarse, low-power location with no altitude, bearing, speed or cost; passing
		// true to getBestProvider considers only enabled providers.
		criteria.setAccuracy( Criteria.ACCURACY_COARSE );
		criteria.setPowerRequirement( Criteria.POWER_LOW );
		criteria.setAltitudeRequired( false );
		criteria.setBearingRequired( false );
		criteria.setSpeedRequired( false );
		criteria.setCostAllowed( false );
		
		mLocProvider = mLocMgr.getBestProvider( criteria, true );
        
		// Tag used by AdWhirl
		AdWhirlUtil.setNNTag( getTag() );

		
		// The loader starts last, after prefs, resource lists and provider are set, since it reads
		// them.
		mLoader = new Thread( loader );
		mLoader.start();
	}
	
private int mainInit() {
		
		
		NoticeServer.ServerResults initResults;
		
		// The server result code decides success; the reply body is used only for video ad
		// settings, since in list style the sections come from resources.
		initResults = NoticeServer.instance( mContext ).sendRequest( "ApplicationLoad?version=1.2&os=Android&device=" + getDeviceToken( mContext ) );
		int results = initResults.resultCode;
		
		if ( results == NoticeServer.RESULT_SUCCESS ) {
			try {
				if ( getSectionStyle() == CAT_FORMAT_LIST ) {
					try {
						// Loaded sections start as the defaults, and the first occurrence of each
						// hidden name is removed, e.g. defaults "US,World,Sports" with hidden
						// "Sports" give US and World.
						mLoadedSections = mDefaultSections;
						
						if ( mHiddenSectionList != null && mHiddenSectionList.size() > 0 ) {
							Vector<String> loaded = new Vector<String>( Arrays.asList( mLoadedSections ) );
							for ( int i = 0 ; i < mHiddenSectionList.size() ; ++i ) {
								if ( loaded.contains( mHiddenSectionList.get( i ) ) ) {
									loaded.remove( mHiddenSectionList.get( i ) );
								}
							}
							mLoadedSections = loaded.toArray( new String[loaded.size()] );
						}
					} catch ( Exception e ) {
						Log.w( "initSettingsPrivate", "no categories from server" );
					}
				}
				
				// Read after the sections, so a malformed reply or video field keeps the defaults.
				initVideoAds( new JSONObject( initResults.jsonData ) );

			} catch ( Exception e ) {
				//  Just continue with defaults.
			}
		}
		
		return results;
	}
	
	private int groupInit() {
		NoticeServer.ServerResults initResults;
		// In grouped style the CategoryStructure reply is parsed into the category tree, and its
		// leaf names become the loaded sections.
		initResults = NoticeServer.instance( mContext ).sendRequest( "CategoryStructure?version=1.2&os=Android&device=" + getDeviceToken( mContext ) );
		int results = initResults.resultCode;
		
		if ( results == NoticeServer.RESULT_SUCCESS ) {
			try {
				// Set to the defaults first, so a reply that is not a JSON object leaves them in
				// place.
				mLoadedSections = mDefaultSections;
				JSONObject data = new JSONObject( initResults.jsonData );
												
						// Try fetching from server
						try {
							// The buffer must be cleared here because buildGroupTree only appends
							// to it.
							mSectionBuffer.clear();
							mLoadedGroups = buildGroupTree( data );
							
							
							mLoadedSections = new String[mSectionBuffer.size()];
							mSectionBuffer.toArray( mLoadedSections );
							
							// Hidden names are removed the same way as in mainInit, first
							// occurrence only.
							if ( mHiddenSectionList != null && mHiddenSectionList.size() > 0 ) {
								Vector<String> loaded = new Vector<String>( Arrays.asList( mLoadedSections ) );
								for ( int i = 0 ; i < mHiddenSectionList.size() ; ++i ) {
									if ( loaded.contains( mHiddenSectionList.get( i ) ) ) {
										loaded.remove( mHiddenSectionList.get( i ) );
									}
								}
								mLoadedSections = loaded.toArray( new String[loaded.size()] );
							}
							
						} catch ( Exception e ) {
							Log.w( "initSettingsPrivate", "no categories from server" );
						}
				

			} catch ( Exception e ) {
				//  Just continue with defaults.
			}
		}

		
		
		// The result code is returned even when parsing failed, so the caller may get success with
		// default sections.
		return results;
		
	}

	public void initVideoAds ( JSONObject data ) throws JSONException {
		// initialize video ad handling
		if ( data.has( "video" ) ) {
			String videoAdKey = data.getString("video");
			VideoAd.setAdType(videoAdKey);
		} else {
			VideoAd.setAdType("");
		}

		if ( data.has("video_interval" ) ) {
			Long interval = data.getLong( "video_interval" );
			VideoAd.setTimeout( interval );
		} else {
			VideoAd.setTimeout( VideoAd.DEFAULT_TIMEOUT );
		}

		if ( data.has("video_fallback" ) ) {
			boolean fallback = data.getBoolean( "video_fallback" );
			VideoAd.setFallback( fallback );
		} else {
			VideoAd.setFallback( false ); 
		}
	}

	public SectionList buildGroupTree( JSONObject j ) {
		
		SectionList list = new SectionList();
		try {
			// Every key of the object names this list, so with several keys the last one read
			// becomes the name while the children of all keys accumulate.
			final Iterator<String> keys = j.keys();
			while(keys.hasNext()) {
				final String k = keys.next();
				list.setName( k );
				final JSONArray group = j.optJSONArray( k );
				// A value that is not an array stops this level and returns the children gathered
				// so far.
				if ( group == null ) {
					Log.e( "Settings.buildGroupTree", "NULL GROUP" );
					return list;
				}
				for ( int i = 0 ; i < group.length() ; ++i ) {
					final Object item = group.get( i );
					// Nested objects become sub-lists and are added only when non-empty; any other
					// item is taken as a section name. E.g.
					// {"Categories":["US",{"Sports":["NFL"]}]} yields root Categories with
					// children US and a Sports list, and buffer US, NFL.
					if ( item instanceof JSONObject ) {
						SectionList subList = buildGroupTree( (JSONObject)item );
						if ( subList.size() > 0  ) {
							list.addChild( subList );
						}
					} else {
						list.addChild( item );
						// A non-string leaf makes this cast throw after the child was added; the
						// catch logs it and the partial list is returned.
						mSectionBuffer.add( (String)item );
					}	   
				}
			}


			 return list;
		} catch (Exception x) {
			Log.e( "Settings.buildGroupTree", x.toString() );
		}

		return list;

	}
	
	class StrComp implements Comparator<String> {
		public int compare(String a, String b) {
			// Orders strings by String.compareTo, which is case-sensitive and compares UTF-16 code
			// units.
			return a.compareTo(b);
		}
	}

	private boolean sameContents( String[] a, String[] b) {
		// Sorts copies so the callers' arrays keep their order; equal sorted arrays mean the same
		// strings with the same counts in any order, e.g. [b,a] matches [a,b] but not [a,b,b].
		String[] aa = a.clone();
		String[] bb = b.clone();
		StrComp sc = new StrComp();
		Arrays.sort( aa, sc );
		Arrays.sort( bb, sc );
		boolean result = Arrays.equals( aa, bb );

		return result;

	}

	private synchronized void load() {
		// initialize saved values if first time
		if ( getFirstTime() ) {
			
			// On a first run every name in default_sections_off is stored as disabled, then each
			// group default is stored as enabled; the first-time flag itself is not cleared here.
			String[] disabledSections = mContext.getResources().getString( R.string.default_sections_off ).split( "," );
			for ( int i=0 ; i < disabledSections.length ; ++i ) {
				setSectionEnabledPrivate( disabledSections[i], false );
			}
			
			for ( int i=0 ; i < mGroupDefaultSections.length ; ++i ) {
				setSectionEnabledPrivate( mGroupDefaultSections[i], true );
			}
			
		}

		// load prefs
		mThumbnails = mPrefs.getBoolean( PREF_THUMB, true );
		// A missing font size reads as 5, the size at which getFontMultiplier gives 1.0 before
		// density correction; the field default 12 is overwritten here.
		mFontSize = mPrefs.getInt( PREF_FONT_SIZE, 5 );
		// load sections saved if present and not loaded from server
		try {
			mSections.clear();
			JSONArray jSections = null;
			// The saved order comes from the "sections" preference, a JSON array of names written
			// by saveSections.
			String sectionString = mPrefs.getString( "sections", null );
			if ( sectionString != null && sectionString.length() > 0 ) {
				jSections = new JSONArray( sectionString );
				for ( int i = 0 ; i < jSections.length() ; ++i ) {
					mSections.add( jSections.getString( i ) );
				}
			}


			// The saved list is kept only when it is non-empty and holds the same loaded sections;
			// otherwise the loaded sections replace it and are sorted, which also saves them
			// unless cat_style is "list".
			if ( jSections == null || jSections.length() == 0 || sectionsChanged( jSections ) ) { // use loaded sections if null or saved or invalid
				mSections.clear();
				for ( int i = 0 ; i < mLoadedSections.length ; ++i ) {
					mSections.add( mLoadedSections[i] );
				}
				sortSections();
			}
		} catch ( Exception e ) {
			Log.e( "notice news", "Problem comparing sections on load" );
		}

		setLastModified();
	}
	

	private boolean sectionsChanged (JSONArray jSections) {
		boolean result = false;
		// With no loaded sections there is nothing to compare, so the saved list counts as
		// unchanged.
		if ( mLoadedSections == null) {
			result = false;
		} else if ( mLoadedSections.length != jSections.length() ) {
			result = true;
		} else {
			try {
				
				// Lengths match here, so the lists differ when any loaded name is missing from
				// mSections, which load() just filled from the saved array. Order is ignored:
				// saved [World,US] against loaded [US,World] counts as unchanged, so the user's
				// order survives.
				for ( int i=0; i<mLoadedSections.length; ++i ) {
					String s = mLoadedSections[i]; 
					if ( ! mSections.contains( s ) ) {
						result = true;
						break;
					}
				}
				

				
			} catch ( Exception e ) {
				Log.e( "sectionsChanged", "Problem comparing sections to loaded values" );
				result = true;	
			}
		}

		return result;

	}

	private void saveSections() {
		Editor editor = mPrefs.edit();
		String saveString = "[";
		
		// Writes one quoted name per loaded section, taken from mSections in its current order, so
		// mSections needs at least mLoadedSections.length entries; e.g. [US,World] becomes
		// ["US","World"] once substring drops the trailing comma.
		for ( int j = 0 ; j < mLoadedSections.length ; ++j ) {
			saveString += "\"" + mSections.get( j ) + "\",";
		}
		
		saveString = saveString.substring( 0, saveString.length() - 1 );
		saveString += "]";
		editor.putString( "sections", saveString );
		
		editor.commit();
	}

	private void setLastModified() {
		mLastModified   = new Date();
	}

	
	public void resetAlerts() {
		
		
		// Alerts stay registered while either alerts or the widget is on.
		boolean enabled = getAlertsEnabled() || getWidgetEnabled();


	
		int type;
		String deviceID;
		// A stored C2DM id on a capable device is sent URL-encoded as type 3; otherwise the token
		// from getDeviceToken is sent as type 1.
		if ( useC2DM() && getC2DMID().length() > 0 ) {
			deviceID = URLEncoder.encode( getC2DMID() );
			type = 3;
		} else {
			deviceID = getDeviceToken( mContext );
			type = 1;
		}

		if ( ! enabled ) {
			Log.e( "Settings.resetAlerts", "\n\n\n\nALERTS OFF\n\n\n\n" );
			
			// Turning off sends an empty category list for this device and stops AlertService; the
			// request is async with no callback, so its outcome is not checked.
			String request = "RegisterAlerts?type=" + type + "&device=" + deviceID + "&cat=";
			NoticeServer.instance( mContext ).sendRequestAsync( request, null );

			mContext.stopService( new Intent( mContext, AlertService.class ) );

		} else {
			Log.e( "Settings.resetAlerts", "\n\n\n\nALERTS ON\n\n\n\n" );

			// A non-empty alert_cats resource fixes the alert categories; when it is empty the
			// enabled sections in current order are sent instead, URL-encoded, e.g. US,World as
			// US%2CWorld.
			String cats = mContext.getResources().getString( R.string.alert_cats, "" );
			if ( cats.length() == 0 ) {
				cats = getSectionString();
			}
			String request = "RegisterAlerts?type=" + type + "&device=" + deviceID + "&cat=" + URLEncoder.encode( cats );
			NoticeServer.instance( mContext ).sendRequestAsync( request, null );
			
			mContext.startService( new Intent( mContext, AlertService.class ) );

		}
	}
	
	private String getSectionString() {
		String sectionString = "";
		// Works on a copy, so the list it walks cannot be reordered mid-loop by other calls on
		// this object.
		Vector<String> sections = getSectionList();
		for ( int i = 0 ; i < sections.size() ; ++i ) {
			String s = sections.get( i );
			if ( getSectionEnabled( s ) ) {
				// The separator goes before every enabled section but the first, e.g. "US,World".
				if ( sectionString.length() > 0 ) {
					sectionString += ",";
				}
				sectionString += s;
			}
		}
		
		return sectionString;
	}
	
	private void setSectionEnabledPrivate( String section, boolean on ) {
		// Unlike setSectionEnabled, this neither sorts nor re-registers alerts; it only updates
		// the timestamp and commits the flag.
		setLastModified();
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean( section, on );
		editor.commit();
	}
	
	private void sortSections () {
		
		// Sorting runs unless cat_style is exactly "list", so enabled sections move ahead of
		// disabled ones and the result is saved.
		if ( ! mContext.getResources().getString( R.string.cat_style ).equals( "list" ) ) {
			Collections.sort( mSections, mSectionComparator );
			// On a first run each default section present is moved to its index in
			// mDefaultSections, e.g. the third default goes to position 2, overriding the
			// enabled-first order for those names; moveSection saves on each move and saveSections
			// saves once more.
			if ( getFirstTime() ) {
				for ( int i = 0 ; i < mDefaultSections.length ; ++i ) {
					int pos = mSections.indexOf( mDefaultSections[i] );
					if ( pos >= 0 ) {
						moveSection( mDefaultSections[i], i );
					}
				}
			}
			saveSections();
		}
	}

}
