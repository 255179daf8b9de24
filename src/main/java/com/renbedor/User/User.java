/*
 * Mutable holder with public fields and no behaviour; Renbedor.getCurrentUser returns one.
 */
package com.renbedor.User;

/** the current user; fields are named like their tbl_User columns */
public class User {
	public String UserID;
	public String UserName;
	public boolean UserIsRegistered;
	public boolean UserIsRegisteredFacebook;
	public int UserMainCurrency;
	public int UserSencondaryCurrency;
}
