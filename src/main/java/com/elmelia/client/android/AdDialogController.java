/*
 * Drives a full-screen ad activity by placing the ad view and an optional end card as pages of a
 * ViewFlipper and switching between them in response to numeric action codes. Lifecycle overrides
 * forward to whichever DialogListener is set; setListener supplies the first one, and handleAction
 * swaps in the end card when it shows it. setupLayout has to run before handleAction, which uses
 * the flipper and bannerView that setupLayout creates. page tracks which page is in front, 0 for
 * the ad and 1 for the end card.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.elmelia.client.android.ElmeliaUtils.VdoLog;

final class AdDialogController extends AdActivityBase
{
	private ViewFlipper flipper;
	private DialogListener listener;
	private String adKey; //For demo app only
	
	private AdLoader.AdItem currentAd;
	private InterstitialAdController bannerView;
	private EndCardView endCard;
	private int page;
	
	@SuppressWarnings("unused")
	private AdDialogController() { }
	
	AdDialogController(Activity act, AdType type, String key){
		super(act, type);
		adKey = key;
	}

	/**
	 * Each forwarding override does nothing, or returns null or false, until a listener is set.
	 */
	@Override
	final Dialog createDialog(int id){
		return listener != null ? listener.createDialog(id) : null;
	}
	
	@Override
	final void onStart(){
		if(listener != null)
			listener.onStart();
	}
	
	@Override
	final boolean onKeyDown(int keyCode, KeyEvent event){
		return listener != null ? listener.onKeyDown(keyCode, event) : false; 
	}
	
	@Override
	final void onResume(){
		if(listener != null)
			listener.onResume();
	}
	
	@Override
	final void onPause(){
		if(listener != null)
			listener.onPause();
	}
	
	@Override
	final void setupLayout(){
		VdoLog.debug(this, "SETUPLAYOUT IS BEING CALLED");
		// Window features are requested before setContentView below, which Android requires.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		// Flipper Code begins here
		
		flipper = new ViewFlipper(activity);
		flipper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		flipper.setBackgroundColor(Color.BLACK);
		bannerView = new InterstitialAdController(activity, this);
		// The ad's root layout becomes page 0 of the flipper.
		flipper.addView(bannerView.getRootLayout(), 0, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));

		// Slides the incoming page in from the left edge and the outgoing page out to the right,
		// 500 ms each.
		Animation slideInLeft = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF,  -1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
			    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,   0.0f
			    ); 
			Animation slideOutLeft = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  1.0f,
			    Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,   0.0f
			    ); 

			slideInLeft.setDuration(500); 
			slideOutLeft.setDuration(500); 

			flipper.setInAnimation(slideInLeft); 
			flipper.setOutAnimation(slideOutLeft);
			bannerView.startAd();
		activity.setContentView(flipper);

		page = 0;
	}

	/**
	 * With adKey "talk2me" or "preapp", a fixed demo AdItem is built. Any other key returns
	 * currentAd unchanged, possibly null. Without a key, the ad is loaded for this controller's
	 * adType.
	 */
	final AdLoader.AdItem selectAd() {
		if(adKey != null){
		if(adKey.equals("talk2me"))
			currentAd = (new AdLoader()).new AdItem("1",Environment.getExternalStorageDirectory() + "/demo/vampire.mp4",null,null,"http://www.imdb.com/title/tt1666186/",null,-1,null,null,"http://localhost:8080/sdcard/demo/ttm/ttm.html");
		else if(adKey.equals("preapp"))
			currentAd = (new AdLoader()).new AdItem("2",Environment.getExternalStorageDirectory() + "/demo/pop.mp4",null,null,"http://cdn.sample-ads.example/advertisements/pop/",null,-1,null,null,null);
		return currentAd;
		}
		else {
		currentAd = AdLoader.load(activity,adType, false);
		return currentAd;
		}
	}
	
	final AdLoader.AdItem getCurrentAd() {
		return currentAd;
	}
	
	/**
	 * Dismisses dialog 7 whatever id is passed.
	 */
	final void dismissDialog(int id){
		activity.dismissDialog(7);
	}
	
	final void handleAction(int action) {
		
		switch(action) {
	    	
	    	// Action 1 falls through to the same handling as 3.
	    	case 1:
	    		
	    	case 3:	// completed or skipped
				VdoLog.debug(this, "Either skipped or Completed = " + action + "\t and talk2me = " + endCard);
				if(endCard != null) {
					
					// Flips only when not already on the end card, so repeated events do not move
					// past it.
					if(page != 1){ 
		                flipper.showNext();
		                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		                listener = endCard;
		                page = 1;
					}	
					// After removal the end card is the only page, which the content-loaded case
					// checks for.
					flipper.removeView(bannerView.getRootLayout());
				}
					else {
						 // With no end card, completion or skip ends the activity.
						 VdoLog.debug(this,"Finishinh the activity");
						 activity.finish();
					 
					}
				break;
				
	    	case 2:	// clicked

	    		if (endCard != null) {	// Case when an endcard is shown.
	    			
	    			if(page != 1){
	    				
	    				 flipper.showNext();
	 	                 activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 	                 listener = endCard;
	 	                 page = 1;
	    				
	    			}
	    			flipper.removeView(bannerView.getRootLayout());
	    			// On a click, the end card is brought to the front if needed, then closed.
	    			endCard.close();
	    		} else { 	// Case When Endcard is not shown: open the click URL 
	    		
	    			// With no end card, the click URL is opened when present, and the activity
	    			// finishes either way.
	    			if(currentAd != null && currentAd.clickUrl != null){
	    			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(currentAd.clickUrl));
	    			activity.startActivity(intent);
	    			}
	    			activity.finish();
	    		}
				break;
				
	    	case 4:	// end card loaded
	    		
	    		/*
	    		 * 	Endcard is inserted as the second page of the flipper.
	    		 * 	page = 0 this is banner page. page = 1 is endcard page
	    		 */

		    	if(flipper.getChildCount() <= 1){
	    			
	    			// The end card is created once, only when the ad has an endCardUrl, and its
	    			// showing is reported with an id chosen by adType.
	    			if(currentAd != null && currentAd.endCardUrl != null){
		    			
		    			if(endCard == null){
		    				
		    				endCard = new EndCardView(activity, this);
			    			flipper.addView(endCard.getView(),1,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			    			if (adType == AdType.preapp) {
			    				VDO.adShown(44289);
			    			} else {
			    				VDO.adShown(44290);
			    			}
		    			 }
		    		}
	    		}	
	    		break;

	    	case 5:	// no ads available
	    		// The no-ads report also uses an id chosen by adType.
	    		if (adType == AdType.preapp) {
    				VDO.noAdsAvailable(44289, 0);
    			} else {
    				VDO.noAdsAvailable(44290, 0);
    			}
	    		break;
	    		
	    	case 16:	// video content loaded
	    		// The view is added at index 1 only while a single page exists and it is not in the
	    		// flipper yet, as after the end card removed it. showNext then switches to it in
	    		// landscape.
	    		if(flipper.getChildCount() <= 1)
	    		{	
	    			if(bannerView != null && bannerView.getRootLayout().getParent() == null){
	    				
	    				flipper.addView(bannerView.getRootLayout(),1,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		                flipper.showNext();
		                this.page = 0;
	    			}
	    		}
	    		break;
	    	
	    	default:
	    		VdoLog.debug(this, "Unexpected Action " + action);
	    }
	}
	
	final void setListener(DialogListener l){
		listener = l;
	}
	
	/**
	 * Callbacks the controller forwards from the activity; EndCardView is assigned as one after
	 * the end card appears.
	 */
	static interface DialogListener{
		Dialog createDialog(int id);
		boolean onKeyDown(int keyCode, KeyEvent event);
		void onStart();
		void onResume();
		void onPause();
	}
}
