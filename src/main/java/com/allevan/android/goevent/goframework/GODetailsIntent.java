package com.allevan.android.goevent.goframework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;

public class GODetailsIntent {

    /**
     * The intent opening the detail screen of an object (GOUtils.BaseType: 0 event, 2 artist, 4 venue) in a modal;
     * null for a type without a detail screen.
     */
    public static Intent createIntent(Context context, int objectType, int objectId) {
        // A type with no detail screen gives a null intent, which callers must check before
        // starting it.
        Class<? extends GOFragment> detailClass = DetailViewConfiguration.getDetailClassForType(objectType);
        if (detailClass == null) {
            return null;
        }
        Bundle args = new Bundle();
        // The detail fragment gets the type and the id as its arguments.
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", objectType);
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", objectId);
        return FeatureHelper.createModalFragmentActivity(context, detailClass, args);
    }
}
