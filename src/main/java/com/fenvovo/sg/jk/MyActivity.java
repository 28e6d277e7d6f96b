/*
 * Starts the push SDK, records its client ID and listens for its broadcasts so that payload
 * messages are handed to the hosted web page, then hands the activity's layout to the web app
 * engine through WebappMode. The static clientid holds the latest ID and is replaced when a
 * broadcast delivers a new one. mWebView is filled in by WebappMode once the engine's web view is
 * ready, and the receiver needs it to deliver payloads.
 */
package com.fenvovo.sg.jk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.igexin.sdk.PushManager;

import org.json.JSONObject;

import io.dcloud.EntryProxy;
import io.dcloud.PandoraEntry;
import io.dcloud.sdk.SDK;

public class MyActivity extends PandoraEntry {

    WebView mWebView;
    public static String  code=null;
    public static int open=0;
    public static String Taburl="http://portal.example" ;
    public static int tuichu=0;
    public static String clientid=null;
    private PushDemoReceiver pr;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PushManager.getInstance().initialize(this.getApplicationContext());
        clientid=PushManager.getInstance().getClientid(getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.igexin.sdk.action.YOUR_GETUI_APP_ID");
        pr=new PushDemoReceiver ();
        // The receiver registered here is unregistered in onDestroy, and both calls use the same
        // pr instance.
        registerReceiver(pr, filter);
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        setContentView(rootView);
        // WebappMode gets this activity and the empty root layout, and adds the splash view and
        // the web app's main view into rootView as the engine reports progress.
        EntryProxy.init(this, new WebappMode(this, rootView)).onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBAPP, null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pr);
        super.onDestroy();
    }



    public class PushDemoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

            switch (bundle.getInt("action")) {
                case 10001:
                    // 获取透传（payload）数据
                    byte[] payload = bundle.getByteArray("payload");

                    if (payload != null) {
                        // The bytes are decoded with the platform default charset, and quote then
                        // wraps and escapes the text, so a"b reaches the script as the literal
                        // "a\"b".
                        String data = new String(payload);
                        // 以转义后的字符串传给页面脚本
                        mWebView.loadUrl("javascript:Receiver(" + JSONObject.quote(data) + ");"); //解析传输过来的消息
                        Log.d("GetuiSdkDemo", "Got Payload:" + data);
                    }
                    break;
                case 10002:
                    // 获取ClientID(CID)
                    String cid = bundle.getString("clientid");
                    clientid=cid;
                    Log.d("GetuiSdkDemo", "Got ClientID:" + cid);
                    break;
                default:
                    break;
            }
        }
    }
}
