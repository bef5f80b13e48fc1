/*
 * Container that hosts an RWWebView and shows content from the "url", "html" or "file" attribute.
 * Content given before the view exists is stored as an attribute. buildLayout creates the view
 * once, configures it and attaches it. It then either restores a saved state bundle or loads url,
 * html or file, in that priority. RWWebView calls back on finished pages and on file links, which
 * updates lastUrl, runs the "onnavigation" action and rebases relative files. Read-only
 * "cangoback" and "cangoforward" properties query the view through AsyncResult.
 */
package com.obsavio.android.container;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.ApplicationContext;
import app.nodes.AsyncResult;
import app.nodes.AttributeManager;
import app.property.BooleanProperty;
import app.property.Property;
import app.util2.AssetResolver;
import app.util2.Logger;
import app.wire.WireFragment;

import com.obsavio.android.container.view.WireLayout;

import java.util.Map;

public class WebWireContainer extends WireContainer {
	/**
	 * Null until the first buildLayout, which creates it once and reuses it after that. Several
	 * methods check it for null and defer work until then.
	 */
	protected WebView	webView;

	/**
	 * Either the last URL whose load started through loadUrl or the last URL reported by
	 * onNavigated. It is returned for the "navigation" property.
	 */
	private String		lastUrl;
	private String		basedir;
	/**
	 * Directory of the last resolved asset file. loadFileUrl joins links onto it.
	 */
	private String		basePath;
	private String		navigationAction;

	public WebWireContainer(Context context) {
		super(context);
	}

	private void loadAssetFile(String name) {
		if (webView == null) {
			// Wait until buildLayout
			getAttributeManager().setAttribute("file", name);
			return;
		}
		String resolved = new AssetResolver().resolve(name, getRootView());
		if (resolved==null) {
			resolved = "/android_asset/"+name;
		}
		int x = resolved.lastIndexOf("/");
		// A value of -1 means the path has no slash, so the whole path becomes the base.
		if (x>=0) {
			basePath = resolved.substring(0, x);
		} else {
			basePath = resolved;
		}
		String url = "file://"+resolved;
		webView.loadUrl(url);
	}

	/**
	 * Does nothing while webView is null; buildLayout loads the stored "html" attribute later. The
	 * base URL is "providerurl" if set, else the app tag plus "basedir", else "about:blank".
	 */
	private void loadHtmlContent(String html) {
		if (webView != null) {
			String appTag = getAttributeManager().getAttribute("providerurl", this);
			String baseDir = getAttributeManager().getAttribute("basedir", this);
			if (appTag != null) {
				// All set..
			} else if (baseDir != null) {
				appTag = ApplicationContext.getInstance().getAppTag()+baseDir;
				Logger.info("Web", "Using base directory and setting document root to: "+appTag);
			} else {
				appTag = "about:blank";
			}
			
			webView.loadDataWithBaseURL(appTag, html, "text/html", "UTF-8", "about:blank");
		}
	}

	private void loadUrl(String url) {
		if (url==null || url.isEmpty()) {
			return;
		}
		Logger.debugFormat("Web", "Web container %s loading URL: %s", getName(), url);
		// Stored before the view check so buildLayout can load it later; lastUrl changes only
		// when a load really starts.
		getAttributeManager().setAttribute("url", url);
		if (webView != null) {
			webView.loadUrl(url);
			lastUrl = url;
		}
		// Otherwise, wait until buildLayout
	}

	@Override
	public void refreshDataSource() {
		// Blanks the page and removes this container from the session store.
		super.refreshDataSource();
		// webView is used without a check, so this needs buildLayout to have run.
		webView.loadUrl("about:blank");
		ApplicationContext.getInstance().getSessionStore().remove(this);
	}

	void setHtml(String html) {
		getAttributeManager().setAttribute("html", html);
		loadHtmlContent(html);
	}

	public void loadFileUrl(String link) {
		int x=link.lastIndexOf("file://");
		String realPath = basePath==null ? link.substring(x) : "file://"+basePath+"/"+link.substring(x+7);
		webView.loadUrl(realPath);
	}

	public void onNavigated(String url) {
		// Runs when a page finishes loading. An exception thrown by the action is logged and not
		// passed on, so navigation continues.
		markInteraction();
		lastUrl = url;
		if (navigationAction!=null) {
			try {
				getRootView().getActionManager().runActionByName(navigationAction, this, getVariables());
			} catch (Exception e) {
				Logger.errorFormat("Web", "Error running 'onnavigation' action ("+navigationAction+"): "+e.getMessage(), e);
			}
		}
	}

	@Override
	public void applyProperty(String name, String value) {
		// Names are matched ignoring case. Other names are logged and passed to the parent.
		if (name.equalsIgnoreCase("html")) {
			setHtml(value);
		} else if ("url".equalsIgnoreCase(name)) {
			loadUrl(value);
		} else if ("file".equalsIgnoreCase(name)) {
			loadAssetFile(value);
		} else {
			Logger.warn("Web", name + " not found value:"+value);
			super.applyProperty(name, value);
		}
	}

	@Override
	public void loadContainerType(AttributeManager attributes) {
		// Only "forward" and "back" act; other types are ignored. History calls are posted to the
		// activity's UI thread because a WebView must be used on that thread.
		String type = attributes.getAttribute("type", this);
		if (webView == null) {
			Logger.warn("Web", "Event performed on a Web container that hadn't been built yet.");
			return;
		}
		if (type.equals("forward")) {
			markInteraction();
			WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.goForward();
				}
			});
		} else if (type.equals("back")) {
			markInteraction();
			WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.goBack();
				}
			});
		}
	}

	@Override
	public void applyState() {
		// Do nothing.
	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		
		// getValue returns false, the AsyncResult's starting value, unless perform finds a view
		// and sets its answer. The field is copied to a local before the null check.
		PropertyMap.add(new BooleanProperty("cangoback", Property.Access.ReadOnly, false) {
			@Override
			public Boolean getValue() {
				AsyncResult<Boolean> res = new AsyncResult<Boolean>(false) {
					@Override
					protected void perform() {
						WebView wv = webView;
						if (wv!=null) {
							setResult(wv.canGoBack());
						}
					}
				};
				res.runAndWait();
				return res.getResult();
			}
		});

		PropertyMap.add(new BooleanProperty("cangoforward", Property.Access.ReadOnly, false) {
			@Override
			public Boolean getValue() {
				AsyncResult<Boolean> res = new AsyncResult<Boolean>(false) {
					@Override
					protected void perform() {
						WebView wv = webView;
						if (wv!=null) {
							setResult(wv.canGoForward());
						}
					}
				};
				res.runAndWait();
				return res.getResult();
			}
		});
	   
		PropertyMap.add(new BooleanProperty("transparent", Property.Access.ReadWrite, false));

	   PropertyMap.add(new BooleanProperty("scrollenabled", Property.Access.ReadWrite, false));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override		
	public void buildLayout() {
		super.buildLayout();

		// Created only once, with a software layer, so later rebuilds reuse the same view and its
		// history.
		if (webView==null) {
			webView = new RWWebView(WireFragment.getCurrentActivity(), this);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		
		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		
		
		// Sizes the view to the container's current size.
		webView.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		webView.getLayoutParams().height = getLayoutParams().height;
		webView.getLayoutParams().width = getLayoutParams().width;

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setAllowContentAccess(true);
		webView.setHorizontalScrollBarEnabled(false);
		
		PropertyMap.getBoolean("scrollenabled");
	   // "scrollenabled" absent leaves touches unlocked, and "false" in any case locks them. Any
	   // other value leaves the lock as it was.
	   if(getAttributeManager().getAttribute("scrollenabled", this) == null) {
		   ((RWWebView)webView).setLocked(false);
	   }else  if (getAttributeManager().getAttribute("scrollenabled", this) != null && getAttributeManager().getAttribute("scrollenabled", this).equalsIgnoreCase("false")) {
			((RWWebView)webView).setLocked(true);   
		}
		
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				((RWWebView)view).onPageNavigated(url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("file://")) {
					((RWWebView)view).loadFileUrl(url);
					return true;
				}
				return false;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			// No-op
		});

		// Wide viewport, overview mode and zoom apply only when "pagetofit" is present and true.
		if(getAttributeManager().hasAttribute("pagetofit")) {
			if(getAttributeManager().getBoolean("pagetofit", this)) {
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setBuiltInZoomControls(true);				
				webView.getSettings().setSupportZoom(true);				
			}
		}

		// Fully transparent background when "transparent" is true, else opaque white.
		if (PropertyMap.getBoolean("transparent")) {
			webView.setBackgroundColor(0x00000000);
		} else {
			webView.setBackgroundColor(0xFFFFFFFF);
		}

		// Detached first because the reused view may still belong to an earlier parent.
		if (webView.getParent()!=null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		addView(webView);

		// Saved state is keyed by the container name, for example "Web-news-savedState". When it
		// exists, restoreState replaces loading content, and navigationAction is not reread in
		// that branch.
		Bundle state = getRootView().getBundle("Web-"+getName()+"-savedState");
		if (state==null) {
			String fileName = getAttributeManager().getAttribute("file", this);
			String url = getAttributeManager().getAttribute("url", this);
			String html = getAttributeManager().getAttribute("html", this);
			navigationAction = getAttributeManager().getAttribute("onnavigation", this);
			
			// Only one source loads, picked in the order url, html, file.
			if (url!=null) {
				loadUrl(url);
			} else if (html!=null) {
				loadHtmlContent(html);
			} else if (fileName!=null) {
				loadAssetFile(fileName);
			}
		} else {
			webView.restoreState(state);
		}
		setLayoutBuilt(true);
	}

	public String getBasedir() {
		return basedir;
	}

	public String getLastURL() {
		return lastUrl;
	}

	public WebView getWebview() {
		return webView;
	}

	@Override	
	public String getProperty(String name) {
		// "navigation" returns lastUrl, which is null before any load. Other names that have no
		// value return an empty string.
		if (name.equals("navigation")) {
			return lastUrl;
		}
		String result = super.getProperty(name);
		if (result==null) {
			result = "";
		}
		return result;
	}

	@Override
	public void applyOnLoad(Map<String, String> onLoad) {
		// "url" or "file" removes the other content attributes so that buildLayout's priority
		// picks it, then marks the layout unbuilt. If both keys are present, the key iterated last
		// wins, because each one removes the other.
		for (String name: onLoad.keySet()) {
			if ("url".equals(name)) {
				getAttributeManager().setAttribute("url", onLoad.get("url"));
				getAttributeManager().removeAttribute("html");
				getAttributeManager().removeAttribute("file");
				setLayoutBuilt(false);
			} else if ("file".equals(name)) {
				getAttributeManager().setAttribute("file", onLoad.get("file"));
				getAttributeManager().removeAttribute("url");
				getAttributeManager().removeAttribute("html");
				setLayoutBuilt(false);
			} else {
				Logger.warn("Web", "I don't know how to handle the onLoad attribute '"+name+"'.");
			}
		}
	}

	public void setBasedir(String basedir) {
		this.basedir = basedir;
	}

	@Override
	public void setEnabled(boolean value) {
		// Disabling also locks the view, so touches are swallowed and not just unclicked.
		if (webView != null) {
			webView.setEnabled(value);
			webView.setClickable(value);
			((RWWebView)webView).setLocked(!value);
		}
		super.setEnabled(value);
	}

	public void setLastURL(String url) {
		lastUrl = url;
	}

	public void setWebview(WebView wv) {
		this.webView = wv;
	}
}
