/*
 * Asks the init endpoint whether the SDK may start for this game code and package, then reports a
 * boolean through the init callback. The request is sent asynchronously, and on every outcome the
 * result is posted to the activity's UI thread. The result is true only for code "1000" together
 * with tag "1".
 */
package com.mellanex.sdk;

import android.app.Activity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class YENMXBSVersion {

    void init(final Activity activity, YENMXBSSDK.YFSDKInitCallBack yfsdkInitCallBack) {
        // Sends three fields: the game code, the host app's package name and "android".
        FormBody formBody = new FormBody.Builder()
                .add("gc", YENMXBSHost.GC)//game code
                .add("pck", activity.getPackageName())
                .add("os", "android")
                .build();
        final Request request = new Request.Builder()
                .url(YENMXBSHost.YF_INIT)
                .post(formBody)
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posted to the UI thread, as the response path is.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yfsdkInitCallBack.onInitResult(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the network thread; the JSON is parsed later on the UI
                // thread.
                final String responseBody = response.body().string();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String code = jsonObject.getString("code");
                            // A code of "1000" with any other tag gives false. A missing "tag" or
                            // "code", or malformed JSON, throws and reaches the catch below, which
                            // also reports false.
                            if ("1000".equals(code)) {
                                String tag = jsonObject.getString("tag");
                                if ("1".equals(tag)) {
                                    yfsdkInitCallBack.onInitResult(true);
                                } else {
                                    yfsdkInitCallBack.onInitResult(false);
                                }
                            } else {
                                yfsdkInitCallBack.onInitResult(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            yfsdkInitCallBack.onInitResult(false);
                        }
                    }
                });
            }
        });
    }
}
