/*
 * Plain holder of a category's id and name, both public strings.
 */
package com.renbedor.VirtualGoodCategory;

public class VirtualGoodCategory {
	public String VirtualGoodCategoryID;
	public String VirtualGoodCategoryName;
}
