/*
 * Drives the web app engine's start-up for MyActivity. The engine first calls onCoreReady, which
 * initializes the SDK, then onCoreInitEnd, which starts the app from its base path and shows a
 * progress dialog. The state callback adds the app's main view hidden, updates the dialog with
 * progress, and at the end dismisses it, shows the view and opens any URL passed in the launch
 * intent. The splash callbacks add and remove a plain view on the same rootView, and the status
 * listener removes the main view on stop and turns Bluetooth off on pause.
 */
package com.fenvovo.sg.jk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.DHInterface.IApp;
import io.dcloud.DHInterface.ICore;
import io.dcloud.DHInterface.IOnCreateSplashView;
import io.dcloud.DHInterface.IWebview;
import io.dcloud.DHInterface.IWebviewStateListener;
import io.dcloud.RInformation;
import io.dcloud.sdk.SDK;

/**
 * App模式实现类
 */
class WebappMode implements ICore.ICoreStatusListener ,IOnCreateSplashView{
    View splashView = null;
    IApp app = null;
    ProgressDialog pd = null;
    ViewGroup rootView;
    Bt bt;
    Activity activity;
    public WebappMode(Activity activity, ViewGroup rootView) {
        this.activity = activity;
        this.rootView = rootView;
        this.bt = new Bt(activity);
    }
    @Override
    public void onCoreInitEnd(ICore coreHandler) {
        String appBasePath = "/apps/HelloH5";
        // The dialog starts at "0/100", the same format the progress callback writes, so a
        // progress value of 42 shows "42/100".
        pd = ProgressDialog.show(activity, null, "0/100");
        //启动engine
        app = SDK.startWebApp(activity, appBasePath, null, new IWebviewStateListener() {
            @Override
            public Object onCallBack(int pType, Object pArgs) {
                switch (pType) {
                case -1: // webview准备就绪
                    View view = ((IWebview)pArgs).obtainApp().obtainWebAppRootView().obtainMainView();
                    view.setVisibility(View.INVISIBLE);
                    // Index 0 puts the main view beneath any views already in rootView, such as
                    // the splash view, and it stays invisible until loading completes.
                    rootView.addView(view, 0);
                    ((MyActivity) activity).mWebView = ((IWebview)pArgs).obtainWebview();
                    break;
                case 3: // app初始化更新进度
                    if (pd != null) {
                        pd.setMessage(pArgs + "/100");
                    }
                    break;
                case 1: // app初始化加载完成
                    if (pd != null) {
                        pd.dismiss();
                        // Clearing pd keeps any later progress callback from touching the
                        // dismissed dialog.
                        pd = null;
                    }
                    app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
                    // A notification opens the app with the page to show.
                    String url = activity.getIntent().getStringExtra("url");
                    if (url != null) {
                        MySdk.loadUrl(url, activity);
                    }

                    break;
                default:
                    break;
                }
                return null;
            }}, this);
        app.setIAppStatusListener(new IApp.IAppStatusListener() {//应用状态监听

            @Override
            public void onStart() {
            }
            @Override
            public boolean onStop() {

                rootView.removeView(app.obtainWebAppRootView().obtainMainView());
                return true;
            }

            @Override
            public void onPause(IApp oldApp, IApp newApp) {
                Log.e("wonPause","onPause");
                BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                // The adapter is disabled and bt.stopService is called only when Bluetooth is on;
                // if it is already off, nothing happens.
                if(mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                    bt.stopService();        // 关闭服务
                }


            }
        });

    }

    @Override
    public void onCoreReady(ICore coreHandler) {

        SDK.initSDK(coreHandler);
        SDK.requestAllFeature();
    }

    @Override
    public boolean onCoreStop() {
        return false;
    }
    @Override
    public Object onCreateSplash(Context pContextWrapper) {
        splashView = new FrameLayout(activity);
        // The splash is added on top of rootView and removed again in onCloseSplash.
        splashView.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
        rootView.addView(splashView);
        return null;
    }

    @Override
    public void onCloseSplash()
    {
        rootView.removeView(splashView);
    }
}
