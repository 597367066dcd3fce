// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): a request listener that gets
// the answer as model objects (JsonUtils), or as raw text when it does not make any.
package com.deezer.sdk.network.request.event;

import com.deezer.sdk.network.request.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequestListener implements RequestListener {

    @Override
    public final void onComplete(String response, Object requestId) {
        Object result = null;
        try {
            result = JsonUtils.deserializeObject(new JSONObject(response));
        } catch (JSONException e) {
            // not a JSON object: handed over unparsed
        }
        if (result != null) {
            onResult(result, requestId);
        } else {
            onUnparsedResult(response, requestId);
        }
    }

    public abstract void onResult(Object result, Object requestId);

    public abstract void onUnparsedResult(String response, Object requestId);
}
