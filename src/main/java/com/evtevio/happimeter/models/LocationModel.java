/*
 * Holds a named map position as boxed latitude and longitude plus a name; create copies both
 * coordinates out of a LatLng.
 */
package com.evtevio.happimeter.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import com.google.android.gms.maps.model.LatLng;

public class LocationModel extends DaoModel {
    public Double latitude;
    public Double longitude;
    public String locationName;

    public static LocationModel create( LatLng position, String locationName ) {
        LocationModel locationModel = new LocationModel();
        locationModel.latitude = position.latitude;
        locationModel.longitude = position.longitude;
        locationModel.locationName = locationName;

        return locationModel;
    }
}
