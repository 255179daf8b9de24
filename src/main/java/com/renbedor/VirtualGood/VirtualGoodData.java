/*
 * Container for the LiFieldVirtualGood enum, whose constants match VirtualGood's fields one for
 * one, in the same order.
 */
package com.renbedor.VirtualGood;

public class VirtualGoodData {

	/** the fields of VirtualGood; each name is its column's */
	public enum LiFieldVirtualGood {
		VirtualGoodID, VirtualGoodSKU, VirtualGoodName, VirtualGoodCategory, VirtualGoodPriceMainCurrency,
		VirtualGoodPriceSencondaryCurrency, VirtualGoodIsDeal, VirtualGoodUserInventory, VirtualGoodImageA
	}
}
