package app.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.webkit.MimeTypeMap;

import app.core.ApplicationContext;
import app.launch.LaunchIntent;
import app.drawing.RenderFlags;
import app.nodes.LayoutTask;
import app.util2.AssetResolver;
import app.util2.FileUtils;
import app.util2.Logger;
import app.web.HttpConnection;
import app.wire.WireFragment;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WireImage;
import util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The load action loads content into the container and triggers its rendering.
 * 
 * Depending on its attributes, it loads the target container, opens a PDF,
 * opens an external file or URL in a viewer, or launches a configured intent.
 */
public class LoadAction extends Action
{
	public LoadAction(ActionManager actionManager, Action parent, Map<String, String> attributes)
	{
		super(actionManager, parent, attributes);
	}

	/**
	 * Filename containing the local path of a PDF file.
	 */
	private String localPath;

	/**
	 * String containing the URL of the address to display.
	 */
	private String url;

	/**
	 * String containing the mime type of the file being loaded.
	 */
	private String mimeType;

	// Holds a reference to the dialog that's shown while launching a PDF viewer.
	// This dialog needs to be dismissed once the PDF has been fully downloaded.
	private ProgressDialog progressDialog = null;

	/**
	 * Set to the executing container in execute and replaced by the resolved target in
	 * loadContainer. Failure and viewer paths complete with it.
	 */
	private WireContainer targetContainer;

	/**
	 * The Handler binds to the looper of the thread that creates it. That is why loadPdf posts
	 * this method to the UI thread.
	 */
	private void downloadPdf()
	{
		// Define the handler that will be used to send messages back to the UI thread.
		// Messages include when the download completes and if an error occurred.
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message codes: 0 download started, 2 download finished, 1 download failed.
				switch (msg.what)
				{
					// Sent when the PDF download starts to show the progress dialog.
					case 0:
						LoadAction.this.showDownloadDialog();

						break;

					// Sent once the file download completes in order to launch the viewer.
					case 2:
						// Close the progress dialog.
						LoadAction.this.dismissDialog();

						// Launch the PDF viewer and mark the action as completed.
						LoadAction.this.launchViewer();

						break;

					// Sent if an error occurs while downloading the file.
					case 1:
						// On failure the message carries the exception in obj.
						Exception exception = (Exception) msg.obj;
						Logger.errorFormatWithThrowable("Load", exception, "Error downloading file: %s.", exception.getMessage());

						LoadAction.this.dismissDialog();
						LoadAction.this.complete(LoadAction.this.getTargetContainer2());
						break;
				}
			}
		};

		// Download the PDF and send messages about its status to the UI.
		HttpConnection request = new HttpConnection(handler);

		request.getToFile(this.url, 0, this.localPath);
	}

	/**
	 * Include targets are launched first, and their children load later in the layout queue. Any
	 * other target is loaded and finished in place.
	 */
	private void loadContainer()
	{
		try
		{
			// The target container is the where the content will be placed.
			this.targetContainer = this.getTargetContainer();

			if (this.targetContainer instanceof IncludeContainer)
			{
				final IncludeContainer include = (IncludeContainer) this.targetContainer;

				try
				{
					// Parameters are resolved against this action's container, not against the
					// target.
					final Map<String, String> params = this.properties.resolveAll(this.container);
					
					// Remove the target container from the parameter list so that it isn't
					// propagated to loaded content.
					params.remove("target");

					// For the client, if a layout option exists for the wire being loaded,
					// apply it and wait until its render flags are set.
					String wirename = params.get("file");
					// Example: "menu.wire" splits into "menu" and "wire", so the option looked up
					// is "Wire_Load_menu".
					String[] parts = null;
					if(wirename != null)
						parts = StringUtils.split(wirename, '.');
					//make sure there is a extension
					if(parts !=null && parts.length > 1){
						// Only the segment after the first dot is checked, so "a.b.wire" doesn't
						// match.
						if(parts[1].equals("wire")){
							String wire = parts[0];
							Object currActivity = WireFragment.getCurrentActivity();
							if(currActivity instanceof ClientAppScreenImpl){
								RenderFlags renderFalg  = AppMain.controller.appState.events;
								String wireOptionName = "Wire_Load_" + wire;
								boolean bWaited = false;
								// The option is applied only when it is registered.
								if(AppMain.controller.currentAction != null && AppMain.controller.currentAction.items.findById(wireOptionName) != null){
									((ClientAppScreenImpl)WireFragment.getCurrentActivity()).queueWireEvent(wireOptionName, false, true);
									bWaited = true;
								}
								// The flags fetched above are the ones waited on, and the instance
								// is replaced only after the wait. Exceptions during the wait are
								// ignored.
								if(bWaited){
									synchronized(renderFalg){
										try{
											if(!renderFalg.enabled)
												renderFalg.wait();
										}
										catch(Exception e){
										}
									}
								}
							}
						}
					}

					// The old render flags are discarded and a new instance is created.
					AppMain.controller.appState.events = new RenderFlags();

					Process.getThreadPriority(Process.myTid());

					// Once the include has launched, its children are loaded and the action
					// completes in the layout queue.
					include.launch(
						params,
						new Runnable()
						{
							@Override
							public void run()
							{
								// The actual load of the content takes place in the layout queue.
								ApplicationContext.getInstance().getSessionStore().postAction(
									new LayoutTask(include)
										{
											@Override
											protected void execute()
											{
												ApplicationContext.getInstance().getSessionStore().loadChildren(
													LoadAction.this.targetContainer, params);

												LoadAction.this.complete(LoadAction.this.container);
											}
										});
							}
						});
				}	
			catch (Exception e)
				{
					// Completes here because the deferred completion was never queued.
					Logger.errorFormatWithThrowable("Load", e, "Error loading include: %s", e.getMessage());
					LoadAction.this.complete(LoadAction.this.container);
				}
				
			}

			// If the targetContainer isn't an include, the container and its children are
			// loaded directly.
			else
			{
				try
				{
					Map<String, String> params = this.properties.resolveAll(this.container);
					
					// Remove the target container from the parameter list so that it isn't
					// propagated to loaded content.
					params.remove("target");
						
					// Load the container's attributes, if any.
					if (params.size() > 0)
						ApplicationContext.getInstance().getSessionStore().loadContainer(this.targetContainer, params);

					// If no special parameters are specified for this load action, then the
					// container is loaded using its attributes.
					else
						ApplicationContext.getInstance().getSessionStore().loadContainer(this.targetContainer, this.targetContainer.getAttributeManager().getAttributes());

					// Load all the children of this container so that they will be displayed.
					ApplicationContext.getInstance().getSessionStore().loadChildren(this.targetContainer, params);

					// Invoke the finish container callback to mark this as the end of the load.
					ApplicationContext.getInstance().getSessionStore().finishContainer(this.targetContainer);

					// If this is an image, unsuppress it.
					if (this.targetContainer instanceof WireImage)
					{
						WireImage wireImage = (WireImage)this.targetContainer;
						wireImage.unsuppress();
					}

					// Completion is queued behind the layout work for the target.
					ApplicationContext.getInstance().getSessionStore().postAction(
						new LayoutTask(this.targetContainer)
							{
								@Override
								protected void execute()
								{
									LoadAction.this.complete(LoadAction.this.container);
								}
							});
				}
				catch (Exception e)
				{
					Logger.errorFormatWithThrowable("Load", e, "Error loading container: %s", e.getMessage());
					this.complete(this.container);
				}
			}
		}
		catch (RuntimeException e)
		{
			this.complete(this.container);
			throw e;
		}
	}
	
	/**
	 * This method will show external content based on a file type.
	 * 
	 * A file is copied to external storage and the viewer is launched with the
	 * copied file.  Otherwise, the URL is passed to a view intent.
	 */
	private void openExternal(String file, String uri)
	{
		final String ext;

		try
		{
			Uri viewUri;

			if (file != null)
			{
				// Save the file to the SD card so that a viewer can be launched
				// to view the file.
				AssetResolver assetResolver = new AssetResolver();
				// The extension is lowercased before the MIME lookup, e.g. "Guide.PDF" gives
				// "pdf".
				ext = MimeTypeMap.getFileExtensionFromUrl(file).toLowerCase();
				String extFile = assetResolver.resolvePath(
					file,
					this.getActionManager().getRootContainer());

				// Every copy is written to "test.<ext>" in the external storage root, so it
				// replaces the previous copy with the same extension.
				File externalCopy = new File(
					Environment.getExternalStorageDirectory().getPath() + "/test." + ext);

				// A null path means the resolver found no file, so the name is opened from the
				// app's assets.
				if (extFile == null)
				{
					// The file couldn't be resolved, so copy it from the assets folder.
					try
					{
						InputStream fileStream = WireFragment.getCurrentActivity().getAssets().open(file);

						// Copy the file from internal to external storage.
						boolean sucess = FileUtils.copyStream(fileStream, new FileOutputStream(externalCopy));

						// If the file doesn't copy correctly, throw an exception.
						if (!sucess)
							throw new IOException("File didn't copy correctly for some reason.");
					}
					catch (IOException ex)
					{
						// After a failed copy, execution continues and the viewer is launched on
						// the path in externalCopy.
						Logger.errorFormatWithThrowable("Load",
							ex,
							"Couldn't copy fileName file external storage for loading: ",
							ex.getMessage());
					}
				}
				else
				{
					// Copy the external file to the external storage
					FileUtils.copyFile(new File(extFile), externalCopy);
				}

				viewUri = Uri.fromFile(externalCopy);
			}
			// If no filename was provided, the URL is passed into the intent.
			else
			{
				ext = MimeTypeMap.getFileExtensionFromUrl(uri).toLowerCase();

				viewUri = Uri.parse(uri);
			}

			try
			{
				// Create and launch an intent to view the requested content.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				// An unknown extension yields a null type, so the intent carries only the URI.
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				i.setDataAndType(viewUri , type);
				Logger.infoFormat("Load", "Launching intent for URI `%s` with mime type `%s`.", viewUri, type);
				ApplicationContext.getContext().startActivity(i);
			}
			// The device may be unable to find a suitable activity to display this document.
			catch (ActivityNotFoundException e)
			{
				Logger.errorFormatWithThrowable("Load", e, "Activity not found for external load: %s.", viewUri);
			}
			
		}
		finally
		{
			// Completes whether or not a viewer was launched.
			this.complete(this.container);
		}
	}

	/**
	 * Launches the intent configuration named by the `intent` attribute, passing it the
	 * other non-empty attributes.  The action completes once the intent finishes.
	 */
	private void launchIntent()
	{
		LaunchIntent intent = ApplicationContext.getInstance().getRequestHandler(this.getProperty("intent"));

		if (intent == null)
		{
			Logger.errorFormat("Load", "No launch configuration was found for intent `%s`.", this.getProperty("intent"));
			this.complete(this.container);

			return;
		}

		// The action completes only when the launched intent finishes.
		intent.setFinishCallback(
			new Runnable()
			{
				@Override
				public void run()
				{
					LoadAction.this.complete(LoadAction.this.container);
				}
			});

		HashMap<String, String> attributes = new HashMap<String, String>();

		for (String key : this.getProperties().getAttributes().keySet())
		{
			String value = this.getProperty(key);

			// The `intent` key itself and empty values are not passed on.
			if (!"intent".equals(key) && !value.isEmpty())
				attributes.put(key, value);
		}

		intent.launch(attributes);
	}

	/**
	 * Copies a local PDF to external storage and opens it. Otherwise it downloads the PDF from
	 * `uri` to "test.pdf".
	 */
	private void loadPdf(String mime, String file, String uri)
	{
		String path = null;
		FileOutputStream fout = null;
        try
        {
			// A local file is saved to the SD card and opened when a PDF reader is
			// available.  Otherwise, the PDF is downloaded from the URL.
        	if (file != null && this.hasPdfReader(ApplicationContext.getContext(), "application/pdf"))
        	{
				// Display the dialog box saying that the PDF file is being launched.
				this.showProgressDialog("Launching PDF");
				
				WireContainer root = container;
				
				// openStream needs a RootView, so a container that isn't one is replaced by its
				// root view.
				if(!(root instanceof RootView))
					root = container.getRootView();
				
				InputStream in = null;
				
				in = FileUtils.getInstance().openStream(file, (RootView)root);

				// Define the path where the PDF will be saved as a file name in the root
				// of the SD card.
				String pdfPath = Environment.getExternalStorageDirectory().getPath() + "/" + file;
				File pdfFile = new File(pdfPath);

				// Save the PDF file to the SD card.
				try
				{
					fout = new FileOutputStream(pdfFile);
				}
				catch (IOException e)
				{
					Logger.errorFormatWithThrowable("Load", e, "Error writing PDF fileName: %s.", e.getMessage());
					
					this.dismissDialog();
					this.complete(this.container);
					return;
				}

				boolean copied = FileUtils.copyStream(in, fout);

				// Launch the PDF viewer on the saved file.
				File pdf = new File(pdfPath);

				// The viewer is launched only if the copy left a file at pdfPath.
				if(copied && pdf.exists())
					path = pdfPath;
				else
					path = null;

				this.dismissDialog();

				if (path != null && new File(path).exists())
				{
					this.localPath = path;
					this.mimeType = mime;

					this.launchViewer();
				}
				else
					this.complete(this.container);
			}
			else
			{
				// The file is always downloaded to "test.pdf", so it is overwritten
				// each time.
				this.localPath = Environment.getExternalStorageDirectory().getPath() + "/test.pdf";

				// Delete any previous file that hasn't already been deleted.
				File pdfFile = new File(this.localPath);

				// Any earlier download is removed before the new one is written to the same path.
				if (pdfFile.exists())
				{
					pdfFile.length();

					pdfFile.delete();
				}

				this.mimeType = mime;
				this.url = uri;

				// Runs on the UI thread so the download handler is bound to its looper.
				WireFragment.getCurrentActivity().runOnUiThread(
					new Runnable()
						{
							@Override
							public void run()
							{
								LoadAction.this.downloadPdf();
							}
						});
			}
        }
        catch (RuntimeException e)
        {
        	this.complete(this.container);
        	throw e;
        }
	}

	// Displays a dialog box to the user telling them that the PDF is being downloaded.
	private void showDownloadDialog()
	{
		this.progressDialog = ProgressDialog.show(ApplicationContext.getContext(), "", "Downloading PDF");
	}

	// Displays a progress dialog box with the given message.
	private void showProgressDialog(String message)
	{
		this.progressDialog = ProgressDialog.show(ApplicationContext.getContext(), "", message);
	}

	// Dismisses the progress dialog, if one has been shown.
	private void dismissDialog()
	{
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}

	/**
	 * Dispatch order: with no `intent` and not external, the container is loaded. An `intent` of
	 * "application/pdf" opens a PDF. External with `url` or `file` opens a viewer. Any other
	 * `intent` launches that configuration.
	 */
	@Override
	public void execute(WireContainer container)
	{
		// Gives the failure and viewer paths a container to complete with before loadContainer
		// resolves the target.
		this.targetContainer = container;

		this.mergeAttributes();

		String intent = this.properties.getString("intent", container);
		String uri = this.properties.getString("url", container);
		boolean external = this.properties.getBoolean("external", container);
		String file = this.properties.getString("file", container);
		this.properties.getString("asset", container);
		
		//Determine whether this type of load will execute a new Intent.  If it does,
		//the execution of actions will be terminated once the intent has started.
		if (intent == null && external == false)
			this.loadContainer();
		else if ("application/pdf".equalsIgnoreCase(intent))
			this.loadPdf(intent, file, uri);
		else if(external && (uri != null || file != null))
			this.openExternal(file, uri);
		else if (this.hasProperty("intent"))
			this.launchIntent();
		else
		{
			Logger.error("Load", "Couldn't load - a 'url' or 'file' attribute must be provided.");
			this.complete(container);
		}
	}
	
	/**
	 * @return The container in which the content will be loaded.
	 */
	WireContainer getTargetContainer2()
	{
		return targetContainer;
	}

	/**
	 * Checks whether there is a PDF reader available to read a PDF, otherwise warn
	 * the user and ask that they install one.
	 * 
	 * @return True if a PDF reader is available, false if one must be installed.
	 */
	boolean hasPdfReader(Context context, String file)
	{
		final PackageManager packageManager = context.getPackageManager();

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setType(file);

		// MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, the ones
		// an implicit startActivity can reach.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0)
			return true;

		// Display a dialog box asking the user to go to the market to download a PDF reader.
		AlertDialog.Builder builder = new AlertDialog.Builder(WireFragment.activity);
		builder.setMessage("A PDF reader is required to view this file.  Please download a the appropriate app from the Google Play Store")
		       .setPositiveButton("OK", new DialogInterface.OnClickListener()
		           {
		               public void onClick(DialogInterface dialog, int id)
		               {
		                    dialog.cancel();
		               }
		           });

		builder.create().show();

		return false;
	}

	/**
	 * Launch a PDF viewer on the local file.
	 */
	void launchViewer()
	{
		Uri path = Uri.fromFile(new File(this.localPath));

		// Create the intent and parameters to launch the PDF viewer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, this.mimeType);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing viewer instance forward and clears the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			ApplicationContext.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.error("LOAD", "unable to launch intent with type:"+intent);
		}
		
		// Completes even when no activity could handle the intent.
		complete(this.targetContainer);
	}
}
