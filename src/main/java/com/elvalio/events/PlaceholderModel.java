/*
 * Empty class with only a no-argument constructor; it carries no data.
 */
package com.elvalio.events;

public class PlaceholderModel {
	/* EMPTY */

	public PlaceholderModel() {
		super();
	}

}
