/*
 * Plain holder for one page of timeline data: a last photo id, a photo count and the photos as a
 * JSON array, filled through the constructor or the setters.
 */
package com.calritia.photoshare.model;

import org.json.JSONArray;

public class TimelineDetails {
    private int lastphotoid;
    private int nrofphotos;
    private JSONArray photos;

    public TimelineDetails()
    {

    }
    public TimelineDetails(int lastphotoid, int nrofphotos, JSONArray photos) {
        setLastphotoid(lastphotoid);
        setNrofphotos(nrofphotos);
        setPhotos(photos);
    }

    public int getLastphotoid() {
        return lastphotoid;
    }

    public void setLastphotoid(int lastphotoid) {
        this.lastphotoid = lastphotoid;
    }

    public int getNrofphotos() {
        return nrofphotos;
    }

    public void setNrofphotos(int nrofphotos) {
        this.nrofphotos = nrofphotos;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this object.
     */
    public JSONArray getPhotos() {
        return photos;
    }

    public void setPhotos(JSONArray photos) {
        this.photos = photos;
    }
}
