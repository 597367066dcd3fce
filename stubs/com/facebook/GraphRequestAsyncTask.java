// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): runs a batch of Graph
// requests off the main thread, then calls each request's callback with its response on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>> {

    private final GraphRequestBatch requests;

    public GraphRequestAsyncTask(GraphRequestBatch requests) {
        this.requests = requests;
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... params) {
        List<GraphResponse> responses = new ArrayList<>(requests.size());
        for (GraphRequest request : requests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> responses) {
        for (int i = 0; i < responses.size(); i++) {
            GraphRequest.Callback callback = requests.get(i).getCallback();
            if (callback != null) {
                callback.onCompleted(responses.get(i));
            }
        }
    }
}
