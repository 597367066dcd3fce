package com.allevan.android.goevent.gcframework.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver handed to a service, whose results reach the Receiver set on it. The receiver can be detached
 * (clearReceiver) while its owner is gone: results arriving meanwhile are dropped.
 */
public class GCDetachableResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onResultReceived(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public GCDetachableResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public void clearReceiver() {
        receiver = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onResultReceived(resultCode, resultData);
        }
    }
}
