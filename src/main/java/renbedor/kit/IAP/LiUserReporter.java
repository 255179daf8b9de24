/*
 * Reports a currency purchase to the back end as REPORT_MONEY_ACTION, sending the currency's ID
 * with its price as the amount, and refreshes the profile data on success.
 */
package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;

import com.renbedor.VirtualCurrency.VirtualCurrency;

public class LiUserReporter extends LiCoreManager {

	/** REPORT_MONEY_ACTION for a bought currency, then the profile data again */
	public static void SendReportMoneyActionToServer(final VirtualCurrency currency, boolean sync) {
		Runnable report = new Runnable() {
			public void run() {
				LiObjRequest req = new LiObjRequest();
				req.setAction(LiRequestConst.RequestAction.REPORT_MONEY_ACTION);
				req.setClassName("ProfileData");
				req.addParametersArrayValue("VirtualCurrencyID", currency.VirtualCurrencyID);
				req.addParametersArrayValue("Amount", currency.VirtualCurrencyPrice);
				try {
					if (req.startSync().exception == null)
						getProfileData();
				} catch (LiErrorHandler e) {
					LiLogger.LogError("LiUserReporter", e.getMessage());
				}
			}
		};
		// With sync true the report runs on the caller's thread, so the profile is refreshed
		// before return, which ProfileTest relies on. Otherwise a new thread runs it and nothing
		// waits for it.
		if (sync)
			report.run();
		else
			new Thread(report).start();
	}
}
