// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): the SDK's error type.
package com.deezer.sdk.network.request.event;

public class DeezerError extends Exception {

    public DeezerError(String message, Throwable cause) {
        super(message, cause);
    }
}
