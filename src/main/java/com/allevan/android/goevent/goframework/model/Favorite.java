package com.allevan.android.goevent.goframework.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A favourite as the account web service knows it: the type of the favourite object (GOUtils.BaseType) and its
 * id. The user's own favourites are sent and fetched in this form, and each friend's favourites come in it.
 */
public class Favorite implements Serializable {

    /**
     * The JSON keys come from these annotations, so the Java fields can be renamed without
     * changing what the web service sees.
     */
    @SerializedName("type")
    public int type;

    @SerializedName("id")
    public int id;

    public Favorite(int type, int id) {
        this.type = type;
        this.id = id;
    }
}
