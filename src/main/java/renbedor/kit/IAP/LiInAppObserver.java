package renbedor.kit.IAP;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import renbedor.LiCore.LiErrorHandler;

import com.renbedor.VirtualCurrency.VirtualCurrency;

import java.lang.reflect.Method;

public abstract class LiInAppObserver {
    private static final String TAG = "InAppObserver";
    private final Context mContext;

    private final Handler mHandler;

    public LiInAppObserver(Context context) {
        mContext = context;
        // The handler comes from the manager at construction, so every post* callback below runs
        // on that handler's thread, not on the thread that received the billing response.
        mHandler = LiIAPmanager.getHandler();
        // This must run after mContext is assigned, because it reflects on the runtime class of
        // mContext.
        initCompatibilityLayer();
    }

    /**
     * This is called when we receive a response code from Android Market for a
     * RequestPurchase request that we made previously.
     *
     * @param request
     *            the ResponseConsts.RequestPurchase request associated with this response.
     * @param responseCode
     *            a ResponseCode for this request.
     *
     */
    public abstract void onRequestResponse(LiBillingService.RequestPurchase request, LiIAPConsts.ResponseCode responseCode);



    /**
     * This is called when we receive a response code from Android Market for a
     * RestoreTransactions request that we made previously.
     *
     * @param request
     *            the RestoreTransactions request associated with this response.
     * @param responseCode
     *            a ResponseCode for this request from Android Market.
     */
    public abstract void onRestoreTransactionsResponse(LiBillingService.RestoreTransactions request,
                                                             LiIAPConsts.ResponseCode responseCode);

    /**
     * This is called when we receive a response from Android Market indicating
     * whether in-app purchases are supported in this version.
     *
     * @param supported
     *            true if in-app purchases are supported
     * @param type
     */
    public abstract void onBillingSupported(boolean supported, String type);

    // The following is to implement backwards compatibility with Android
    // versions before Eclair. We use the new API if it's available and
    // otherwise fall back to the old one.
    private final static Class[] START_INTENT_SENDER_SIG = new Class[] {
            IntentSender.class, Intent.class, int.class, int.class,
            int.class
    };

    private Method mStartIntentSender;

    /** Arguments to startIntentSender, used to workaround for Eclair. */
    private Object[] mStartIntentSenderArgs = new Object[5];

    /**
     * Use Java reflection to see if startIntentSender exists (if we are
     * running on Eclair or later). If it does, then keep around a pointer to
     * the new method in {@code mStartIntentSender}, otherwise set it to null
     * (we are running on an older Android version).
     */
    private void initCompatibilityLayer() {
        try {
            // getMethod finds only public methods, including inherited ones, whose parameter list
            // is exactly IntentSender, Intent, int, int, int.
            mStartIntentSender = mContext.getClass().getMethod(
                    "startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            // A SecurityException is treated like a missing method, so the PendingIntent.send path
            // is used instead.
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            // Android version is pre-Eclair, so let's use the old approach.
            mStartIntentSender = null;
        }
    }

    /**
     * Starts an IntentSender. This method encapsulates the logic necessary
     * to launch a PendingIntent for result, using a new method that was
     * added in Eclair and using the old way if that method isn't present.
     * @param intentSender The PendingIntent to launch.
     * @param intent The fill-in intent to use in the IntentSender.
     */
    void startBuyPageActivity(PendingIntent intentSender, Intent intent) {
        if (mStartIntentSender != null) {
            // This is on Eclair or later.
            try {
                mStartIntentSenderArgs[0] = intentSender.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // These zeros are the flagsMask, flagsValues and extraFlags arguments of
                // startIntentSender, so no intent flags are changed.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // This is prior to Eclair. Use the old approach.
            try {
                // The request code 0 and fill-in intent go straight to the PendingIntent, and no
                // activity result is requested.
                intentSender.send(mContext, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }



  /**
     * Invoked when a purchase was canceled
     * @param coinObj - VirtualCurrency
     */
    public abstract void onPurchaseCanceled(VirtualCurrency coinObj);
    public abstract void onPurchaseRefunded(VirtualCurrency coinObj);
    public abstract void onPurchaseFinisedSuccessfully(VirtualCurrency coinObj);
    public abstract void onPurchaseFailed(VirtualCurrency coinObj);

    /**
     * The item may be null when the product id had no matching currency, and it is passed to the
     * callback as is.
     */
    void postPurchaseCanceled(final VirtualCurrency item){
    	 mHandler.post(new Runnable(){
    		 public void run(){
    			 onPurchaseCanceled(item);
    		 }
    	 });
    }

    void postPurchaseRefunded(final VirtualCurrency item){
   	 mHandler.post(new Runnable(){
   		 public void run(){
   			 onPurchaseRefunded(item);
   		 }
   	 });
   }

    void postPurchaseFailed(final VirtualCurrency item){
   	 mHandler.post(new Runnable(){
   		 public void run(){
   			 onPurchaseFailed(item);
   		 }
   	 });
   }

    void postPurchaseFinisedSuccessfully(final VirtualCurrency item){
   	 mHandler.post(new Runnable(){
   		 public void run(){
   			 onPurchaseFinisedSuccessfully(item);
   		 }
   	 });
   }
    /**
     * refresh the UI in the Stroe Activity
     * in case the user creds/ virtualcurrency was changed
     */
    public abstract void refreshUI();

    /**
     * Public, so code outside the package can ask for a UI refresh on the handler thread.
     */
    public void postRefreshUI(){
    	 mHandler.post(new Runnable(){
    		 public void run(){
    			 refreshUI();
    		 }
    	 });
    }

    /**
     * invoked when the initialization has finished
     */
    public abstract void onFinishedInit();

    public abstract void errorReceiver(String message,LiErrorHandler errorhandler);

}
