// Stand-in of Google's geocoding service (maps/api/geocode/json, which PlacesUtils asks for a
// place's name), served by the backend replacement: it names the nearest of a dozen built-in cities.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class : Geocoder
 * <p>
 * Description : Answers a reverse geocoding request "latlng=LAT,LNG" with one result, the nearest
 * city of its list, as locality, administrative_area_level_1 and country address components.
 */
class Geocoder {

    /** name, latitude, longitude, state, state short name, country, country short name */
    private static final String[][] CITIES = {
            {"Berlin", "52.5200", "13.4050", "Berlin", "BE", "Germany", "DE"},
            {"Munich", "48.1372", "11.5756", "Bavaria", "BY", "Germany", "DE"},
            {"Hamburg", "53.5511", "9.9937", "Hamburg", "HH", "Germany", "DE"},
            {"Zurich", "47.3769", "8.5417", "Zurich", "ZH", "Switzerland", "CH"},
            {"Paris", "48.8566", "2.3522", "Ile-de-France", "IDF", "France", "FR"},
            {"Madrid", "40.4168", "-3.7038", "Community of Madrid", "MD", "Spain", "ES"},
            {"New York", "40.7128", "-74.0060", "New York", "NY", "United States", "US"},
            {"Chicago", "41.8781", "-87.6298", "Illinois", "IL", "United States", "US"},
            {"San Francisco", "37.7749", "-122.4194", "California", "CA", "United States", "US"},
            {"Toronto", "43.6532", "-79.3832", "Ontario", "ON", "Canada", "CA"},
            {"Sao Paulo", "-23.5505", "-46.6333", "Sao Paulo", "SP", "Brazil", "BR"},
            {"Sydney", "-33.8688", "151.2093", "New South Wales", "NSW", "Australia", "AU"},
    };

    /**
     * @param query the request's query, e.g. "latlng=52.52,13.4&language=English&key=..."
     * @return {"results": [the nearest city], "status": "OK"}
     */
    static JSONObject reverse(String query) throws JSONException {
        double latitude = 0;
        double longitude = 0;
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("latlng=")) {
                String[] position = parameter.substring(7).split(",");
                latitude = Double.parseDouble(position[0]);
                longitude = Double.parseDouble(position[1]);
            }
        }

        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] city : CITIES) {
            double distance = Store.distance(latitude, longitude, Double.parseDouble(city[1]), Double.parseDouble(city[2]));
            if (distance < nearestDistance) {
                nearest = city;
                nearestDistance = distance;
            }
        }
        JSONArray components = new JSONArray()
                .put(component(nearest[0], nearest[0], "locality"))
                .put(component(nearest[3], nearest[4], "administrative_area_level_1"))
                .put(component(nearest[5], nearest[6], "country"));
        return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("address_components", components)))
                .put("status", "OK");
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }
}
