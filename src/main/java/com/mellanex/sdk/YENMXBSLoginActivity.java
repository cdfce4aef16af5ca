/*
 * Runs the SDK login flow: on creation it posts saved credentials and device details to the login
 * endpoint, then either finishes at once with a login bean or loads the server's returnUrl into a
 * full-screen WebView. The page finishes login through the JavaScript bridge, either directly with
 * a login JSON or after a Facebook login whose token is handed back to the page. Every path ends
 * in notifySuccess or notifyError, which report to the SDK login callback and finish the activity.
 * Touches, key presses, page lifecycle and loaded URLs are reported as events along the way.
 */
package com.mellanex.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YENMXBSLoginActivity extends YENMXBSBaseActivity {

    /**
     * Holds the returnUrl from the login response, which is the page the WebView loads;
     * saveLoginInfo clears it once credentials are stored.
     */
    private String mUrl;
    private boolean mNeedLogin;
    public WebView mWebView;
    public static final String LOGIN_INFO = "LoginInfo";
    /**
     * Only ever dismissed and dropped, in onChromeResult and onDestroy, each time only if it is
     * currently showing.
     */
    private AlertDialog mLoginTip;

    /**
     * Created afresh by each chhCallFb call; stays null until then, which is why onActivityResult
     * checks it before forwarding.
     */
    private CallbackManager mCallbackManager; //fb返回值
    /**
     * No layout is set here, so the activity shows only the dialog from login() until setWebView
     * puts the WebView in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        login();
    }

    /**
     * Reads the credentials saved by an earlier saveLoginInfo and posts them asynchronously; the
     * response is parsed on the UI thread and leads to notifySuccess, notifyError or
     * chromeBrowserLoad.
     */
    private void login() {
        showDialog();
        SharedPreferences sp = getSharedPreferences(LOGIN_INFO, MODE_PRIVATE);
        OkHttpClient okHttpClient = new OkHttpClient();
        String uid = sp.getString("uid", "");
        String token = sp.getString("token", "");
        String time = sp.getString("time", "");
        FormBody requestBody = new FormBody.Builder()
                .add("uid", uid)
                .add("token", token)
                .add("gc", YENMXBSHost.GC)
                .add("scd", YENMXBSHost.GC + "ANDROID")
                .add("time", time)
                .add("pck", getPackageName())
                .add("os",
                        "android")

                .add("cdn", YENMXBSHost.CDN.replace("https://", "").replace("/", ""))
                .add("lang", YENMXBSHost.LANG)
                .add("onid", getAndroidID(this))
                .add("version", "v1.2")
                .add("googleAdid", (TextUtils.isEmpty(YENMXBSAdBean.getGoogleAdId())) ? "" : YENMXBSAdBean.getGoogleAdId())
                .add("adid", (TextUtils.isEmpty(YENMXBSAdBean.getAdid())) ? "" : YENMXBSAdBean.getAdid())
                .build();
        Request request = new Request.Builder()
                .url(YENMXBSHost.YF_LOGIN)
                .post(requestBody)
                .build();
        printRequestBodyParameters(YENMXBSHost.YF_LOGIN, requestBody);
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, not the UI
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread, because network reads are not
                // allowed on the UI thread; it can be read only once.
                String result = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // Closes the progress dialog before parsing, so it is gone whichever branch
                      // follows.
                      disDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only code "1000" counts as success: with returnUrl the user
                            // continues in the WebView, without it the response itself carries the
                            // credentials; any other code reports the server's msg.
                            if ("1000".equals(jsonObject.getString("code"))) {
                                if (jsonObject.has("returnUrl")) {
                                    mUrl = jsonObject.getString("returnUrl");
                                    mNeedLogin = mUrl != null;
                                    // Avoids building a WebView in an activity that is already
                                    // finishing, and ends the flow as an error instead.
                                    if (!isFinishing()) {
                                        // This already runs on the UI thread, so runOnUiThread
                                        // executes the load immediately rather than posting it.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                chromeBrowserLoad(mUrl);
                                            }
                                        });
                                    } else {
                                        notifyError("");
                                    }
                                } else {
                                    //login
                                    notifySuccess(saveLoginInfo(result));
                                }
                            } else {
                                notifyError(jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            notifyError(e.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * Protected so a subclass can choose how the URL is shown; here it only builds the WebView.
     */
    protected void chromeBrowserLoad(final String url) {setWebView(url);
    }

    /**
     * Callable from any thread: the toast, the error callback and finish() are all posted to the
     * UI thread, so an OkHttp onFailure can call it directly. An empty msg still shows an empty
     * toast.
     */
    private void notifyError(String msg) {
        YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "httpError");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(YENMXBSLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                disDialog();
                YENMXBSSDK.getInstance().getYFSDKLoginCallBack().onLoginError();
                finish();
            }
        });
    }

    /**
     * A null bean means saveLoginInfo could not parse the data, so it is turned into the error
     * path instead of a success callback.
     */
    private void notifySuccess(YENMXBSLoginBean bean) {
        if(bean==null){
            notifyError("");
            return;
        }
        // The Adjust login event is tracked before the SDK callback and finish().
        Adjust.trackEvent(new AdjustEvent(YENMXBSHost.ADJUST_LOGIN_KEY));

        YENMXBSSDK.getInstance().getYFSDKLoginCallBack().onLoginSuccess(bean);
        finish();
    }
    /**
     * Facebook's login screen returns its result here; forwarding it to the CallbackManager is
     * what makes the callback registered in chhCallFb fire.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only closes the login tip if it is showing; the result string is not used.
     */
    @Override
    protected void onChromeResult(String result) {
        if (mLoginTip != null) {
            if (mLoginTip.isShowing()) {
                mLoginTip.dismiss();
                mLoginTip = null;
            }
        }
    }

    /**
     * Expects a JSON with a "cci" object, whose uid, token and time are saved for the next login()
     * request, and a "ggi" object, whose uid, t, scd and ck form the returned bean. A missing key
     * gives null; if only a ggi key is missing, the cci values have already been saved.
     */
    private YENMXBSLoginBean saveLoginInfo(String result) {
        SharedPreferences sp = getSharedPreferences(LOGIN_INFO, MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject ggiInfoObject = jsonObject.getJSONObject("ggi");
            JSONObject cciInfoObject = jsonObject.getJSONObject("cci");
            String uid = cciInfoObject.getString("uid");
            String token = cciInfoObject.getString("token");
            String time = cciInfoObject.getString("time");
            edit.putString("uid", uid);
            edit.putString("token", token);
            edit.putString("time", time);
            edit.apply();
            mUrl = null;
            return new YENMXBSLoginBean(ggiInfoObject.getString("uid"), ggiInfoObject.getString("t"), ggiInfoObject.getString("scd"), ggiInfoObject.getString("ck"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Left empty so the back key cannot close the activity during login; onKeyDown still logs the
     * press.
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * Dismisses a still-showing tip so the dialog's window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoginTip != null) {
            if (mLoginTip.isShowing()) {
                mLoginTip.dismiss();
                mLoginTip = null;
            }
        }
    }

    /**
     * Replaces the content view with a full-screen WebView, configures it, attaches the
     * event-logging client and touch listener, then loads the URL.
     */
    private void setWebView(String url) {
        WebView.setWebContentsDebuggingEnabled(true);
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Makes eventLog, chhCallRole and chhCallFb callable from the page's JavaScript as
        // WebAndroidBridge.
        mWebView.addJavascriptInterface(new WebAndroidBridge(), "WebAndroidBridge");
        final WebSettings webSetting = mWebView.getSettings();
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setSupportZoom(true); // 支持缩放
        webSetting.setBuiltInZoomControls(true); // 启用内置的缩放装置
        webSetting.setDisplayZoomControls(false); // 禁用放大缩小按钮
        mWebView.getSettings().setAllowFileAccess(false);
        webSetting.setDomStorageEnabled(true);// 开启DOM存储
        webSetting.setGeolocationEnabled(true);// 开启定位
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
        webSetting.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //MediaPlayer创建和控制不需要用户手势
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // 5.0以上开启混合模式加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // 是否可以多窗口
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // This later call overrides setSupportMultipleWindows(false) above, so multiple windows
        // end up enabled.
        mWebView.getSettings().setSupportMultipleWindows(true);
        // 允许缩放
        mWebView.getSettings().setBuiltInZoomControls(true);
        //https加载Http资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        // Each override calls super first, so WebView's default handling stays and the client only
        // adds lifecycle events.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_VIEW_LIFECYCLE, "webview_end");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_VIEW_LIFECYCLE, "webview_onReceivedError");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // URL_SAFE alone keeps padding and line wrapping, so a long URL's event value
                // contains newline characters.
                String data = Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE);
                YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_VIEW_LIFECYCLE, data);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_VIEW_LIFECYCLE, "webview_onReceivedHttpError");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_VIEW_LIFECYCLE, "webview_onReceivedSslError");
            }

        });
        // Returning false leaves the touch unconsumed, so the WebView still scrolls and clicks as
        // normal.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first contact of a gesture is logged; x and y are relative to the
                // WebView while the size is that of the default display.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
// 获取坐标
                    float x = event.getX();
                    float y = event.getY();
// 获取屏幕尺寸
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("screenWidth", screenWidth);
                        jo.put("screenHeight", screenHeight);
                        jo.put("x", x);
                        jo.put("y", y);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    // Logged under the web event key, whereas the activity's own touch handler
                    // uses the app action key.
                    YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_EVENT, jo.toString());

                }
                return false;
            }
        });

        mWebView.loadUrl(url);
        YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_VIEW_LIFECYCLE, "webview_load");
    }

    /**
     * Back presses are logged here because onBackPressed ignores them; super still runs the normal
     * key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "device_back");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives only touches that no view consumed, so once the WebView fills the screen this
     * rarely fires.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
// 获取坐标
            float x = event.getX();
            float y = event.getY();
// 获取屏幕尺寸
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            JSONObject jo = new JSONObject();
            try {
                jo.put("screenWidth", screenWidth);
                jo.put("screenHeight", screenHeight);
                jo.put("x", x);
                jo.put("y", y);
            }catch (JSONException e){
                e.printStackTrace();
            }
            // Same payload as the WebView listener, but logged under the app action key.
            YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, jo.toString());

        }
        return super.onTouchEvent(event);
    }



    /**
     * Its methods are called by the page on a WebView background thread, not the UI thread.
     */
    private class WebAndroidBridge {
        @android.webkit.JavascriptInterface
        public void eventLog(String data) {
            // Passes the page's string on to the event log unchanged.
            YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_WEB_EVENT, data);
        }
        @android.webkit.JavascriptInterface
        public void chhCallRole(String data) {
            // The page calls this on the WebView's bridge thread, so the login is finished on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // data must have the same ggi/cci shape as the server login response, because
                    // the same parser handles it.
                    YENMXBSLoginBean loginBean = saveLoginInfo(data);
                    notifySuccess(loginBean);
                }
            });

        }
        @android.webkit.JavascriptInterface
        public void chhCallFb() {
            YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "facebook_login_request");
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // An existing, unexpired session is logged out so the user always goes through a fresh
            // Facebook login.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (isLoggedIn) {
                LoginManager.getInstance().logOut();
            }
            // A new CallbackManager replaces any earlier one, and onActivityResult forwards to
            // whichever was created last.
            mCallbackManager = CallbackManager.Factory.create();
            /*
             * 创建登录管理器LoginManager，并注册回调
             */
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "facebook_login_onSuccess");
                    /*
                     * 这里的loginResult就是从Facebook返回的数据，这里调用成功的时候的回调
                     */
                    final AccessToken accessToken = loginResult.getAccessToken();
                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // Uses the response's JSON rather than the object parameter; when it
                            // is null, as on a failed request, nothing is passed back to the page.
                            JSONObject jsonObject = response.getJSONObject();
                            if (jsonObject != null) {
                                YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "facebook_token_onCompleted");
                                String name = jsonObject.optString("name", null);
                                // 参数作为JS字符串字面量转义传入
                                mWebView.loadUrl("javascript:FacebookForAndroid(" + JSONObject.quote(accessToken.getToken()) + "," + JSONObject.quote(TextUtils.isEmpty(name) ? accessToken.getUserId() : name) + ")");

                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    // Limits the profile request to id and name; only name is read, with the user
                    // id used when name is empty.
                    parameters.putString("fields", "id,name");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancel is only logged; the page gets no call and the activity stays open.
                    YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "facebook_login_onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    // Like cancel, an error is only logged and the page is not told.
                    YENMXBSBaseEvent.getInstance().addEvent(YENMXBSHost.ADJUST_APP_ACTION, "facebook_login_onError");
                }
            });
            // Opens the Facebook login screen; its result comes back through onActivityResult to
            // the callback registered above.
            LoginManager.getInstance().logInWithReadPermissions(YENMXBSLoginActivity.this, Arrays.asList("public_profile", "email"));
        }

    }

}
