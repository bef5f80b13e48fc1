/*
 * Hosts a Google MapView inside a wire container, turning child nodes and data source rows into
 * map markers and exposing the camera, region, map type and user location as named properties. The
 * constructor requests the map asynchronously, and onMapReady stores it and runs configureMap,
 * which buildLayout also calls, so setup completes once both the layout and the map exist. Nodes
 * collected by addNode are expanded once per data source row on a background thread, while marker
 * creation and the region and location reads are pushed to the UI thread. The annotations map ties
 * each marker to its annotation for info windows, clicks and zoomToFit, and the mapCreated and
 * mapResumed flags keep MapView lifecycle calls from being repeated.
 */
package app.googlemap;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obsavio.android.container.LifecycleListener;
import com.obsavio.android.container.NodeConsumer;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.datasource.DataSource;
import app.core.ApplicationContext;
import app.nodes.AttributeManager;
import app.nodes.ConditionEvaluator;
import app.nodes.NodeUtil;
import app.nodes.RuntimeManager;
import app.nodes.WireException;
import app.property.BooleanProperty;
import app.property.ListValidatedProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.Logger;
import app.location2.LocationListener2;
import app.wire.WireFragment;

public class GoogleMapContainer extends WireContainer implements NodeConsumer, LifecycleListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, LocationListener2, OnMapReadyCallback {

	/**
	 * Null until onMapReady runs, so every method that touches it either checks for null or relies
	 * on a surrounding catch.
	 */
	private GoogleMap map;
	/**
	 * Last camera reported by onCameraChange; the latitude and longitude cases of getProperty read
	 * its target.
	 */
	private CameraPosition cameraPosition;
	private MapView mapView;
	private DataSource resolvedDataSource;
	/**
	 * Marker-to-annotation lookup used by info windows, marker clicks and zoomToFit.
	 * loadAttributes and loadListItems each replace it with an empty map, and the clearannotations
	 * event empties it.
	 */
	private Map<Marker, MapAnnotation> annotations;
	/**
	 * Child node templates from addNode; loadListItems builds every one of them for every data
	 * source row.
	 */
	List<WireNode> pendingNodes = new ArrayList<WireNode>();
	private String onChangeAction;
	/**
	 * Set once the MapView has received onCreate, from either buildLayout or onSaveInstanceState,
	 * so that call is made only once.
	 */
	private boolean mapCreated;
	/**
	 * Tracks whether the MapView is currently resumed: onResume and buildLayout set it, onPause
	 * clears it, and buildLayout skips its own onResume when it is already true.
	 */
	private boolean mapResumed;

	public GoogleMapContainer(Context context) {
		super(context);

		// The MapView is built from the static fragment activity rather than the context argument.
		mapView = new MapView(WireFragment.activity, new GoogleMapOptions());

		WireFragment.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The map arrives later through onMapReady on this object; until then map stays
				// null.
				mapView.getMapAsync(GoogleMapContainer.this);
			}
		});
	}

	/**
	 * Does nothing before onMapReady, which is why onMapReady applies the enabled state again once
	 * the map exists.
	 */
	private void setUiGesturesEnabled(boolean enable) {
		if (map != null) {
			final UiSettings uis = map.getUiSettings();
			uis.setScrollGesturesEnabled(enable);
			uis.setZoomGesturesEnabled(enable);
		}
	}

	/**
	 * Expands tags in each attribute value against the row variables and writes the result back
	 * into the map returned by getAttributes. With null variables the attributes come back
	 * unexpanded.
	 */
	private Map<String, String> resolveProperties(WireNode node, Map<String, String> variables) {

		Map<String, String> attributes = node.getAttributes();
		if (variables != null) {
			for (String key: attributes.keySet()) {
				String value = attributes.get(key);
				attributes.put(key, getRootView().getPropertyManager().expandTags(value, this, variables));
			}
		}
		return attributes;
	}

	private void configureMap() {
		// This runs from buildLayout and again from onMapReady(). The null check makes the earlier call do
		// nothing until onMapReady() has supplied the map.
		if (map != null) {
			MapUtil.setMapType(map, PropertyMap.getValue("type"));

			if (PropertyMap.getBoolean("showuser")) {
				try {
					// Registers this object for location fixes as well, so onLocationChanged
					// starts receiving updates.
					map.setMyLocationEnabled(PropertyMap.getBoolean("showuser"));
					ApplicationContext.getInstance().startLocationUpdates(this);
				} catch (SecurityException e) {
					Logger.errorFormat("GoogleMap", "Error accessing user location  " + e.getMessage(), e);
				}
			}

			map.setInfoWindowAdapter(this);

			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Tapping an info window runs the swipe action of the annotation linked to
					// that marker.
					annotations.get(marker).runSwipeAction();
				}
			});

			map.setOnMarkerClickListener(this);

			// The camera listener is registered only when an onchange action exists, so onCameraChange() never
			// runs a null action.
			if (onChangeAction != null) {
				map.setOnCameraChangeListener(this);
			}

			// Rows are loaded only when buildLayout resolved a data source name; an empty name
			// leaves the map with no rows.
			if (resolvedDataSource != null) {
				loadListItems(resolvedDataSource);
			}
		}
	}

	/**
	 * Runs map.getMyLocation on the UI thread and blocks the caller until it finishes;
	 * runOnUiThread runs the task at once when already on that thread. The last location held by
	 * ApplicationContext is returned only when the task throws, not when the map reports a null
	 * location.
	 */
	private Location getMapLocation() {
		try {
			FutureTask<Location> task = new FutureTask<>(new Callable<Location>() {
				public Location call() {
					return map.getMyLocation();
				}
			});
			WireFragment.getCurrentActivity().runOnUiThread(task);
			return task.get();
		} catch (Exception e) {
			Logger.errorWithThrowable("GoogleMap", e, "Error in getting  current location from Google Map");
		}
		return ApplicationContext.getInstance().getLastLocation();
	}

	@Override
	public void refreshFromDataSource() {
		if (mapView != null) {
			mapView.invalidate();
		}
		if (map != null) {
			// Clearing removes every marker from the map, but the annotations map is left as it
			// is.
			map.clear();
		}

		ApplicationContext.getInstance().getSessionStore().unregisterContainer(this);
	}

	/**
	 * Marker work is done on the UI thread, so this may be called from the background loader
	 * thread.
	 */
	public void addAnnotation(final MapAnnotation annotation) {
	    WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
		    @Override
	        public void run() {
		        Logger.infoFormat("GoogleMap", "Adding annotation: %s.", annotation);

		        LatLng location = annotation.getLocation();
		        String title = annotation.getProperty("title");
		        String subtitle = annotation.getProperty("subtitle");
		        BitmapDescriptor icon = annotation.getIcon();

			    // An annotation without a location gets no marker and is never added to the
			    // annotations map, so zoomToFit and click handling never see it.
			    if (location == null) {
				    Logger.warnFormat("GoogleMap", "Annotation has null/invalid location: %s.", annotation.toString());
				    return;
			    }

		        MarkerOptions options = new MarkerOptions()
		            .position(location)
		            .title(title)
		            .icon(icon)
					.snippet(subtitle);

		        try {
			        Marker marker = map.addMarker(options);
					// The camera follows each added marker, so after a batch load it ends up on
					// the last one.
					map.animateCamera(CameraUpdateFactory.newLatLng(location));
			        annotation.setMarker(marker);
			        // Registering the marker here is what lets getInfoWindow and onMarkerClick
			        // find the annotation later.
			        annotations.put(marker, annotation);
		        } catch (IllegalArgumentException e) {
		        	Logger.errorFormatWithThrowable("GoogleMap", e, "Illegal values in annotation: %s", annotation);
		        }
	        }
        });
	}

	/**
	 * Expands one pending node for data source row index and, if its condition holds, builds that
	 * node's class template as a child of this container. A node without a class attribute aborts
	 * with a WireException naming the node.
	 */
	public void addListItem(DataSource source, int index, WireNode node) throws WireException {
		String className = node.getAttribute("class");
		if (className == null) {
			throw new WireException("Error building list item due to a null class name in object " + node.getAttribute("name"));
		}

		// The row's item info supplies the variables used for tag expansion; the expanded
		// attributes then serve as the variables for the condition and the build.
		Map<String, String> variables = resolveProperties(node, source.getItemInfo(index));
		RuntimeManager runtime = ApplicationContext.getInstance().getSessionStore();
		WireNode newNode = runtime.getWireParser().getClassNode(className);

		if (ConditionEvaluator.evaluateCondition(variables)) {
			NodeUtil.buildObjectList(runtime, getRootView(), this, newNode, variables);
		}
	}

	public void loadListItems(final DataSource source) {
		// A fresh map drops annotations from earlier loads before the new rows are built.
		annotations = new HashMap<>();

		new Thread() {
			@Override
			public void run() {
				try {
					// Rows run in order and every pending node is built for each row; the first
					// WireException stops the remaining rows and shows the error on the current
					// fragment.
					for (int x = 0; x < source.getResultCount(); x++) {
						for (WireNode node : pendingNodes) {
							addListItem(source, x, node);
						}
					}
				} catch (WireException e) {
					Logger.errorFormat("GoogleMap", e.getMessage(), e);
					((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
				}
			}
		}.start();
	}

	/**
	 * Computes a bounding box over all annotations and pads each side by 2.5% of the span. For
	 * latitudes 10 and 50 the span is 40 and the inset 1, giving 9 to 51; longitudes 0 and 20 give
	 * an inset of 0.5, so -0.5 to 20.5.
	 */
	public void zoomToFit() {
		// Extremes start inverted, so the first annotation sets every bound.
		Double maxLatitude = (double) -90;
		Double minLatitude = (double) 90;
		Double maxLongitude = (double) -180;
		Double minLongitude = (double) 180;

		for (MapAnnotation annotation : annotations.values()) {
			maxLatitude = Math.max(maxLatitude, annotation.getLocation().latitude);
			minLatitude = Math.min(minLatitude, annotation.getLocation().latitude);
			maxLongitude = Math.max(maxLongitude, annotation.getLocation().longitude);
			minLongitude = Math.min(minLongitude, annotation.getLocation().longitude);
		}

		// Only true when there are no annotations; one annotation yields a zero-size box with zero
		// inset.
		if (minLatitude > maxLatitude || minLongitude > maxLongitude) {
			return;
		}

		double latInset = (maxLatitude - minLatitude) * 0.025D;
		double lonInset = (maxLongitude - minLongitude) * 0.025D;

		maxLatitude += latInset;
		minLatitude -= latInset;
		maxLongitude += lonInset;
		minLongitude -= lonInset;

		LatLng southWest = new LatLng(minLatitude, minLongitude);
		LatLng northEast = new LatLng(maxLatitude, maxLongitude);
		LatLngBounds bounds = new LatLngBounds(southWest, northEast);

		MapUtil.setRegion(map, bounds);
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			try {
				mapView.onDestroy();
			} catch (NullPointerException e) {
				Logger.warn("GoogleMap", "Maps tried to crash us on destroy.");
			}
		}
	}

	@Override
	public void loadContainerType(AttributeManager am) {
		// Reads the event type from the type attribute; only autofit and clearannotations are
		// handled, and both are posted to the main looper so they run on the UI thread.
		final String mapTagType = am.getAttribute("type", this);

		if ("autofit".equals(mapTagType)) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					zoomToFit();
				}
			});

		} else if ("clearannotations".equals(mapTagType)) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (map != null) {
						map.clear();
					}
					// Emptying the map too means later marker clicks return false and zoomToFit
					// finds nothing to fit.
					annotations.clear();
				}
			});
		}

		else {
			Logger.errorFormat("GoogleMap", "Unknown event type for map tag: %s", mapTagType);
		}
	}

	@Override
	public void onResume() {
		if (mapView != null) {
			try {
				mapView.onResume();
				mapResumed = true;
			} catch (NullPointerException e) {
				Logger.warn("GoogleMap", "Maps tried to crash us again on resume.");
			}

			// Location updates stopped in onPause are restarted only when the map exists and
			// showuser is on.
			if (map != null && PropertyMap.getBoolean("showuser")) {
				try {
					ApplicationContext.getInstance().startLocationUpdates(this);
				} catch (SecurityException e) {
					Logger.errorFormat("GoogleMap", "Error accessing user location  " + e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		// Annotations must exist before any marker click or info window request arrives.
		annotations = new HashMap<>();

		PropertyMap.add(new StringProperty("gpslocation", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				// Joins the two GPS coordinates with one space, e.g. "51.5 -0.1".
				return MapUtil.getCurrentLatitude() + " " + MapUtil.getCurrentLongitude();
			}
		});

		PropertyMap.add(new StringProperty("gpslatitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCurrentLatitude();
			}
		});

		PropertyMap.add(new StringProperty("gpslongitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCurrentLongitude();
			}
		});

		PropertyMap.add(new StringProperty("latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCenterLatitude(map);
			}
		});

		// Setting moves the camera before storing the value, while reading always returns the
		// map's current visible centre instead of the stored value.
		PropertyMap.add(new LocationProperty("location", Property.Access.ReadWrite) {
			@Override
			public void setValue(LatLng value) {
				MapUtil.moveCamera(map, value);
				super.setValue(value);
			}

			@Override
			public LatLng getValue() {
				return MapUtil.getVisibleCenter(map);
			}
		});

		// Read here so configureMap, run later, can decide whether to register the camera
		// listener.
		onChangeAction = getAttributeManager().getAttribute("onchange", this);

		PropertyMap.add(new StringProperty("longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCenterLongitude(map);
			}
		});

		// Accepts only MapType values and defaults to DEFAULT; a new value is applied to the map
		// before it is stored.
		PropertyMap.add(new ListValidatedProperty<MapUtil.MapType>("type", Property.Access.ReadWrite, MapUtil.MapType.DEFAULT, MapUtil.MapType.values()) {
			@Override
			public void setValue(MapUtil.MapType value) {
				MapUtil.setMapTypeValue(map, value);
				super.setValue(value);
			}
		});

		// Defaults to false; configureMap reads it to decide whether to show the user and start
		// location updates.
		PropertyMap.add(new BooleanProperty("showuser", Property.Access.ReadWrite, Boolean.FALSE) {
			@Override
			public void setValue(Boolean showUserLoc) {
				super.setValue(showUserLoc);
				MapUtil.setShowUser(map, showUserLoc);
			}
		});

		PropertyMap.add(new RegionProperty("region", Property.Access.ReadWrite) {

			/*
			* The region has to be read on the main thread.
			*/
			@Override
			public LatLngBounds getValue() {
				// The task blocks the caller until the UI thread runs it, and a failure leaves the
				// property as null.
				FutureTask<LatLngBounds> regionTask = new FutureTask<>(new Callable<LatLngBounds>() {
					@Override
					public LatLngBounds call(){
						return map.getProjection().getVisibleRegion().latLngBounds;
					}
				});

				try {
					WireFragment.getCurrentActivity().runOnUiThread(regionTask);
					return regionTask.get();
				} catch (Exception e){
					Logger.errorFormatWithThrowable("GoogleMap", e, "Error getting Property : %s from GoogleMap", "region");
				}
				return null;
			}

			@Override
			public void setValue(LatLngBounds value) {
				super.setValue(value);
				MapUtil.setRegion(map, value);
			}
		});

		PropertyMap.add(new StringProperty("region-nw-latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				// Takes the space-separated region string and returns its first of four parts; any
				// other part count throws NumberFormatException. The getProperty override answers
				// this key itself through its switch, so reads made that way skip this getter.
				String property = PropertyMap.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[0];
					}
				}
			}
		});

		PropertyMap.add(new StringProperty("region-nw-longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String property = PropertyMap.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[1];
					}
				}
			}
		});

		PropertyMap.add(new StringProperty("region-se-latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String property = PropertyMap.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[2];
					}
				}
			}
		});

		PropertyMap.add(new StringProperty("region-se-longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String property = PropertyMap.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[3];
					}
				}
			}
		});

		((WireFragment) WireFragment.getCurrentFragment()).addListener(this);
	}

	@Override
	public void buildLayout() {
		super.buildLayout();

		try {
			// A status other than SUCCESS is turned into the same exception so both failures share
			// the early return below, which leaves the layout unbuilt.
			int status = MapsInitializer.initialize(WireFragment.getCurrentActivity());
			if (status != ConnectionResult.SUCCESS) throw new GooglePlayServicesNotAvailableException(status);
		} catch (GooglePlayServicesNotAvailableException eq) {
			Logger.errorWithThrowable("GoogleMap", eq, "Couldn't reach Google Play Services.");
			return;
		}

		// On startup, pass `onCreate()` to the mapview.
		if (!mapCreated) {
			mapView.onCreate(new Bundle());
			mapCreated = true;
		}

		// On startup, pass `onResume()` to the mapview.
		if (!mapResumed) {
			mapView.onResume();
			mapResumed = true;
		}

		if (mapView != null) {
			// Removing first lets repeated buildLayout calls re-attach the MapView, since adding a
			// view that already has a parent throws.
			removeView(mapView);
			addView(mapView);
			try {
				((WireFragment) WireFragment.getCurrentFragment()).checkGooglePlayServices();
			} catch (Exception e) {
				Logger.errorWithThrowable("GoogleMap", e , e.getMessage());
				return;
			}

			resolvedDataSource = getRootView().getDataSourceByName(getDataSource());
			// A missing or empty data source name is allowed; only a non-empty name that does not
			// resolve stops the build before configureMap.
			if (getDataSource() != null && !getDataSource().isEmpty() && resolvedDataSource == null) {
				Logger.warnFormat("GoogleMap", "Invalid datasource name: ", getDataSource());
				return;
			}

			configureMap();
			mapView.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Reached only when Play Services, the data source and map configuration all succeed.
			setLayoutBuilt(true);
		} else {
			Logger.warn("GoogleMap", "Had a null mapview.  This probably isn't right.");
		}
	}

	@Override
	public void addNode(WireNode node) {
		// Nodes are only collected here; they are built per row later in loadListItems.
		pendingNodes.add(node);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Once mapCreated is set, this only logs and the saved state is not handed to the MapView.
		if (mapView != null && !mapCreated) {
			mapView.onCreate(outState);
			mapCreated = true;
		} else {
			Logger.error("GoogleMap", "Couldn't pass `onCreate()` to the mapview - it was null.");
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		MapAnnotation annotation = annotations.get(marker);
		return annotation == null ? null : annotation.getInfoWindow();
	}

	@Override
	public void onCameraChange(CameraPosition camera) {
		markInteraction();
		// getProperty reads latitude and longitude from this field. Until the first camera event
		// it is null, and those reads return "".
		this.cameraPosition = camera;

		try {
			// The action runs with this container's variables; any error is logged and the camera
			// update is kept.
			getRootView().getActionManager().runActionByName(onChangeAction, this, getVariables());
		} catch (Exception e) {
			Logger.errorFormat("GoogleMap", "Error running 'onchange' action (" + onChangeAction + "): " + e.getMessage(), e);
		}
	}

	@Override
	public void applyOnLoad(Map<String, String> stringStringMap) {

	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		markInteraction();
		final MapAnnotation annotation = annotations.get(marker);

		// Returning false for unknown markers leaves the map's default click handling in place.
		if (annotation == null) {
			return false;
		}

		// The info window is shown only once the annotation has built its accessory view and calls
		// back.
		annotation.buildAccessoryView(new Runnable() {
			@Override
			public void run() {
				marker.showInfoWindow();
			}
		});

		if (annotation.getAttributeManager().hasAttribute("onselect")) {
			String action = annotation.getAttributeManager().getAttribute("onselect", annotation);

			try {
				annotation.getRootView().getActionManager().runActionByName(action, this, annotation.getVariables());
			} catch (Exception e) {
				Logger.errorFormatWithThrowable("GoogleMap", e, "Error encountered while running ONSELECT action for annotation %s.", annotation.toString());
			}
		}

		annotation.setSelected(true);
		// Returning true consumes the click, so the map does not apply its own default handling.
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		markInteraction();
		double lat = location.getLatitude();
		double lon = location.getLongitude();

		LatLng loc = new LatLng(lat, lon);

		// Each fix adds another unnamed marker and moves the camera to it; these markers are never
		// stored in annotations.
		map.addMarker(new MarkerOptions().position(loc));
		map.animateCamera(CameraUpdateFactory.newLatLng(loc));
	}

	@Override
	public void onPause() {
		if (mapView != null) {

			try {
				mapView.onPause();
				mapResumed = false;
			} catch (NullPointerException e) {
				Logger.warn("GoogleMap", "Maps tried to crash us again on pause.");
			}

			// Location updates are stopped on every pause, whether or not showuser is on.
			ApplicationContext.getInstance().stopLocationUpdates();
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Logger.info("GoogleMap", "GoogleMap is ready to use " );
		map = googleMap;
		// Applies the enabled state that may have been set before the map existed, when
		// setUiGesturesEnabled could do nothing.
		setUiGesturesEnabled(enabled);
		configureMap();
	}

	@Override
	public void setEnabled(boolean value) {
		if (mapView != null) {
			mapView.setEnabled(value);
			setUiGesturesEnabled(value);
		}

		super.setEnabled(value);
	}

	@Override
	public String getProperty(String key) {
		// Any exception below is logged and the value built so far is returned, usually the empty
		// string.
		String val = "";
		try {
			switch (key) {
				case "location":
					// Built from the latitude and longitude cases; before the first camera event
					// both fail and are empty, so the result is a single space.
					val = getProperty("latitude") + " " + getProperty("longitude");
					break;

				case "gpslocation":
					val = getProperty("gpslatitude") + " " + getProperty("gpslongitude");
					break;

				case "region-nw-latitude":
					// North-west corner is the bounds' north latitude with its west longitude, so
					// latitude comes from northeast and longitude from southwest; south-east takes
					// southwest latitude and northeast longitude.
					val = Double.toString(map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude);
					break;

				case "region-nw-longitude":
					val = Double.toString(map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
					break;

				case "region-se-latitude":
					val = Double.toString(map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude);
					break;

				case "region-se-longitude":
					val = Double.toString(map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
					break;

				case "gpslongitude":
					// A null location from getMapLocation leaves the value empty.
					Location loc = getMapLocation();
					val = loc == null ? val : Double.toString(loc.getLongitude());
					break;

				case "gpslatitude":
					Location loc2 = getMapLocation();
					val = loc2 == null ? val : Double.toString(loc2.getLatitude());
					break;

				case "longitude":
					val = Double.toString(cameraPosition.target.longitude);
					break;

				case "latitude":
					val = Double.toString(cameraPosition.target.latitude);
					break;

				default:
					val = super.getProperty(key);
			}
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("GoogleMap", e, "Error in getting %s from Map", key);
		}
		return val;
	}

	/**
	 * Lets a LatLng property be set from text and printed as text through MapUtil's parse and
	 * format helpers.
	 */
	static class LocationProperty extends Property<LatLng> {

		public LocationProperty(String name, Access access) {
			super(name, access);
		}

		@Override
		protected LatLng parseValue(String value) {
			return MapUtil.parseLatLng(value);
		}

		@Override
		public String toString() {
			return MapUtil.formatLatLng(getValue());
		}
	}

	/**
	 * Same text round trip as LocationProperty, but for LatLngBounds through MapUtil's bounds
	 * helpers.
	 */
	static class RegionProperty extends Property<LatLngBounds> {
		public RegionProperty(String name,  Property.Access access) {
			super(name, access);
		}

		@Override
		protected LatLngBounds parseValue(String value) {
			return MapUtil.parseBounds(value);
		}

		@Override
		public String toString() {
			return MapUtil.formatBounds(getValue());
		}
	}
}
