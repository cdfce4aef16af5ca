/*
 * A base activity that shows a centered loading spinner and picks up results returned through a
 * deep-link intent. On create, and on each new intent, it reads the data query parameter of the
 * intent URI and passes any non-empty value to onChromeResult, which subclasses override. When the
 * launch intent carries such a value, the spinner layout is never built. mProgressBar then stays
 * null, so showDialog and disDialog do nothing. It also offers toast, ANDROID_ID and request-body
 * helpers.
 */
package com.mellanex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.RequestBody;

import okio.Buffer;

public class YENMXBSBaseActivity extends AppCompatActivity {
    /***
     * 通用ProgressBar
     */
    public ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = getChromeResult(getIntent());
        // TextUtils.isEmpty treats a missing URI or parameter (null) and an empty parameter alike
        // as no result.
        if (!TextUtils.isEmpty(result)) {
            onChromeResult(result);
        } else {
            initPb();
        }
    }


    private void initPb() {
        //50dp转换为像素,居中显示
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        // 50dp is converted to pixels and truncated by the cast; at density 3.0 this gives 150px.
        final int progressBarWidthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        final int progressBarHeightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = progressBarWidthInPx;
        layoutParams.height = progressBarHeightInPx;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(mProgressBar, layoutParams);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The relative layout fills the window, so CENTER_IN_PARENT centers the spinner on the
        // screen.
        setContentView(relativeLayout, contentParams);
    }

    /***
     * 显示加载进度条
     */
    void showDialog() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /***
     * 隐藏加载进度条
     */
    void disDialog() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String result = getChromeResult(intent);
        // Unlike onCreate, this builds no layout, since the activity already has content.
        if (!TextUtils.isEmpty(result)) {
            onChromeResult(result);
        }
    }

    private String getChromeResult(Intent intent) {
        Uri uri;

        // Returns null when there is no intent or it has no data URI; the assignment inside the
        // condition keeps the URI for the next line.
        if (intent == null || (uri = intent.getData()) == null) {
            return null;
        }
        return uri.getQueryParameter("data");
    }

    protected void onChromeResult(String result) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /***
     * toast信息
     */
    public void showTs(final Activity activity, final String message) {
        // Skips activities that are null or finishing; the toast is posted to the UI thread, so
        // background callers work too.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 获取ANDROID_ID
     *
     * @return ANDROID_ID
     */
    protected String getAndroidID(Context ct) {
        return Settings.Secure.getString(ct.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 读取请求体内容
     */
    protected void printRequestBodyParameters(String requestBodyName, RequestBody requestBody) {
        try {
            // The body is serialized into an in-memory okio buffer and decoded as UTF-8; any
            // exception from writeTo or decoding is printed and swallowed.
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            buffer.readUtf8();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
