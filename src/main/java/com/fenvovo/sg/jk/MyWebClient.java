/*
 * Keeps page navigation inside the web view and shows a bundled error page when there is no usable
 * network or a load fails.
 */
package com.fenvovo.sg.jk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebClient extends WebViewClient{

    private Context ct ;
    MyWebClient(Context contxt){
        setCt(contxt);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        Log.e("loadurl_err",failingUrl);
        // The error page replaces the failed page before the default handling runs.
        view.loadUrl("file:///android_asset/error.html");
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    private void setCt(Context contxt){
        this.ct=contxt;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        final ConnectivityManager cwjManager = (ConnectivityManager) ct
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below treats
        // that the same as an unavailable network.
        final NetworkInfo info = cwjManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            view.loadUrl(url);
        } else {
            view.loadUrl("file:///android_asset/error.html");   //加载本地html错误页
        }

        // The page was loaded here, so the web view loads nothing more.
        return true;
    }


}
