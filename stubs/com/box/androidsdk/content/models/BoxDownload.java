// Stand-in for the Box Android SDK (not served by any registry): what a download wrote.
package com.box.androidsdk.content.models;

public class BoxDownload {
	private final String contentType;
	private final Long contentLength;

	public BoxDownload(String contentType, Long contentLength) {
		this.contentType = contentType;
		this.contentLength = contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public Long getContentLength() {
		return contentLength;
	}
}
