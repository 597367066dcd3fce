// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): an API request, a path relative
// to the API root (a query string in the path joins the parameters) with its parameters and HTTP method.
package com.deezer.sdk.network.request;

import android.os.Bundle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DeezerRequest {

    private final String path;
    private final Bundle params;
    private final String method;
    private String id;

    public DeezerRequest(String path) {
        this(path, null);
    }

    public DeezerRequest(String path, Bundle params) {
        this(path, params, "GET");
    }

    DeezerRequest(String path, Bundle params, String method) {
        this.params = params == null ? new Bundle() : new Bundle(params);
        this.method = method;
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    this.params.putString(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            path = path.substring(0, query);
        }
        this.path = path.startsWith("/") ? path.substring(1) : path;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Bundle getParams() {
        return params;
    }

    public String getMethod() {
        return method;
    }
}
