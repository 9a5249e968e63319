/*
 * Runs the app's main screen, a WebView shell whose pages call back into Java through the
 * @JavascriptInterface methods here. onCreate creates the shared Tencent instance once, and
 * loadIndex then reads the launching intent. A push launch forwards its page to SecondActivity.
 * Otherwise redirectTo inflates the layout, wires the header and bottom-menu buttons and adds the
 * home WebView to the ViewFlipper. Bridge calls arrive on the WebView's JavaScript thread, so they
 * post to Handlers or use runOnUiThread before touching views. closePageLoading starts the version
 * check and a background login report, and the back key either runs a page-supplied script or uses
 * a two-press exit warning.
 */
package com.velnetia.webapp.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.common.CheckVersionHandler;
import com.velnetia.webapp.common.MyWebViewHandler;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.common.WeChatShare;
import com.velnetia.webapp.service.AppUpgradeService;
import com.velnetia.webapp.tips.QgTipWarning;
import com.velnetia.webapp.util.MainPageUtil;
import com.velnetia.webapp.util.NetworkUtils;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UtilTools;
import com.velnetia.webapp.util.serverResoure;
import com.velnetia.webapp.widget.WebViewQG;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Static, so one instance serves every MainActivity in the process. onCreate creates it only
     * while it is null, and ready() reads it to decide whether a usable QQ session exists.
     */
    public static Tencent mTencent;
    private static final boolean DEBUG = false;

    private LinearLayout mylayout;
    private Handler updateTitleHandler;

    private ArrayList<String> urlStrList = new ArrayList<String>();
    /**
     * JSON array text set by getIndexHtmlUrl, whose elements each carry a "url" key. When it is
     * present, toBackSet uses it instead of the built-in home URLs.
     */
    private String indexHtmlUrl;
    private boolean is_start = false;
    private boolean is_sleep = false;

    /**
     * Created on the first back press that has no pending script, then kept so that its isShow()
     * state can tell a second press from the first.
     */
    private QgTipWarning exitWarn = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if(mTencent==null){
            // Only reached while the static field is still null, so later activities reuse the
            // existing instance.
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);  //注册你应用的APPID
        }
        startAct();
    }

    /**
     * 启动
     */
    private void startAct() {
        loadIndex();
        // Marks the app as started in the shared AppContext; onDestroy clears the flag again.
        AppContext.is_start = true;
    }

    private void loadIndex() {
        appContext = (AppContext) getApplication();
        Intent intent = getIntent();
        String newUrl = intent.getStringExtra("newUrl");
        // A missing or empty newUrl falls back to home/index. The value is only forwarded on the
        // push path, because redirectTo always loads home/index itself.
        if (newUrl != null && !newUrl.equals("")) {
            is_sleep = false;
        } else {
            newUrl = "home/index";
        }
        String page_param = intent.getStringExtra("param");
        // A non-empty param replaces the inherited pageLocal, which the push branch then passes on
        // to SecondActivity.
        if (page_param != null && !page_param.equals("")) {
            pageLocal = page_param;
        }
        // The handlers are created before either branch so that bridge calls and menu actions
        // always have somewhere to post.
        initMainHandler();
        //是否是推送
        String is_push = intent.getStringExtra("is_push");
        // Any non-empty is_push extra takes this branch: SecondActivity opens with request code
        // 200 and redirectTo never runs, so this activity inflates no layout of its own.
        if (is_push != null && !is_push.equals("")) {
            AppContext.is_start = true;
            int isServer = intent.getIntExtra("isServer", 0);
            intent.getIntExtra("type", 1);
            Intent it = new Intent();
            it.setClass(MainActivity.this, SecondActivity.class);
            it.putExtra("newUrl", newUrl);
            it.putExtra("param", pageLocal);
            it.putExtra("isServer", isServer);
            it.putExtra("is_push", 1);
            startActivityForResult(it, 200);
            AppContext.is_push = true;
        } else {
            redirectTo();
        }
    }

    @Override
    public void redirectTo() {
        // Both header buttons build a {"url": ...} JSON string. The left button clears the current
        // WebView and opens home/me in place through openLocalPage, while the right one opens
        // search/list_goods in a new SecondActivity through openNewActivity.
        setContentView(R.layout.main);

        View v = findViewById(R.id.btn_home_left);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();
                try {
                    // 点击go去me中加载登陆注册页面
                    if (mWebView != null) {
                        mWebView.clearView();
                    }
                    object.put("url", "home/me");
                    openLocalPage(object.toString());
                } catch (JSONException e) {
                }
            }
        });
        v = findViewById(R.id.btn_home_right);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();
                try {
                    object.put("url", "search/list_goods");
                    openNewActivity(object.toString());
                } catch (JSONException e) {
                }
            }
        });
        // 设置底部menu为主页
        MainPageUtil.menu_old = findViewById(R.id.menu_home);
        // Records the home item and its drawable in MainPageUtil's static fields as the current
        // bottom-menu state.
        MainPageUtil.img_id_reset = R.drawable.menu_home_0;
        // 设置底部Menu的提醒信息
        if (AppContext.carts > 0) {
            View carts_view = findViewById(R.id.menu_cart);
            carts_view = carts_view.findViewWithTag("btn_l");
            View carts_numView = carts_view.findViewWithTag("num");
            carts_numView.setVisibility(View.VISIBLE);
        }
        if (AppContext.notices > 0) {
            View notices_view = findViewById(R.id.menu_me);
            notices_view = notices_view.findViewWithTag("btn_l");
            View notices_numView = notices_view.findViewWithTag("num");
            notices_numView.setVisibility(View.VISIBLE);
        }
        // 正在加载默认图片
        qg_page_def = findViewById(R.id.qg_page_loading);
        // 主页展示
        ViewFlipper vf = (ViewFlipper) findViewById(R.id.home_view);
        home_view = vf;
        // The home WebView is tagged with its path, home/index. The to_home_* methods later
        // compare that tag with home/me.
        mWebView = (WebViewQG) addWebView("home/index", 0, false);

        vf.addView(mWebView);

        // Publishes this instance through AppContext so other code can reach the main screen.
        AppContext.mainActivity = this;
    }

    private void initMainHandler() {
        // 返回上一层
        handlerBack = getBackHandler();
        // 新建Webview
        handlerNewWebView = new MyWebViewHandler(this);
        // 刷新当前页面
        refreshHandler = getRefreshHandler();
    }

    @SuppressLint("HandlerLeak")
    private Handler getBackHandler() {
        // Bound to the thread that creates it, which is the UI thread during onCreate, so WebView
        // navigation requested from JavaScript happens there. With no history it does nothing.
        return new Handler() {
            public void handleMessage(Message msg) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        };
    }

    private Handler getRefreshHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                // Any message triggers the reload, whatever its what value.
                mWebView.reload();
            }
        };
    }

    /**
     * 判断是否是激活页面
     *
     * @param url
     * @return
     */
    private boolean toBackSet(String url) {
        boolean flag = false;
        if (!StringUtil.isEmpty(indexHtmlUrl)) {
            try {
                JSONArray jsonArr = new JSONArray(indexHtmlUrl);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                    // get("url") throws JSONException for an element without that key, which ends
                    // the loop and keeps only the entries added before it.
                    urlStrList.add(jsonObj.get("url").toString() + parametersUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            urlStrList.add("http://www.shop.example/app" + parametersUrl);
            urlStrList.add("http://www.shop.example/app/" + parametersUrl);
            urlStrList.add("http://www.shop.example/app/home" + parametersUrl);
            urlStrList.add("http://www.shop.example/app/home/setting" + parametersUrl);
            urlStrList.add("http://www.shop.example/app/home/category" + parametersUrl);
            urlStrList.add("http://www.shop.example/app/home/like" + parametersUrl);
        }
        if (StringUtil.isEmpty(url)) {
            flag = true;
        } else if (urlStrList != null) {
            for (int i = 0; i < urlStrList.size(); i++) {
                if (StringUtil.isSame(url, urlStrList.get(i))) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 刷新当前页面
     */
    @JavascriptInterface
    public void refreshQG() {
        // JavaScript calls this off the UI thread, so the reload is posted to refreshHandler
        // instead of being called directly.
        Message message = new Message();
        refreshHandler.sendMessage(message);
    }

    /**
     * Not exposed to JavaScript; Java callers store the JSON array text that toBackSet later
     * parses.
     */
    public void getIndexHtmlUrl(String url) {
        indexHtmlUrl = url;
    }

    /**
     * 设置返回button操作的url
     *
     * @param url
     */
    @JavascriptInterface
    public void setBackUrlString(String url) {
        backUrl = url;
    }

    /**
     * 获取当前版本号
     */
    @JavascriptInterface
    public String getVersionNow() {
        JSONObject json = new JSONObject();
        try {
            // If the package lookup fails, the JSON string comes back as {} with no keys, so
            // callers must tolerate missing fields. Appending "" turns a null versionName into the
            // text "null".
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName + "";
            json.put("versionName", versionName);
            json.put("channelCode", AppContext.channelCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @JavascriptInterface
    public void getNoticeImgNet(String notice) {
        // Text that doesn't parse becomes 0, the fallback passed to parseInt.
        noticeImgNet = StringUtil.parseInt(notice, 0);
    }

    /**
     * 提示弹出框
     *
     * @param message
     */
    @JavascriptInterface
    public void backNotice(String message) {
        // 取消键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so it doesn't cover the dialog. A focused view is also required,
        // because hiding needs its window token.
        boolean isOpen = imm.isActive();
        if (isOpen && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        dialog(getString(R.string.title), message, null, getString(R.string.ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 返回逻辑 判定是否在主页
                if (mWebView.canGoBack()) {
                    Message msg = new Message();
                    handlerBack.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 更新检测
     */
    @Override
    @JavascriptInterface
    public void closePageLoading() {
        super.closePageLoading();
        // is_check_version is cleared on entry, so this block runs once each time the flag is set.
        // A pending AppContext.obj_version is consumed and sent to CheckVersionHandler with what =
        // 1. Without one, network type 4, which the inline comment treats as Wi-Fi, starts
        // AppUpgradeService instead. Either way, a login report follows.
        if (AppContext.is_check_version && !AppContext.is_check_notify) {
            AppContext.is_check_version = false;
            JSONObject object = AppContext.obj_version;
            AppContext.obj_version = null;
            if (object != null) {
                AppContext.is_check_notify = true;
                CheckVersionHandler handler = new CheckVersionHandler(MainActivity.this);
                Message ms = new Message();
                ms.what = 1;
                ms.obj = object;
                handler.sendMessage(ms);
            } else if (NetworkUtils.getNetWorkType(this) == 4) {//wifi情况下，自发布检测
                StringBuilder sb = new StringBuilder();
                // Builds <server URL 2>/<dev_vn>?dev_vncode=<dev_vncode>; for dev_vn "a.apk" and
                // dev_vncode 5 that gives .../a.apk?dev_vncode=5.
                sb.append(serverResoure.getServerUrl(2)).append("/").append(AppContext.dev_vn)
                        .append("?dev_vncode").append("=").append(AppContext.dev_vncode);
                AppUpgradeService.actionDownloadApk(MainActivity.this, sb.toString());
            }
            // 登录检测
            new Thread(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            }).start();
        }
    }

    private void login() {
        String androidID = UtilTools.getAndroid_Id(this);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Both calls need the phone-state permission. A null result is appended to the query as
        // the text "null".
        String imsi = telephonyManager.getSubscriberId();
        String imei = telephonyManager.getDeviceId();
        // 获取userId
        String uid = AppContext.devuid;
        // 判定用户是否登陆
        if (!uid.equals("") && !uid.equals("0")) {
            StringBuilder params = new StringBuilder();
            params.append(parametersUrl);
            params.append("&uid=").append(uid);
            params.append("&androidID=").append(androidID);
            params.append("&imei=").append(imei);
            params.append("&imsi=").append(imsi);
            params.append("&channelCode=").append(AppContext.channelCode);
            params.append("&").append(getOldVersion());
            // The URL is the fixed login path followed directly by parametersUrl and then the
            // &-joined fields.
            String path = "http://www.shop.example/app/pvuv/login" + params.toString();
            String response = ApiClient.http_get(null, path);
            if (!StringUtil.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Only a JSON response with an id key records login_record_id and calls
                    // setUpdateVersion. An empty response is skipped, and unparsable text is
                    // logged and ignored.
                    if (obj.has("id")) {
                        AppContext.login_record_id = obj.getString("id");
                        // 添加升级用户
                        setUpdateVersion(uid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setIsNewWindowUrl(int isFlag) {
        isNewWindow = isFlag;
    }

    @JavascriptInterface
    public void openNewWindow(String newUrlJson) {
        openNewActivity(newUrlJson);
    }

    /**
     * 分享 到 weixin
     *
     * @param content
     */
    @JavascriptInterface
    public void wxToShare(String content) {
        // Checks for the WeChat package first. If registration fails, a toast with code 501 is
        // shown and nothing is sent.
        if (!UIHelper.isSoftwareInstalled(this, "com.tencent.mm")) {
            showWarningInfo("您尚未安装微信，请先安装", 1);
        } else {
            wechatshare = new WeChatShare(MainActivity.this);
            if (wechatshare.regToWX()) {
                wechatshare.sendReq(content);
            } else {
                UIHelper.ToastMessage(this, "微信分享失败，错误码501", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 分享 到 sms
     *
     * @param messsage
     */
    @JavascriptInterface
    public void smsToShare(String messsage) {
        UIHelper.shareSMSDetail(MainActivity.this, messsage);
    }

    @JavascriptInterface
    public void setBackUrlAndJsFunction(String jscontent) {
        // toKeyEventBack runs the stored script on the next back press and then clears it.
        jsFunction = jscontent;
    }


    @JavascriptInterface
    public void exitApp() {
        closeProgressBar();
        dialog(getString(R.string.title), getString(R.string.exitapp),
                getString(R.string.cancle),
                getString(R.string.ok),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns true, so the system never finishes the activity on its own;
        // toKeyEventBack decides instead.
        boolean returnValue = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                toKeyEventBack();
                break;
            default:
                returnValue = super.onKeyDown(keyCode, event);
                break;
        }
        return returnValue;
    }

    @Override
    public void toKeyEventBack() {
        // A page-supplied script takes priority over exiting and runs once, since the field is
        // cleared after use.
        if (!StringUtil.isEmpty(jsFunction)) {
            mWebView.loadUrl("javascript:" + jsFunction);
            jsFunction = null;
        } else {
            if (exitWarn == null) {
                exitWarn = new QgTipWarning(this, 1);
            }
            // The activity finishes only when the warning is already showing; otherwise this press
            // just shows it.
            if (exitWarn.isShow()) {
                finishActivity();
            } else {
                exitWarn.setWarningInfo(getString(R.string.exitapp), 0);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the switch, every item, including the two handled here, is also passed to the
        // superclass.
        switch (item.getItemId()) {
            // Refresh
            case REFRESH_ITEM:
                showProgressBar();
                is_local = true;
                mWebView.reload();
                break;
            // Exit
            case EXIT_ITEM:
                /* 退出并销毁当前Activity */
                dialog(getString(R.string.title), getString(R.string.exitapp),
                        getString(R.string.cancle),
                        getString(R.string.ok),
                        null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishActivity();
                                return;
                            }
                        });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clears the started flag and calls logout(false) before the superclass teardown.
        AppContext.is_start = false;
        logout(false);
        super.onDestroy();
    }

    /**
     * 装载页面
     *
     * @param newUrlJson
     */
    @Override
    @JavascriptInterface
    public void openNewActivity(String newUrlJson) {
        // Does nothing while AppContext.is_click is set. Missing url, param and is_server default
        // to "", "" and 0, and malformed JSON is logged with nothing opened. For example,
        // {"url":"search/list_goods"} opens SecondActivity with newUrl search/list_goods and
        // isServer 0, using request code 100 where the push launch uses 200.
        if (!AppContext.is_click) {
            mWebView.setIs_pause(false);
            try {
                JSONObject object = new JSONObject(newUrlJson);
                String k_url = "";
                if (object.has("url")) {
                    k_url = object.getString("url");
                }

                String page_param = "";
                if (object.has("param")) {
                    page_param = object.getString("param");
                }

                int isServer = 0;
                if (object.has("is_server")) {
                    isServer = object.getInt("is_server");
                }

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SecondActivity.class);
                intent.putExtra("newUrl", k_url);
                intent.putExtra("param", page_param);
                intent.putExtra("isServer", isServer);
                startActivityForResult(intent, 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开外链地址
     *
     * @param newUrlJson
     */
    @JavascriptInterface
    public void openExternalDetailUrl(String newUrlJson) {
        try {
            JSONObject object = new JSONObject(newUrlJson);
            mWebView.setIs_pause(false);
            // newUrl is required, because getString throws when it is absent and nothing opens;
            // seller is optional. The pause flag has already been cleared by then.
            // ExternalDetailActivity is started without a request code.
            String newUrl = object.getString("newUrl");
            String seller = "";
            if (object.has("seller")) {
                seller = object.getString("seller");
            }

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ExternalDetailActivity.class);
            intent.putExtra("newUrl", newUrl);
            intent.putExtra("seller", seller);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 跳转到home/index 首页
     *
     * @param view
     */
    public void to_home_index(View view) {
        JSONObject object = new JSONObject();
        try {
            // The WebView's tag must be non-null; a NullPointerException from toString is not
            // caught by the JSONException handler. The view is cleared only when leaving home/me.
            if ("home/me".equals(mWebView.getTag().toString())) {
                //如果是登陆和注册页面则销毁
                mWebView.clearView();
            }
            object.put("url", "home/index");
            openLocalPage(object.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * 跳转到home/club
     *
     * @param view
     */
    public void to_home_club(View view) {
        JSONObject object = new JSONObject();
        try {
            if ("home/me".equals(mWebView.getTag().toString())) {
                //如果是登陆和注册页面则销毁
                mWebView.clearView();
            }
            // Same as to_home_index, but opens home/club.
            object.put("url", "home/club");
            openLocalPage(object.toString());
        } catch (JSONException e) {
        }
    }


    public void to_home_qgacts(View view) {
        JSONObject object = new JSONObject();
        try {
            if ("home/me".equals(mWebView.getTag().toString())) {
                //如果是登陆和注册页面则销毁
                mWebView.clearView();
            }
            // Same pattern, but opens home/qgacts.
            object.put("url", "home/qgacts");
            openLocalPage(object.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * 跳转到home/like 喜欢
     *
     * @param view
     */
    public void to_home_like(View view) {
        JSONObject object = new JSONObject();
        try {
            if ("home/me".equals(mWebView.getTag().toString())) {
                //如果是登陆和注册页面则销毁
                mWebView.clearView();
            }
            // Same pattern, but opens home/like.
            object.put("url", "home/like");
            openLocalPage(object.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * 跳转到home/cart 购物车
     *
     * @param view
     */
    public void to_home_cart(View view) {
        JSONObject object = new JSONObject();
        try {
            if ("home/me".equals(mWebView.getTag().toString())) {
                //如果是登陆和注册页面则销毁
                mWebView.clearView();
            }
            // Same pattern, but opens home/cart.
            object.put("url", "home/cart");
            openLocalPage(object.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * 跳转到home/me 我
     *
     * @param view
     */
    public void to_home_me(View view) {
        JSONObject object = new JSONObject();
        try {
            // The reverse of the other menu handlers: it clears the view whenever the current page
            // is not already home/me.
            if (!"home/me".equals(mWebView.getTag().toString())) {
                mWebView.clearView();
            }
            object.put("url", "home/me");
            openLocalPage(object.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * 刷新购物车nums标签
     */
    @JavascriptInterface
    public void refreshCartNums() {
        // 页面经javatojs调用时不在UI线程
        runOnUiThread(new Runnable() {
            // Every exception is swallowed. For example, after a push launch redirectTo never
            // inflated the menu, so findViewById returns null and the lookup chain throws.
            public void run() {
                try {
                    View carts_view = findViewById(R.id.menu_cart);
                    carts_view = carts_view.findViewWithTag("btn_l");
                    View carts_numView = carts_view.findViewWithTag("num");
                    if (AppContext.carts > 0) {
                        carts_numView.setVisibility(View.VISIBLE);
                    } else {
                        carts_numView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 刷新轨迹nums标签
     */
    @JavascriptInterface
    public void refreshNoticeNums() {
        // 页面经javatojs调用时不在UI线程
        runOnUiThread(new Runnable() {
            // Same as refreshCartNums, but driven by AppContext.notices and the me item.
            public void run() {
                try {
                    View notices_view = findViewById(R.id.menu_me);
                    notices_view = notices_view.findViewWithTag("btn_l");
                    View notices_numView = notices_view.findViewWithTag("num");
                    if (AppContext.notices > 0) {
                        notices_numView.setVisibility(View.VISIBLE);
                    } else {
                        notices_numView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    public static boolean ready() {
        boolean ready = false;
        // True only with an existing instance, a valid session and a non-null open id. The &&
        // order keeps a null instance from being called.
        if (mTencent != null
                && mTencent.isSessionValid()
                && mTencent.getQQToken().getOpenId() != null) {
            ready = true;
        }
        return ready;
    }
}
