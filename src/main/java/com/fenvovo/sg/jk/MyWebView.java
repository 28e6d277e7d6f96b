/*
 * Configures a web view for the app: no caching, JavaScript and DOM storage on, scroll bars
 * hidden, downloads passed to MyWebViewDownLoadListener with the given context, and navigation and
 * load errors sent through MyWebClient, which falls back to a local error page.
 */
package com.fenvovo.sg.jk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MyWebView extends WebView {
 @SuppressLint("SetJavaScriptEnabled")
public MyWebView(Context context) {
  super( context );  
 WebSettings websit=getSettings(); 
 MyWebViewDownLoadListener md =new MyWebViewDownLoadListener();
 md.setc(context);    //设置要传递的界面
 this.setDownloadListener(md);
 //缓存模式  
 websit.setCacheMode(WebSettings.LOAD_NO_CACHE);  
 //支持Javascript
 websit.setJavaScriptEnabled(true);
 //优先加载可视部分
 websit.setRenderPriority(WebSettings.RenderPriority.HIGH);
 //图片自动加载
 websit.setLoadsImagesAutomatically(true);
 //不显示滚动条  
 this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);  
 this.setHorizontalScrollBarEnabled(false);  
 this.setVerticalScrollBarEnabled(false);  
 // The same context goes to the client so it can query connectivity.
 this.setWebViewClient(new MyWebClient(context)); 
 //设置没有声音
 this.setSoundEffectsEnabled(false);  
 //允许弹出窗口
 websit.setJavaScriptCanOpenWindowsAutomatically(true);
 websit.setSaveFormData(false);
 websit.setDomStorageEnabled(true);
 websit.setAppCacheEnabled(true);
 }
 
}
