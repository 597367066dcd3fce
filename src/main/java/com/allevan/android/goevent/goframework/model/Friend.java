package com.allevan.android.goevent.goframework.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Model for a friend object: identifier, name, picture, favorites and last known position.
 */
public class Friend implements Serializable {

    // JSON keys
    public static String JSON_KEY_NAME               = "name";
    public static String JSON_KEY_LATITUDE           = "latitude";
    public static String JSON_KEY_LONGITUDE          = "longitude";
    public static String JSON_KEY_PICTURE            = "picture";
    public static String JSON_KEY_LAST_LOC_UPDATE    = "last_location_update";
    /**
     * Pattern for parsing and formatting the last location update time: no time zone or fractional
     * seconds, and a literal 'T' between date and time.
     */
    public static String LAST_LOC_UPDATE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    // User ID
    @SerializedName("upid")
    public String upid;

    // Name of friend
    @SerializedName("name")
    public String name;

    // User picture
    @SerializedName("picture")
    public String picture;

    // List of favorites
    @SerializedName("favorites")
    public List<Favorite> favorites;

    // Last known position
    private transient LatLng position;

    // Time last position was updated
    private Date lastLocationUpdateDate;

    // ID of the map marker
    private String markerId;


    /**
     * No-arg constructor, so Gson can create an instance and fill the annotated fields from JSON.
     */
    public Friend() {}

    public Friend( String up_id, String name, String picture ) {

        this.upid = up_id;
        this.name = name;
        this.picture = picture;
    }

    /**
     * Only this constructor sets position and the update time. The three-argument one leaves both
     * null.
     */
    public Friend ( String up_id, String name, LatLng position, String picture, Date lastLocationUpdateDate ) {

        this.upid = up_id;
        this.name = name;
        this.position = position;
        this.picture = picture;
        this.lastLocationUpdateDate = lastLocationUpdateDate;
    }

    // Get user ID
    public String getUpid() {

        return upid;
    }

    // Get user name
    public String getName() {

        return name;
    }

    // Get lat/lng position
    public LatLng getPosition() {

        return this.position;
    }

    // Get picture
    public String getPicture() {

        return this.picture;
    }

    // Get last location update date
    public Date getLastLocationUpdateDate() {

        return this.lastLocationUpdateDate;
    }

    // Get marker ID
    public String getMarkerId() {

        // Null until setMarkerId is called.
        return this.markerId;
    }

    // Set marker ID
    public void setMarkerId( String markerId ) {

        this.markerId = markerId;
    }

    // Set name
    public void setName( String name) {

        this.name = name;
    }

    // Set lat/lng position
    public void setPosition( LatLng position ) {

        // position is transient, so it is dropped when the object goes through Java serialization
        // and comes back as null.
        this.position = position;
    }

    // Set picture
    public void setPicture( String url ) {

        this.picture = url;
    }

    /**
     * Keeps the reference as passed, so a later change to the Date is seen through this object.
     */
    public void setLastLocationUpdateDate( Date last_location_update ) {

        this.lastLocationUpdateDate = last_location_update;
    }
}
