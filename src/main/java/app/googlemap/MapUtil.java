/*
 * Static helpers that move values between a GoogleMap and the string form used by properties.
 * Coordinates are written with six decimals and a dot separator, points as "lat lng", and bounds
 * as four space-separated numbers; the matching parse methods read these forms back. Methods that
 * touch the map call requireMap first and catch its MapNotReadyException themselves, so a null map
 * returns null or "" or is logged instead of throwing. The device's position comes from the
 * application context's last known location.
 */
package app.googlemap;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import app.core.ApplicationContext;
import app.util2.Logger;

public class MapUtil
{
    /**
     * Throws for a null map; each caller catches the exception locally and turns it into a log
     * entry or an empty result.
     */
    private static void requireMap(GoogleMap map) throws MapNotReadyException
    {
        if (map == null) {
            throw new MapNotReadyException();
        }
    }

    /**
     * Returns null when the map is null or its visible region has no bounds.
     */
    static LatLng getVisibleCenter(GoogleMap map)
    {
        try {
            requireMap(map);
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            if (bounds == null) {
                return null;
            }
            // Averages the two corner latitudes, e.g. latitudes 10 and 20 give 15; the longitude
            // comes from the bounds' own center, which accounts for the 180 degree meridian.
            double lat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
            double lng = bounds.getCenter().longitude;
            return new LatLng(lat, lng);
        }
        catch (MapNotReadyException ex) {
            return null;
        }
    }

    /**
     * Returns "" when no last location is known; getCurrentLongitude follows the same pattern.
     */
    public static String getCurrentLatitude()
    {
        Location location = getCurrentLocation();
        if (location == null) {
            return "";
        }

        return formatCoordinate(location.getLatitude());
    }

    public static String getCurrentLongitude()
    {
        Location location = getCurrentLocation();
        if (location == null) {
            return "";
        }

        return formatCoordinate(location.getLongitude());
    }

    private static String formatCoordinate(double value)
    {
        // Six decimal places, e.g. 12.3456789 becomes "12.345679"; the decimal separator is always
        // a dot so the parse methods can read the result back.
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Returns "" when the map is null or has no visible bounds.
     */
    public static String getCenterLatitude(GoogleMap map)
    {
        LatLng center = getVisibleCenter(map);
        if (center == null) {
            return "";
        }
        return formatCoordinate(center.latitude);
    }

    /**
     * Writes the same form parseLatLng reads; for example, (12.5, -3.25) becomes "12.500000
     * -3.250000". A null point gives "".
     */
    public static String formatLatLng(LatLng latLng)
    {
        if (latLng == null) {
            return "";
        }

        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        return formatCoordinate(latitude) + " " + formatCoordinate(longitude);
    }

    public static String getCenterLongitude(GoogleMap map)
    {
        LatLng center = getVisibleCenter(map);
        if (center == null) {
            return "";
        }
        return formatCoordinate(center.longitude);
    }

    /**
     * May return null; the value is logged at debug level either way.
     */
    private static Location getCurrentLocation()
    {
        Location location = ApplicationContext.getInstance().getLastLocation();
        Logger.debugFormat(CLASS_NAME, "Current location: %s", (location == null) ? "null" : location.toString());
        return location;
    }

    public static String formatBounds(LatLngBounds bounds)
    {
        if (bounds == null) {
            return null;
        }

        // Order is northeast.latitude, southwest.longitude, southwest.latitude, northeast.longitude. Null bounds give null here,
        // while formatLatLng gives "".
        return String.format("%s %s %s %s", formatCoordinate(bounds.northeast.latitude),
            formatCoordinate(bounds.southwest.longitude), formatCoordinate(bounds.southwest.latitude),
            formatCoordinate(bounds.northeast.longitude));
    }

    /**
     * Null or empty input returns null without a log entry. A wrong part count or a bad number
     * logs a warning and returns null. The split is on a single space, so "1  2" yields three
     * parts and is rejected.
     */
    public static LatLng parseLatLng(String latLng)
    {
        try {
            if ((latLng == null) || latLng.isEmpty()) {
                return null;
            }

            String[] args = latLng.split(" ");
            if (args.length != 2) {
                throw new NumberFormatException();
            }

            Double latitude = Double.valueOf(args[0]);
            Double longitude = Double.valueOf(args[1]);
            return new LatLng(latitude, longitude);
        }
        catch (NumberFormatException ex) {
            Logger.warn(CLASS_NAME, "Invalid location string: " + latLng);
        }

        return null;
    }

    /**
     * Reads (args0, args1) and (args2, args3) as two points and returns the box spanning both. For
     * example, formatBounds output "20 5 10 15" gives the points (20, 5) and (10, 15), so
     * latitudes 10 to 20 and longitudes 5 to 15. Only NumberFormatException is caught, so the
     * input must not be null.
     */
    public static LatLngBounds parseBounds(String bounds)
    {
        try {
            String[] args = bounds.split(" ");
            if (args.length != 4) {
                throw new NumberFormatException();
            }

            LatLng p1 = new LatLng(Double.valueOf(args[0]), Double.valueOf(args[1]));
            LatLng p2 = new LatLng(Double.valueOf(args[2]), Double.valueOf(args[3]));
            return LatLngBounds.builder().include(p1).include(p2).build();
        }
        catch (NumberFormatException ex) {
            Logger.errorFormat(CLASS_NAME, "Invalid region string: %s", bounds);
            return null;
        }
    }

    /**
     * A null location is ignored, but the map itself is not checked.
     */
    public static void moveCamera(GoogleMap map, LatLng location)
    {
        if (location == null) {
            return;
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(location));
    }

    /**
     * Pairs the lowercase names used in properties with GoogleMap type ids. toString returns that
     * name, so fromName(type.toString()) gives back the same type.
     */
    public enum MapType
    {
        /**
         * DEFAULT and MAP send the same id, MAP_TYPE_NORMAL, to the map.
         */
        DEFAULT("default", GoogleMap.MAP_TYPE_NORMAL),
        HYBRID("hybrid", GoogleMap.MAP_TYPE_HYBRID),
        SATELLITE("satellite", GoogleMap.MAP_TYPE_SATELLITE),
        TERRAIN("terrain", GoogleMap.MAP_TYPE_TERRAIN),
        MAP("map", GoogleMap.MAP_TYPE_NORMAL);

        private final String typeName;
        private final int typeId;

        private MapType(String name, int id)
        {
            this.typeName = name;
            this.typeId = id;
        }

        /**
         * Unknown names return null; the name must not be null, since equals is called on it.
         */
        public static MapType fromName(String name)
        {
            for (MapType type : MapType.values()) {
                if (name.equals(type.typeName)) {
                    return type;
                }
            }

            return null;
        }

        @Override
        public String toString()
        {
            return typeName;
        }
    }

    /**
     * Unknown type names are ignored without a log entry; a null map is logged.
     */
    public static void setMapType(GoogleMap map, String value)
    {
        try {
            requireMap(map);
            MapType type = MapType.fromName(value);
            if (type != null) {
                setMapTypeValue(map, type);
            }
        }
        catch (MapNotReadyException ex) {
            Logger.error(CLASS_NAME, "Tried to set map type before map was initialized.");
        }
    }

    public static void setMapTypeValue(GoogleMap map, MapType type)
    {
        if (type == null) {
            return;
        }
        try {
            requireMap(map);
            map.setMapType(type.typeId);
        }
        catch (MapNotReadyException ex) {
            Logger.error(CLASS_NAME, "Tried to set map type before map was initialized.");
        }
    }

    public static void setRegion(GoogleMap map, LatLngBounds bounds)
    {
        try {
            requireMap(map);
            int padding = 0;
            // Zero padding lets the bounds reach the edges of the map view.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
        catch (MapNotReadyException ex) {
            Logger.warn(CLASS_NAME, "Tried to set region before map was initialized.");
        }
    }

    /**
     * The Boolean is unboxed when passed to the map; a null map is logged instead of applied.
     */
    public static void setShowUser(GoogleMap map, Boolean value)
    {
        try {
            requireMap(map);
            map.setMyLocationEnabled(value);
        }
        catch (MapNotReadyException ex) {
            final String format = "Tried to set the showuser property before " +
                "the map was initialized.";
            Logger.error(CLASS_NAME, format);
        }
    }

    private final static String CLASS_NAME = "MapUtil";
}
