package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

public class IAP {
	
	
	public enum GetVirtualGoodKind {
		ALL, HasInventory, NoInventory  
	}
	
	public enum LiCurrency{
    	/**
    	 * Each constant carries an explicit id, so reordering the constants does not change the
    	 * number a currency is known by.
    	 */
    	None(0),MainCurrency(1),SencondaryCurrency(2);
    	public final int id;
    	private LiCurrency(int id) {
            this.id = id;
        } 
	}
	
	
	/***
	 *  User only when initing a IAP Activity
	 *  guarantees a notify when this activity is finished
	 *  saves a need for notifyObserver 
	 */
	public static void RegisterLiInAppObserver(LiInAppObserver liInAppObserver){
	    // The observer is stored on the shared LiIAPmanager instance, so later purchase and
	    // refresh callbacks go to it.
	    LiIAPmanager.instance.registerObserver(liInAppObserver);
	}
	
	
	/**
	 * buy a virtual good with coins or real money
	 * 
	 * @param VirtualGoodObj
	 * @param quantity
	 * @param liCurrency
	 * @return true, if the buy was made successfully
	 */
	public static boolean BuyVirtualGoods(VirtualGood VirtualGoodObj,int quantity, LiCurrency liCurrency)
	{	
	    return LiIAPmanager.BuyVirtualGoods(VirtualGoodObj, quantity, liCurrency);
	}

	/**
	 * buy a virtual currency with real money, only when online
	 * 
	 * @param VirtualCurrencyObj
	 * @return true, if the buy was made successfully, false when offline
	 */
	public static boolean BuyVirtualCurrency(VirtualCurrency VirtualCurrencyObj)
	{	
	    // When LiCoreManager.isOnline is false this returns false at once, and the manager is
	    // never asked to start a purchase.
	    return LiCoreManager.isOnline?LiIAPmanager.BuyVirtualCurrency(VirtualCurrencyObj):false;
	}
	
	/**
	 * simulate buy a virtual good without paying anything
	 * @param VirtualGoodObj
	 * @param quantity
	 * @return 
	 */
	public static boolean GiveVirtualGoods(VirtualGood VirtualGoodObj,int quantity)
	{	
	    return LiIAPmanager.GiveVirtualGoods(VirtualGoodObj, quantity);
	}
	
	
	/**
	 * simulate buy a virtual currency without paying anything
	 * 
	 * @param certainValue
	 * @param certainCurrency - specify the currency's Id
	 * @return 
	 */
	public static boolean GiveVirtualCurrency(int certainValue, LiCurrency certainCurrency)
	{	
	    return LiIAPmanager.GiveVirtualCurrency(certainValue, certainCurrency);
	}
	
	
	/**
	 * Use a vrtual good and decrese his quantity by quantity
	 * 
	 * @param VirtualGoodObj
	 * @param quantity
	 */
	public static boolean UseVirtualGoods(VirtualGood VirtualGoodObj,int quantity)
	{
	    return LiIAPmanager.UseVirtualGoods(VirtualGoodObj, quantity);
	}
	
	
	/**
	 * Use a vrtual currency and decrese his quantity in certainValue
	 * 
	 * @param certainValue
	 */
	public static boolean UseVirtualCurrency(int certainValue, LiCurrency certainCurrency){
	    
	    return LiIAPmanager.UseVirtualCurrency(certainValue, certainCurrency);
}
	
	
	/**
	 * unBind Billing Service from the platform
	 */
	public static void unBindBillingService(){
	    LiIAPmanager.unBindBillingService();
	}
	
	/**
	 * 
	 * @return - a list of all virtual currencies
	 */
	public static List<VirtualCurrency> GetAllVirtualCurrency(){
	    
	    // This hands back the manager's own list reference, so a caller that changes it changes
	    // the shared store data.
	    return LiIAPmanager.virtualCurrencyList;
	}
	
	/**
	 * get coins by kind
	 * @param coinKind
	 * @return - A list of coin by given kind
	 */
	public static List<VirtualCurrency> GetAllVirtualCurrencyByKind(LiCurrency coinKind){
		return LiIAPmanager.GetAllVirtualCurrency(coinKind);
	}
	
	/**
	 * Get All VirtualGoods of the given inventory kind
	 * 
	 * @param InventoryKind
	 * @return
	 * 
	 */
	public static List<VirtualGood> GetAllVirtualGoods(GetVirtualGoodKind InventoryKind){
	    return LiIAPmanager.GetAllVirtualGoods(InventoryKind);
	}
	
	/**
	 * get VirtualGood by VirtualGood SKU value,
	 * falls back to the virtual good deals
	 * 
	 * @param VirtualGoodSKU
	 * @return
	 */
	public static VirtualGood GetVirtualGoodById(String VirtualGoodSKU){
		Integer index = LiIAPmanager.virtualGoodKeyMap.get(VirtualGoodSKU);
		if(index != null){
			// The value stored in virtualGoodKeyMap is a position in the ALL list, so that map
			// must be rebuilt whenever the list order or contents change.
			return LiIAPmanager.GetAllVirtualGoods(GetVirtualGoodKind.ALL).get(index);	
		}else{
			// A SKU missing from virtualGoodKeyMap is looked up among the deals, so a regular good
			// and a deal with the same SKU resolve to the regular good.
			return LiIAPmanager.virtualGoodDealsKeyMap.get(VirtualGoodSKU);
		}
	}
	
	/**
	 * get VirtualGoodDeal by VirtualGood SKU value
	 * 
	 * @param VirtualGoodSKU
	 * @return
	 */
	public static VirtualGood GetVirtualGoodDealById(String VirtualGoodSKU){
			return		LiIAPmanager.virtualGoodDealsKeyMap.get(VirtualGoodSKU);
	}
	
	/**
	 * get VirtualCurrencyDeal by appStoreItemIdentifier
	 * 
	 * @param dealIdentifier
	 * @return
	 */
	public static VirtualCurrency GetVirtualCurrencyDealById(String dealIdentifier){
			return		LiIAPmanager.virtualCurrencyDealsKeyMap.get(dealIdentifier);
	}
	
	/**
	 * 
	 * get virtualCurrency using its SKU
	 * @param dealIdentifier
	 * @return
	 */
	public static VirtualCurrency GetVirtualCurrencyById(String dealIdentifier){
		// Despite the parameter name, this reads the regular currency map and not the deals map
		// used by GetVirtualCurrencyDealById.
		return		LiIAPmanager.virtualCurrencyKeyToObjectMap.get(dealIdentifier);
}
	
	/**
	 * get a list of all categories 
	 * 
	 * @return
	 */
	public static List<VirtualGoodCategory>  GetAllVirtualGoodsCategory(){
	    // This is the manager's own category list reference, not a separate list.
	    return LiIAPmanager.virtualGoodCategoryList;
	}
	
	/**
	 * get a list of virtual goods by category and result kind
	 * @param category
	 * @param kind
	 * @return
	 */
	public static List<VirtualGood> GetVirtualGoodByCategory(VirtualGoodCategory category , GetVirtualGoodKind kind) throws LiErrorHandler{
	    return LiIAPmanager.getVirtualGoodByCategory(category, kind);
	}
	
	
	/**
	 * 
	 * get User coin balance
	 * 
	 * @param certainCurrency
	 * @return
	 */
	public static int getUserCurrencyBalance(LiCurrency certainCurrency){
		return LiIAPmanager.getUserCurrencyBalance(certainCurrency);
	}
	
	/**
	 * 
	 * get User inventory
	 * 
	 * @throws LiErrorHandler 
	 *  
	 */
	public static void refreshInventory() throws LiErrorHandler{
		LiIAPmanager.GetCurrentUserInventory();
	}
	
	/**
	 * reload Appstore Items
	 *  
	 * @throws LiErrorHandler 
	 */
	public static void refreshStore() throws LiErrorHandler{
		LiIAPmanager.InitStore();
	}
	
	/**
	 * reload the virtual good inventory
	 */
	protected static void reloadVirtualGoodInventory(){
		LiIAPmanager.ReloadVirtualGoodInventory();
	}
	

	/**
	 * reload the IAP data locally
	 */
	public static void reloadIAPLocaly(){
		LiIAPmanager.LoadIAPLocaly();
	}	
	
	/**
	 * notify the registered LiInAppObserver
	 */
	public static void notifyObserver(){
		LiIAPmanager.notifyObserver();
	}	
	
	/**
	 * send the pending IAP actions
	 * @param sendSync
	 */
	public static void sendActions(boolean sendSync) throws LiErrorHandler{
			// The sendSync flag is passed through unchanged and decides how the manager sends the
			// pending actions.
			LiIAPmanager.sendActions(sendSync);
}	
}
