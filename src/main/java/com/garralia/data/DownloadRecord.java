/*
 * Plain holder for one download's tag, id, URL, file name, path and status text. Status and
 * progress are the only fields that can change later. DownloadItem.recordDownload creates these
 * records with the status "In Progress".
 */
package com.garralia.data;

public class DownloadRecord {
    private String id;
    private String tag;

	private String fileName;
    private String url;

    private String path;

    private String status;
    /**
     * Package-private and starts at 0. Nothing in this class changes it except setProgress.
     */
    int progress=0;
	public DownloadRecord(String tag, String id, String url, String fileName, String path,String status) {
		this.tag = tag;
        this.id = id;
        this.fileName = fileName;
        this.url = url;
        this.path = path;
        this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}

    public void setStatus(String status)
     {
          this.status = status;
      }

    public void setProgress(int progress)
     {
          this.progress = progress;
      }

	public String getUrl() {
		return url;
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

    public String getStatus()
    {
        return this.status;
    }
    public int getProgress()
    {
        return this.progress;
    }

}
