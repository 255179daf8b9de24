/*
 * Carries an optional filter and turns it into the query object that is sent with a request.
 */
package renbedor.LiCore.communication;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

public class LiQuery {

	private LiFilters filter;

	public void setFilter(LiFilters filter) {
		this.filter = filter;
	}

	/** the request's query part: {filter:{field:value}} */
	LiJSONObject toJSON() throws LiJSONException {
		// With no filter set, the result is still {"filter":{}}.
		return new LiJSONObject().put("filter", filter == null ? new LiJSONObject() : filter.filter);
	}
}
