// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): outcome of a sign-in.
package com.deezer.sdk.network.connect.event;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onCancel();

    void onException(Exception e);
}
