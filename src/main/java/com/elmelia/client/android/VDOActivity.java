package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen host for one ad; the controller in helper does the work.
 */
public class VDOActivity extends Activity {

	protected AdActivityBase helper;

	/**
	 * Static, so only one ad activity can hold it across all instances at a time.
	 */
	private static AtomicBoolean lock = new AtomicBoolean(false);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ElmeliaUtils.VdoLog.debug(this, "Activity onCreate()");
		
		// VDO.initialize must run before this activity is started, as VideoAd.showIvdopia does.
		if (!VDO.isInitialized(this.getApplicationContext())) {
			ElmeliaUtils.VdoLog.warn(this, "VDO needs to be initialized prior to creating this activity");
			
			finish();
			return;
		} else {
			// initialize them if not initialized
			Integer requestType = (Integer) getIntent().getExtras().get(
					"vik_adType");
			String forceRender = (String) getIntent().getExtras().get(
					"demo_type");

			String apkey = VDO.getApiKey(this.getApplicationContext());

			ElmeliaUtils.initialize(this.getApplicationContext());

			AdCacheService.getInstance(this.getApplicationContext(), apkey);

			// getAndSet claims the lock in one atomic step. If it was already taken, another ad is
			// showing and this one quits.
			if (lock.getAndSet(true)) {
				ElmeliaUtils.VdoLog.debug(this, "Sorry!!! LOCK IS NOT AVAILABLE");
				// Already showing another ad
				finish();
				return;
			} else {
				switch (requestType) {
				// 44289 gives a pre-app ad and 44290 an in-app ad. Codes 44291 to 44293 create no
				// controller.
				case 44289:
					helper = new AdDialogController(VDOActivity.this,
							AdType.preapp,
							forceRender);
					break;

				case 44290:
					helper = new AdDialogController(VDOActivity.this,
							AdType.inapp,
							forceRender);
					break;

				case 44291:
				case 44292:
					finish();
					break;

				case 44293:
					finish();
					break;

				default:
					ElmeliaUtils.VdoLog.warn(this, "Unrecognized onCreate intent");
					lock.set(false);
					finish();
					return;
				}

				// No controller means nothing to show, so the activity closes and frees the lock.
				if (helper != null) {
					helper.setupLayout();
				} else {
					lock.set(false);
					finish();
					return;
				}
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		ElmeliaUtils.VdoLog.debug(this, "Activity onStart()");
		// Each lifecycle callback closes the activity if no controller was created.
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
		} else {
			helper.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
		} else {
			ElmeliaUtils.VdoLog.debug(this, "Activity onPause()");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ElmeliaUtils.VdoLog.debug(this, "Activity onStop()");
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
		} else {
			helper.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ElmeliaUtils.VdoLog.debug(this, "Activity onResume()");

		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
			return false;
		} else {
			return helper.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onUserLeaveHint() {
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ElmeliaUtils.VdoLog.debug(this, "ACTIVITY is being detroyed");

		// With a controller the lock is freed here; onCreate frees it when none was created.
		if (helper != null) {
			helper.onStart();
			helper = null;
			lock.set(false);
		}

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
			return null;
		} else {
			return helper.createDialog(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		ElmeliaUtils.VdoLog.debug(this, "FINISING ACTIVITY requestCOde = " + requestCode
				+ "\tresultCOde = " + resultCode);
		if (helper == null) {
			/* Trying to be extra cautious about a helper running in background */
			finish();
		}
	};

}
