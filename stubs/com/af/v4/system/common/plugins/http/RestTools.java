package com.af.v4.system.common.plugins.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * 替身：代替厂商 plugins-http 模块中的HTTP工具，用JDK的HttpClient发送请求，只含本库用到的成员。
 */
public class RestTools {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * 以JSON请求体发送POST请求
     * @return 响应体
     */
    public static String post(String url, JSONObject body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("请求失败：" + url, e);
        }
    }
}
