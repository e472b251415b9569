/*
 * Runs a banner area that switches which ad source is visible: a default clickable banner, an
 * AdWhirl rotation layout, several network-specific ad views and a notice ad fetched from the
 * app's own server. initAd must run before anything else, because it looks up the child views,
 * reads Settings and builds the AdWhirl layout that every show and hide path touches. AdWhirl
 * picks a network and calls the inner delegate, which initialises that network's view once
 * (guarded by its m...Init flag) and then calls a show method that goes through hideAllAds before
 * making one view visible. MobFox load results come back through mAdWhirlHandler, which either
 * restarts the AdWhirl cycle or rolls over to the next network.
 */
package com.cyvivik.WhatsForDinner.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Leadbolt.AdController;
import com.adserver.adview.AdServerView;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.miteRix.ads.MiteRixAdManager;
import com.miteRix.ads.MiteRixAdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;
import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.NNApplication;
import com.cyvivik.WhatsForDinner.R;
import com.smaato.SOMA.SOMABanner;
import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * The inflated layout must contain notice_image_ad, notice_icon_title_ad, default_ad and the
 * network views looked up by id, since findViewById is called on this view itself.
 */
public class AdView extends RelativeLayout {

	/**
	 * Message codes for mAdWhirlHandler; any value other than AD_SUCCESS is handled as a failure.
	 */
	private static final int AD_FAIL    = 1;
	private static final int AD_SUCCESS = 0;

	/**
	 * Set true only as the last step of initAd, so isInit reports whether the child views and the
	 * AdWhirl layout exist yet.
	 */
	private boolean  					mInit                 = false;
	private NNActivity 					mActivity             = null;
	private Context  					mContext              = null;
	private Settings 					mSettings             = null;

    private LinearLayout 				mNoticeIconAd         = null;
    private ImageView    				mNoticeImageAd        = null;
    private AdWhirlLayout 				mAdWhirlLayout        = null;
    private LinearLayout   				mDefaultAd            = null;

    // Ivdopia
    private boolean      				mElmeliaInit 		  = false;
    /**
     * Each network's view stays null until its init method runs and sets the matching flag, so the
     * hide, pause and resume methods test the flag before touching the view; this one is added
     * inside the AdWhirl layout rather than directly to this view.
     */
    private VDOView      				mVDOAd                = null;

    // Mojiva
    private boolean      				mMojivaInit 		  = false;
    private AdServerView 				mMojivaAd             = null;

    // e-Jam
    private boolean      				mEJamInit 			  = false;
    private AdServerView 				mEJamAd             = null;

    // MobFox
    private boolean      				mMobFoxInit 		  = false;
    private MobFoxView   				mMobFoxAd             = null;
    /**
     * Built in initMobFox but attached only by showMobFoxAd and detached by hideMobFoxAd, so load
     * results reach the handler only while it is attached.
     */
    private BannerListener       		mMobFoxListener       = null;

    // Miterix
    private boolean      				mMiterixInit 	  = false;
    private MiteRixAdView    		mMiterixAd        = null;

    // pubmatic
    private boolean     				mPubmaticInit         = false;
    private SOMABanner 	    			mPubmaticAd           = null;

    // Lead Bolt
    private boolean     				mLeadBoltInit         = false;
    /**
     * Created on this view's message queue in showLeadBoltAd and destroyed in hideLeadBoltAd, both
     * while holding the lock on this view.
     */
    private AdController 	    		mLeadBoltAd           = null;

    /**
     * Replaced by each successful loadNoticeAd reply and set to null when a reply cannot be
     * parsed; the notice show methods read it.
     */
    private NoticeAd                    mNoticeAd             = null;

	/**
	 * The stored context supplies resources and SDK setup, and showLeadBoltAd casts it to
	 * Activity, so that path needs an Activity context.
	 */
	public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

	public AdView(Context context) {
        super(context);
        mContext = context;
    }

	public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
	}

	/**
	 * Order matters: the lookups and Settings must come first, and initAdWhirl must run before the
	 * show calls because hideAllAds hides mAdWhirlLayout. showAdWhirlAd hides everything again
	 * right after showDefaultAd, so the AdWhirl layout is what ends up visible.
	 */
	public void initAd(NNActivity activity) {
		mActivity        = activity;
		mNoticeImageAd   = (ImageView) findViewById(R.id.notice_image_ad);
		mNoticeIconAd    = (LinearLayout) findViewById(R.id.notice_icon_title_ad);
		mDefaultAd       = (LinearLayout) findViewById(R.id.default_ad);
		mSettings = Settings.instance();
		initDefaultAd();
		initAdSense();
		initAdWhirl();
		// default to default ads
		showDefaultAd();
		showAdWhirlAd();
		mInit = true;
	}

	public boolean isInit() {
		return mInit;
	}

	// pause all of the ads that need pausing
	public void pauseAds() {
		// Only an initialised, visible banner is paused; a MobFox view already paused and hidden
		// by hideMobFoxAd is left alone.
		if (mMobFoxInit && (mMobFoxAd.getVisibility() == View.VISIBLE)) {
			mMobFoxAd.pause();
		}
		if (mPubmaticInit && (mPubmaticAd.getVisibility() == View.VISIBLE)) {
			mPubmaticAd.setAutoRefresh(false);
		}
	}

	// resume all of the ads
	public void resumeAds() {
		if (mMobFoxInit && (mMobFoxAd.getVisibility() == View.VISIBLE)) {
			mMobFoxAd.resume();
		}
		if (mPubmaticInit && (mPubmaticAd.getVisibility() == View.VISIBLE)) {
			mPubmaticAd.setAutoRefresh(true);
		}
	}

	/**
	 * The layout spans the full screen width and is 52 density-independent pixels high; for
	 * example a 480-pixel-wide screen at density 1.5 gives params of 480 by 78 pixels.
	 */
	protected void initAdWhirl() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mAdWhirlLayout = new AdWhirlLayout(mActivity, mActivity.getResources().getString(R.string.adwhirl_id));
		mAdWhirlLayout.setAdWhirlInterface(mAdWhirlDelegate);
        LinearLayout.LayoutParams adWhirlLayoutParams =
            new LinearLayout.LayoutParams(
                metrics.widthPixels, (int)(52 * metrics.density));
        addView(mAdWhirlLayout, adWhirlLayoutParams);
	}

	/**
	 * The click opens the fixed vendor page through mActivity, so initAd must have set mActivity
	 * before this listener can fire.
	 */
	protected void initDefaultAd() {
		mDefaultAd.setVisibility(View.VISIBLE);
		mDefaultAd.setFocusable(true);
		mDefaultAd.setClickable(true);
		mDefaultAd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent rfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
                mActivity.startActivity(rfIntent);
			}

		});
	}

	/**
	 * These values go to static setters on the adapter class rather than to a particular layout
	 * instance.
	 */
	protected void initAdSense() {
		//Adsense Specific Values
		AdWhirlAdapter.setGoogleAdSenseCompanyName(mContext.getResources().getString(R.string.adsense_company_name));
		AdWhirlAdapter.setGoogleAdSenseAppName(mContext.getResources().getString(R.string.adsense_app_name));
		AdWhirlAdapter.setGoogleAdSenseExpandDirection("BOTTOM");
	}

	/**
	 * Runs once; the view has a fixed 320 by 48 raw-pixel size, unlike the density-scaled AdWhirl
	 * and MobFox sizes, and it needs mAdWhirlLayout, so it only works after initAd.
	 */
	protected void initIvdopia(String idArg) {
		if (! mElmeliaInit) {
			VDO.initialize(idArg, mContext);
			mVDOAd = new VDOView(mContext);
			RelativeLayout.LayoutParams vvLayoutParams = new RelativeLayout.LayoutParams(320, 48);
			mAdWhirlLayout.addView(mVDOAd, vvLayoutParams);
			mElmeliaInit = true;
		}
	}

	/**
	 * An idArg without a comma makes ids[1] throw ArrayIndexOutOfBoundsException before the flag
	 * is set, so the next call repeats the lookup.
	 */
	protected void initMojiva(String idArg) {
		if (! mMojivaInit) {
			mMojivaAd = (AdServerView)findViewById(R.id.mojiva_ad);
	        if (idArg != null) {
	        	String ids[] = idArg.split(",");
	        	String publicKey  = ids[0];
	        	String privateKey = ids[1];
	        }
	        mMojivaInit = true;
		}
	}

	/**
	 * Same one-time lookup and comma-split handling as initMojiva, using the ejam_ad view.
	 */
	protected void initEJam(String idArg) {
		if (! mEJamInit) {
			mEJamAd = (AdServerView)findViewById(R.id.ejam_ad);
	        if (idArg != null) {
	        	String ids[] = idArg.split(",");
	        	String publicKey  = ids[0];
	        	String privateKey = ids[1];
	        }
	        mEJamInit = true;
		}
	}

	/**
	 * The banner is as wide as its parent and 50 times the stored density high, for example 75
	 * pixels at density 1.5. The listener maps a load success to AD_SUCCESS and both a failure and
	 * no ad found to AD_FAIL.
	 */
	protected void initMobFox(String idArg) {
		if (! mMobFoxInit) {
			mMobFoxAd = new MobFoxView(mContext, idArg, Mode.LIVE, true, true);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
							(int)(50 * Settings.instance().getDensity()));
			mMobFoxAd.setLayoutParams(params);
			this.addView(mMobFoxAd);
			mMobFoxListener = new BannerListener() {

				@Override
				public void bannerLoadSucceeded() {
    				mAdWhirlHandler.sendEmptyMessage(AD_SUCCESS);
				}

				@Override
				public void bannerLoadFailed(RequestException e) {
    				mAdWhirlHandler.sendEmptyMessage(AD_FAIL);
				}

				@Override
				public void noAdFound() {
    				mAdWhirlHandler.sendEmptyMessage(AD_FAIL);
				}
			};
			mMobFoxInit = true;
		}
	}

	/**
	 * A null idArg leaves the content name unset; the refresh interval is set on every first
	 * initialisation either way.
	 */
	protected void initMiterix(String idArg) {
		if (! mMiterixInit) {
			mMiterixAd = (MiteRixAdView) findViewById(R.id.miterix_ad);
	        if (idArg != null) {
				MiteRixAdManager.setContentName(idArg);
	        }
			mMiterixAd.setRefreshInterval(30);
			mMiterixInit = true;
		}
	}

	protected void initPubmatic(String idArg) {
		if (! mPubmaticInit) {
			mPubmaticAd = (SOMABanner) findViewById(R.id.pubmatic_ad);
	        // idArg is read as "pubId,adId"; a value with no comma throws on ids[1] before the
	        // flag is set, and null falls back to the fixed ids.
	        if (idArg != null) {
	        	String ids[] = idArg.split(",");
	        	mPubmaticAd.setPubID(ids[0]);
	        	mPubmaticAd.setAdID(ids[1]);
	        } else {
	        	mPubmaticAd.setPubID("YOUR_PUB_ID");
	        	mPubmaticAd.setAdID("YOUR_AD_ID");
	        }
	        mPubmaticAd.setLocationUpdateEnabled(true);
	        Location loc = NNApplication.getLocation();
	        // The location is passed only when the application already holds one.
	        if (loc != null) {
				mPubmaticAd.setLocation(loc.getLatitude(), loc.getLongitude());
	        }
	        mPubmaticAd.nextAd(30);  // Refresh the ad after 30sec.
			mPubmaticInit = true;
		}
	}

	/**
	 * Only the flag is set here; the controller itself is rebuilt on each showLeadBoltAd, and the
	 * flag lets hideLeadBoltAd check for it.
	 */
	protected void initLeadBolt(String idArg) {
		if (! mLeadBoltInit) {
			mLeadBoltInit = true;
		}
	}

	/**
	 * Network views are hidden only once their flags are set, but the default, AdWhirl and notice
	 * views are hidden unconditionally, so this needs initAd's lookups. Hiding also pauses MobFox
	 * and detaches its listener, stops Pubmatic auto-refresh and destroys any LeadBolt controller.
	 */
	protected void hideAllAds() {
		hideDefaultAd();
		hideAdWhirlAd();
		hideIvdopiaAd();
		hideMojivaAd();
		hideEJamAd();
		hideMobFoxAd();
		hideMiterixAd();
		hidePubmaticAd();
		hideLeadBoltAd();
		hideNoticeImageAd();
		hideNoticeIconTitleAd();
	}

	protected void showDefaultAd() {
		hideAllAds();
		mDefaultAd.setVisibility(View.VISIBLE);
	}

	protected void hideDefaultAd() {
		mDefaultAd.setVisibility(View.GONE);
	}

	/**
	 * Also the target when a MobFox load fails and for the delegate callbacks that do not show a
	 * network view of their own.
	 */
	protected void showAdWhirlAd() {
		android.util.Log.i("AdView.showAdWhirlAd", "\n\n\n showing AdWhirl Ad \n\n\n");
		hideAllAds();
		mAdWhirlLayout.setVisibility(View.VISIBLE);
	}

	protected void hideAdWhirlAd() {
		mAdWhirlLayout.setVisibility(View.GONE);
	}

	protected void showIvdopiaAd(String idArg) {
		android.util.Log.i("AdView.showIvdopiaAd", "\n\n\n showing IElmelia \n\n\n");
		// Initialisation has to come before the visibility change so that mVDOAd is not null.
		initIvdopia(idArg);
		hideAllAds();
		mVDOAd.setVisibility(View.VISIBLE);
	}

	protected void hideIvdopiaAd() {
		if (mElmeliaInit) {
			mVDOAd.setVisibility(View.GONE);
		}
	}

	/**
	 * This draws whatever notice ad is currently held.
	 */
	protected synchronized void showNoticeAd() {
		// The default banner is made visible first and stays up when no valid notice ad is held;
		// the image and icon cases hide it again through hideAllAds.
		mDefaultAd.setVisibility(View.VISIBLE);
		if (mNoticeAd != null && mNoticeAd.isValid()) {
			switch (mNoticeAd.getType()) {
				case NoticeAd.TYPE_IMAGE:
					showNoticeImageAd();
					break;
				case NoticeAd.TYPE_ICON_TITLE:
					showNoticeIconTitleAd();
					break;
				default:
					hideAllAds();
					mDefaultAd.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	/**
	 * Downloads an ad's image on a thread of its own and shows it on the UI thread. Any failure,
	 * such as a bad URL or a network or decode error, is logged and the view is left empty but
	 * still visible.
	 */
	private void loadAdImage(final ImageView view, final String address, final String tag, final String failure) {
		new Thread(new Runnable() { public void run() {
			try {
				InputStream is = new URL(address).openStream();
				final Drawable drawable = Drawable.createFromStream(is, "none");
				// The drawable is decoded on the worker thread, but setImageDrawable has to run on
				// the UI thread, so it is handed over through runOnUiThread.
				mActivity.runOnUiThread(new Runnable() { public void run() { view.setImageDrawable(drawable); } });
				is.close();
			} catch (Exception e) {
				Log.e(tag, failure);
			}
		} }).start();
	}

	/**
	 * mNoticeAd must be non-null; showNoticeAd checks that before calling. A click handler is
	 * attached only when the "url" value is non-empty, so an ad without one keeps any listener and
	 * clickable state set by an earlier notice.
	 */
	protected synchronized void showNoticeImageAd() {
		 if (mNoticeAd.isValid()) {
			 hideAllAds();
			 mNoticeImageAd.setVisibility(View.VISIBLE);
			 loadAdImage(mNoticeImageAd, mNoticeAd.getValue("image"), "NNActivity.showNoticeImageAd", "Failed to load ad image");
			 if (mNoticeAd.getValue("url").length() > 0) {
				 mNoticeImageAd.setFocusable(true);
				 mNoticeImageAd.setClickable(true);
				 final Uri url = Uri.parse(mNoticeAd.getValue("url"));
				 mNoticeImageAd.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            mActivity.startActivity(intent);
						}
				 });
			 }
		 }
		 else {
			 Log.e("NNActivity.showNoticeImageAd", "Failure to show ad");
		 }
	}

	protected void hideNoticeImageAd() {
		mNoticeImageAd.setVisibility(View.GONE);
	}

	/**
	 * Unlike the image ad, the click handler is attached even when the "url" value is empty; the
	 * icon loads in the background while the title is set at once.
	 */
	protected synchronized void showNoticeIconTitleAd() {
		if (mNoticeAd.isValid()) {
			hideAllAds();
			mNoticeIconAd.setVisibility(View.VISIBLE);
			mNoticeIconAd.setFocusable(true);
			mNoticeIconAd.setClickable(true);
			final Uri url = Uri.parse(mNoticeAd.getValue("url"));
			mNoticeIconAd.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    mActivity.startActivity(intent);
				}
			});

			ImageView icon = (ImageView)mNoticeIconAd.findViewById(R.id.notice_icon_title_ad_icon);
			loadAdImage(icon, mNoticeAd.getValue("icon"), "NNActivity.showNoticeIconTitleAd", "Failed to load ad icon");
			String titleStr = mNoticeAd.getValue("title");
			TextView titleView = (TextView)mNoticeIconAd.findViewById(R.id.notice_icon_title_ad_title);
			titleView.setText(titleStr);
		}
	}

	protected void hideNoticeIconTitleAd() {
		mNoticeIconAd.setVisibility(View.GONE);
	}

	protected void showMojivaAd(String idArg) {
		android.util.Log.i("AdView.showMojivaAd", "\n\n\n showing Mojiva Ad \n\n\n");
		// Initialisation has to come before the visibility change so that mMojivaAd is not null.
		initMojiva(idArg);
		hideAllAds();
		mMojivaAd.setVisibility(View.VISIBLE);
	}

	protected void hideMojivaAd() {
		if (mMojivaInit) {
			mMojivaAd.setVisibility(View.GONE);
		}
	}

	protected void showEJamAd(String idArg) {
		android.util.Log.i("AdView.showEJamAd", "\n\n\n showing EJam Ad \n\n\n");
		initEJam(idArg);
		hideAllAds();
		mEJamAd.setVisibility(View.VISIBLE);
	}

	protected void hideEJamAd() {
		if (mEJamInit) {
			mEJamAd.setVisibility(View.GONE);
		}
	}

	protected void showMobFoxAd(String idArg) {
		android.util.Log.i("AdView.showMobFoxAd", "\n\n\n showing MobFox Ad \n\n\n");
		initMobFox(idArg);
		// hideAllAds pauses MobFox, so the resume at the end restarts the banner that was just
		// paused.
		mMobFoxAd.setBannerListener(mMobFoxListener);
		hideAllAds();
		mMobFoxAd.setVisibility(View.VISIBLE);
		mMobFoxAd.resume();
	}

	protected void hideMobFoxAd() {
		if (mMobFoxInit) {
			mMobFoxAd.pause();
			mMobFoxAd.setVisibility(View.GONE);
			mMobFoxAd.setBannerListener(null);
		}
	}

	protected void showMiterixAd(String idArg) {
		android.util.Log.i("AdView.showMiterixAd", "\n\n\n showing Miterix Ad \n\n\n");
		initMiterix(idArg);
		hideAllAds();
		mMiterixAd.setVisibility(View.VISIBLE);
	}

	protected void hideMiterixAd() {
		if (mMiterixInit) {
			mMiterixAd.setVisibility(View.GONE);
		}
	}

	protected void showPubmaticAd(String idArg) {
		android.util.Log.i("AdView.showPubmaticAd", "\n\n\n showing Pubmatic Ad \n\n\n");
		initPubmatic(idArg);
					// hideAllAds has just turned auto-refresh off through hidePubmaticAd, so it is
					// turned back on here.
					hideAllAds();
					mPubmaticAd.setVisibility(View.VISIBLE);
					mPubmaticAd.setAutoRefresh(true);
					mPubmaticAd.fetchDrawableOnThread();
	}

	protected void hidePubmaticAd() {
		if (mPubmaticInit) {
			mPubmaticAd.setVisibility(View.GONE);
			mPubmaticAd.setAutoRefresh(false);
		}
	}

	protected void showLeadBoltAd(String idArg) {
		android.util.Log.i("AdView.showLeadBoltAd", "\n\n\n showing LeadBolt Ad \n\n\n");
		// hideAllAds destroys any earlier controller first. The new one is built in a Runnable
		// posted to this view's queue, so it exists only after this call returns; the cast throws
		// ClassCastException if mContext is not an Activity.
		initLeadBolt(idArg);
		hideAllAds();
		final String adID = idArg;
		post( new Runnable() {
  			  public void run() {
  				synchronized(AdView.this) {
					mLeadBoltAd = new AdController((Activity)mContext, adID);
					mLeadBoltAd.loadAd();
				}
  			  }
  		});
	}

	protected void hideLeadBoltAd() {
		if (mLeadBoltInit) {
			synchronized(this) {
				if (mLeadBoltAd != null) {
					mLeadBoltAd.destroyAd();
					mLeadBoltAd = null;
				}
			}
		}
	}


    /**
     * Requests a notice ad sized to the screen, for example
     * "SiteAd?android=yes&height=800&width=480" on an 800 by 480 display. The reply is ignored
     * once the activity reports isDead or the result code is not RESULT_SUCCESS. Any exception
     * from parsing the JSON, building the NoticeAd or showNoticeAd clears mNoticeAd. The
     * synchronized block locks the Handler instance, not this view.
     */
    protected void loadNoticeAd() {
		String sizeQuery = "SiteAd?android=yes&" +
		 	   	    	   "height=" + mSettings.getMetrics().heightPixels + "&" +
		 	   	    	   "width=" + mSettings.getMetrics().widthPixels;
		final NoticeServer server = NoticeServer.instance(mActivity.getApplicationContext());
		server.sendRequestAsync(sizeQuery, new Handler() {
			public void handleMessage(Message msg) {
				synchronized(this) {
					if (!mActivity.isDead()) {
						super.handleMessage(msg);
						Bundle b = msg.getData();
						int resultCode      = b.getInt("result_code");
						String results      = b.getString("data");
						if (resultCode == NoticeServer.RESULT_SUCCESS) {
							try {
								// process results
								JSONObject json = new JSONObject(results);
								mNoticeAd = new NoticeAd(json);
								showNoticeAd();
							} catch (Exception e) {
								mNoticeAd = null;
							}
						}
					}
				}
			}
		});
    }

    /**
     * Receives AdWhirl's per-network callbacks. The overloads that take an idArg show their own
     * network view for Ivdopia, MobFox and Miterix, and show the AdWhirl layout for Mojiva, EJam,
     * Pubmatic and LeadBolt. Most no-argument overloads pass null to the idArg form.
     */
    class AdWhirlDelegate implements AdWhirlLayout.AdWhirlInterface {
	    public void adWhirlGeneric() {
			AdView.this.showAdWhirlAd();
	    }

	    /**
	     * Does nothing, so whatever is currently visible stays.
	     */
	    public void showAdMarvel() {
	    }

	    /**
	     * Asynchronous; the display changes only when the server reply arrives and parses.
	     */
	    public void showNotice() {
	    	AdView.this.loadNoticeAd();
	    }

	    /**
	     * Unlike the other overloads without arguments, this one only initialises Elmelia and does
	     * not show it.
	     */
	    public void showIvdopia() {
	    	AdView.this.initIvdopia(null);
	    }

	    public void showIvdopia(String idArg) {
	    	AdView.this.showIvdopiaAd(idArg);
	    }

	    public void showMojiva() {
	    	this.showMojiva(null);
	    }

	    public void showMojiva(String idArg) {
	    	AdView.this.showAdWhirlAd();
	    }

	    public void showEJam() {
	    	this.showEJam(null);
	    }

	    public void showEJam(String idArg) {
	    	AdView.this.showAdWhirlAd();
	    }

	    public void showMobFox() {
	    	this.showMobFox(null);
	    }

	    public void showMobFox(String idArg) {
	    	AdView.this.showMobFoxAd(idArg);
	    }

	    public void showMiterix() {
	    	this.showMiterix(null);
	    }

	    public void showMiterix(String idArg) {
	    	AdView.this.showMiterixAd(idArg);
	    }

	    /**
	     * Unlike the idArg form, this shows the Pubmatic banner, using the fixed fallback ids from
	     * initPubmatic.
	     */
	    public void showPubmatic() {
	    	AdView.this.showPubmaticAd(null);
	    }

	    public void showPubmatic(String idArg) {
	    	AdView.this.showAdWhirlAd();
	    }

	    public void showLeadBolt() {
	    	this.showLeadBolt(null);
	    }

	    public void showLeadBolt(String idArg) {
	    	AdView.this.showAdWhirlAd();
	    }
    }

    /**
     * Field initialisers run before any constructor body, so the delegate already exists when
     * initAdWhirl hands it to the layout.
     */
    private AdWhirlDelegate mAdWhirlDelegate = new AdWhirlDelegate();

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs this
	 * view, so the MobFox listener's messages are handled there.
	 */
	private Handler mAdWhirlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	switch (msg.what) {
        		case AD_SUCCESS:
        			// Whenever the ad returns, reset the rollover count
        			// and restart the ad cycle
                	mAdWhirlLayout.adWhirlManager.resetRollover();
            		mAdWhirlLayout.rotateThreadedDelayed();
        			break;
        		default:
        			// The ad failed, so roll over to the
        			// next ad network
                	mAdWhirlLayout.rollover();
                	// The AdWhirl layout is made visible again because the failing network's own
                	// view was the one being shown.
                	AdView.this.showAdWhirlAd();
        			break;
        	}
        }
    };

}
