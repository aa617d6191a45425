/*
 * Sends the client's HTTP calls through one shared OkHttp client. doPost and asyPostJson go
 * through enqueue, which reduces each answer to either the body text or a single error path.
 * fileupload instead gives OkHttp's own callback the raw response. No method blocks its caller.
 */
package com.pelnoren.customer.http;

import com.pelnoren.customer.utils.ChatBotBaseUrl;
import com.pelnoren.customer.utils.QiZhiUrlApi;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every call goes out asynchronously through one OkHttp client; its answer arrives on OkHttp's
 * thread.
 */
public class HttpRequestUtils {
    /**
     * One shared client lets every call reuse OkHttp's connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public interface HttpCallBack {
        void onError(Exception e, String msg);

        void onResponse(String response);
    }

    /**
     * Posts the map as a form to the API base URL plus the path. Entries whose value is null are
     * left out.
     */
    public static void doPost(String path, Map<String, String> params, HttpCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        // The base URL must be set first; an unset one makes the text start with null, which
        // OkHttp rejects as an invalid URL.
        enqueue(new Request.Builder().url(ChatBotBaseUrl.getBaseUrl() + path).post(form.build()).build(), callBack);
    }

    /**
     * Posts the JSON text to the full url that the caller builds.
     */
    public static void asyPostJson(String url, String json, HttpCallBack callBack) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, json)).build(), callBack);
    }

    /**
     * Uploads the file and its type number as a multipart form to the upload path.
     */
    public static void fileupload(String filePath, int type, Callback callback) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", String.valueOf(type))
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // This callback sees the raw Response: no status check and no body reading are done here.
        client.newCall(new Request.Builder().url(ChatBotBaseUrl.getBaseUrl() + QiZhiUrlApi.api_upload).post(body).build()).enqueue(callback);
    }

    private static void enqueue(Request request, HttpCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // msg is the exception's message, which can be null.
                callBack.onError(e, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check because string() also closes it; for an
                // error status the text is then dropped.
                String body = response.body().string();
                if (response.isSuccessful()) {
                    callBack.onResponse(body);
                } else {
                    // Non-2xx codes become an IOException such as "HTTP 500" on the same onFailure
                    // path, so callers see a single error route.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }
}
