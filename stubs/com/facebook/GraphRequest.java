// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): a Graph API request answered
// by the local web server named by the system property goevent.server: GET <graph path> reads
// <goevent.server>/graph.facebook.com/<graph path> (e.g. "/me/music" -> graph.facebook.com/me/music); parameters such
// as fields and limit do not change the document. POST <graph path> (e.g. "/me/feed") sends the parameters there as
// one JSON object; the answer is the server's document for that path, an empty one reading as {}. Without the
// property there are no data and every request fails.
package com.facebook;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    /**
     * The access token is ignored here; the SDK sends it with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    Callback getCallback() {
        return callback;
    }

    public GraphRequestAsyncTask executeAsync() {
        GraphRequestBatch batch = new GraphRequestBatch();
        batch.add(this);
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(batch);
        task.execute();
        return task;
    }

    /** Blocks on the request: call it off the main thread. */
    public GraphResponse executeAndWait() {
        String server = System.getProperty("goevent.server");
        if (server == null) {
            return new GraphResponse(null, new FacebookRequestError("no Facebook data: goevent.server is unset"));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/graph.facebook.com/" + graphPath).openConnection();
            try {
                // Only POST is sent as such: a DELETE goes out as a GET here, unlike the SDK.
                if (httpMethod == HttpMethod.POST) {
                    JSONObject body = new JSONObject();
                    for (String key : parameters.keySet()) {
                        body.put(key, parameters.get(key));
                    }
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return new GraphResponse(null, new FacebookRequestError("HTTP " + code + " for " + graphPath));
                }
                try (InputStream in = connection.getInputStream()) {
                    String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    return new GraphResponse(new JSONObject(answer.isEmpty() ? "{}" : answer), null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }
}
