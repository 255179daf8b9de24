/*
 * Plain data holder with public fields and no behaviour: identity, store item, kind, coin value,
 * real-money price, deal flag and an image.
 */
package com.renbedor.VirtualCurrency;

/** a coin pack sold for real money; fields are named like their tbl_VirtualCurrency columns */
public class VirtualCurrency {
	public String VirtualCurrencyID;
	public String VirtualCurrencyName;
	public String VirtualCurrencyAppStoreItem;
	public int VirtualCurrencyKind;
	public int VirtualCurrencyValue;
	public double VirtualCurrencyPrice;
	public boolean VirtualCurrencyIsDeal;
	public String VirtualCurrencyImageA;
}
