/*
 * Small helpers over the web app SDK: one sends a URL to every open page whose title matches a
 * fixed string, and the other reads the full URL of the current app's first page.
 */
package com.fenvovo.sg.jk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import io.dcloud.DHInterface.IApp;
import io.dcloud.DHInterface.IWebview;
import io.dcloud.sdk.SDK;

import java.util.ArrayList;

public class MySdk {

    //---------------------------------------------------------------------------以下为调用SDK

    public static void loadUrl(String url,Context ac){

        ArrayList<IWebview> iWebview=SDK.obtainAllIWebview();
        for (IWebview i:iWebview) {
           // The title must match exactly, and pages with any other title are only logged; if
           // several pages share the title, each one loads the URL.
           if(i.obtainPageTitle().equals("血压测量")){
                Log.e("url",url);
                i.loadUrl(url);
           }else{
                Log.e("tiel",i.obtainPageTitle() );
           }
        }
    }

    private static ViewGroup getRootView(Activity context)
    {
        return ((ViewGroup)context.findViewById(android.R.id.content));

    }

 //获取第一页的地址
    public static String obtainFullUrl(){
        IApp iapp=SDK.obtainCurrentApp();
       IWebview iWebview= SDK.obatinFirstPage(iapp);
       return iWebview.obtainFullUrl();
    }


}
