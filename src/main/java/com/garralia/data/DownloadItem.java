/*
 * DownloadManager request that takes its file name from the last segment of the URL and targets
 * that name under StoragePaths.downloadPath. recordDownload stores the id the download gets and
 * adds an "In Progress" row to the download database. setFileName changes the title and the
 * destination together.
 */
package com.garralia.data;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.belnorex.privacyvault.StoragePaths;

import java.io.File;

public class DownloadItem extends DownloadManager.Request{
	
	private String url;
	private String fileName;
	
	private Boolean visibleInUi;
	private long downloadId;
	
	public DownloadItem(String downloadUrl, String title) {
		super(Uri.parse(downloadUrl));
		
		this.url = downloadUrl;
		
		this.fileName = this.url.substring(downloadUrl.lastIndexOf("/")+1);
		
		this.setTitle(fileName);
		this.setDescription(this.url);
		
		// A name with no dot becomes the current milliseconds plus ".jpg" and gets a JPEG MIME
		// type. The title keeps the original segment, because it was set before this check.
		if(!fileName.contains(".")){
			fileName = System.currentTimeMillis() + ".jpg";
			
			this.setMimeType("image/jpeg");
		}
		
		// A name that contains jpg but does not end with it, such as "img.jpg?w=200", becomes a
		// timestamp ending in "_jpg". That new name contains no "jpeg", so the next check leaves
		// it as it is.
		if(fileName.toLowerCase().contains("jpg") && !fileName.toLowerCase().endsWith("jpg")){
			fileName = System.currentTimeMillis() + "_jpg";
			
			this.setMimeType("image/jpeg");
		}
		
		if(fileName.toLowerCase().contains("jpeg") && !fileName.toLowerCase().endsWith("jpeg")){
			fileName = System.currentTimeMillis() + "_jpg";
			
			this.setMimeType("image/jpeg");
		}
		
		Uri destination = Uri.withAppendedPath(Uri.fromFile(new File(StoragePaths.downloadPath)), fileName);
		this.setDestinationUri(destination);
	}
	
	public long getDownloadId() {
		return downloadId;
	}
	
	/**
	 * The stored id is what getDownloadId returns and what BrowserSession.findDownload matches on.
	 * The database record gets an empty tag, the id as text, and the absolute target path.
	 */
	public void recordDownload(long downloadId, Context context){
		this.downloadId = downloadId;
		
		com.garralia.database.DownloadDatabase.getInstance(context).addDownload(new DownloadRecord("", this.downloadId+"", 
				this.url, this.fileName, new File(StoragePaths.downloadPath, this.fileName).getAbsolutePath(), "In Progress"));
	}
	
	public void setVisibleInUi(Boolean visibleInUi) {
		this.visibleInUi = visibleInUi;
		this.setVisibleInDownloadsUi(!this.visibleInUi);
	}
	
	/**
	 * Only the title and the destination are derived again. The description and any MIME type set
	 * in the constructor stay unchanged.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
		
		this.setTitle(fileName);
		
		Uri destination = Uri.withAppendedPath(Uri.fromFile(new File(StoragePaths.downloadPath)), fileName);
		this.setDestinationUri(destination);
	}
	
	public Boolean getVisibleInUi() {
		return visibleInUi;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getUrl() {
		return url;
	}
}
