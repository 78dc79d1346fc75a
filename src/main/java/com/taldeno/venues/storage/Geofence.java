/*
 * Realm-stored geofence keyed by its name, with latitude and longitude kept as persisted columns.
 * The location list carries Gson's Expose mark but is ignored by Realm, so it is never written to
 * the database. getAll returns the stored geofences.
 */
package com.taldeno.venues.storage;

import com.google.gson.annotations.Expose;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class Geofence extends RealmObject {

    /**
     * Boxed Doubles, so either coordinate can be null when it has not been set.
     */
    private Double latitude;
    private Double longitude;
    @Expose
    @Ignore
    private List<Double> location;
    /**
     * Primary key, so each stored geofence has a distinct name.
     */
    @Expose
    @PrimaryKey
    private String name;

    public static RealmResults<Geofence> getAll(Realm realm){
        // Returns live results with no filter or sort order, and they are empty when nothing is
        // stored.
        return realm.where(Geofence.class).findAll();
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public List<Double> getLocation() {
        return location;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

}
