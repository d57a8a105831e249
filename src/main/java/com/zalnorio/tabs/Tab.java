/*
 * Holds one browser tab's title, preview image path, URL, "current" flag and web view id. It is
 * Serializable so tabs can be written out and restored. It has no logic beyond getters and
 * setters.
 */
package com.zalnorio.tabs;

import java.io.Serializable;

public class Tab implements Serializable{
	private String title;
	private String previewImagePath;
	private String url;
	private boolean isCurrent;
	private int webViewId;
	
	/**
	 * Leaves every field at its default: null strings, false, and a web view id of 0.
	 */
	public Tab(){};
	
	/**
	 * Leaves webViewId at 0 until setWebViewId is called.
	 */
	public Tab(String title, String previewImagePath, String url, boolean isCurrent) {
		super();
		this.title = title;
		this.previewImagePath = previewImagePath;
		this.url = url;
		this.isCurrent = isCurrent;
	}
	
	public Tab(String title, String previewImagePath, String url, boolean isCurrent, int webViewId) {
		super();
		this.title = title;
		this.previewImagePath = previewImagePath;
		this.url = url;
		this.isCurrent = isCurrent;
		this.webViewId = webViewId;
	}

	public String getPreviewImagePath() {
		return previewImagePath;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public int getWebViewId() {
		return webViewId;
	}
	public boolean isCurrent() {
		return isCurrent;
	}
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
	public void setPreviewImagePath(String previewImagePath) {
		this.previewImagePath = previewImagePath;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setWebViewId(int webViewId) {
		this.webViewId = webViewId;
	}
}
