// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): runs a request off the main
// thread and gives its answer (or failure) to the listener on the main thread, with the request's id.
package com.deezer.sdk.network.request;

import android.os.AsyncTask;

import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.request.event.RequestListener;

public class AsyncDeezerTask extends AsyncTask<DeezerRequest, Void, Object> {

    private final DeezerConnect connect;
    private final RequestListener listener;
    private Object requestId;

    public AsyncDeezerTask(DeezerConnect connect, RequestListener listener) {
        this.connect = connect;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(DeezerRequest... requests) {
        requestId = requests[0].getId();
        try {
            return connect.requestSync(requests[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onException((Exception) result, requestId);
        } else {
            listener.onComplete((String) result, requestId);
        }
    }
}
