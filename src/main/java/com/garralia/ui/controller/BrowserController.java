package com.garralia.ui.controller;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's tabs and which one is shown. A tab has no WebView until its first page is
 * loaded; until then it shows the start page.
 */
public class BrowserController {

	public static class Tab {
		private final int id;
		private WebView webView;

		Tab(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public WebView getWebView() {
			return webView;
		}

		public void setWebView(WebView webView) {
			this.webView = webView;
		}
	}

	private final List<Tab> tabs = new ArrayList<Tab>();
	private Tab currentTab;
	private int nextId = 1;

	/**
	 * Adds a tab after the others and makes it the current one.
	 */
	public Tab addTab() {
		Tab tab = new Tab(nextId++);
		tabs.add(tab);
		currentTab = tab;
		return tab;
	}

	/**
	 * Removes the tab; when it was the current one, the tab before it (or the first) becomes
	 * current.
	 */
	public void removeTab(Tab tab) {
		int index = tabs.indexOf(tab);
		tabs.remove(tab);
		if (tab == currentTab)
			currentTab = tabs.isEmpty() ? null : tabs.get(Math.max(0, index - 1));
	}

	public List<Tab> getTabs() {
		return tabs;
	}

	public Tab getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(Tab tab) {
		currentTab = tab;
	}

	public int getCurrentTabId() {
		return currentTab == null ? -1 : currentTab.getId();
	}
}
