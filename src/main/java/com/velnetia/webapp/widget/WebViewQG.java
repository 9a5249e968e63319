/*
 * A WebView set up by initializeOptions, which every constructor calls (JavaScript bridge,
 * storage, cache, zoom), that loads pages either from remote URLs or from HTML files in the app's
 * assets. loadQgUrl keeps the previous page in lastPage and lastIsServer, and doMyBack replays it,
 * giving a one-step back history separate from the WebView's own. Window visibility changes pause
 * and resume the view and its timers, and detaching destroys it when it had been hidden or its
 * activity is finishing; setIs_pause and setIs_destroy let callers adjust this.
 */
package com.velnetia.webapp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.common.MyUrlHelper;
import com.velnetia.webapp.common.MyWebChromeClient;
import com.velnetia.webapp.common.MyWebViewClient;
import com.velnetia.webapp.entity.QgPageTag;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.ui.SecondActivity;
import com.velnetia.webapp.util.MainPageUtil;
import com.velnetia.webapp.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewQG extends WebView {

	/**
	 * Set when a GONE event paused the view and cleared on VISIBLE; detaching destroys the view
	 * only if this is set or the activity is finishing.
	 */
	private boolean is_gone = false;
	/**
	 * While true, a GONE event pauses the view; setIs_pause(false) skips exactly one pause, after
	 * which the flag resets to true.
	 */
	private boolean is_pause = true;
	/**
	 * Once true, visibility changes no longer pause or resume the view.
	 */
	private boolean is_destroy = false;
	private boolean is_show_loading = true;
	/**
	 * Previous page and its is_server flag, kept for doMyBack; empty means there is no page to go
	 * back to.
	 */
	private String lastPage = "";
	private int lastIsServer = 0;
	/**
	 * Holds the name or URL as passed to loadQgUrl, not the asset path actually loaded.
	 */
	public String currentPage = "";
	private int currIsServer = 0;
	private BaseActivity mContext;

	/**
	 * Only this constructor installs the app's chrome and view clients; the other two keep the
	 * WebView defaults.
	 */
	public WebViewQG(BaseActivity context) {
		super(context);
		mContext = context;
		this.setWebChromeClient(new MyWebChromeClient(mContext));
		this.setWebViewClient(new MyWebViewClient(mContext));
		initializeOptions();
	}

	public WebViewQG(BaseActivity context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initializeOptions();
	}

	/**
	 * Using this constructor turns off the loading indicator that loadQgUrl would otherwise show.
	 */
	public WebViewQG(BaseActivity context, boolean is_definde) {
		super(context);
		mContext = context;
		this.is_show_loading = false;
		initializeOptions();
	}

	/**
	 * 监听webview的状态变化
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (!is_destroy) {
			// Only GONE and VISIBLE act; INVISIBLE changes nothing.
			if (visibility == View.GONE) {
				if (is_pause) {
					try {
						// onPause is looked up by reflection, so a platform lacking it only lands
						// in the empty catch; pauseTimers then halts JavaScript timers for every
						// WebView in the process, not just this one.
						WebViewQG.class.getMethod("onPause").invoke(this);
					} catch (Exception e) {
					}
					if (this != null) {
						pauseTimers();
						is_gone = true;
					}
				} else {
					is_pause = true;
				}
			}else if(visibility == View.VISIBLE){
				try {
						// Mirror of the GONE branch: resumes the view and the process-wide timers,
						// and re-arms is_pause.
						WebViewQG.class.getMethod("onResume").invoke(this);
					} catch (Exception e) {
					}
					if (this != null) {
			            resumeTimers();
			            is_gone = false;
					}
					is_pause = true;
			}
		}
	}

	/**
	 * 监听webview是否被销毁 然后视情况destroy()：已隐藏，或所在界面正在关闭
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A view detached while still shown in a running activity is kept so it can be attached
		// again; exceptions from destroy are ignored.
		if (is_gone || mContext.isFinishing()) {
			try {
				destroy();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 初始化设置参数
	 */
	@SuppressLint("NewApi")
	public void initializeOptions() {
		
		/**
		 * 实现js与java交互
		 * android端的参数名 javatojs
		 * js端的参数名 window.javatojs
		 */
		this.addJavascriptInterface(mContext, "javatojs");
		
		this.setVerticalScrollBarEnabled(false);
		this.setOverScrollMode(OVER_SCROLL_NEVER);
		this.setBackgroundResource(R.color.qgpage_bg);
		//设置这个是为了下载图片用
		this.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
						// Any download the page starts is handed to whatever app handles
						// ACTION_VIEW for that URL instead of being saved by the view.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(intent);
	
			}
		});

		WebSettings webSettings = this.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// Limit is 1024 * 1024 * 100 = 104,857,600 bytes, that is 100 MB.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 100);
		webSettings.setAllowFileAccess(true);

        try { 
            // The setter is invoked by reflection, only on API 16 and up; any reflection failure
            // is printed and setup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
                Class<?> clazz = webSettings.getClass(); 
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class); 
                if (method != null) { 
                    // 本地页面的脚本不得跨源读取文件
                    method.invoke(webSettings, false); 
                } 
            } 
        } catch (IllegalArgumentException e) { 
            e.printStackTrace(); 
        } catch (NoSuchMethodException e) { 
            e.printStackTrace(); 
        } catch (IllegalAccessException e) { 
            e.printStackTrace(); 
        } catch (InvocationTargetException e) { 
            e.printStackTrace(); 
        }
		
		webSettings.setDatabaseEnabled(true);
		// Database and app-cache files go into private app directories named database and cache,
		// which getDir creates if absent.
		String dbPath = mContext.getDir("database", Context.MODE_PRIVATE)
				.getPath();
		webSettings.setDatabasePath(dbPath);
		webSettings.setAppCacheEnabled(true);
		String appCaceDir = mContext.getDir("cache", Context.MODE_PRIVATE)
				.getPath();
		webSettings.setAppCachePath(appCaceDir);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setBlockNetworkImage(false);
		setZoom(webSettings);
		this.setFocusable(true);
		this.setInitialScale(25);
	}

	/**
	 * 设置webview的放大缩小参数
	 * 
	 * @param webSettings
	 */
	private void setZoom(WebSettings webSettings) {
		// Only low, medium and high densities set a default zoom; any other density keeps the
		// platform default.
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_LOW:
			webSettings.setDefaultZoom(ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			webSettings.setDefaultZoom(ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			webSettings.setDefaultZoom(ZoomDensity.FAR);
			break;
		}
	}

	public void setIs_pause(boolean is_pause) {
		this.is_pause = is_pause;
	}

	public void setIs_destroy(boolean is_destroy) {
		this.is_destroy = is_destroy;
	}

	

	public void loadQgUrl(String url, int is_server, boolean is_build) {
		String loading_url = url;
		if (is_server == 1) {
			if (!MyUrlHelper.isAllowUrl(url)) {
				return;
			}
		} else {
			loading_url = "file:///android_asset/qugou/" + url + ".html";
		}
		// The page being left becomes the back target only when there is one, so after doMyBack
		// clears currentPage the reload does not overwrite lastPage.
		if (!StringUtil.isEmpty(currentPage)) {
			lastPage = currentPage;
			lastIsServer = currIsServer;
		}
		currentPage = url;
		currIsServer = is_server;
		if (is_build) {
			new MainPageUtil().buildHeadAndFooter(mContext, url);
		}
		if (is_show_loading)
			mContext.showPageLoading();
		// The tag keeps the unexpanded url, not the asset path, for code that reads it from the
		// view.
		this.setTag(new QgPageTag(url, null));
		super.loadUrl(loading_url);
	}


	public void doMyBack() {
		// Trace: loading A then B leaves lastPage A and currentPage B; back clears all four fields
		// and reloads A, leaving lastPage empty, so a second back has nothing to replay and, in a
		// SecondActivity, closes the window. Clearing currentPage first keeps loadQgUrl from
		// recording B as the new back target.
		if (!StringUtil.isEmpty(lastPage) && !lastPage.equals(currentPage)) {
			String page = lastPage;
			int is_server = lastIsServer;
			lastPage = "";
			lastIsServer = 0;
			currentPage = "";
			currIsServer = 0;
			this.clearHistory();
			loadQgUrl(page, is_server, true);
		} else if (mContext instanceof SecondActivity) {
			SecondActivity sa = (SecondActivity) mContext;
			sa.closeNowWindows();
		}
	}
	
	
}
