/* Stand-in for the DCloud 5+ runtime's SDK (not served anywhere here). A web app is a set of
 * plain WebView pages; its first page is <base>/www/index.html from the assets, which this class
 * reads itself to report progress and to learn the page's title. */
package io.dcloud.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import io.dcloud.DHInterface.IApp;
import io.dcloud.DHInterface.ICore;
import io.dcloud.DHInterface.IOnCreateSplashView;
import io.dcloud.DHInterface.IWebAppRootView;
import io.dcloud.DHInterface.IWebview;
import io.dcloud.DHInterface.IWebviewStateListener;

/**
 * Keeps one static core, a feature flag and the current app; startWebApp throws unless initSDK and
 * requestAllFeature came first. It builds a WebApp whose FrameLayout holds one Page, then on the
 * main looper reports -1, loads <base>/www/index.html from the assets and reports 1 before closing
 * the splash. While loading, Page reads that asset in 256-byte chunks, reports code 3 with the
 * percentage read, and takes the text between the first title tags as the page title.
 */
public class SDK {
	public enum IntegratedMode {
		WEBAPP, WEBVIEW, RUNTIME
	}

	private static final String ASSETS = "file:///android_asset/";
	private static ICore sCore;
	private static boolean sAllFeatures;
	private static WebApp sCurrentApp;

	public static void initSDK(ICore core) {
		sCore = core;
	}

	public static void requestAllFeature() {
		sAllFeatures = true;
	}

	/**
	 * Makes the app and its first page, then, as a real load would, later: reports the page
	 * ready (-1), the share of the page read (3), the load done (1), and closes the splash.
	 */
	public static IApp startWebApp(Activity activity, String appBasePath, String args,
			final IWebviewStateListener listener, final IOnCreateSplashView splash) {
		if (sCore == null || !sAllFeatures) {
			throw new IllegalStateException("initSDK and requestAllFeature come first");
		}
		final WebApp app = new WebApp(activity);
		sCurrentApp = app;
		if (splash != null) {
			splash.onCreateSplash(activity);
		}
		final Page page = new Page(app, new WebView(activity));
		app.root.addView(page.webView);
		app.pages.add(page);
		final String url = ASSETS + appBasePath.substring(1) + "/www/index.html";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCallBack(-1, page);
				page.load(url, listener);
				listener.onCallBack(1, page);
				if (splash != null) {
					splash.onCloseSplash();
				}
			}
		});
		return app;
	}

	public static ArrayList<IWebview> obtainAllIWebview() {
		return sCurrentApp == null ? new ArrayList<IWebview>() : new ArrayList<IWebview>(sCurrentApp.pages);
	}

	public static IApp obtainCurrentApp() {
		return sCurrentApp;
	}

	public static IWebview obatinFirstPage(IApp app) {
		return ((WebApp) app).pages.get(0);
	}

	/** A running web app: a root view holding its pages, and the listener of its host. */
	public static class WebApp implements IApp, IWebAppRootView {
		final FrameLayout root;
		final ArrayList<Page> pages = new ArrayList<Page>();
		private IAppStatusListener statusListener;

		WebApp(Activity activity) {
			root = new FrameLayout(activity);
		}

		@Override
		public IWebAppRootView obtainWebAppRootView() {
			return this;
		}

		@Override
		public View obtainMainView() {
			return root;
		}

		@Override
		public void setIAppStatusListener(IAppStatusListener listener) {
			statusListener = listener;
		}

		public void pause() {
			if (statusListener != null) {
				statusListener.onPause(this, null);
			}
		}

		public void stop() {
			if (statusListener != null) {
				statusListener.onStop();
			}
		}
	}

	static class Page implements IWebview {
		private final WebApp app;
		final WebView webView;
		private String title = "";
		private String fullUrl;

		Page(WebApp app, WebView webView) {
			this.app = app;
			this.webView = webView;
		}

		@Override
		public IApp obtainApp() {
			return app;
		}

		@Override
		public WebView obtainWebview() {
			return webView;
		}

		@Override
		public String obtainPageTitle() {
			return title;
		}

		@Override
		public String obtainFullUrl() {
			return fullUrl;
		}

		@Override
		public void loadUrl(String url) {
			load(url, null);
		}

		/** Loads the url; an HTML file from the assets is read here too, for its title. */
		void load(String url, IWebviewStateListener progress) {
			webView.loadUrl(url);
			if (url.startsWith("javascript:")) {
				return;
			}
			fullUrl = url;
			if (url.startsWith(ASSETS)) {
				String html = readAsset(url.substring(ASSETS.length()), progress);
				int start = html.indexOf("<title>");
				int end = html.indexOf("</title>");
				if (start >= 0 && end > start) {
					title = html.substring(start + 7, end).trim();
				}
			}
		}

		private String readAsset(String path, IWebviewStateListener progress) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = webView.getContext().getAssets().open(path)) {
				int total = Math.max(in.available(), 1);
				byte[] buf = new byte[256];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					if (progress != null) {
						progress.onCallBack(3, Math.min(100, out.size() * 100 / total));
					}
				}
				return out.toString("UTF-8");
			} catch (IOException e) {
				return "";
			}
		}
	}
}
