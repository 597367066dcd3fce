// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): answer of an asynchronous
// request (the raw JSON text) or its failure, on the main thread.
package com.deezer.sdk.network.request.event;

public interface RequestListener {

    void onComplete(String response, Object requestId);

    void onException(Exception exception, Object requestId);
}
