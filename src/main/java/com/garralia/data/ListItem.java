package com.garralia.data;

/**
 * A child of a ListSection: a name and the title shown for it.
 */
public class ListItem {

	private String name;
	private String title;

	public ListItem(String name, String title) {
		this.name = name;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
