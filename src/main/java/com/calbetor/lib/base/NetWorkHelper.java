/*
 * Sends JSON POST and plain GET requests through one shared OkHttpClient that is created lazily,
 * and reports each result to a NetWorkListener. The two plain variants send the body as given. The
 * full POST path runs on ThreadPool, fills in app and device fields, wraps the JSON through the
 * native log method under a single "params" key, and marks the request with a "v" header. Its
 * responses are either passed through native log3 and Brotli-decoded, or read as text and
 * optionally passed through native log1. Whichever request method runs first decides how the
 * shared client is configured.
 */
package com.calbetor.lib.base;

import android.content.Context;
import android.text.TextUtils;

import com.calbetor.lib.base.kotlin.AppUtil;
import com.calbetor.lib.base.kotlin.BaseDataBridge;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONObject;

public class NetWorkHelper {
    /**
     * Content type for every request body built here; getJsonMediaType returns this same instance.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Null until the first request method needs it or it is assigned from outside; after that
     * every call reuses this client and its connection pool.
     */
    public static OkHttpClient httpClient = null;

    public static MediaType getJsonMediaType() {
        return jsonMediaType;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    static {
        // Runs once when the class is first initialized and binds the native methods below; if the
        // library cannot be loaded, class initialization fails and no method here is usable.
        System.loadLibrary("pluginbase");
    }

    /**
     * Native methods from the pluginbase library: log produces the value sent under "params", log1
     * is applied to text responses when encrypt is true, and log3 is applied to raw bytes before
     * Brotli decoding.
     */
    public static native byte[] log2(byte[] a);
    public static native byte[] log3(byte[] a);
    public static native String log1(String a);
    public static native String log(String a);
    public static native String nativeKey();
    /**
     * 不加密的POST网络请求
     */
    public static void makeHttpPostRequestWithoutEncrypt(String url, String postJsonString,NetWorkListener callback) {
        // A null callback is allowed everywhere in this class; an empty url or a null body is
        // reported as code -1 without any network call.
        if (TextUtils.isEmpty(url) || postJsonString == null) {
            if (callback != null) {
                callback.onRequestFailed(-1, "unavailable params!");
            }
            return;
        }

        if (httpClient == null) {
            // Plain default client, unlike makeHttpPostRequest, which builds one with
            // Proxy.NO_PROXY; whichever method runs first fixes that setting for all of them.
            httpClient = new OkHttpClient();
        }
        RequestBody postBody = RequestBody.create(jsonMediaType, postJsonString);
        Request request = new Request.Builder()
                .url(url)
                .post(postBody)
                .build();
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so a
        // listener that touches views must switch threads itself.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onRequestFailed(-1, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it; a 2xx response with
                    // no content arrives as an empty string.
                    String res = response.body().string();
                    if (callback != null) {
                        callback.onRequestSuccess(res);
                    }
                } else {
                    // The failure code is the HTTP status, e.g. 404, and the message is the
                    // response's toString, not its reason phrase as in the GET variant.
                    response.close();
                    if (callback != null) {
                        callback.onRequestFailed(response.code(), response.toString());
                    }
                }
            }
        });
    }

    /**
     * 不加密的GET网络请求
     */
    public static void makeHttpGetRequestWithoutEncry(Context context,String url, NetWorkListener callback) {
        // A null context is rejected the same way as an empty url, both with code -1.
        if (context == null || TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onRequestFailed(-1, "unavailable url!");
            }
            return;
        }

        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }

        Request request = new Request.Builder()
                .url(url)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onRequestFailed(-1, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String res = response.body().string();
                    if (callback != null) {
                        callback.onRequestSuccess(res);
                    }
                } else {
                    response.close();
                    if (callback != null) {
                        callback.onRequestFailed(response.code(), response.message());
                    }
                }
            }
        });
    }


    /**
     * Shortcut that always sets encrypt to true, so a non-Brotli response body is passed through
     * log1.
     */
    public static void makeHttpPostRequest(String url, boolean brotli, JSONObject params, NetWorkListener callback) {
        makeHttpPostRequest(true,brotli,url,params,callback);
    }


    /**
     * Post 网络请求
     *
     * @param encrypt  响应结果是否需要解密
     * @param brotli   响应结果是否为Br压缩
     * @param url      请求的Url
     * @param params   请求的参数
     * @param callback 回调
     */
    public static void makeHttpPostRequest(boolean encrypt, boolean brotli, String url, JSONObject params, NetWorkListener callback) {
        // Only the url is checked here; null params become an empty JSONObject inside the task.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onRequestFailed(-1, "unavailable params!");
            }
            return;
        }
        if (httpClient == null)
            httpClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
        // Everything after this point, including the advertising id lookup, runs on ThreadPool, so
        // the caller's thread is not held.
        ThreadPool.addTask(new Runnable() {
            @Override
            public void run() {
                // A null id, or one shorter than 5 characters (e.g. a 4-character value), is
                // replaced by a fixed placeholder below.
                String advertisingId = AppUtil.requestAdvertisingIdSync();
                // The caller's own JSONObject is filled in place, so the added fields remain in it
                // after the call.
                JSONObject tmpParams = (params == null) ? new JSONObject() : params;
                // If any step throws, filling stops at that field and the request still goes out
                // with the fields added so far.
                try {
                    // Fields the caller already set are kept, while idfa, mac and the two version
                    // fields below are always written and overwrite any caller values.
                    if (!tmpParams.has("packageName")) {
                        tmpParams.put("packageName", AppKt.getAppContext().getPackageName());
                    }
                    if (!tmpParams.has("platform")) {
                        tmpParams.put("platform", "android");
                    }
                    if (!tmpParams.has("uId")) {
                        tmpParams.put("uId", BaseDataBridge.getUserId());
                    }
                    if (!tmpParams.has("dId")) {
                        tmpParams.put("dId", BaseDataBridge.getDeviceId());
                    }
                    if (advertisingId != null && advertisingId.length() >= 5) {
                        tmpParams.put("idfa", advertisingId);
                    } else {
                        tmpParams.put("idfa", "00000000-0000-0000-0000-000000000000");
                    }

                    tmpParams.put("mac", Tools.getMacAddress());
                    tmpParams.put("versionName", AppUtil.getAppVersionName());
                    tmpParams.put("versionCode", AppUtil.getAppVersionCode());
                } catch (Exception e) {
                }

                try {
                    // The body becomes {"params": log(filled JSON)}; if building it fails,
                    // tmpParams still holds the unwrapped JSON, and that is sent instead.
                    JSONObject newParams = new JSONObject();
                    newParams.put("params", NetWorkHelper.log(tmpParams.toString()));
                    tmpParams = newParams;
                } catch (Exception e) {
                }
                SDKInfo.INSTANCE.d(null, "url=" + url);
                SDKInfo.INSTANCE.d(null, "params=" + params);

                RequestBody postBody = RequestBody.create(getJsonMediaType(), tmpParams.toString());
                // Header v is "4" when brotli is true and "3" otherwise; the response branch below
                // checks the same flag.
                Request request = new Request.Builder()
                        .addHeader("v",brotli ? "4" : "3")
                        .url(url)
                        .post(postBody)
                        .build();
                getHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (callback != null) {
                            callback.onRequestFailed(-1, e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {

                            // Brotli branch: the raw bytes go through log3, are then decompressed,
                            // and are read line by line as text.
                            if(brotli){
                                try {
                                    byte[] resBytes = response.body().bytes();
                                    ByteArrayInputStream receivedDataInputStream=new ByteArrayInputStream(NetWorkHelper.log3(resBytes));
                                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(new BrotliInputStream(receivedDataInputStream)));
                                    StringBuilder responseStrBuilder = new StringBuilder();
                                    String inputStr;
                                    // readLine drops line breaks, so a multi-line response reaches
                                    // the callback joined into one line.
                                    while ((inputStr = streamReader.readLine()) != null)
                                        responseStrBuilder.append(inputStr);
                                    String resStr = responseStrBuilder.toString();
                                    if (callback != null) {
                                        callback.onRequestSuccess(resStr);
                                    }
                                } catch (Exception e) {
                                    if (callback != null) {
                                        callback.onRequestFailed(-1, e.getMessage());
                                    }
                                }
                            }else {
                                String res = response.body().string();
                                // encrypt affects only this text branch; the Brotli branch always
                                // applies log3.
                                if (encrypt) {
                                    res = NetWorkHelper.log1(res);
                                }
                                if (callback != null) {
                                    callback.onRequestSuccess(res);
                                }
                            }



                        } else {
                            // The status code goes to the listener, e.g. 500 with the response's
                            // reason phrase.
                            response.close();
                            if (callback != null) {
                                callback.onRequestFailed(response.code(), response.message());
                            }
                        }
                    }
                });

            }
        });


    }

}
