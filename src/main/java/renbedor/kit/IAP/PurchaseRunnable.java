/*
 * Handles one purchase-state change from the billing flow, with the whole step held under
 * LiResponseHandler's class lock so that purchase changes never interleave. For a completed
 * purchase, it checks the stored payload, passes the order to LiResponseHandler, reports it and
 * triggers the bought-currency event. It then tells the registered observer whether the order
 * succeeded or failed. Cancels and refunds only look up the item and notify the observer. Observer
 * callbacks go through the observer's post methods, so they run on the handler.
 */
package renbedor.kit.IAP;

import android.database.Cursor;
import android.util.Log;

import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

import com.renbedor.VirtualCurrency.VirtualCurrency;

class PurchaseRunnable implements Runnable{
	
	 /**
	  * All fields are fixed at construction from a single purchase notification and only read in
	  * run().
	  */
	 private final String productId;
	 private final String developerPayload;
	 private final LiIAPConsts.PurchaseState purchaseState;
	 private final String signature;
	 private final String signedData;
	 private final long purchaseTime;

	
	 PurchaseRunnable(LiIAPConsts.PurchaseState purchaseState,
             String productId,String developerPayload,
             String signature,String signedData,
             long purchaseTime){
		 this.purchaseState=purchaseState;
		 this.productId=productId;
		 this.developerPayload=developerPayload;
		 this.signature=signature;
		 this.signedData=signedData;
		 this.purchaseTime=purchaseTime;
	 }
	@Override
	public void run() {
		//in a sync thread 
		synchronized(LiResponseHandler.class) {
        switch (purchaseState) {
            case PURCHASED:
                // product was successfully purchased

                //Payload should contain the purchase details for each item that was purchased.
                String payLoadString="";
                String payLoadHash="";
                if (developerPayload!=null){
                	// The payload row saved for this developer payload holds the item id, a hash
                	// and a time, which are read here by column name.
                	Cursor c=LiIAPmanager.instance.dbinstance.getPayLoad(developerPayload);
                	int columnIndex;
                	c.moveToFirst();
                	columnIndex=c.getColumnIndex(LiCoreDBBuilder.COL_PayLoadAppStoreItem);
                	String payLoadItemId=c.getString(columnIndex);
                	columnIndex=c.getColumnIndex(LiCoreDBBuilder.COL_PayLoadHASH);
                	payLoadHash=c.getString(columnIndex);
                	columnIndex=c.getColumnIndex(LiCoreDBBuilder.COL_PayLoadTime);
                	String payLoadTime=c.getString(columnIndex);
                	// The hash of item id plus payload plus time is rebuilt so it can be compared
                	// with the stored hash below; the purchase is only processed when the two
                	// match.
                	payLoadString=LiSecurity.generateHash(payLoadItemId+developerPayload+payLoadTime);
                	c.close();
                	c=null;
                }
            	if ((payLoadString.compareTo(payLoadHash))==0){
	                // Products that don't map to a known currency are skipped, with no observer
	                // call and no payload deletion.
	                final VirtualCurrency virtualCurrency = LiIAPmanager.getAppStoreItemByIdentifier(productId);
	                if (virtualCurrency!=null){
	                	boolean result = LiResponseHandler.AppStorePurchaseItem(signature, signedData,virtualCurrency, developerPayload,purchaseTime);
		                if (result){
                        // Because run() is called rather than start(), the report and cleanup run
                        // on this thread, still under the lock, before the event check. Failures
                        // there are only logged.
                        new Thread(new Runnable(){
		                  @Override
		                  public void run(){
		                 try{
		                   	LiUserReporter.SendReportMoneyActionToServer(virtualCurrency,false);
		                   	LiIAPmanager.BillingServicePostSpringCleaning();
		                  	}catch(Exception e){//no need to notfiy Observer ,this won't update anything. only netwrok
		                   Log.e("BillingService","Buy Virtual Goods",e);
		                  	}
		                  }
	                }).run();
		                LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
		                }

		                // The observer is told of failure as well as success, so a store screen
		                // can react either way.
		                if (LiResponseHandler.sPurchaseObserver != null) {
		                    if(result){
		                    	LiResponseHandler.sPurchaseObserver.postPurchaseFinisedSuccessfully(virtualCurrency);
		                	}else{
			                    LiResponseHandler.sPurchaseObserver.postPurchaseFailed(virtualCurrency);

		                	}
		                }
		                // The payload row is removed for a known currency whether the order
		                // succeeded or not.
		                LiIAPmanager.instance.dbinstance.deletePayLoad(developerPayload);
	                }
            	}
                break;
            case CANCELED:
            	// purchase was canceled
    			if (LiResponseHandler.sPurchaseObserver != null) {
    				// Cancels and refunds change no balance or payload here; they only report the
    				// item to the observer.
    				VirtualCurrency virtualCurrency = LiIAPmanager.getAppStoreItemByIdentifier(productId);
	                LiResponseHandler.sPurchaseObserver.postPurchaseCanceled(virtualCurrency);
	            }
                break;
            case REFUNDED:
            	// purchase was refunded
    			if (LiResponseHandler.sPurchaseObserver != null) {
    				VirtualCurrency virtualCurrency = LiIAPmanager.getAppStoreItemByIdentifier(productId);
	                LiResponseHandler.sPurchaseObserver.postPurchaseRefunded(virtualCurrency);
	            }
                break;
            default:
                break;
        }
	    }

	}
	
}
