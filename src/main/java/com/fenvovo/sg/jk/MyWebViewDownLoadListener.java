package com.fenvovo.sg.jk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download on to the system: its URL is opened with ACTION_VIEW from the context set.
 */
public class MyWebViewDownLoadListener implements DownloadListener {
	private Context context;

	public void setc(Context context) {
		this.context = context;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
