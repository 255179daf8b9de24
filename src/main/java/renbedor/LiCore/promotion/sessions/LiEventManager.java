/*
 * When an app event happens, marks the stored promotions tied to that event as waiting to be
 * viewed.
 */
package renbedor.LiCore.promotion.sessions;

import android.content.ContentValues;

import renbedor.LiCore.LiCoreManager;

/** app events that make their promotions available */
public class LiEventManager extends LiCoreManager {

	public enum EventActions {
		/**
		 * The id is the value that the Promotion table's PromotionAppEvent column holds.
		 */
		VIRTUAL_CURRENCY_BOUGHT(1);
		public final int id;

		private EventActions(int id) {
			this.id = id;
		}
	}

	/** the stored promotions of this event wait to be viewed (getAvailablePromos) */
	public static void checkEvent(EventActions event) {
		ContentValues waiting = new ContentValues();
		waiting.put("PromotionWaitingToBeViewed", 1);
		// Updates every row that matches, so VIRTUAL_CURRENCY_BOUGHT flags all promotions whose
		// PromotionAppEvent is 1; matching no rows is not an error.
		datasourceWriter.update("Promotion", waiting, "PromotionAppEvent=?", new String[] { String.valueOf(event.id) });
	}
}
