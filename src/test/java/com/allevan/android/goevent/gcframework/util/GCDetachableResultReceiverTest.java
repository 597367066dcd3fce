/*
 * Checks that a receiver made with a null handler passes results on only between setReceiver and
 * clearReceiver, dropping results sent before and after.
 */
package com.allevan.android.goevent.gcframework.util;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GCDetachableResultReceiverTest {

    @Test
    public void resultsReachTheReceiverOnlyWhileItIsSet() {
        final List<Integer> codes = new ArrayList<>();
        // The assert reads codes straight after the sends, so with a null handler results must be
        // delivered on the calling thread.
        GCDetachableResultReceiver resultReceiver = new GCDetachableResultReceiver(null);

        resultReceiver.send(1, Bundle.EMPTY);
        resultReceiver.setReceiver((resultCode, resultData) -> codes.add(resultCode));
        resultReceiver.send(2, Bundle.EMPTY);
        resultReceiver.clearReceiver();
        resultReceiver.send(3, Bundle.EMPTY);

        // Only code 2 was sent while a receiver was set.
        assertEquals(singletonList(2), codes);
    }
}
