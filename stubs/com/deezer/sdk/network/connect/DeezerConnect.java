// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): sign-in and API requests,
// answered by the local web server named by the system property goevent.server, under <goevent.server>/api.deezer.com/:
// - authorize signs in the user at user/me (its "id"), with the asked permissions; cancelled when there is none.
// - GET <path> reads that path; user/me... needs a session, and user/<own id>/... is read as user/me/...; the search
//   text q is the last path segment with every character but A-Z a-z 0-9 . _ - made "_" (search/artist/Daft_Punk);
//   other query parameters (limit, nb_items, ...) do not change the document. A missing document is a DeezerError.
// - Changes (POST needs manage_library, DELETE delete_library) rewrite the documents with PUT, so later GETs see them:
//   POST user/me/playlists title -> new playlist/<id>, empty playlist/<id>/tracks, appended to user/me/playlists;
//   POST/DELETE playlist/<id>/tracks songs -> tracks added from track/<id> / removed; POST ... order -> reordered;
//   POST user/me/radios radio_id -> radio/<id> appended to user/me/radios.
// Without the property there are no data: requests fail with DeezerError and sign-in is cancelled.
package com.deezer.sdk.network.connect;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.deezer.sdk.network.connect.event.DialogListener;
import com.deezer.sdk.network.request.AsyncDeezerTask;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.network.request.event.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeezerConnect {

    /** The session (kept by SessionStore): the signed-in user's id, null when none, and the granted permissions. */
    String userId;
    Set<String> permissions = new HashSet<>();

    /**
     * The app id is ignored here; no Deezer application is involved in sign-in.
     */
    public DeezerConnect(Context context, String appId) {
    }

    /**
     * Unlike the SDK, no sign-in dialog opens and the activity is unused: the session is whichever
     * user the server serves at user/me, with exactly the asked permissions.
     */
    public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String me = http("GET", "user/me", null);
                    return me == null ? null : new JSONObject(me).getString("id");
                } catch (IOException | DeezerError | JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String id) {
                if (id == null) {
                    // Every failure, network or data, ends in onCancel here; onException is never
                    // called.
                    listener.onCancel();
                } else {
                    userId = id;
                    DeezerConnect.this.permissions = new HashSet<>(Arrays.asList(permissions));
                    listener.onComplete(new Bundle());
                }
            }
        }.execute();
    }

    public void logout(Activity activity) {
        userId = null;
        permissions = new HashSet<>();
    }

    public boolean isSessionValid() {
        return userId != null;
    }

    public void requestAsync(DeezerRequest request, RequestListener listener) {
        new AsyncDeezerTask(this, listener).execute(request);
    }

    /** Blocks on the request: call it off the main thread. Answers the API's JSON text. */
    public String requestSync(DeezerRequest request) throws DeezerError, IOException {
        String path = request.getPath();
        String own = "user/" + userId;
        if (userId != null && (path.equals(own) || path.startsWith(own + "/"))) {
            path = "user/me" + path.substring(own.length());
        }
        if (userId == null && (path.equals("user/me") || path.startsWith("user/me/"))) {
            throw new DeezerError("no Deezer session for " + path, null);
        }
        Bundle params = request.getParams();
        if (params.getString("q") != null) {
            path += "/" + params.getString("q").replaceAll("[^A-Za-z0-9._-]", "_");
        }
        try {
            switch (request.getMethod()) {
                case "GET":
                    return get(path);
                case "POST":
                    return post(path, params);
                default:
                    return delete(path, params);
            }
        } catch (JSONException e) {
            throw new DeezerError("bad Deezer data at " + path, e);
        }
    }

    private String post(String path, Bundle params) throws DeezerError, IOException, JSONException {
        need("manage_library");
        if (path.equals("user/me/playlists")) {
            JSONObject playlists = document(path, false);
            JSONArray data = playlists.getJSONArray("data");
            long id = 1;
            for (int i = 0; i < data.length(); i++) {
                id = Math.max(id, data.getJSONObject(i).getLong("id") + 1);
            }
            // The id is picked here, where the service would assign it: one above the largest
            // listed id, then past any stored playlist/<id>. Listed ids 3 and 7 give 8, or 9 if
            // playlist/8 exists.
            while (http("GET", "playlist/" + id, null) != null) {
                id++;
            }
            JSONObject playlist = new JSONObject().put("id", id).put("title", params.getString("title"))
                    .put("link", "https://www.deezer.com/playlist/" + id).put("type", "playlist");
            http("PUT", "playlist/" + id, playlist.toString());
            store("playlist/" + id + "/tracks", new JSONObject().put("data", new JSONArray()));
            data.put(playlist);
            store(path, playlists);
            return new JSONObject().put("id", id).toString();
        }
        if (path.equals("user/me/radios")) {
            return add(path, document(path, false), "radio/", Arrays.asList(params.getString("radio_id")));
        }
        if (path.matches("playlist/\\d+/tracks") && params.containsKey("songs")) {
            return add(path, document(path, true), "track/", Arrays.asList(params.getString("songs").split(",")));
        }
        if (path.matches("playlist/\\d+/tracks") && params.containsKey("order")) {
            JSONObject tracks = document(path, true);
            JSONArray data = tracks.getJSONArray("data");
            JSONArray ordered = new JSONArray();
            List<String> order = Arrays.asList(params.getString("order").split(","));
            for (String id : order) {
                for (int i = 0; i < data.length(); i++) {
                    if (id.equals(data.getJSONObject(i).getString("id"))) {
                        ordered.put(data.get(i));
                    }
                }
            }
            for (int i = 0; i < data.length(); i++) {
                if (!order.contains(data.getJSONObject(i).getString("id"))) {
                    ordered.put(data.get(i));
                }
            }
            store(path, tracks.put("data", ordered));
            return "true";
        }
        throw new DeezerError("no Deezer stand-in for POST " + path, null);
    }

    private String delete(String path, Bundle params) throws DeezerError, IOException, JSONException {
        need("delete_library");
        if (!path.matches("playlist/\\d+/tracks")) {
            throw new DeezerError("no Deezer stand-in for DELETE " + path, null);
        }
        JSONObject tracks = document(path, true);
        JSONArray data = tracks.getJSONArray("data");
        JSONArray kept = new JSONArray();
        List<String> removed = Arrays.asList(params.getString("songs").split(","));
        for (int i = 0; i < data.length(); i++) {
            if (!removed.contains(data.getJSONObject(i).getString("id"))) {
                kept.put(data.get(i));
            }
        }
        store(path, tracks.put("data", kept));
        return "true";
    }

    /** Appends the documents <folder><id> not yet in the list, and stores it at path. */
    private String add(String path, JSONObject list, String folder, List<String> ids) throws DeezerError, IOException, JSONException {
        JSONArray data = list.getJSONArray("data");
        Set<String> present = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            present.add(data.getJSONObject(i).getString("id"));
        }
        for (String id : ids) {
            if (!id.isEmpty() && present.add(id)) {
                data.put(new JSONObject(get(folder + id)));
            }
        }
        store(path, list);
        return "true";
    }

    private void need(String permission) throws DeezerError {
        if (!permissions.contains(permission)) {
            throw new DeezerError("permission " + permission + " not granted", null);
        }
    }

    private static String get(String path) throws DeezerError, IOException {
        String body = http("GET", path, null);
        if (body == null) {
            throw new DeezerError("no Deezer data at " + path, null);
        }
        return body;
    }

    /** The list at path; when missing, an error or (!mustExist) an empty list. */
    private static JSONObject document(String path, boolean mustExist) throws DeezerError, IOException, JSONException {
        String body = mustExist ? get(path) : http("GET", path, null);
        return body == null ? new JSONObject().put("data", new JSONArray()) : new JSONObject(body);
    }

    private static void store(String path, JSONObject list) throws DeezerError, IOException, JSONException {
        list.put("total", list.getJSONArray("data").length());
        http("PUT", path, list.toString());
    }

    /** Answers the body, or null for 404. */
    private static String http(String method, String path, String body) throws DeezerError, IOException {
        String server = System.getProperty("goevent.server");
        if (server == null) {
            throw new DeezerError("no Deezer data: goevent.server is unset", null);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api.deezer.com/" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code >= 300) {
                throw new DeezerError("HTTP " + code + " for " + method + " " + path, null);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
