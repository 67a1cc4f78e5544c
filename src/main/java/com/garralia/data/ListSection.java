/*
 * Named group of ListItem entries, kept in insertion order by addItem until sortItems orders them
 * by title. getItems returns the list itself, so callers' changes reach the section.
 */
package com.garralia.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSection {
	private String name;
	private List<ListItem> items;
	
	public ListSection(String theName) {
		name = theName;
		items = new ArrayList<ListItem>();
	}
	
	public String getName() {
		return name;
	}
	
	public void addItem(String name, String title) {
		items.add(new ListItem(name, title));
	}
	
	public List<ListItem> getItems() {
		return items;
	}
	
	public void sortItems() {
		Collections.sort(items, new Comparator<ListItem>() {

			@Override
			public int compare(ListItem left, ListItem right) {
				// String.compareTo is case-sensitive, so "Zoo" sorts before "apple", and a null
				// title throws NullPointerException.
				return (left.getTitle().compareTo((right.getTitle())));
			}
		});
	}
}
