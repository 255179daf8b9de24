/*
 * Plain data holder for one good: identity, SKU, name, category, prices in both currencies, deal
 * flag, an inventory count and an image.
 */
package com.renbedor.VirtualGood;

/** a good bought with coins; fields are named like their tbl_VirtualGood columns */
public class VirtualGood {
	public String VirtualGoodID;
	public String VirtualGoodSKU;
	public String VirtualGoodName;
	public String VirtualGoodCategory;
	public int VirtualGoodPriceMainCurrency;
	public int VirtualGoodPriceSencondaryCurrency;
	public boolean VirtualGoodIsDeal;
	public int VirtualGoodUserInventory;
	public String VirtualGoodImageA;
}
