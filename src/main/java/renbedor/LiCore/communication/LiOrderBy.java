/*
 * Holds the sort order for a local query as a list of column and direction pairs.
 */
package renbedor.LiCore.communication;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/** the order of a local query: column and direction (ASC or DESC) pairs */
public class LiOrderBy {

	public List<NameValuePair> list = new ArrayList<NameValuePair>();
}
