// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): outcome of a sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
