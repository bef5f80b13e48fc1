/*
 * Serves as the top container of a loaded wire and holds the shared registries that other
 * containers reach through it: aliases, data sources, HTTP headers, templates, subwires, style and
 * property managers and an action manager. The constructor creates all of these and registers the
 * view as a lifecycle listener of the current WireFragment, so the fragment drives onStart and
 * onDestroy. On start, in custom mode, it may ask a WireDownloader to check for updates. It also
 * registers an accelerometer shake listener on request, evaluates expressions through Rhino or a
 * synchronous JavaScript interface, and ends the session when its container type is "terminate" or
 * "exit".
 */
package com.obsavio.android.container;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.core.StyleManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.datasources.HttpHeader;
import com.obsavio.android.template.TextTemplate;

import app.action.ActionManager;
import app.core.ApplicationContext;
import app.core.JavaScriptContext;
import app.datasource.DataSource;
import app.datasource.DataSourceType;
import app.nodes.AttributeManager;
import app.nodes.LayoutException;
import app.nodes.ShakeListener;
import app.nodes.WireException;
import app.nodes.WireFile;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.util2.WireDownloader;
import app.wire.AppConfig;
import app.wire.WireFragment;
import app.web.SynchronousJavascriptInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RootView extends ColorContainer implements LifecycleListener {

	/**
	 * Passed as the token of the update check.
	 */
	private String appToken;

	/**
	 * onStart checks for updates only when this is non-null.
	 */
	private String revision;

	/**
	 * Passed to the update check; null unless setProgressTarget is called.
	 */
	private ProgressContainer progressTarget = null;

	public TableSource activeTextField;

	/**
	 * true by default; false makes onStart skip the update check.
	 */
	private boolean willUpdate = true;

	private ActionManager actionManager;

	private Map<String, WireContainer> aliasMap;

	private String productId;

	/**
	 * Keyed by data source name; addDataSource stores a null source under a null key.
	 */
	private Map<String, DataSource> dataSourceMap;

	/**
	 * Null until setProperties; checkForUpdates reads its "mode" entry.
	 */
	private Properties properties;

	/**
	 * Not read by checkForUpdates, which takes its mode from properties instead.
	 */
	private String mode;

	private Map<String, IncludeContainer> subwires;

	private StyleManager styleManager;

	private String file;

	private PropertyManager propertyManager;

	private Map<String, TextTemplate> templatesMap;

	/**
	 * getHttpHeaderMap and getHttpHeadersMap, and both matching setters, all refer to this one
	 * map.
	 */
	private Map<String, HttpHeader> httpHeaderMap;

	private WireFile wireParser;

	/**
	 * One Bundle holding a nested bundle per window, looked up by getBundle.
	 */
	private Bundle bundles;

	private ArrayList<WireContainer> onDeviceRotate;

	private boolean devMode;

	/**
	 * Used by translateString when Rhino is off; null until setSyncJS.
	 */
	private SynchronousJavascriptInterface syncJs;

	/**
	 * Non-null only while registered; unregisterShakeListener uses it as the flag.
	 */
	private ShakeListener shakeListener;
	private Sensor accelerometer;

	private ProgressDialog updatingDialog;

	public RootView(Context context) {
		super(context);

		// Starts at zero size; runDeviceRotateAction sets it to the display size.
		setLayoutParams(new WireLayout.LayoutParams(0, 0));
		actionManager = new ActionManager(this);
		aliasMap = new HashMap<String, WireContainer>();
		dataSourceMap = new HashMap<String, DataSource>();
		subwires = new HashMap<String, IncludeContainer>();
		styleManager = new StyleManager();
		propertyManager = new PropertyManager(this);
		templatesMap = new HashMap<String, TextTemplate>();
		httpHeaderMap = new HashMap<String, HttpHeader>();
		wireParser = new WireFile();
		bundles = new Bundle();
		onDeviceRotate = new ArrayList<WireContainer>();
		this.setName("RootView");
		setDevMode(false);
		setAttributeManager(new AttributeManager(this, this));
		// Casts the current fragment to WireFragment; registering here routes the fragment's
		// lifecycle calls to this view.
		WireFragment wireFragment = (WireFragment) WireFragment.getCurrentFragment();
		wireFragment.addListener(this);
	}

	public void addDataSource(DataSource dataSource) {
		// A debug-type data source turns on app-wide logging as a side effect of being added.
		if (dataSource != null && DataSourceType.DEBUG.equals(dataSource.getProviderType())) {
			ApplicationContext.getInstance().enableLogging(true);
		}
		dataSourceMap.put(dataSource != null ? dataSource.getName() : null, dataSource);
	}

	public void addHttpHeader(HttpHeader httpHeader) {
		httpHeaderMap.put(httpHeader.getName(), httpHeader);
	}

	public void addAlias(String alias, WireContainer container) {
		// A null container is ignored, so an existing alias is never cleared this way.
		if (container == null)
			return;
		// Warns only when the alias already points to a non-null container; the new container
		// replaces it in every case.
		if (aliasMap.containsKey(alias) && aliasMap.get(alias) != null) {
			Logger.warnFormat("RootView", "Alias `%s` is already declared for `%s` and is being overwritten to point to `%s`.", alias, aliasMap.get(alias).getPath(), container.getPath());
		}
		aliasMap.put(alias, container);
	}

	@Override
	public void runDeviceRotateAction() {

		// Resizes the root to the full display and asks for a new layout pass.
		Point displaySize = DisplayUtil.getDisplaySize();
		this.getLayoutParams().width = displaySize.x;
		this.getLayoutParams().height = displaySize.y;
		this.requestLayout();
		Logger.warnFormat("RootView", "Posting %s to %s.", "onrotate", this);
	}

	void addSubwire(String file, IncludeContainer container) {
		subwires.put(file, container);
	}

	public void addTemplate(TextTemplate textTemplate) {
		templatesMap.put(textTemplate.getTitle(), textTemplate);
	}

	void checkForUpdates() {
		if (!ApplicationContext.getInstance().isNetworkAvailable()) {
			return;
		}

		// Send an update check message.
		WireDownloader downloader = new WireDownloader(this);
		// "adhoc" is used only when properties is null; when properties exists without a "mode"
		// entry, null is passed instead.
		String mode = "adhoc";
		if (properties != null) {
			mode = this.getProperties().getProperty("mode", null);
		}
		downloader.checkUpdate(getAppToken(), getProgressTarget(), getRevision(), mode);
	}

	/**
	 * Restarts the current fragment. The source argument is not used.
	 */
	public void refresh(String source) {
		WireFragment currentFragment = (WireFragment) WireFragment.getCurrentFragment();
		currentFragment.restart();
	}

	public void showUpdatingDialog() {
		updatingDialog = ProgressDialog.show(getContext(), "", "Updating...");
	}

	@Override
	public void onDestroy() {
		// Clearing the reference makes a second onDestroy do nothing.
		if (updatingDialog != null) {
			updatingDialog.dismiss();
			updatingDialog = null;
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onStart() {
		// The update check needs custom mode, willUpdate true and a non-null revision; it also
		// returns early without a network connection.
		if(!AppConfig.isCustomMode()){
			return;
		}
		if (isWillUpdate() && getRevision() != null) {

			checkForUpdates();
		}
	}

	@Override
	public void buildLayout() {
		super.buildLayout();
		// The layout is marked built only after the superclass build has returned.
		setLayoutBuilt(true);
	}

	@Override
	public void loadAttributes() {
		try {

			// Only IncludeContainer subclasses load attributes through the superclass; a plain
			// RootView loads none here, and exceptions are logged.
			if ((this instanceof IncludeContainer)) {
				super.loadAttributes();
			}
		} catch (Exception e) {
			Logger.errorFormatWithThrowable("RootView", e, "Error building RootView: %s.", e.getMessage());
		}
	}

	@Override
	public void onStop() {

	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public Map<String, WireContainer> getAliasMap() {
		return aliasMap;
	}

	public String getAppToken() {
		return appToken;
	}

	public Bundle getBundle(String window) {
		return bundles.getBundle(window);
	}

	public Bundle getBundles() {
		return bundles;
	}

	public Map<String, DataSource> getDataSourceMap() {
		return dataSourceMap;
	}

	public DataSource getDataSourceByName(String name) {
		return dataSourceMap.get(name);
	}

	public String getFile() {
		return file;
	}

	public HttpHeader getHttpHeader(String name) {
		return httpHeaderMap.get(name);
	}

	public Map<String, HttpHeader> getHttpHeaderMap() {
		return httpHeaderMap;
	}

	public Map<String, HttpHeader> getHttpHeadersMap() {
		return httpHeaderMap;
	}

	public String getMode() {
		return mode;
	}

	public ArrayList<WireContainer> getOnDeviceRotate() {
		return onDeviceRotate;
	}

	public Map<String, String> getPreferences() {
		return this.propertyManager.getAllPreferences();
	}

	public String getProductId() {
		return productId;
	}

	ProgressContainer getProgressTarget() {
		return progressTarget;
	}

	public Properties getProperties() {
		return properties;
	}

	public PropertyManager getPropertyManager() {
		return propertyManager;
	}

	String getRevision() {
		return revision;
	}

	public StyleManager getStyleManager() {
		return styleManager;
	}

	Map<String, IncludeContainer> getSubwires() {
		return subwires;
	}

	SynchronousJavascriptInterface getSyncJS() {
		return syncJs;
	}

	public TextTemplate getTemplate(String name) {
		return templatesMap.get(name);
	}

	public WireContainer getAlias(String alias) {
		return aliasMap.get(alias);
	}

	public String getPropertyValue(String propertyName) {
		return propertyManager.getPreference(propertyName, this);
	}

	public String translateString(String text) throws LayoutException {
		// On the Rhino path a WireException is shown by the fragment and the original text is
		// returned unchanged; the other path needs setSyncJS to have been called first.
		if (AppConfig.isUseRhino()) {
			try {
				text = JavaScriptContext.getInstance().evaluateExpression(text);
			} catch (WireException e) {
				WireFragment wireFragment = (WireFragment) WireFragment.getCurrentFragment();
				wireFragment.showWireError(e);
			}
		} else {
			text = this.syncJs.evaluate(text);
		}
		return text;
	}

	public Map<String, TextTemplate> getTemplatesMap() {
		return templatesMap;
	}

	public WireFile getWireParser() {
		return wireParser;
	}

	boolean isDevMode() {
		return devMode;
	}

	boolean isWillUpdate() {
		return willUpdate;
	}

	public void registerShakeListener() {

		PackageManager pm = (WireFragment.getCurrentActivity()).getPackageManager();
		boolean accel = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		// Without an accelerometer feature it returns without registering, so shakeListener stays
		// null.
		if (accel == false) {
			Logger.warn("RootView", "This device is reporting that it doesn't have an accelerometer.");
			return;
		}

		SensorManager manager = (SensorManager) (WireFragment.getCurrentActivity()).getSystemService(Context.SENSOR_SERVICE);
		accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shakeListener = new ShakeListener(this);
		// Samples at the UI-rate sensor delay.
		manager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		Logger.infoFormat("RootView", "Rootview registered shake listener.  Shake it like a Polaroid picture...  %s", this.toString());
	}

	public void processNode(WireNode protoScenesWireDefs) throws WireException {
		ApplicationContext.getInstance().getSessionStore().processNode(protoScenesWireDefs, this);
	}

	public void unregisterShakeListener() {
		// Does nothing when no listener is registered; clearing the field makes repeated calls
		// no-ops.
		if (shakeListener != null) {
			SensorManager manager = (SensorManager) (WireFragment.getCurrentActivity()).getSystemService(Context.SENSOR_SERVICE);
			manager.unregisterListener(shakeListener, accelerometer);
			shakeListener = null;
			Logger.infoFormat("RootView", "Rootview unregistered shake listener.  %s", this.toString());
		}
	}

	@Override
	public void loadContainerType(AttributeManager attrs) {
		String containerType = attrs.getAttribute("type", this);
		// Compared ignoring case; these types remove the layout listener, terminate the session
		// store and stop the controller, while any other type is ignored here.
		if ("terminate".equalsIgnoreCase(containerType) || "exit".equalsIgnoreCase(containerType)) {
			((WireFragment) WireFragment.getCurrentFragment()).removeLayoutListener();
			ApplicationContext.getInstance().getSessionStore().terminate();
			AppMain.controller.setRunning(false);
		}
	}

	public void setActionManager(ActionManager actionManager) {
		this.actionManager = actionManager;
	}

	void setAliasMap(Map<String, WireContainer> aliasMap) {
		this.aliasMap = aliasMap;
	}

	public void setAppToken(String appToken) {
		this.appToken = appToken;
	}

	public void setBundles(Bundle bundles) {
		this.bundles = bundles;
	}

	void setDataSourceMap(Map<String, DataSource> dataSourceMap) {
		this.dataSourceMap = dataSourceMap;
	}

	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}

	void setFile(String file) {
		this.file = file;
	}

	public void setHttpHeaderMap(Map<String, HttpHeader> httpHeaderMap) {
		this.httpHeaderMap = httpHeaderMap;
	}

	public void setHttpHeadersMap(Map<String, HttpHeader> httpHeaders) {
		this.httpHeaderMap = httpHeaders;
	}

	void setMode(String mode) {
		this.mode = mode;
	}

	public void setOnDeviceRotate(ArrayList<WireContainer> onDeviceRotate) {
		this.onDeviceRotate = onDeviceRotate;
	}

	void setProductId(String productId) {
		this.productId = productId;
	}

	void setProgressTarget(ProgressContainer progressTarget) {
		this.progressTarget = progressTarget;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setPropertyManager(PropertyManager propertyManager) {
		this.propertyManager = propertyManager;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	void setStyleManager(StyleManager styleManager) {
		this.styleManager = styleManager;
	}

	public void setSubwires(Map<String, IncludeContainer> subwires) {
		this.subwires = subwires;
	}

	public void setSyncJS(SynchronousJavascriptInterface sync) {
		syncJs = sync;

	}

	public void setTemplatesMap(Map<String, TextTemplate> template) {
		this.templatesMap = template;
	}

	void setWillUpdate(boolean willUpdate) {
		this.willUpdate = willUpdate;
	}

	public void setWireParser(WireFile parser) {
		this.wireParser = parser;
	}

	@Override
	public void applyOnLoad(Map<String, String> bindings) throws IOException {
		super.applyOnLoad(bindings);
	}

	@Override
	public void setRootAttribute(String value, String name) {
		// Root attributes are stored as preferences, so getPropertyValue and getPreferences read
		// them back.
		propertyManager.setPreference(value, name, this);
	}

	@Override
	public void setRootView(RootView rv) {
		rootView = rv;
	}

}
