/*
 * Keeps the most recent location fixes as latitude/longitude string maps, newest first, fed by
 * onLocationChanged callbacks. Updates are started through the shared ApplicationContext.
 * setOption switches listening and sets numeric options. loadData only stores the query and source
 * and clears the list. Listeners are notified through interaction events when the device moves far
 * enough from the last notified fix.
 */
package app.datasource;

import android.location.Location;

import com.obsavio.android.container.RootView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.ApplicationContext;
import app.location2.LocationListener2;
import app.util2.Logger;

public class LocationDataSource extends BaseDataSourceProvider implements LocationListener2 {

    /**
     * Static, so shared by all instances. Only the first instance constructed registers itself for
     * updates in the constructor; later instances register only through setOption("location",
     * "on").
     */
    private static ApplicationContext appCore;
    private String content;

    /**
     * Compared against Location.distanceTo, so it is in meters; the default is 20.
     */
    private int distanceFilter = 20;
    private boolean listening;
    private int accuracy;
    private int eventDuration;

    private Location lastLocation;
    private List<HashMap<String, String>> locations;
    private boolean loading = false;

    public LocationDataSource(DataSource context) {
        super(context);

        if(appCore == null) {
            appCore = ApplicationContext.getInstance();
            appCore.startLocationUpdates(this);
        }

        this.locations = new ArrayList<HashMap<String, String>>();

    }

    private void stopListening() {
        if(appCore == null) appCore = ApplicationContext.getInstance();
        appCore.stopLocationUpdates();

        listening = false;
    }

    private void startListening() {
        if(appCore == null) appCore = ApplicationContext.getInstance();
        appCore.startLocationUpdates(this);
        listening = true;
    }

    private void notifyDataChanged() {
        context.fireInteractionEvents();
    }


    /**
     * Keys are matched case-insensitively, but only the exact value "on" starts listening; any
     * other value stops it. Numeric options throw NumberFormatException on non-integer text, and
     * unknown keys throw UnsupportedOperationException.
     */
    @Override
    public void setOption(String key, String value) {
        switch(key.toLowerCase()) {
            case "location" :
                if(value.equals("on")) {
                    startListening();
                } else {
                    stopListening();
                }
                break;

            case "distancefilter" :
                distanceFilter = Integer.parseInt(value);
                break;

            case "eventduration" :
                eventDuration = Integer.parseInt(value);
                break;

            case "accuracy" :
                accuracy = Integer.parseInt(value);
                break;

            default:
                throw new UnsupportedOperationException("Tried to set property " + key + " to value " + value + ".  This is not supported.");
        }
    }

    @Override
    public void clear() {
        Logger.info("LocationDataSourceProvider", "Clearing tokens: doing nothing.");
    }

    @Override
    public int getResultCount() {
        return locations == null ? 0 : locations.size();
    }

    @Override
    public void addItem(String newContent) {

    }

    @Override
    public void loadData(RootView container, String source, String query, boolean sourceIsJson) {
        // No data is fetched here; new entries arrive only through onLocationChanged.
        loading = true;

        if(source == null || source.isEmpty()) return;

        if (locations != null && locations.size() > 0) {
            locations.clear();
        }
        this.context.setQuery(query);
        this.source = source;
    }

    @Override
    public void executeQuery(RootView container, String source, String query) {
        loadData(container, source, query, false);

    }

    /**
     * Sets the base query field, which getQuery returns.
     */
    @Override
    public void setPostContent(String data) {
        query = data;

    }

    @Override
    public void removeAt(int position) {
        // 1-based: position 1 removes the newest fix.
        if(locations != null && position >= 1) {
            locations.remove(position - 1);
        }
    }

    @Override
    public Map<String, String> getItemInfo(int position) {
        // 0-based, unlike getItemProperty and removeAt; out-of-range positions return null.
        if(locations != null && position < locations.size() && position >= 0) {
            return locations.get(position);
        } else {
            return null;
        }
    }

    @Override
    public String getItemProperty(String key, int position) {
        if(position == 0 && "content".equalsIgnoreCase(key)) {
            return content;
        }
        if(position == 0 && "dataSourceResultContent".equalsIgnoreCase(key)) {
            return content;
        }
        // Positions 1 to size map to the map at index position - 1, whose keys are "latitude" and
        // "longitude"; other positions return "".
        if(locations != null && position <= locations.size() && position -1 >= 0) {
            Map<String, String> rec = locations.get(position - 1);
            return rec.get(key);
        } else {
            return "";
        }
    }

    @Override
    public List<Object> getRequests() {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double longitude = location.getLongitude();

        HashMap<String, String> currentLocationMap = new HashMap<String, String>();
        currentLocationMap.put("latitude", Double.toString(lat));
        currentLocationMap.put("longitude", Double.toString(longitude));

        // Inserting at index 0 keeps the newest fix first.
        locations.add(0, currentLocationMap);

        // With 6 entries, subList(0, 4) keeps indexes 0 to 3. The result is copied into a new
        // list.
        if(locations.size() > 5) {
            locations = new ArrayList<HashMap<String, String>>(locations.subList(0, 4));
        }
        Logger.error("LocationDataSourceProvider", "distanceFilter in onLocationChanged reads as: " + Integer.toString(distanceFilter));
        // The first fix always notifies. lastLocation changes only when a notification fires, so
        // distance is measured from the last notified fix, not the last received one.
        if(lastLocation == null || location.distanceTo(lastLocation) >= distanceFilter) {
            lastLocation = location;
            notifyDataChanged();
        }
    }

    @Override
    public void setInteractionResponse(String response) {
        Logger.warn("LocationDataSourceProvider", "Ignoring an interaction response: " + response);
    }

    @Override
    public String getQuery() {
        return query;
    }
}
