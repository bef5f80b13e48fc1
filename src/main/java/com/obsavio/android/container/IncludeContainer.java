/*
 * Embeds a separate wire layout inside a host root view. The layout comes from the host's own
 * files when no app token is set, and from a downloaded bundle keyed by the token otherwise.
 * launch reads the include attributes and the bundle's rwconfig.properties, starts an update
 * check, and queues a front task that sets up Rhino or an evaluator from the runtime. processNode
 * then tests that evaluator before loadContent parses the wire, registers this include as a named
 * subwire of the host root, and runs the completion callback. The flags ready and forced, set by
 * launch and refresh, decide whether loadBundle downloads or parses. refreshDataSource reverses
 * the registration and clears the include's layout state.
 */
package com.obsavio.android.container;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import app.core.ApplicationContext;
import app.core.JavaScriptContext;
import app.nodes.LayoutException;
import app.nodes.LayoutTask;
import app.nodes.RuntimeManager;
import app.nodes.WireException;
import app.nodes.WireFile;
import app.nodes.WireTask;
import app.util2.AssetResolver;
import app.util2.FileUtils;
import app.util2.Logger;
import app.util2.WireDownloader;
import app.wire.AppConfig;
import app.wire.WireFragment;

import com.obsavio.android.core.StyleManager;
import com.obsavio.android.core.WireNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IncludeContainer extends RootView {

	/**
	 * Downloader built with this container; each getWire call and each online checkForUpdates call
	 * replaces it.
	 */
	private WireDownloader updater;
	/**
	 * Created by getWire when no progress target is set, or by showUpdatingDialog; refresh
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Becomes true in refresh; after that, loadBundle downloads only when forced, not merely
	 * because a file is missing.
	 */
	private boolean ready = false;
	/**
	 * True only when the "force" attribute is exactly "yes"; it makes loadBundle download even
	 * when both files resolve, and makes refresh skip its background step.
	 */
	private boolean forced = false;
	/**
	 * The launch callback, which may be null; loadBundle and loadWireStream run it in their
	 * finally blocks whether or not parsing succeeded.
	 */
	private Runnable completionCallback = null;
	private boolean useRhino = false;
	/**
	 * Set only once verifyJsAndLoad's test has finished; until then, translateString without Rhino
	 * returns an empty string.
	 */
	private boolean nativeJsEnabled = false;
	private String externalSubId;
	private String externalSubParam;
	private boolean deferredLaunch = false;



	public IncludeContainer(Context context) {
		super(context);
	}

	/**
	 * Starts a bundle download for the current token and revision. The mode is "release" unless
	 * dev mode is on, and launch turns dev mode on for mode "test". Progress goes to the progress
	 * target in manual mode when one is set, otherwise to a modal dialog.
	 */
	private void getWire () {
		updater = new WireDownloader(this);

		if (getProgressTarget() != null) {
			getProgressTarget().setManual(true);
		} else {
			progressDialog = ProgressDialog.show(ApplicationContext.getContext(), "", "Updating");
		}

		final String mode = isDevMode() ? "dev" : "release";
		updater.startUpdateCheck(getAppToken(), getProgressTarget(), getRevision(), mode, externalSubId, externalSubParam);
	}

	private void loadBundle () {
		try {
			final AssetResolver res = new AssetResolver();

			final String path = res.resolve(getFile(), this);
			final String cpath = res.resolve("rwconfig.properties", this);

			// Precedence is forced || (!ready && (path == null || cpath == null)). For example,
			// with ready false, the wire resolved and the config null, a download starts; with
			// ready true and both null, the else branch reports the missing wire file.
			if (forced || !ready && (path == null || cpath == null)) {
				getWire();
			} else {
				try {
					if (getAlpha() > 0) {
						show();
					}

					// After a refresh a wire file that still cannot be resolved is reported, not
					// downloaded again.
					if (path == null) {
						throw new FileNotFoundException(getFile());
					}

					final File wireFile = new File(path);
					final FileInputStream fs = new FileInputStream(wireFile);

					final WireFile parser = new WireFile();
					ApplicationContext.getInstance().getSessionStore().setWireParser(parser);
					final WireNode p;
					try {
						p = ApplicationContext.getInstance().getSessionStore().parseWire(fs, this);
					} finally {
						fs.close();
					}

					// The container that is current before this call is kept as this include's
					// root, then this include becomes current so configureRootView works against
					// it.
					setRootView(ApplicationContext.getInstance().getContainer());
					ApplicationContext.getInstance().setContainer(this);

					setWireParser(parser);
					final RootView r = (RootView) ApplicationContext.getInstance().getSessionStore().configureRootView(p, this);
					// Registers this include with the host under its name attribute;
					// refreshDataSource removes this same entry.
					r.getRootView().addSubwire(getName(), this);
					r.setRootView(getRootView());
				} catch (final IOException e) {
					Logger.error("Include", e.getMessage());
				} catch (final WireException e) {
					Logger.error("Include", "Wire parse exception: " + e.getMessage());

					((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
				}
			}
		} finally {
			// Runs even when the first branch only started a download in getWire, so the callback
			// can fire before any content has been parsed.
			if (completionCallback != null) {
				completionCallback.run();
			}
		}
	}

	/**
	 * Used when no app token is set: the wire file is opened through the host root view, and the
	 * host's token and properties are used instead of a bundle config.
	 */
	private void loadWireStream () {
		try {
			final String f = getFile();

			if (f != null && f.length() > 0) {
				final FileUtils files = FileUtils.getInstance();
				final InputStream lstream = files.openFile(f, this.getRootView());
				final WireFile parser = new WireFile();
				ApplicationContext.getInstance().getSessionStore().setWireParser(parser);
				setAppToken(getRootView().getAppToken());
				ApplicationContext.getInstance().setContainer(this);

				setWireParser(parser);
				setProperties(getRootView().getProperties());

				try {
					final WireNode p = ApplicationContext.getInstance().getSessionStore().parseWire(lstream, this);
					this.setWillUpdate(false);
					ApplicationContext.getInstance().getSessionStore();
					final RootView r = (RootView) ApplicationContext.getInstance().getSessionStore().configureRootView(p, this);
					r.getRootView().addSubwire(getName(), this);
					r.setRootView(getRootView());
				} catch (final WireException e) {
					((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
				} finally {
					try {
						if (lstream != null)
							lstream.close();
					} catch (final IOException e) {
						Logger.error("Include", e.getMessage());
					}
				}
			}
		} finally {
			if (completionCallback != null) {
				completionCallback.run();
			}
		}
	}

	private boolean isUseRhino () {
		return useRhino;
	}

	private void setUseRhino (String useRhino) {
		// Accepts true/yes or false/no in any case. Anything else, including null from a missing
		// userhino key, falls back to the AppConfig default.
		if ("true".equalsIgnoreCase(useRhino) || "yes".equalsIgnoreCase(useRhino)) {
			this.useRhino = true;
		} else if ("false".equalsIgnoreCase(useRhino) || "no".equalsIgnoreCase(useRhino)) {
			this.useRhino = false;
		} else {
			this.useRhino = AppConfig.isUseRhino();
		}
	}

	@Override
	public void refreshDataSource () {
		// Reverses the loading steps: the host root becomes the current container again, and its
		// wire parser is restored before its layout is reset.
		getRootView().getSubwires().remove(getName());
		ApplicationContext.getInstance().setContainer(getRootView());
		ApplicationContext.getInstance().getSessionStore().setWireParser(getRootView().getWireParser());

		ApplicationContext.getInstance().getSessionStore().resetLayout(getRootView());
		getActionManager().clearTriggers();
		this.removeAllChildren();

		// The include leaves its parent only after its children are removed; the wire node's
		// children, data sources, styles and aliases are then replaced with empty ones.
		getParentContainer().removeView(this);

		getWireNode().resetChildren();
		setDataSourceMap(new HashMap<>());

		setStyleManager(new StyleManager());
		setAliasMap(new HashMap<>());

		unregisterShakeListener();

		hide();
	}


	@Override
	public void checkForUpdates () {
		if (!ApplicationContext.getInstance().isNetworkAvailable()) {
			// Offline, no update check is made and only deferredLaunch is set.
			deferredLaunch = true;
			return;
		} else {
			updater = new WireDownloader(this);

			// The mode of the include's properties, "dev" when none is set.
			final String mode = getProperties() != null ? getProperties().getProperty("mode", "dev") : "dev";

			// The mode is read on the calling thread, while startUpdateCheck is posted to the
			// current activity's UI thread.
			WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run () {
					updater.startUpdateCheck(getAppToken(), getProgressTarget(), getRevision(), mode, externalSubId, externalSubParam);
				}
			});
		}
	}

	@Override
	public void refresh (String s) {
		// The dialog is dismissed at once and the bundle is marked ready. When not forced, a
		// background step sets deferredLaunch, and its result queues a layout task that dismisses
		// the same captured dialog through the session store.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		ready = true;

		if (!forced) {
			final Dialog dialog = progressDialog;
			new WireTask<Void, Void, Void>() {
				@Override
				protected Void runInBackground (Void... params) {
					deferredLaunch = true;
					return null;
				}

				@Override
				protected void onResult (Void result) {
					ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(IncludeContainer.this) {

						@Override
						public String toString () {
							return "Include: dismissProgressDialog";
						}

						@Override
						public void execute () {
							Logger.info("Include", "Dismissing progress dialog.");
							if (dialog != null) {
								dialog.dismiss();
							}
						}


					});
				}
			}.executeOnThreadPool((Void) null);
		}
	}

	@Override
	public String translateString (String s) throws LayoutException {
		// Rhino is checked first; a Rhino error is shown to the user and the method falls through
		// to return an empty string. Without Rhino, the superclass evaluates only after the test
		// in verifyJsAndLoad has run.
		if (useRhino) {
			try {
				return JavaScriptContext.getInstance().evaluateExpression(s);
			} catch (final WireException e) {
				((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
			}
		} else if (nativeJsEnabled) {
			return super.translateString(s);
		}

		return "";
	}

	@Override
	public void showUpdatingDialog () {
		Logger.warn("Include", "Has update.");
		// At most one dialog is kept: one already shown by getWire is reused rather than stacked.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(ApplicationContext.getContext());
			progressDialog.setTitle("Updating");
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
			Logger.info("Include", "Showing progress dialog.");
		}
	}

	@Override
	public void loadAttributes () {
		// The name is set before the superclass loads the other attributes; it is the key for the
		// subwire registration.
		this.setName(getAttributeManager().getAttribute("name", this));
		super.loadAttributes();
	}


	@Override
	public void processNode (WireNode node) {
		// The node argument is ignored; loading relies on the attributes that launch stored.
		verifyJsAndLoad();
	}

	public String getSubwireId () {
		final String f = getFile();
		if (f != null) {
			// Strips the last extension: "main.wire" gives "main", and "a.b.wire" gives "a.b"; a
			// null file returns null.
			return f.substring(0, f.lastIndexOf("."));
		} else {
			return f;
		}
	}

	@Override
	public void applyOnLoad (Map<String, String> context) throws IOException {
		// Launches with no completion callback.
		launch(context, null);
	}



	void setExternalSubId (String externalSubId) {
		this.externalSubId = externalSubId;
	}

	void setExternalSubParam (String externalSubParam) {
		this.externalSubParam = externalSubParam;
	}

	void setForced (boolean forced) {
		this.forced = forced;
	}

	void loadContent () {
		// No token means the wire comes from the host; a token means the bundle path with its
		// possible download.
		if (getAppToken() == null) {
			loadWireStream();
		} else {
			loadBundle();
		}
	}

	public void launch (Map<String, String> attributes, final Runnable onComplete) throws IOException {
		Logger.info("Include", "Launching include with attributes:  " + attributes);

		// Per-launch state is reset so that an earlier launch's forced flag, callback or evaluator
		// flag does not carry over.
		deferredLaunch = false;
		completionCallback = onComplete;
		forced = false;
		nativeJsEnabled = false;

		setAppToken(attributes.get("apptoken"));
		setMode(attributes.get("mode"));
		setRevision(attributes.get("revision"));
		setFile(attributes.get("file"));
		setProductId(attributes.get("productid"));
		setExternalSubParam(attributes.get("externalsubparam"));
		setExternalSubId(attributes.get("externalsubid"));
		// Rhino starts off here; only the bundle config or, without a token, AppConfig can turn it
		// on.
		setUseRhino("no");

		final String f = attributes.get("force");

		// The update check uses the token, revision and sub ids set above, before the default file
		// name, the force flag and the bundle config are applied.
		checkForUpdates();

		if (getFile() == null) {
			setFile("main.wire");
		}

		if (f != null) {
			// Only the exact string "yes" forces; "YES" or "true" clear the flag, while a missing
			// attribute leaves it false.
			setForced(f.equals("yes"));
		}

		final String mstr = attributes.get("mode");

		if (mstr != null && mstr.equals("test")) {
			setDevMode(true);
		}

		if (getAppToken() != null) {
			final String path = FileUtils.getInstance().getStorage().getBase().getDirectory().getAbsolutePath() + File.separator;
			// For example, with token abc the config is read from <storage
			// base>/abc/rwconfig.properties.
			final String configurationPath = path + getAppToken() + File.separator + "rwconfig.properties";
			final Properties p = new Properties();

			Logger.infoFormat("Include", "Config path: %s", configurationPath);
			final File cfile = new File(configurationPath);

			if (cfile.exists()) {
				// Read as XML properties. The revision, applicationId and userhino values replace
				// the attribute values, and a missing key sets null.
				p.loadFromXML(new FileInputStream(cfile));
				setProperties(p);
				final String revision = getProperties().getProperty("revision", null);
				final String applicationId = getProperties().getProperty("applicationId", null);
				final String useRhino = getProperties().getProperty("userhino", null);

				setRevision(revision);
				setAppToken(applicationId);
				setUseRhino(useRhino);
			} else {
				Logger.warn("Include", "Couldn't find an rwconfig.properties file in the bundle!");
			}
		} else {
			useRhino = AppConfig.isUseRhino();
		}

		if (attributes.get("progresstarget") != null) {
			// The path is resolved against the host root view and must name a ProgressContainer,
			// otherwise the cast throws ClassCastException.
			final ProgressContainer p = (ProgressContainer) getRootView().findContainerByPath(attributes.get("progresstarget"));
			setProgressTarget(p);
		}

		// Queued at the front of the session store's actions, so the script engine is set up ahead
		// of actions already waiting.
		ApplicationContext.getInstance().getSessionStore().postActionFront(new LayoutTask(this) {

			@Override
			public String toString () {
				return "Include: test javascript evaluation";
			}

			@Override
			public void execute () {
				if (IncludeContainer.this.getAlpha() > 0) {
					IncludeContainer.this.show();
				}

				final RuntimeManager runtime = ApplicationContext.getInstance().getSessionStore();

				if (IncludeContainer.this.isUseRhino()) {
					try {
						Logger.info("Include", "Using Rhino for JavaScript evaluation.");
						JavaScriptContext.getInstance().loadFunctions(null, IncludeContainer.this);
					} catch (final WireException e) {
						((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
					}
				} else {
					Logger.info("Include", "Using native Android WebView for JavaScript evaluation.");
					IncludeContainer.this.setSyncJS(runtime.createScriptEvaluator(null, IncludeContainer.this));
				}
			}
		});
	}

	// Checks that the script evaluator answers before loading the content, otherwise uses the root view's one
	void verifyJsAndLoad () {
		// With no evaluator, content loads at once and nativeJsEnabled stays false. Otherwise "1 +
		// 1" must give "2" within 2000 ms; a wrong answer or a LayoutException swaps in the host
		// root's evaluator. In both cases onResult enables native evaluation and loads content.
		if (getSyncJS() != null) {
			new WireTask<Void, Void, Void>() {
				@Override
				protected Void runInBackground (Void... params) {
					try {
						final Object out = getSyncJS().evaluateWithTimeout("1 + 1", 2000);

						if (!"2".equals(out)) {
							Logger.warn("Include", "Test evaluation failed (1+1=`%s`).  Falling back to RootView's JS interface.");
							setSyncJS(getRootView().getSyncJS());
						}
					} catch (final LayoutException e) {
						Logger.warn("Include", "Test JavaScript evaluation timed out.  Falling back to RootView's JS interface.");
						setSyncJS(getRootView().getSyncJS());
					}

					return null;
				}

				@Override
				protected void onResult (Void result) {
					nativeJsEnabled = true;
					loadContent();
				}
			}.executeOnThreadPool();
		} else {
			loadContent();
		}
	}

}
