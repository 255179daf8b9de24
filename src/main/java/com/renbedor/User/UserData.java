/*
 * Enum of User's field names, plus UserLocation, which User lacks.
 */
package com.renbedor.User;

public class UserData {

	public enum LiFieldUser {
		UserID, UserName, UserIsRegistered, UserIsRegisteredFacebook, UserMainCurrency, UserSencondaryCurrency, UserLocation
	}
}
