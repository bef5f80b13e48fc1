package com.obsavio.android.core;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brinetia.mobileclient.appmain.AppMain;
import com.parse.ParseInstallation;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WirePager;
import com.obsavio.android.template.TextTemplate;

import app.action.SoundAction;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.nodes.LayoutException;
import app.nodes.PreferencesStore;
import app.nodes.ValueCallback2;
import app.nodes.AsyncResult;
import app.nodes.MathEvaluator;

import app.datasource.DataSource;
import app.datasource.ResultRecord;
import app.datasource.XmlResultRow;

import app.util2.AssetResolver;
import app.util2.DisplayUtil;
import app.util2.Logger;

import app.web.HttpRuntimeException;

import app.core.ApplicationContext;

import app.wire.AppConfig;
import app.wire.WireFragment;

import formula.Formula;

import util.RefHolder;
import util.SessionHolder;
import util.IntBox;
import util.ServiceRegistry;

/**
 * 
 * Holds variables and properties of a running mobile client application and resolves bracketed tags,
 * such as [ds:some.datasource_with.prop], to their values. tagRegex lists all of the possible types.
 * Direct property access for wire objects, such as whether or not a button is enabled, is accomplished
 * with [object:label.style], for example.
 * 
 * Available evaluation types:
 * - var: variables stored in the PropertyManager of the root container
 * - pref / preferences: preference values stored for the root container's app token
 * - param / ds: values from the given parameter map
 * - object: for container-based property access
 * - system: used for accessing a list of system-managed properties, such as device type
 * - app: app-level variables of the ApplicationContext
 * - datasource: datasource property values
 * - eval: evaluates mathematical expressions, falling back to script evaluation
 * - js: script evaluation
 * - math: evaluates mathematical expressions
 * - template: for retrieving Wire template bodies and evaluating them
 * - httpheader: HTTP header values
 * - file: whether a file exists (yes/no)
 * - formula: formula evaluation
 *
 */
public class PropertyManager implements Parcelable
{	
	private static String appScope = "app",
			preferencesScope = "preferences",
			prefScope = "pref",
			varScope = "var",
			dsScope = "ds",
			paramScope = "param",
			objectScope = "object",
			systemScope = "system",
			datasourceScope = "datasource",
			evalScope = "eval",
			fileScope = "file",
			jsScope = "js",
			templateScope = "template",
			httpHeaderScope = "httpheader";
	
	private static MathEvaluator mathEvaluator = new MathEvaluator();
	
	/**
	 * The tag name is greedy: it takes everything after the first colon up to the last ']' of the
	 * collected bracket text.
	 */
	private static String bracketTagRegex = "\\[(app|preferences|var|param|ds|object|system|datasource|eval|js|pref|template|httpheader|file|math|formula):(.*)\\]",
			tagRegex = "(app|preferences|var|param|ds|object|system|datasource|eval|js|pref|template|httpheader|formula):(.*)",
			newlineRegex = "(\\r|\\n)";	
	
	Pattern tagPattern = Pattern.compile(tagRegex);
	
	private Pattern bracketTagPattern = Pattern.compile(bracketTagRegex),
			newlinePattern = Pattern.compile(newlineRegex);
	private String lastResolved; // the last string whose tags were expanded
	private boolean escapeQuotes = false;
	private RootView rootContainer; // for datasource access, etc.

	private Map<String, String> propertyValues = new HashMap<String, String>();

	/**
	 * Keys are the exact, case-sensitive names used after "system:" in tags.
	 */
	private enum SystemVariable {
		DIRECTORY_TEMP("directory.temp"),
		DIRECTORY_DOCUMENT("directory.document"),
		OS("os"),
		UUID("uuid"),
		PLATFORM("platform"),
		ORIENTATION("orientation"),
		NETWORK("network"), // returns yes/no
		LANDSCAPEHEIGHT("landscapeheight"),
		LANDSCAPEWIDTH("landscapewidth"),
		PORTRAITHEIGHT("portraitheight"),
		PORTRAITWIDTH("portraitwidth"),
		PUSHTOKEN("pushtoken"),
		OPENER_URL("openerurl"),
		PASTEBOARD("pasteboard"),
		PAYLOAD("payload"),
		ENGINEVERSION("engineversion"),
		VISIBLEHEIGHT("visibleheight"),
		MUTED("muted"),
		PARSEINSTALLID("parseid");
		
		private String key;
		
		private SystemVariable(String key)
		{
			this.key = key;
		}
		
		private static SystemVariable fromKey(String key)
		{
			for (SystemVariable v : SystemVariable.values())
			{
				if (v.key.equals(key))
				{
					return v;
				}
			}
			
			throw new IllegalArgumentException("There is no system variable with that name.");
		}
	}
		
	public PropertyManager()
	{
	}
	
	public PropertyManager(RootView container)
	{
		rootContainer = container;
	}
	
	/**
	 * Resolves the text of a template body and expands the tags embedded in it.
	 */
	private String resolveTemplate(String templateName, WireContainer directContainer, Map<String, String> params)
	{
		// Only the part before the first dot names the template; the rest of the name is not used.
		String[] parts = templateName.split("\\.");
		
		// parts[0] should be the template name
		
		if(parts == null || parts.length == 0)
		{
			return null;
		}
		
		String pathPart = parts[0];
		
		RootView root = resolveRoot(directContainer);
		TextTemplate template = root.getTemplate(pathPart);
		
		if(template == null)
		{
			Logger.warn(PropertyManager.class.getSimpleName(), "Text from template " + templateName + " was requested, but the template was not found in the wire.");
			return null;
		}
		
		String text = template.getBody();
		
		// A template with no body expands to "". A missing template returns null, which expandTags
		// replaces with "".
		if(text == null)
		{
			return "";
		}
		else
		{
			if(escapeQuotes)
			{
				// "escape" single quotes by doubling up single quotes
				text = escapeSingleQuotes(text);
			}
			
			// now process embedded tags for the text of the template
			return expandTags(text, directContainer, params);		
		}
	}
	
	
// ---- MISC PROPERTY RETRIEVAL/EVALUATION METHODS ---- //
	
	private String escapeSingleQuotes(String source)
	{
		// In a replaceAll replacement string, \' stands for a literal quote, so each ' becomes ''.
		// For example, "it's" becomes "it''s".
		return source.replaceAll("'", "\\'\\'");
	}

	private String getObjectProperty(String objectFullName, WireContainer parentContainer)
	{
		Logger.warnFormat(PropertyManager.class.getSimpleName(), "!Start evalulate for  `%s` to evaluate object property.", objectFullName);
		int lastDotIndex = objectFullName.lastIndexOf(".");
		String ret;
		
		// Without a dot the whole name is read as a property of the parent container. The result
		// is "" when there is no parent, and single quotes are not escaped on this path.
		if(lastDotIndex == -1) // no dots = property is the entire object name; evaluate against the container instance as a default
		{
			if(parentContainer != null)
			{
				ret = parentContainer.getProperty(objectFullName);
			}
			else
			{
				ret = "";
			}
		}
		else
		{
			// The container path ends at the last dot. "main.panel.label.style" looks up container
			// "main.panel.label" and reads property "style".
			String containerName = objectFullName.substring(0, lastDotIndex);
			String propertyName = objectFullName.substring(lastDotIndex + 1);
			
			WireContainer foundContainer = rootContainer.findContainerByPath(containerName);
			
			// Search the root container first, then the main container of the ApplicationContext,
			// then the parent container.
			if(foundContainer == null){
				foundContainer = ApplicationContext.getInstance().getContainer().findContainerByPath(containerName);
			}
			
			if(foundContainer == null && parentContainer != null)
			{
				foundContainer = parentContainer.findContainerByPath(containerName);
			}

			if(foundContainer != null)
			{
				if (foundContainer instanceof WirePager) { //special case
					((WirePager) foundContainer).setPlacePanelNameForPage(parentContainer.getName());
				}
				
				 ret = foundContainer.getProperty(propertyName);
				
				if(this.escapeQuotes)
				{
					ret = escapeSingleQuotes(ret);
				}
			}
			else
			{
				Logger.warnFormat(PropertyManager.class.getSimpleName(), "!!Couldn't find container `%s` to evaluate object property `%s`.", containerName, propertyName);
				ret = "";
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the "page-level" application variable stored directly in the PropertyManager of the root container,
	 * falling back to the PropertyManager of that root's own root view.
	 */
	private String getVariableValue(String varname, WireContainer parentContainer)
	{
		RootView root = resolveRoot(parentContainer);
		PropertyManager pm = root.getPropertyManager();
		
		// Variables are looked up in the root's manager, then in the manager of that root's own
		// root view. A name found in neither gives "".
		String val = pm.propertyValues.get(varname);
		
		if(val == null)
		{
			if(root.getRootView() == null)
			{
				val = "";
			}
			else
			{
				val = root.getRootView().getPropertyManager().propertyValues.get(varname);
				
				if(val == null)
				{
					val = "";
				}
			}
		}
		
		if(this.escapeQuotes)
		{
			val = escapeSingleQuotes(val);
		}
		
		return val;
	}
	
	/**
	 * Gets the app-level variable stored in ApplicationContext (a special container).
	 */
	private String getAppVariableValue(String varname)
	{
		return ApplicationContext.getInstance().getProperty(varname);
	}
	
	/**
	 * Gets a specific preference value from the root container's preference store.
	 */
	private String getPreferenceValue(String key, WireContainer parentContainer)
	{
		// Returns "" when the root has no app token or the key is unset.
		String ret = getPreference(key, parentContainer);
		
		if(this.escapeQuotes && ret != null)
		{
			ret = escapeSingleQuotes(ret);
		}
			
		return ret == null ? "" : ret;
	}
	
	private Map<String, String> copyMap(Map<String, String> input)
	{
		HashMap<String,String> copy = new HashMap<String, String>();
		
		for(String key : input.keySet())
		{
			copy.put(key, input.get(key));
		}
		
		return copy;
	}
	
	private String getParamValue(String key, Map<String,String> params)
	{		
		String ret = params.get(key);
		
		if(ret == null)
		{
			ret = "";
		}
		else if(this.escapeQuotes)
		{
			ret = escapeSingleQuotes(ret);
		}
			
		return ret;
	}
	
	private String getSystemValue(String systemVariableName)
	{
		try
		{
			// Keys match exactly and are case-sensitive. An unknown name throws here, is logged
			// below and yields "".
			SystemVariable v = SystemVariable.fromKey(systemVariableName);
			
			switch(v)
			{
				case DIRECTORY_DOCUMENT:
				case DIRECTORY_TEMP:
					return "";
				case ENGINEVERSION:
					return AppConfig.getEngineFriendlyName();
				case LANDSCAPEHEIGHT:
					return String.valueOf(DisplayUtil.getAvailableWidth());
				case LANDSCAPEWIDTH:
					return String.valueOf(DisplayUtil.getAvailableHeight());
				case ORIENTATION:
					return String.valueOf(DisplayUtil.getOrientationName());
				case NETWORK:
					boolean isOnline = ApplicationContext.getInstance().isNetworkAvailable();
					return isOnline ? "yes" : "no";
				case OS:
					return String.format("android%s", android.os.Build.VERSION.RELEASE);
				case PLATFORM:
					return DisplayUtil.getDeviceTypeName();
				case PORTRAITHEIGHT:
					return String.valueOf(DisplayUtil.getWidthDp());
				case PORTRAITWIDTH:
					return String.valueOf(DisplayUtil.getHeightDp());
				// A new random value on every read, 32 hex digits once the dashes are removed.
				case UUID:
					String uuid = UUID.randomUUID().toString();
					uuid = uuid.replace("-", "");
					return uuid;
				// pushtoken has no branch of its own and returns the same value as openerurl.
				case PUSHTOKEN:
				case OPENER_URL:
					WireFragment frag = ((WireFragment) WireFragment.getCurrentFragment());
					return frag.takeDataUri();
				case PASTEBOARD:
					return ClipboardUtil.getClipboardText();
				case PAYLOAD:
					// The payload is read from the launch arguments under the key "payload". It is
					// "" when there are no arguments or no such key.
					Map<String, String> args = AppMain.controller.currentHandle.getParams();
					if(args != null)
					{
						SystemVariable payloadKey = SystemVariable.PAYLOAD;
						
						if(args.containsKey(payloadKey.key))
						{
							return args.get(payloadKey.key);
						}
					}
					return "";
				case VISIBLEHEIGHT:
					// Height of the visible window frame in pixels: a frame with top 48 and bottom
					// 1920 gives "1872".
					Rect rectgle= new Rect();
					ApplicationContext.getInstance().getContainer().getWindowVisibleDisplayFrame(rectgle);
					return String.valueOf(rectgle.bottom - rectgle.top);
				case PARSEINSTALLID:
					return ParseInstallation.getCurrentInstallation().getInstallationId();
				// Reads as "yes" or "no".
				case MUTED:
					return SoundAction.muted ? "yes" : "no";
				default:
					Logger.wtfFormat(PropertyManager.class.getSimpleName(), "Missing handler for property: [system:%s]", systemVariableName);
					break;
			}
		}
		catch(IllegalArgumentException e)
		{
			Logger.errorFormatWithThrowable(PropertyManager.class.getSimpleName(), e, "Wire issue: there is no [system:%s] property.", systemVariableName);
		}
		
		return "";
	}
	
	private String getDatasourceValue(String expr, String dsName, WireContainer parentContainer, Map<String, String> params)
	{
		// expand tags embedded in the expression before looking up the datasource value
		if(expr.indexOf("[") >= 0)
		{
			expr = expandTags(expr, parentContainer, params);
		}
		
		DataSource source;
		String textProp;
		RootView container = resolveRoot(parentContainer);
		
		if(container != null)
		{
			source = container.getDataSourceByName(dsName);
		}
		else
		{
			source = rootContainer.getDataSourceByName(dsName);	
		}
		
		if (source != null)
		{
			textProp = source.getProperty(expr);
		}
		else
		{
			Logger.warn(PropertyManager.class.getSimpleName(), "Datasource " + dsName + " not found.");
			return "";
		}
		
		if(this.escapeQuotes && textProp != null)
		{
			textProp = escapeSingleQuotes(textProp);
		}
		
		if(textProp == null)
		{
			textProp = "";
		}
		
		return textProp;
	}
	
	private String checkFileExists(String filename)
	{
		// Bundled assets are checked first; an IOException only means the file is not bundled.
		// Anything the AssetResolver can resolve then also counts as existing.
		AssetManager mgr = WireFragment.getCurrentActivity().getAssets();
		
		try 
		{
			InputStream asset = mgr.open(filename);
			if (asset != null)
			{
				asset.close();
				return "yes";
			}
		} 
		catch (IOException e)
		{
			// not a bundled asset; fall back to the asset resolver below
		}
		
		String remoteLookup = new AssetResolver().resolve(filename, rootContainer);
		if (remoteLookup != null)
		{
			return "yes";
		}
		else
		{
			return "no";
		}
	}
	
	private String getHttpHeader(String headerName)
	{
		// The first dot splits the app token from the header name. For "abc.Accept", header
		// "Accept" is read for token "abc". Without a token part the result is "".
		int idx = headerName.indexOf(".");

		if (idx > 0)
		{
			String appToken = headerName.substring(0, idx);
			String name = headerName.substring(idx+1);
			
			String ret = rootContainer.getHttpHeader(appToken).getValue(name);
			
			if (ret != null)
			{
				return ret;
			}
		}

		return "";
	}
	
	private String evaluateMath(String eval, WireContainer parentContainer, Map<String, String> params)
	{
		// before math evaluation, run any tags recursively
		if(eval.indexOf('[') >= 0)
		{
			eval = expandTags(eval, parentContainer, params);
		}
		
		try
		{
			double d = mathEvaluator.evaluate(eval);
			
			// Whole results are printed without a fraction: 6/2 gives "3", not "3.0", while 7/2
			// gives "3.5". Casting to long caps whole values at the long range.
			if (d % 1.0 == 0) // if there is no remainder after number divided by 1, we can assume it is an integer
			{
				eval = String.valueOf((long)d);
			}
			else
			{
				eval = String.valueOf(d);
			}
		}
		catch(ArithmeticException exc)
		{
			Logger.debugFormat(PropertyManager.class.getSimpleName(), "Illegal arithmetic expression, not evaluating: %s", eval);
		}
		catch(Exception exc)
		{
			Logger.warnFormatWithThrowable(PropertyManager.class.getSimpleName(), exc, "Unexpected error evaluating mathematical expression `%s`: %s.", eval, exc.getMessage());
		}
		
		return eval;		
	}
	
	/**
	 * Evaluate expression using the math evaluator.
	 * If the math evaluator throws an error, the expression is evaluated as a script instead.
	 */
	public String evaluateExpression(String eval, WireContainer parentContainer, Map<String, String> params)
	{
		// before math evaluation, run any tags recursively
		if(eval.indexOf('[') >= 0)
		{
			eval = expandTags(eval, parentContainer, params);
		}
		
		try
		{
			double d = mathEvaluator.evaluate(eval);
			
			if (d % 1.0 == 0) // if there is no remainder after number divided by 1, we can assume it is an integer
			{
				eval = String.valueOf((long)d);
			}
			else
			{
				eval = String.valueOf(d);
			}			
		}
		catch(Exception exc)
		{
			// Treat as a script and let another layer handle the evaluation
			eval = evaluateScript(eval, parentContainer, params);
		}
		
		return eval;		
	}
	
	private String evaluateScript(String eval, WireContainer parentContainer, Map<String, String> params)
	{
		// expand all of the embedded tags in the expression
		String evaluatedEval = expandTags(eval, parentContainer, params);
		
		RootView container = rootContainer;
		
		try {
			
			eval = container.translateString(evaluatedEval);		
				
				// An empty or null result from the page's root container is retried on the
				// application container, unless the two are the same object.
				if (eval == null || eval.isEmpty()) {				
					if (!container.equals(ApplicationContext.getInstance().getContainer())) {
						eval = ApplicationContext.getInstance().getContainer().translateString(evaluatedEval);
					}
				}
				
				if(this.escapeQuotes && eval != null)
				{
					// "escape" single quotes by doubling up single quotes
					eval = escapeSingleQuotes(eval);
				}
				
			
		} catch (LayoutException ime) {
			// timeout error handling
			String errorMsg = String.format("JS Eval timeout: Evaluation for Container %s, value [eval:`%s`] has timed out.", parentContainer.getPath(), evaluatedEval);
			Logger.error(PropertyManager.class.getSimpleName(), errorMsg);
			
			throw new HttpRuntimeException(errorMsg);
		}
		
		return eval;
	}
	
	/**
	 * Gets a preference value stored for the app token of the root container.
	 */
	public String getPreference(String key, WireContainer from)
	{
		
		RootView root = resolveRoot(from);
		
		if(root != null && root.getAppToken() != null)
		{
			return PreferencesStore.getValue(root.getAppToken(), key);
		}
		else
		{
			Logger.warn(PropertyManager.class.getSimpleName(), "Can't get preference - no app token!  root=" + root);
			return null;
		}

	}

	public Map<String, String> getAllPreferences()
	{
		RootView root = ApplicationContext.getInstance().getContainer();
		
		if(root != null && root.getAppToken() != null)
		{
			return PreferencesStore.getAllValues(root.getAppToken());
		}
		else
		{
			Logger.warn(PropertyManager.class.getSimpleName(), "Can't get preference - no app token!  root=" + root);
			return null;
		}

	}
	
	/**
	 * Returns a copy of the variable map; changing the copy does not change the stored variables.
	 */
	public Map<String, String> getProperties()
	{
		return copyMap(this.propertyValues);
	}
	
	/**
	 * The public method to allow external setting of preference values.
	 */
	public void setPreference(String key, String value, WireContainer parentContainer)
	{
		assignPreference(key, value, parentContainer);
	}
	
	/**
	 * Assign a value via a tag such as object:someLabel.style, var:name or pref:name. This is to provide
	 * simple property setting for containers, such as way to set a button's visibility.
	 */
	public boolean assign(String tag, String value, WireContainer parentContainer)
	{
		Pattern bracketPattern = Pattern.compile(tagRegex);
		String source = null, name = null;
		
		Matcher bracketMatcher = bracketPattern.matcher(tag);
		
		if(bracketMatcher.find())
		{
			source = bracketMatcher.group(1);
			name = bracketMatcher.group(2);
		}
		
		if(source == null || name == null)
		{
			Logger.warn(PropertyManager.class.getSimpleName(), "Assign had no effect (no source/name): tried to set container " + parentContainer.getName() + "'s property '" + tag + "' to value '" + value +"'.");
			return false;
		}
		
		source = source.trim();
		name = name.trim();
		
		try
		{
			// The value is expanded before it is stored. If expansion throws HttpRuntimeException,
			// the unexpanded text is assigned as given.
			value = evaluate(value, parentContainer);
		}
		catch(HttpRuntimeException re)
		{
			// throw away the evaluation error on assign
		}
		
		if(source.equalsIgnoreCase(preferencesScope) || source.equalsIgnoreCase(prefScope))
		{
			return assignPreference(name, value, parentContainer);
		}
		else if(source.equalsIgnoreCase(appScope))
		{
			return assignAppVariable(name, value);
		}
		else if(source.equalsIgnoreCase(varScope))
		{
			return assignVariable(name, value, parentContainer);
		}
		else if(source.equalsIgnoreCase(systemScope))
		{
			return assignSystem(name, value);
		}
		else if(source.equalsIgnoreCase(templateScope))
		{
			throw new UnsupportedOperationException("Assigning template text is not yet implemented.");
		}
		else if(source.equalsIgnoreCase("formula"))
		{
			return assignFormula(name, value);
		}
		else if(source.equalsIgnoreCase(httpHeaderScope))
		{
			return assignHttpHeader(name, value);			
		}
		else if(source.equalsIgnoreCase(objectScope))
		{
			int idx = name.lastIndexOf(".");
			
			if(idx != -1) // dot's found, so it's a container object
			{
				String containerPath = name.substring(0, idx);
				name = name.substring(idx+1);
				
				WireContainer container = null;
				
				// Container lookup order is an alias on the parent's root view (or on
				// rootContainer when there is no parent root view), then a path search under the
				// parent. When both fail, the property after the last dot is set on the parent
				// container itself.
				if(parentContainer != null && parentContainer.getRootView() != null)
				{
					container = parentContainer.getRootView().getAlias(containerPath);
				}
				else if(rootContainer != null)
				{
					container = rootContainer.getAlias(containerPath);
				}
				
				if(container != null)
				{
					parentContainer = container;
				}

				if(container == null)
				{
					if(parentContainer != null)
					{
						// look in local parent first
						container = parentContainer.findContainerByPath(containerPath);
					}
					
					if(container != null)
					{
						parentContainer = container;
					}
				}
				
				if(container != null)
				{
					return assignObjectProperty(name, value, parentContainer);	
				}
				
				Logger.warn(PropertyManager.class.getSimpleName(), "Object " + containerPath + " specified in <assign> tag not found.");
			}
			
			// no container path, or the container was not found: assign against the parent container
			return assignObjectProperty(name, value, parentContainer);
		}
		else if(source.equalsIgnoreCase(datasourceScope))
		{
			// name = datasource name
			int idx = name.lastIndexOf(".");
			
			if(idx != -1)
			{
				String datasourceName = name.substring(0, idx);
				String remainder = name.substring(idx + 1);
				
				DataSource ds = rootContainer.getDataSourceByName(datasourceName);
				
				if(ds == null)
				{
					Logger.warn(PropertyManager.class.getSimpleName(), "Datasource " + datasourceName + " in assign statement not found.");
					return false;
				}
				else
				{
					return assignObjectProperty(remainder, value, ds);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The setter runs through AsyncResult, so the property may not be set when this returns. The
	 * result is always true; only exceptions raised while starting the task reach the catch.
	 */
	private boolean assignObjectProperty(final String property_name, final String property_value, final ValueCallback2 node)
	{
		try
		{
			(new AsyncResult<Void>(null) {
				
				@Override
				protected void perform() {	
					node.accept(property_name, property_value);
				};
				
			}).execute();
			
		} catch (Exception e) {
			Logger.errorFormatWithThrowable(PropertyManager.class.getSimpleName(), e, "Error setting property %s to value %s.  Object: %s", property_name, property_value, node);
		}
		
		return true;
	}
	
	private boolean assignHttpHeader(String name, String value)
	{
		// Same split as getHttpHeader: the app token ends at the first dot. Without a token part
		// nothing is set and the result is false.
		int idx = name.indexOf(".");

		if (idx > 0)
		{
			String container = name.substring(0, idx);
			name = name.substring(idx+1);
			rootContainer.getHttpHeader(container).setValue(name, value);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only variables that already exist in the formula store are changed, and each keeps its
	 * current type. Unparsable text stores 0 for a Double and the current time for a Date.
	 */
	private boolean assignFormula(String formulaVarName, String value)
	{
		String fvn = formulaVarName;
		Object o = AppMain.controller.appState.attributes.get(fvn);
		
		if(o == null)
		{
			return false; // won't create a formula var here
		}
		else
		{
			if(o instanceof String)
			{
				AppMain.controller.appState.attributes.put(fvn, value);
			}
			else if(o instanceof Double)
			{
				Double d = 0d;
				
				try
				{
					d = Double.parseDouble(value);
				}
				catch(NumberFormatException exc)
				{
					ServiceRegistry.logger.logError(1, this.getClass().getName() + " Error parsing Double" + fvn, exc);
				}
				
				AppMain.controller.appState.attributes.put(fvn, d);
			}
			else if(o instanceof Date)
			{
				Date date = new Date();
				
				try
				{	
					Calendar.getInstance(Locale.getDefault());
					// Same pattern evaluateFormula uses for date output, so a date read from a
					// formula tag can be assigned back.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
					date = (Date)sdf.parseObject(value);
				}
				catch(ParseException exc)
				{
					ServiceRegistry.logger.logError(1, this.getClass().getName() + " Error parsing Date " + fvn, exc);
				}
				
				AppMain.controller.appState.attributes.put(fvn, date);
			}
		}
		
		return true;
	}
	
	private boolean assignAppVariable(String varName, String value)
	{
		ApplicationContext.getInstance().setProperty(varName, value);		
		return true;
	}
	
	private boolean assignSystem(String property, String value)
	{
		if(SystemVariable.PASTEBOARD.key.equals(property))
		{
			ClipboardUtil.setClipboardText(value);
			return true;
		}
		else if(SystemVariable.MUTED.key.equals(property))
		{
			boolean mute = false;
			if (value.equalsIgnoreCase("yes")) mute = true;
			else if (!value.equalsIgnoreCase("no")) {
				Logger.warnFormat(PropertyManager.class.getSimpleName(), "Invalid assignment for system var", property);
				return false;
			}
			SoundAction.setMuted(mute);
			return true;
		}
		else
		{
			Logger.warnFormat(PropertyManager.class.getSimpleName(), "The system property %s either doesn't exist or isn't assignable.", property);
			return false;
		}

	}
	
	private boolean assignVariable(String varName, String value, WireContainer parentContainer)
	{
		return resolveRoot(parentContainer).getPropertyManager().storeValue(varName, value);
	}
	
	private boolean assignPreference(String preferenceName, String value, WireContainer parentContainer)
	{
		RootView root = resolveRoot(parentContainer);
		
		if(root != null && root.getAppToken() != null)
		{
			Logger.info(PropertyManager.class.getSimpleName(), "Setting apptoken `" + root.getAppToken() + "` preference " + preferenceName + " to " + value + ".");
			PreferencesStore.putValue(root.getAppToken(), preferenceName, value);
			return true;
		}
		else
		{
			Logger.warn(PropertyManager.class.getSimpleName(), "Can't set preference - no app token!  root=" + root);
			return false;
		}
	}
	
	private boolean storeValue(String varName, String value)
	{
		propertyValues.put(varName, value);
		return true;
	}
	
	// ---- Text evaluation/replacement methods ---- //
		
	private RootView resolveRoot(WireContainer container)
	{
		// A null container means this manager's rootContainer. A RootView is its own root; any
		// other container uses its root view.
		return (container == null ? rootContainer : (container instanceof RootView ? (RootView)container : container.getRootView()));
	}
	
	/**
	 * Pairs each '[' with the next ']' that directly follows it in the token list, so innermost
	 * tags are collected before the tags that enclose them. For "a[b[c]d]" the brackets sit at 1,
	 * 3, 5 and 7: the first pass takes 3..5 ("[c]") and the second takes 1..7 ("[b[c]d]").
	 * Brackets left without a partner are never collected.
	 */
	private void collectBrackets(String src, List<String> in)
	{
		List<BracketToken> bracketTokens = new ArrayList<BracketToken>();

		for (int g = 0; g < src.length(); g++)
		{
			if (src.charAt(g) == '[')
			{
				bracketTokens.add(new BracketToken(g, true));
			}
			else if (src.charAt(g) == ']')
			{
				bracketTokens.add(new BracketToken(g, false));
			}
		}

		// repeatedly take the first adjacent opening/closing pair until none is left
		boolean found = true;

		while (found && bracketTokens.size() > 0)
		{
			found = false;

			for (int p = 0; p < bracketTokens.size() - 1; p++)
			{
				if (bracketTokens.get(p).opening && (!bracketTokens.get(p + 1).opening))
				{
					BracketToken open = bracketTokens.get(p), close = bracketTokens.get(p + 1);

					String property = src.substring(open.index, close.index + 1);
					in.add(property);

					bracketTokens.remove(p + 1);
					bracketTokens.remove(p);

					found = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Expand tags for any custom object attributes
	 * 
	 * Param map of key:value, where key is the property tag and value is the value. This is to allow custom attributes.
	 * 
	 * "from" is the container the text is evaluated for; its root view's PropertyManager expands the text first.
	 */
	public String expandTags(String text, WireContainer from, Map<String, String> params)
	{
		if(text == null)
		{
			return "";
		}
		
		if(text.indexOf('[') == -1)
		{
			return text; // no brackets == no target expression for evaluation
		}

		// The root view's own PropertyManager expands the text first, using its own variables and
		// escape flag. This instance then only sees what that pass left behind. The equals check
		// stops a manager from calling itself.
		if (from != null && from.getRootView() != null)
		{
			PropertyManager pm = from.getRootView().getPropertyManager();
			
			if (pm != null && !pm.equals(this))
			{
				text = pm.expandTags(text, from, params);
			}
		}

		String propertyText = text;

		// newlines may appear between the scope of a tag and its clause; they are stripped only when matching each tag
		String tagText = propertyText;
		
		List<String> tags = new ArrayList<String>();
		collectBrackets(tagText, tags);

		// if there are no escaped tags, just return.
		if (tags.size() == 0) return tagText;
		// Holds the text whose tags are about to be expanded.
		this.lastResolved = tagText;
		
		for (int x = 0; x < tags.size(); x++)
		{
			String propertyFWNoNewlines = tags.get(x),
			propertyFW = tags.get(x);
			
			// the newline-free copy is only used for matching the tag below
			propertyFWNoNewlines = newlinePattern.matcher(propertyFWNoNewlines).replaceAll("");
			
			Matcher m = bracketTagPattern.matcher(propertyFWNoNewlines);

			String source = null, name = null;

			if (m.find())
			{
				source = m.group(1);
				name = m.group(2);
			}
			// A bracket pair without a known scope is left in the text unchanged.
			if (source == null || name == null) 
			{
				continue;
			}

			source = source.trim();
			name = name.trim();
			
			String value = "";
				

			if (source.equalsIgnoreCase(preferencesScope)  || source.equalsIgnoreCase(prefScope))
			{				
				value = getPreferenceValue(name, from);
			}
			else if (source.equalsIgnoreCase(varScope))
			{
				value = getVariableValue(name, from);			
			}
			else if ((source.equalsIgnoreCase(paramScope) || source.equalsIgnoreCase(dsScope)) && params != null && (params.size() > 0 || params instanceof XmlResultRow || params instanceof ResultRecord))
			{
				value = getParamValue(name, params);
			}
			else if(source.equalsIgnoreCase(objectScope))
			{
				value = getObjectProperty(name, from);
			}
			else if(source.equalsIgnoreCase(systemScope))
			{
				
				value = getSystemValue(name);
			}
			else if(source.equalsIgnoreCase(appScope))
			{
				value = getAppVariableValue(name);
			}
			else if(source.equalsIgnoreCase(evalScope))
			{
				value = evaluateExpression(name, from, params);
			}
			else if(source.equalsIgnoreCase(jsScope))
			{
				value = evaluateScript(name, from, params);
			}
			else if(source.equalsIgnoreCase("math"))
			{
				value = evaluateMath(name, from, params);
			}
			else if(source.equalsIgnoreCase(httpHeaderScope))
			{
				value = getHttpHeader(name);
			}			
			else if(source.equalsIgnoreCase(datasourceScope))
			{
				// The datasource name ends at the first dot, and the rest is the expression.
				// "[datasource:news.items.0.title]" gives datasource "news" and expression
				// "items.0.title". With no dot, or a leading dot, the tag becomes "".
				int pos = name.indexOf(".");
				
				if (pos > 0)
				{
					String compositeName = name.substring(0, pos);
					name = name.substring(pos + 1);
					
					value = getDatasourceValue(name, compositeName, from, params);
				}
			}
			else if(source.equalsIgnoreCase(templateScope))
			{
				value = resolveTemplate(name, from, params);
			}
			else if(source.equalsIgnoreCase(fileScope))
			{
				value = checkFileExists(name);
			}
			else if(source.equalsIgnoreCase("formula"))
			{	
				value = evaluateFormula(name);		
			}

			// replace the resolved tag inside the remaining tags as well
			for (int i = 0; i < tags.size(); i++)
			{	
				String to = tags.get(i);
				
				if (propertyFW == null)
				{
					Logger.error(PropertyManager.class.getSimpleName(), String.format("String: %s, Container: %s, Params: %s", tagText, from, params));
				}
				String replacement;
				if (value == null)
				{
					Logger.warn(PropertyManager.class.getSimpleName(), "The string \"" + propertyFW + "\", coming from \"" + tagText + "\" evaluated to null.  Could be a wire problem.");
					replacement = to.replace(propertyFW, "");
				}
				else
				{
					replacement = to.replace(propertyFW != null ? propertyFW : null, value);
				}
				tags.set(i, replacement);
			}
			if (value == null)
			{
				Logger.warn(PropertyManager.class.getSimpleName(), "The string \"" + propertyFW + "\", coming from \"" + tagText + "\" evaluated to null.  Could be a wire problem.");
				tagText = tagText.replace(propertyFW == null ? null : propertyFW, "");
			}
			else
			{
				tagText = tagText.replace(propertyFW, value);
			}
		}

		return tagText;
	}
	
	public String evaluate(String expr, WireContainer container)
	{
		return expandTags(expr, container, null);
	}

	private String evaluateFormula(String formulaClause)
	{
		IntBox index = new IntBox();
		IntBox reason = new IntBox();
		RefHolder line = new RefHolder();
		SessionHolder session = new SessionHolder();
		
		// A non-zero parse status returns null, which expandTags logs and replaces with "".
		int status = Formula.parseInternal(AppMain.controller.tableModel, formulaClause, null, line, index, reason);
		
		if (status != 0) {
			return null;
		}
		
		status = line.ref.evaluateWithResult(AppMain.controller, session);
		
		// if status == OK
		if (status == 0)
		{
			// Type 1 reads the text field, 2 the number and 3 the date. Any other type, or a
			// non-zero evaluation status, yields null.
			if (session.session.type == 1)
			{
				return session.session.text;
			}
			else if (session.session.type == 2)
			{
				return String.valueOf(session.session.number);
			}
			else if (session.session.type == 3)
			{
				Date date = session.session.date;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
				return dateFormat.format(date);
			}
		}
		
		return null;
	}
	
	/**
	 * A one-off escaping mechanism that makes it easy to escape an expression for datasource return
	 * values.  The default behavior is a regular expansion with no escaped single quotes.
	 */
	public String evaluateEscaped(String sourceText, WireContainer from)
	{
		// The flag is instance state read by every getter during this expansion. It is reset to
		// false afterwards, so escaping applies to this call only.
		this.escapeQuotes = true;
		try
		{
			return expandTags(sourceText, from, null);
		}
		finally
		{
			this.escapeQuotes = false;
		}
	}
	
	///////
	///// Parcelable overrides
	//////
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Only the variables are written; rootContainer and the escape flag are not. A manager
		// rebuilt from a parcel has no root container.
		Bundle b = new Bundle();
		
		for (String k : this.propertyValues.keySet())
		{
			b.putString(k, this.propertyValues.get(k));
		}
		
		dest.writeBundle(b);
	}
	
	// Parcelling initializer
	protected PropertyManager(Parcel in)
	{
		Bundle b = in.readBundle();
		
		for (String k : b.keySet())
		{
			this.propertyValues.put(k, b.getString(k));
		}
	}
	
	// Parcel creator
	public static Parcelable.Creator<PropertyManager> CREATOR = new Parcelable.Creator<PropertyManager>()
	{
		@Override
		public PropertyManager createFromParcel(Parcel p)
		{
			return new PropertyManager(p);
		}

		@Override
		public PropertyManager[] newArray(int length)
		{
			return new PropertyManager[length];
		}
	};

}
