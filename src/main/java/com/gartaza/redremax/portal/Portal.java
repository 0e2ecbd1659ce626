/*
 * Holds one portal entry for a property, filled either from a JSON object by the second
 * constructor or field by field through the setters. PortalsFragment builds one per element of the
 * server's data array, and PortalsAdapter reads the getters to draw a row.
 */
package com.gartaza.redremax.portal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Portal {

    private String name;
    private String id;
    private String status;
    private String updatedOn;
    private String url;
    private String notes;
    private boolean allowRepublish;
    private String className = getClass().getSimpleName();


    /**
     * Leaves every field at its default, null or false, for callers that fill it through the
     * setters.
     */
    public Portal() {
    }

    /**
     * Logs the raw object under the tag portal, then copies fields. Name and status use getString
     * and throw JSONException when missing. Id, updated_on, url, notes and allow_republish are
     * read only when present, so absent ones stay null, or false for allowRepublish.
     */
    public Portal(JSONObject portalResponse) throws JSONException {
        Log.e("portal", portalResponse.toString());
        setName(portalResponse.getString("name"));
        if (portalResponse.has("id"))
            setId(portalResponse.getString("id"));
        setStatus(portalResponse.getString("status"));
        if (portalResponse.has("updated_on"))
            setUpdatedOn(portalResponse.getString("updated_on"));
        if (portalResponse.has("url"))
            setUrl(portalResponse.getString("url"));
        if (portalResponse.has("notes"))
            setNotes(portalResponse.getString("notes"));
        if (portalResponse.has("allow_republish"))
            setAllowRepublish(portalResponse.getBoolean("allow_republish"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAllowRepublish(boolean allowRepublish) {
        this.allowRepublish = allowRepublish;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
