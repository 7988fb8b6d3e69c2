package com.melvarex.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley {@link BaseHttpStack} sending the requests through OkHttp3
 */
public class VolleyOkHttp3StackInterceptors extends BaseHttpStack {
    private final OkHttpClient okHttpClient = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient client = okHttpClient.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        byte[] body = request.getBody();
        RequestBody requestBody = RequestBody.create(MediaType.parse(request.getBodyContentType()), body == null ? new byte[0] : body);
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                if (body != null) {
                    builder.post(requestBody);
                }
                break;
            case Request.Method.GET: builder.get(); break;
            case Request.Method.DELETE: builder.delete(requestBody); break;
            case Request.Method.POST: builder.post(requestBody); break;
            case Request.Method.PUT: builder.put(requestBody); break;
            case Request.Method.HEAD: builder.head(); break;
            case Request.Method.OPTIONS: builder.method("OPTIONS", null); break;
            case Request.Method.TRACE: builder.method("TRACE", null); break;
            case Request.Method.PATCH: builder.patch(requestBody); break;
            default: throw new IllegalStateException("Unknown method type.");
        }

        Response response = client.newCall(builder.build()).execute();

        List<Header> responseHeaders = new ArrayList<>();
        for (String name : response.headers().names()) {
            for (String value : response.headers(name)) {
                responseHeaders.add(new Header(name, value));
            }
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null || request.getMethod() == Request.Method.HEAD || response.code() == 204 || response.code() == 304) {
            response.close();
            return new HttpResponse(response.code(), responseHeaders);
        }
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
