/*
 * Ties an action-bar activity to the app's purchase state: it hides or shows the ad banner,
 * toggles the Buy menu item, and starts the full-version purchase flow. In onStart it applies the
 * purchase helper's current state and then registers a listener; onStop removes that listener.
 * Later purchase updates arrive through the listener and go through runtimeSwitchToFullVersion.
 * Purchase results come back through onActivityResult, and any failure to start a purchase is
 * shown in an error dialog.
 */
package com.obletec.vssh.ui;

import android.content.Intent;
import android.content.IntentSender;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obletec.vssh.R;
import com.obletec.vssh.core.SSHPurchases;

public class ObletecActivity extends ActionBarActivity {
	
	/**
	 * Static, so one flag is shared by every instance of this class and its subclasses; it holds
	 * whichever onResume or onPause ran last across all of them.
	 */
	private static boolean activityPaused;
	
	public static boolean isPaused() {
		return activityPaused;
	}

	protected ObletecActivity self() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityPaused = false;		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityPaused = true;
	}

	/**
	 * Registered in onStart and removed in onStop, so purchase updates reach the activity only
	 * while it is started.
	 */
	private SSHPurchases.SSHPurchaseListener mPurchaseListener = new SSHPurchases.SSHPurchaseListener() {

		@Override
		public void purchaseReceived(boolean isFullVersion) {
			runtimeSwitchToFullVersion(isFullVersion);
		}
		
	};
	
	/**
	 * Shows a dialog titled "Lite version" with context as its message; it cannot be dismissed by
	 * back or outside taps. Buy starts the purchase flow, Cancel does nothing, and either
	 * exception from starting the flow opens an error dialog.
	 */
	public void showLiteVersionError(String context) {
		ObletecAlertDialogFragment f = ObletecAlertDialogFragment.AlertDialog("Lite version", context, "Buy", "Cancel", null, null, new ObletecAlertDialogFragment.SSHAlertDialogListener() {
						
			@Override
			public void onAlertDialogPositiveClick(ObletecAlertDialogFragment f) {
				try {
					SSHPurchases.instance().startBuyingFullVersion(ObletecActivity.this);
				} catch (RemoteException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment ef = ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage());
					ef.show(getSupportFragmentManager(), "");
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment ef = ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage());
					ef.show(getSupportFragmentManager(), "");
				}			
			}
			
			@Override
			public void onAlertDialogNeutralClick(ObletecAlertDialogFragment f) {
			}
			
			@Override
			public void onAlertDialogNegativeClick(ObletecAlertDialogFragment f) {
			}
		});
		f.setCancelable(false);
		f.show(getSupportFragmentManager(), null);
	}

	/**
	 * Starts false and records the last state applied by switchToFullVersion, which compares
	 * against it to decide whether the menu must be rebuilt.
	 */
	private boolean isFullVersion;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem buyFull = menu.findItem(R.id.menu_buy_full);
		// Not every menu inflated for this activity need contain the Buy item.
		if (buyFull != null) {
			buyFull.setVisible(!isFullVersion);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the Buy item is handled here; any other id returns false so the framework or a
		// subclass can handle it.
		boolean res = true;
		switch (id) {
			case R.id.menu_buy_full:
				try {
					SSHPurchases.instance().startBuyingFullVersion(this);
				} catch (RemoteException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment f = ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage());
					f.show(getSupportFragmentManager(), "");
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					ObletecAlertDialogFragment f = ObletecAlertDialogFragment.ErrorDialog(e.getLocalizedMessage());
					f.show(getSupportFragmentManager(), "");
				}
				break;			
			
			default:
				res = false;
				break;						
		}
		
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase helper sees every result first, and the superclass is called whatever it
		// returns.
		if (SSHPurchases.instance().finishBuyingFullVersion(
				requestCode,
				resultCode, 
				data)) {
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Overridable hook for purchase updates from the listener; onStart calls the private method
	 * directly, so an override is not run there.
	 */
	protected void runtimeSwitchToFullVersion(boolean isFullVersion) {
		switchToFullVersion(isFullVersion);
	}
	
	private void switchToFullVersion(boolean isFullVersion) {
		// Computed before the assignment below, because the comparison needs the old value.
		boolean isChanged = this.isFullVersion != isFullVersion;
		this.isFullVersion = isFullVersion;
		
		AdView a = (AdView) findViewById(R.id.adView);
		// Layouts without an ad view skip ad handling but still get the menu update.
		if (a != null) {
			if (isFullVersion) {
				a.setVisibility(View.GONE);
			} else {			
				a.setVisibility(View.VISIBLE);
				
				AdRequest.Builder b = new AdRequest.Builder();
				b.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				b.addTestDevice("C0AE4118B1E6D763DEBBFABF596446A0");
				b.addTestDevice("3533396CA44ABD07DD40B47BF2B17F32");				
				a.loadAd(b.build());
			}
		}
		
		// For example, going from false to true rebuilds the menu so onPrepareOptionsMenu hides
		// the Buy item; calls with an unchanged value leave the menu alone.
		if (isChanged) {
			invalidateOptionsMenu();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The current state is applied before the listener is added, so the screen is already
		// correct even if no update ever arrives.
		switchToFullVersion(SSHPurchases.instance().isFullVersion());		
		SSHPurchases.instance().addListener(mPurchaseListener);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SSHPurchases.instance().removeListener(mPurchaseListener);
	}
}
