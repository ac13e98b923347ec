/*
 * Tracks whether the full-version in-app product is owned, using the Google Play In-App Billing
 * service (API version 3) through a single instance created by instance(). Creating it binds the
 * service; once connected, getPurchases reads the owned products and sets the flag. A purchase
 * flow begun by startBuyingFullVersion completes when the activity passes its result to
 * finishBuyingFullVersion. Registered listeners hear only changes to the flag. After ownership is
 * confirmed the service is unbound, and mPurchasesRetrieved stops later lookups from replacing the
 * result.
 */
package com.obletec.vssh.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHPurchases {

    private static final String TAG_LOG = "SSHPurchases";

    public static final int LITE_LIMITATION_MAX_NUMBER_OF_SESSIONS = 1;
    public static final int LITE_LIMITATION_MAX_NUMBER_OF_KEYS = 2;
    public static final int LITE_LIMITATION_MAX_NUMBER_OF_MACROS = 2;
    public static final int LITE_LIMITATION_MAX_NUMBER_OF_BOOKMARKS = 5;
    public static final int LITE_REMINDER_COMMAND_COUNT = 20;

    public interface SSHPurchaseListener {
        void purchaseReceived(boolean isFullVersion);
    }

    /**
     * Product id of the full version, matched against owned items and against the productId of a
     * completed purchase.
     */
    private static final String PURCHASE_ID_FULL_VERSION = "full.version";
    /**
     * Request code passed to startIntentSenderForResult; finishBuyingFullVersion ignores results
     * that carry any other code.
     */
    public static final int ACTION_BILLING_REQUEST_CODE = 5600009;

    private static SSHPurchases mPurchases = null;

    private IInAppBillingService mService = null;

    private boolean mIsFullVersion = false;
    private boolean mPurchasesRetrieved = false;
    /**
     * Random payloads sent with each buy request; a completed purchase counts only if its
     * developerPayload is one of these, and each match is removed so it cannot be used twice.
     */
    private List<String> mPurchasePayloads = new ArrayList<String>();
    private List<SSHPurchaseListener> mListeners = new ArrayList<SSHPurchaseListener>();

    private SSHPurchases() {
        bind();
    }

    /**
     * Created lazily on the first call, which also starts binding the billing service.
     */
    public static SSHPurchases instance() {
        if(mPurchases == null) {
            mPurchases = new SSHPurchases();
        }

        return mPurchases;
    }

    /**
     * A listener already present is not added again, so it is notified once per change.
     */
    public void addListener(SSHPurchaseListener listener) {
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SSHPurchaseListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners are called only when the value actually changes; setting the same value twice
     * notifies nobody.
     */
    private void setFullVersion(boolean value) {
        if(mIsFullVersion != value) {
            mIsFullVersion = value;

            for (SSHPurchaseListener listener : mListeners) {
                listener.purchaseReceived(mIsFullVersion);
            }
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, and the connection callbacks below receive the service. Until
     * purchases have been read, the bind result alone sets the flag: a successful bind counts as
     * full version until onServiceConnected queries the purchases, and a failed bind counts as not
     * full.
     */
    private boolean bind() {
        Log.i(TAG_LOG, "In-App Billing service binding");

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean result = SSHApplication.getAppContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        if(!mPurchasesRetrieved && mService == null) {
            setFullVersion(result);
            if(!result) {
                Log.w(TAG_LOG, "In-App Billing service is not bound");
            }
        }

        return result;
    }

    private void unbindService() {
        Log.i(TAG_LOG, "In-App Billing service unbinding");

        if (mService != null) {
            SSHApplication.getAppContext().unbindService(mServiceConn);
            mService = null;
        }
    }

    /**
     * Asks the bound service for owned in-app products and returns true when the query succeeded,
     * whatever it found; returns false when no service is bound, the response code is not 0 or the
     * remote call fails, leaving the flag unchanged in those cases.
     */
    private boolean getPurchases() {
        boolean requestPurchasesResult = false;

        if (mService != null) {
            try {
                Bundle ownedItems = mService.getPurchases(3, SSHApplication.getAppContext().getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // A response code of 0 means success; only then are purchases marked as retrieved,
                // so later isFullVersion calls stop querying.
                if (response == 0) {
                    requestPurchasesResult = true;
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    mPurchasesRetrieved = true;
                    if(ownedSkus != null) {
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            // Finding the full version ends the lookup and releases the service,
                            // since nothing more needs to be asked of it.
                            if (ownedSkus.get(i).equals(PURCHASE_ID_FULL_VERSION)) {
                                setFullVersion(true);
                                unbindService();
                                return true;
                            }
                        }
                    }
                    // A successful list without the product means the full version is not owned,
                    // which replaces the value set by bind().
                    setFullVersion(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return requestPurchasesResult;
    }

    /**
     * Callbacks for the billing service binding; both change the flag only while purchases have
     * not yet been read.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;

            if(!mPurchasesRetrieved) {
                setFullVersion(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // A failed query here counts as not full, replacing the provisional value set by
            // bind().
            if(!mPurchasesRetrieved) {
                if(!getPurchases()) {
                    setFullVersion(false);
                }
            }
        }
    };

    /**
     * Builds a payload from SecureRandom: the length is drawn below a random bound of 5 to 19, so
     * it ranges from 0 to 18, and each character is a code point from 32 to 127.
     */
    private String generatePurchasePayload() {
        Random generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        char tempChar;
        int randomLength = generator.nextInt(generator.nextInt(15) + 5);
        for (int i = 0; i < randomLength; i++) {
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    /**
     * Does nothing if the full version is already owned, and throws RemoteException when the
     * billing service is not bound. The payload is recorded before the purchase screen opens so
     * that the result can be matched to it.
     */
    public void startBuyingFullVersion(Activity activity) throws RemoteException, IntentSender.SendIntentException {
        if(!mIsFullVersion) {
            if(mService == null) {
                throw new RemoteException("In-app purchases are not available");
            } else {
                String payload = generatePurchasePayload();
                Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                        PURCHASE_ID_FULL_VERSION, "inapp", payload);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mPurchasePayloads.add(payload);
                if (pendingIntent != null) {
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), ACTION_BILLING_REQUEST_CODE, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                }
            }
        }
    }

    /**
     * Returns true only for this request code with response code 0, RESULT_OK, and purchase data
     * whose developerPayload was issued here and whose productId is the full version; a JSON parse
     * error is logged and gives false.
     */
    public boolean finishBuyingFullVersion(int requestCode, int resultCode, Intent data) {
        boolean result = false;

        if (requestCode == ACTION_BILLING_REQUEST_CODE) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if ((responseCode == 0) && (resultCode == Activity.RESULT_OK) && (purchaseData != null)) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String payload = jo.getString("developerPayload");

                    if(mPurchasePayloads.contains(payload)) {
                        mPurchasePayloads.remove(payload);
                        if(sku.equals(PURCHASE_ID_FULL_VERSION)) {
                            mPurchasesRetrieved = true;
                            result = true;
                            setFullVersion(true);
                            unbindService();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Queries the service again while purchases have not been retrieved; with no service bound
     * that query does nothing and the current flag is returned.
     */
    public boolean isFullVersion() {
        if(!mPurchasesRetrieved) {
            getPurchases();
        }

        return mIsFullVersion;
    }
}
