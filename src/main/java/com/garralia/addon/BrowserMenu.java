package com.garralia.addon;

import android.app.Activity;

import com.garralia.menu.ContextMenuEntry;
import com.garralia.ui.activities.CBrowserActivity;
import com.garralia.ui.controller.BrowserController;

import java.util.ArrayList;
import java.util.List;

/**
 * The context-menu entries that addons add to a link, and their handling. No addon is installed
 * in this browser, so there are no entries and no item is handled here.
 */
public class BrowserMenu {

	private CBrowserActivity activity;
	private BrowserController controller;
	private List<ContextMenuEntry> entries = new ArrayList<ContextMenuEntry>();

	public BrowserMenu(CBrowserActivity activity, BrowserController controller) {
		this.activity = activity;
		this.controller = controller;
	}

	public List<ContextMenuEntry> getMenuEntries(int tabId) {
		return entries;
	}

	/**
	 * Returns true when an addon entry with this id handled the link.
	 */
	public boolean handleContextItem(Activity context, int itemId, String title, String url, int tabId) {
		return false;
	}
}
