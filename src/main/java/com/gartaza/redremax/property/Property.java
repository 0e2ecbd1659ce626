/*
 * Holds one listing's data for the property screens: the package-private constructor reads it from
 * one JSON object of the listing response, and the getters feed the list rows and the detail
 * screen. It is Serializable, so a whole instance can travel as an Intent extra, which
 * PropertyActivity reads back under "activity_property". The public no-argument constructor and
 * setters leave every field at its default until set.
 */
package com.gartaza.redremax.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Property implements Serializable {

    private String address;
    private String propertyId;
    /**
     * Photo URLs in the JSON array's order. The first one is the cover image on the list row and
     * on the detail screen. The list is created here, so it is empty but not null when there are
     * no photos.
     */
    private List<String> photos = new ArrayList<>();
    private List<String> propertyTypes = new ArrayList<>();
    private String title;
    private int bedrooms;
    private int bathrooms;
    private int price;
    private String code;
    private int percent;
    private int contacts;
    private int pendingContacts;
    private final String tag = getClass().getSimpleName();

    public Property() {
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContacts(int contacts) {
        this.contacts = contacts;
    }

    public void setPendingContacts(int pendingContacts) {
        this.pendingContacts = pendingContacts;
    }

    /**
     * Throws JSONException when any required key is missing or of the wrong type: _id,
     * price.value, address.display_address, title, photos, property_type,
     * app_ilist.integrator_property_id, porcentage, contactos_pendientes and contactos. bathrooms
     * and bedrooms are optional and stay 0 when absent.
     */
    Property(JSONObject propertyJSONObject) throws JSONException {
            propertyId = propertyJSONObject.getString("_id");

            if (propertyJSONObject.has("bathrooms")) {
                bathrooms = propertyJSONObject.getInt("bathrooms");
            }

            if (propertyJSONObject.has("bedrooms")) {
                bedrooms = propertyJSONObject.getInt("bedrooms");
            }

            price = propertyJSONObject.getJSONObject("price").getInt("value");
            address = propertyJSONObject.getJSONObject("address").getString("display_address");
            title = propertyJSONObject.getString("title");

            JSONArray photosJson = propertyJSONObject.getJSONArray("photos");

            // Each photo entry is an object whose "value" key holds the URL string.
            for (int j = 0; j < photosJson.length(); j++) {
                photos.add(photosJson.getJSONObject(j).getString("value"));
            }

        JSONArray propertyTypesJson = propertyJSONObject.getJSONArray("property_type");

        for (int j = 0; j < propertyTypesJson.length(); j++) {
            propertyTypes.add(propertyTypesJson.getString(j));
        }

        setCode(propertyJSONObject.getJSONObject("app_ilist").getString("integrator_property_id"));
        setPercent(propertyJSONObject.getInt("porcentage"));
        setPendingContacts(propertyJSONObject.getInt("contactos_pendientes"));
        setContacts(propertyJSONObject.getInt("contactos"));
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getAddress() {
        return address;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the list held by this object, so a caller that changes it changes the property.
     */
    public List<String> getPhotos() {
        return photos;
    }

    public List<String> getPropertyTypes() {
        return propertyTypes;
    }

    public String getCode() {
        return code;
    }

    public int getPercent() {
        return percent;
    }

    public int getContacts() {
        return contacts;
    }

    public int getPendingContacts() {
        return pendingContacts;
    }
}
