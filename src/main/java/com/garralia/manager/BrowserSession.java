/*
 * One holder for the whole process that shares the browser controller, activity, menu and the list
 * of DownloadItem requests. The holder class creates the instance the first time getInstance runs.
 * Downloads are found by the id that recordDownload stored on each item.
 */
package com.garralia.manager;

import com.garralia.addon.BrowserMenu;
import com.garralia.data.DownloadItem;
import com.garralia.ui.activities.CBrowserActivity;
import com.garralia.ui.controller.BrowserController;

import java.util.ArrayList;
import java.util.List;

public class BrowserSession {
	
	
    private BrowserController controller;
    private CBrowserActivity activity;
    
    private BrowserMenu browserMenu;
    
    /**
     * getDownloads returns this list itself, so callers add to it directly.
     */
    private List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    
    /**
     * Linear scan that returns the first item whose stored id matches, or null if none matches.
     */
    public DownloadItem findDownload(long downloadId) {
    	for(DownloadItem item:downloads) {
    		if(item.getDownloadId() == downloadId)
    			return item;
    	}
    	
    	return null;
    }
    
    /**
     * The JVM initializes this nested class, and with it the single instance, the first time
     * getInstance reads it. Class initialization runs at most once, even across threads.
     */
    private static final class SingletonHolder {
   	  private static final BrowserSession instance = new BrowserSession();
    }
    
    private BrowserSession() { }
    
    public static BrowserSession getInstance() {
   	  return SingletonHolder.instance;
    }
    
    /**
     * Until this runs, getController, getActivity and getBrowserMenu return null; calling it
     * again replaces the menu.
     */
    public void initialize(BrowserController controller, CBrowserActivity activity) {
    	this.controller = controller;
    	this.activity = activity;
    	
    	browserMenu = new BrowserMenu(this.activity, this.controller);    	
    }
    
    public BrowserController getController() {
    	return controller;
    }
    
    public CBrowserActivity getActivity() {
    	return activity;
    }
    
    public List<DownloadItem> getDownloads() {
    	return this.downloads;
    }
    
    public BrowserMenu getBrowserMenu() {
    	return browserMenu;
    }
}
