package com.garralia.menu;

/**
 * A context-menu entry: its title and the action whose id is the menu item id.
 */
public class ContextMenuEntry {

	public static class Action {
		private int id;

		public Action(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	private Action action;
	private String title;

	public ContextMenuEntry(Action action, String title) {
		this.action = action;
		this.title = title;
	}

	public Action getAction() {
		return action;
	}

	public String getTitle() {
		return title;
	}
}
