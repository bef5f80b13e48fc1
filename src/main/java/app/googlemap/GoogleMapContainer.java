package app.googlemap;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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
import app.wire.WireFragment;

import q3.e_2;
import q3.g_2;

public class GoogleMapContainer extends WireContainer implements NodeConsumer, LifecycleListener, q3.c_2.a_2, q3.c_2.d_2, q3.c_2.b_2, p3.d_2, e_2 {

	private q3.c_2 map;
	private CameraPosition cameraPosition;
	private MapView mapView;
	private DataSource dataSource3;
	private Map<s3.c_2, MapAnnotation> annotations;
	List<WireNode> pendingNodes = new ArrayList<WireNode>();
	private String onChangeAction;
	private boolean mapCreated;
	private boolean mapResumed;

	public GoogleMapContainer(Context context) {
		super(context);

		mapView = new MapView(WireFragment.activity, new GoogleMapOptions());

		WireFragment.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapView.a(GoogleMapContainer.this);
			}
		});
	}

	private void setUiGesturesEnabled(boolean enable) {
		if (map != null) {
			final g_2 uis = map.f();
			uis.a(enable);
			uis.b(enable);
		}
	}

	/**
	 * With null variables the attributes come back unsubstituted.
	 */
	private Map<String, String> resolveProperties(WireNode node, Map<String, String> variables) {

		Map<String, String> attributes = node.getAttributes();
		if (variables != null) {
			for (String key: attributes.keySet()) {
				String value = attributes.get(key);
				attributes.put(key, getRootView().getPropertyManager().substituteVariables(value, this, variables));
			}
		}
		return attributes;
	}

	private void configureMap() {
		// This runs from buildLayout2 and again from q(). The null check makes the earlier call do
		// nothing until q() has supplied the map.
		if (map != null) {
			MapUtil.setMapType(map, propertyManager.getValue("type"));

			// Location updates start only when showuser is true. onPause stops them.
			if (propertyManager.getBoolean("showuser")) {
				try {
					map.j(propertyManager.getBoolean("showuser"));
					ApplicationContext.getInstance().startLocationUpdates(this);
				} catch (SecurityException e) {
					Logger.errorFormat("GoogleMap", "Error accessing user location  " + e.getMessage(), e);
				}
			}

			map.h(this);

			map.l(new q3.c_2.c_3() {
				@Override
				public void a(s3.c_2 marker) {
					annotations.get(marker).runSwipeAction();
				}
			});

			map.m(this);

			// The camera listener is registered only when an onchange action exists, so j() never
			// runs a null action.
			if (onChangeAction != null) {
				map.k(this);
			}

			// Items load only after the map exists, so addAnnotation has a map to add markers to.
			if (dataSource3 != null) {
				loadListItems(dataSource3);
			}
		}
	}

	private Location getMapLocation() {
		try {
			// The map is read on the UI thread while the caller blocks in get(). When the caller
			// is already on the UI thread, runOnUiThread runs the task at once, so this does not
			// deadlock.
			FutureTask<Location> task = new FutureTask<>(new Callable<Location>() {
				public Location call() {
					return map.d();
				}
			});
			WireFragment.getCurrentActivity().runOnUiThread(task);
			return task.get();
		} catch (Exception e) {
			Logger.errorWithThrowable("GoogleMap", e, "Error in getting  current location from Google Map");
		}
		// Reached only when the task throws, which includes a null map. A null result from the map
		// is returned as is.
		return ApplicationContext.getInstance().getLastLocation();
	}

	@Override
	public void refreshFromDataSource() {
		if (mapView != null) {
			mapView.invalidate();
		}
		if (map != null) {
			map.c();
		}

		ApplicationContext.getInstance().getSessionStore().unregisterContainer(this);
	}

	public void addAnnotation(final MapAnnotation annotation) {
	    WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
		    @Override
	        public void run() {
		        Logger.infoFormat("GoogleMap", "Adding annotation: %s.", annotation);

		        LatLng location = annotation.getLocation();
		        String title = annotation.getProperty2("title");
		        String subtitle = annotation.getProperty2("subtitle");
		        s3.a_2 icon = annotation.getIcon();

			    // A null location is only logged. No marker is added and the annotation is not
			    // stored.
			    if (location == null) {
				    Logger.warnFormat("GoogleMap", "Annotation has null/invalid location: %s.", annotation.toString());
				    return;
			    }

		        MarkerOptions options = new MarkerOptions()
		            .I(location)
		            .K(title)
		            .E(icon)
					.J(subtitle);

		        try {
			        s3.c_2 marker = map.a(options);
					map.g(q3.b_2.a(location));
			        annotation.setMarker(marker);
			        // The marker is the key that the info window and marker click callbacks use to
			        // find this annotation.
			        annotations.put(marker, annotation);
		        } catch (IllegalArgumentException e) {
		        	Logger.errorFormatWithThrowable("GoogleMap", e, "Illegal values in annotation: %s", annotation);
		        }
	        }
        });
	}

	public void addListItem(DataSource source, int index, WireNode node) throws WireException {
		String className = node.getAttribute("class");
		// A node without a class attribute cannot be built, so this fails before any variables are
		// resolved.
		if (className == null) {
			throw new WireException("Error building list item due to a null class name in object " + node.getAttribute("name"));
		}

		Map<String, String> variables = resolveProperties(node, source.getItemInfo(index));
		RuntimeManager runtime = ApplicationContext.getInstance().getSessionStore();
		WireNode newNode = runtime.getWireParser2().getClassNode(className);

		// Objects are built only when the resolved variables pass the condition.
		if (ConditionEvaluator.evaluateCondition(variables)) {
			NodeUtil.buildObjectList(runtime, getRootView(), this, newNode, variables);
		}
	}

	public void loadListItems(final DataSource source) {
		// A fresh map replaces earlier annotations before the worker starts. Entries arrive later
		// from addAnnotation on the UI thread.
		annotations = new HashMap<>();

		new Thread() {
			@Override
			public void run() {
				try {
					// Items are built in result order, and for each result every pending node is
					// built in turn. The first WireException stops all remaining items.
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

	public void zoomToFit() {
		// Starting from the inverted extremes means an empty annotation map leaves min above max,
		// and the method returns before touching the camera.
		Double maxLatitude = (double) -90;
		Double minLatitude = (double) 90;
		Double maxLongitude = (double) -180;
		Double minLongitude = (double) 180;

		for (MapAnnotation annotation : annotations.values()) {
			maxLatitude = Math.max(maxLatitude, annotation.getLocation().b);
			minLatitude = Math.min(minLatitude, annotation.getLocation().b);
			maxLongitude = Math.max(maxLongitude, annotation.getLocation().c);
			minLongitude = Math.min(minLongitude, annotation.getLocation().c);
		}

		if (minLatitude > maxLatitude || minLongitude > maxLongitude) {
			return;
		}

		// Pads each side by 2.5% of the span. Latitudes 10 to 20 give an inset of 0.25, so the
		// bounds become 9.75 to 20.25. The padded values are not clamped to ±90 or ±180.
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
	public void onResume() {
		if (mapView != null) {
			try {
				mapView.c();
			} catch (NullPointerException e) {
				Logger.warn("GoogleMap", "Maps tried to crash us on destroy.");
			}
		}
	}

	@Override
	public void loadContainerType(AttributeManager am) {
		final String mapTagType = am.getAttribute("type", this);

		// Both map actions are posted to the main looper, because callers may be off the UI
		// thread.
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
					map.c();
				}
			});
		}

		else {
			// Any other type is only logged.
			Logger.errorFormat("GoogleMap", "Unknown event type for map tag: %s", mapTagType);
		}
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			try {
				mapView.e();
				mapResumed = true;
			} catch (NullPointerException e) {
				Logger.warn("GoogleMap", "Maps tried to crash us again on resume.");
			}
		}
	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		annotations = new HashMap<>();

		propertyManager.add(new StringProperty("gpslocation", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCurrentLatitude() + " " + MapUtil.getCurrentLongitude();
			}
		});

		propertyManager.add(new StringProperty("gpslatitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCurrentLatitude();
			}
		});

		propertyManager.add(new StringProperty("gpslongitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCurrentLongitude();
			}
		});

		propertyManager.add(new StringProperty("latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCenterLatitude(map);
			}
		});

		// Writes move the camera. Reads come from the visible center, not from the stored value.
		propertyManager.add(new LocationProperty("location", Property.Access.ReadWrite) {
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

		onChangeAction = getAttributeManager().getAttribute("onchange", this);

		propertyManager.add(new StringProperty("longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				return MapUtil.getCenterLongitude(map);
			}
		});

		propertyManager.add(new ListValidatedProperty<MapUtil.MapType>("type", Property.Access.ReadWrite, MapUtil.MapType.DEFAULT, MapUtil.MapType.values()) {
			@Override
			public void setValue(MapUtil.MapType value) {
				MapUtil.setMapTypeValue(map, value);
				super.setValue(value);
			}
		});

		propertyManager.add(new BooleanProperty("showuser", Property.Access.ReadWrite, Boolean.FALSE) {
			@Override
			public void setValue(Boolean showUserLoc) {
				// The value is stored before it is applied to the map.
				super.setValue(showUserLoc);
				MapUtil.setShowUser(map, showUserLoc);
			}
		});

		propertyManager.add(new RegionProperty("region", Property.Access.ReadWrite) {

			/*
			* The region has to be read on the main thread.
			*/
			@Override
			public LatLngBounds getValue() {
				FutureTask<LatLngBounds> regionTask = new FutureTask<>(new Callable<LatLngBounds>() {
					@Override
					public LatLngBounds call(){
						return map.e().a().f;
					}
				});

				try {
					WireFragment.getCurrentActivity().runOnUiThread(regionTask);
					// Any failure here, including interruption, is logged and the region reads as
					// null.
					return regionTask.get();
				} catch (Exception e){
					Logger.errorFormatWithThrowable("GoogleMap", e, "Error getting Property : %s from GoogleMap", "region");
				}
				return null;
			}

			@Override
			public void setValue(LatLngBounds value) {
				// The stored value is set before the map moves, so the property holds the value
				// even when the map is null.
				super.setValue(value);
				MapUtil.setRegion(map, value);
			}
		});

		propertyManager.add(new StringProperty("region-nw-latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				// The region string must split into exactly four space-separated parts: nw
				// latitude, nw longitude, se latitude and se longitude. Any other count throws
				// NumberFormatException. A null region gives "".
				String property = propertyManager.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[0];
					}
				}
			}
		});

		propertyManager.add(new StringProperty("region-nw-longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String property = propertyManager.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[1];
					}
				}
			}
		});

		propertyManager.add(new StringProperty("region-se-latitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String property = propertyManager.getString("region");
				if (property == null) { return ""; } else {
					String[] properties = property.split(" ");
					if (properties.length != 4) { throw new NumberFormatException(); } else {
						return properties[2];
					}
				}
			}
		});

		propertyManager.add(new StringProperty("region-se-longitude", Property.Access.ReadOnly) {
			@Override
			public String getValue() {
				String property = propertyManager.getString("region");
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
	public void buildLayout2() {
		super.buildLayout2();

		// If Play Services cannot be reached, the map view is never created, resumed or attached.
		try {
			q3.d_2.a(WireFragment.getCurrentActivity());
		} catch (u2.f_2 eq) {
			Logger.errorWithThrowable("GoogleMap", eq, "Couldn't reach Google Play Services.");
			return;
		}

		// On startup, pass `onCreate()` to the mapview.
		if (!mapCreated) {
			mapView.b(new Bundle());
			mapCreated = true;
		}

		// On startup, pass `onResume()` to the mapview.
		if (!mapResumed) {
			mapView.e();
			mapResumed = true;
		}

		if (mapView != null) {
			// Removing the view first lets a rebuild add it again. Android's addView throws if the
			// child already has a parent.
			removeView(mapView);
			addView(mapView);
			try {
				((WireFragment) WireFragment.getCurrentFragment()).checkGooglePlayServices();
			} catch (Exception e) {
				Logger.errorWithThrowable("GoogleMap", e , e.getMessage());
				return;
			}

			dataSource3 = getRootView().findDataSource(getDataSource());
			// An unknown datasource name returns before configureMap and setLayoutBuilt, so the
			// layout stays unbuilt. An empty or missing name is allowed.
			if (getDataSource() != null && !getDataSource().isEmpty() && dataSource3 == null) {
				Logger.warnFormat("GoogleMap", "Invalid datasource name: ", getDataSource());
				return;
			}

			configureMap();
			mapView.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setLayoutBuilt(true);
		} else {
			Logger.warn("GoogleMap", "Had a null mapview.  This probably isn't right.");
		}
	}

	@Override
	public void addNode(WireNode node) {
		pendingNodes.add(node);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mapView != null && !mapCreated) {
			mapView.b(outState);
			mapCreated = true;
		} else {
			Logger.error("GoogleMap", "Couldn't pass `onCreate()` to the mapview - it was null.");
		}
	}

	@Override
	public View i(s3.c_2 marker) {
		MapAnnotation annotation = annotations.get(marker);
		return annotation == null ? null : annotation.getInfoWindow();
	}

	@Override
	public void j(CameraPosition camera) {
		markInteraction();
		// getProperty2 reads latitude and longitude from this field. Until the first camera event
		// it is null, and those reads return "".
		this.cameraPosition = camera;

		try {
			getRootView().getActionManager().runAction(onChangeAction, this, getVariables());
		} catch (Exception e) {
			Logger.errorFormat("GoogleMap", "Error running 'onchange' action (" + onChangeAction + "): " + e.getMessage(), e);
		}
	}

	@Override
	public void applyOnLoad(Map<String, String> stringStringMap) {

	}

	@Override
	public View n(s3.c_2 marker) {
		return null;
	}

	@Override
	public boolean o(final s3.c_2 marker) {
		markInteraction();
		// Markers added in onLocationChanged have no annotation, so they get false here and a null
		// info window.
		final MapAnnotation annotation = annotations.get(marker);

		if (annotation == null) {
			return false;
		}

		annotation.buildAccessoryView(new Runnable() {
			@Override
			public void run() {
				marker.d();
			}
		});

		if (annotation.getAttributeManager().hasAttribute("onselect")) {
			String action = annotation.getAttributeManager().getAttribute("onselect", annotation);

			try {
				annotation.getRootView().getActionManager().runAction(action, this, annotation.getVariables());
			} catch (Exception e) {
				Logger.errorFormatWithThrowable("GoogleMap", e, "Error encountered while running ONSELECT action for annotation %s.", annotation.toString());
			}
		}

		annotation.setSelected(true);
		// Selection is set only after the accessory view and any onselect action have run. An
		// action failure is logged and does not stop the selection.
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		markInteraction();
		double lat = location.getLatitude();
		double lon = location.getLongitude();

		LatLng loc = new LatLng(lat, lon);

		// This adds a new marker on every location update and moves the camera to it.
		map.a(new MarkerOptions().I(loc));
		map.g(q3.b_2.a(loc));
	}

	@Override
	public void onPause() {
		if (mapView != null) {

			try {
				mapView.d();
				mapResumed = false;
			} catch (NullPointerException e) {
				Logger.warn("GoogleMap", "Maps tried to crash us again on pause.");
			}

			// Location updates are stopped even when the pause call fails.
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
	public void q(q3.c_2 googleMap) {
		Logger.info("GoogleMap", "GoogleMap is ready to use " );
		map = googleMap;
		// Re-applies the enabled state. A setEnabled call made before the map existed could not
		// reach the gestures.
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
	public String getProperty2(String key) {
		String val = "";
		try {
			switch (key) {
				case "location":
					// A composed location is latitude and longitude joined by a single space.
					val = getProperty2("latitude") + " " + getProperty2("longitude");
					break;

				case "gpslocation":
					val = getProperty2("gpslatitude") + " " + getProperty2("gpslongitude");
					break;

				case "region-nw-latitude":
					val = Double.toString(map.e().a().f.c.b);
					break;

				case "region-nw-longitude":
					val = Double.toString(map.e().a().f.b.c);
					break;

				case "region-se-latitude":
					val = Double.toString(map.e().a().f.b.b);
					break;

				case "region-se-longitude":
					val = Double.toString(map.e().a().f.c.c);
					break;

				case "gpslongitude":
					Location loc = getMapLocation();
					val = loc == null ? val : Double.toString(loc.getLongitude());
					break;

				case "gpslatitude":
					Location loc2 = getMapLocation();
					val = loc2 == null ? val : Double.toString(loc2.getLatitude());
					break;

				case "longitude":
					val = Double.toString(cameraPosition.b.c);
					break;

				case "latitude":
					val = Double.toString(cameraPosition.b.b);
					break;

				default:
					val = super.getProperty2(key);
			}
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("GoogleMap", e, "Error in getting %s from Map", key);
		}
		return val;
	}

	/**
	 * Parsing and formatting go through MapUtil, so text read from this property can be written
	 * back to it.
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
	 * Bounds are parsed and formatted through MapUtil. The region-nw and region-se properties
	 * split that formatted text.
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
