/*
 * Pair of a long id and a title, set once in the constructor and only read afterward.
 */
package com.garralia.data;

public class TitledId {

	private long id;
	private String title;
	
	public TitledId(long id, String title) {
		this.id = id;
		this.title = title;
	}
	
	public long getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
 
}
