package com.brinetia.mobileclient.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.ui.BorderedSpinner;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;
import com.brinetia.mobileclient.ui.presenter.LabelPresenter;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.presenter.TabHostPresenter;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ChartView;
import com.brinetia.mobileclient.ui.view.ControlClickListener;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSICheckBox;
import com.brinetia.mobileclient.ui.view.DSIDatePicker;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.DSIEditText_TextInput;
import com.brinetia.mobileclient.ui.view.DSIImage;
import com.brinetia.mobileclient.ui.view.DSIImageButton;
import com.brinetia.mobileclient.ui.view.ItemClickHandler;
import com.brinetia.mobileclient.ui.view.LockableWebView;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.PullDownHandler;
import com.brinetia.mobileclient.ui.view.RoundedBorderImageView;
import com.brinetia.mobileclient.ui.view.ScrollPanel;
import com.brinetia.mobileclient.ui.view.ScrollableTableView;
import com.brinetia.mobileclient.ui.view.TouchLockWebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import android.animation.Animator;

import app.cache.StorageLocation;
import app.chart.ChartItem;
import app.chart.NumberedItem;
import app.client.ClientController;
import app.controls.AvatarViewControl;
import app.controls.ButtonControl;
import app.controls.ChartSpec;
import app.controls.DropDownListControl;
import app.controls.FCLabel;
import app.controls.FCListView;
import app.controls.FCPanel;
import app.controls.FormCheckBox;
import app.controls.FormComponent;
import app.controls.FormDatePicker;
import app.controls.ImageControl;
import app.controls.ListBox;
import app.controls.RadioButton2;
import app.controls.ScrollView2;
import app.controls.SignatureEntry;
import app.controls.TabContainer;
import app.controls.TextBox;
import app.controls.WebView2;
import app.core2.LocationFetcher;
import app.definition.FormBridge;
import app.definition.SessionHandle;
import app.dialog.FormPanel;
import app.dialog.LocationDialogFragment;
import app.drawing.FileStore;
import app.drawing.ScannerManager;
import app.flow.BaseControl;
import app.flow.CaptureImageItem.CaptureParams;
import app.flow.FormScreen;
import app.flow.FormulaTarget;
import app.flow.Identifiable;
import app.flow.LocationAccuracy;
import app.flow.WireInfo;
import app.form.FormModel;
import app.image.CacheBitmapResolver;
import app.image.FontSource;
import app.image.ImageResolver;
import app.image.WeakMemoryCache;
import app.language.LanguageManager;
import app.license.ResultCode;
import app.presenters.BorderPresenter;
import app.presenters.ButtonPresenter;
import app.presenters.ChartPresenter;
import app.presenters.CheckBoxPresenter;
import app.presenters.DashboardPresenter;
import app.presenters.DatePickerPresenter;
import app.presenters.DropDownPresenter;
import app.presenters.GroupPresenter;
import app.presenters.ImagePresenter;
import app.presenters.ListPresenter;
import app.presenters.ListboxPresenter;
import app.presenters.PanelPresenter;
import app.presenters.RadioButtonPresenter;
import app.presenters.SignaturePresenter;
import app.presenters.TextFieldPresenter;
import app.presenters.WebPresenter;
import app.result.ActivityRequest;
import app.wire.WireFragment;
import flow.UserAction;
import formula.Value;
import session.ClientSession;
import session.Field2;
import util.IntBox;
import util.ServiceRegistry;
import util.StringBox;

/**
 * The screen a running application is shown in. It loads the application definition named by
 * the session's active handle and runs it on an executor thread (a FormBridge whose target is
 * this screen). When the flow reaches a form, the executor asks the screen to show it; the form's
 * controls become presenters in a FormPanel, and their events are queued on the session's event
 * queue, where the executor waits for them. Dialog answers come back through postResult. When the
 * application ends, the screen finishes and hands the result back to the application list.
 */
public class ClientAppScreenImpl extends MCActivity implements ClientController, ControlContext {

	private static final Object resultLock = new Object();
	private static Object postedResult;
	private static boolean resultPosted;

	private FrameLayout formHost;
	private TextView textScreen;
	private final StringBuilder screenText = new StringBuilder();
	private FormPanel currentPanel;
	private FormScreen currentForm;
	private FormModel formModel;
	private FormBridge executor;
	private int formCount = 0;
	private int level = 0;
	private boolean inputEnabled = true;
	private boolean running = false;
	private boolean ready = false;
	private WireInfo currentWire;
	private WireFragment wireFragment;
	private ScannerManager scanner;
	private DSIEditText scanField;
	private RoundedBorderImageView signatureView;
	/** DataWedge hands its scans to this receiver (ScannerManager registers it). */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			scanned(intent);
		}
	};
	private final ImageResolver<Typeface> typefaces = new ImageResolver<Typeface>(new WeakMemoryCache<Typeface>(), new FontSource());
	private final CacheBitmapResolver controlStyles = new CacheBitmapResolver(new WeakMemoryCache<Bitmap>());

	/** Hands a dialog's answer to the flow step waiting in waitForResult. */
	public static void postResult(Object result) {
		synchronized (resultLock) {
			postedResult = result;
			resultPosted = true;
			resultLock.notifyAll();
		}
	}

	/** Waits on the executor thread until a dialog posts its answer, and returns it. */
	public static Object waitForResult() {
		synchronized (resultLock) {
			while (!resultPosted) {
				try {
					resultLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			resultPosted = false;
			Object result = postedResult;
			postedResult = null;
			return result;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		textScreen = new TextView(this);
		textScreen.setVisibility(View.GONE);
		textScreen.setTypeface(Typeface.MONOSPACE);
		root.addView(textScreen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		formHost = new FrameLayout(this);
		root.addView(formHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		scanner = new ScannerManager(this, scanReceiver);
		ready = true;
		startApplication();
	}

	/** Loads and runs the application of the session's active handle on the executor thread. */
	private void startApplication() {
		final ClientSession session = AppMain.controller;
		final SessionHandle handle = session == null ? null : session.currentHandle;
		if (handle == null) {
			finishApplication();
			return;
		}
		executor = new FormBridge(new Runnable() {
			public void run() {
				runApplication(session, handle);
			}
		});
		executor.setTarget(this);
		executor.setFormSession(session);
		session.setWireHost(executor);
		running = true;
		executor.start();
	}

	private void runApplication(ClientSession session, SessionHandle handle) {
		try {
			StringBuffer message = new StringBuffer();
			handle.pending.clear();
			ResultCode rc = ServiceRegistry.applicationLoader.obtainApplicationFile(session, handle.getForm().getFileName(),
					handle.pending, false, message);
			if (rc != ResultCode.OK) {
				showMessageAndWait(message.toString());
				return;
			}
			session.pendingAppId = handle.getForm().getAppId();
			// Its wires are named after its device file: "<wire>+<id+promo+env+version>.wire" (WireInfo.wireName).
			session.deviceName = handle.getForm().getDeviceFile();
			if (!UserAction.runApplication(session, handle)) {
				session.flushErrorLog();
			}
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "ClientAppScreenImpl: application run failed", ex);
		} finally {
			running = false;
			session.setWireHost(null);
			runOnUiThread(new Runnable() {
				public void run() {
					finishApplication();
				}
			});
		}
	}

	private void finishApplication() {
		Intent data = new Intent();
		data.putExtra("FINISH_APPLICATION", true);
		setResult(ActivityRequest.Ok.getCode(), data);
		finish();
	}

	private void showMessageAndWait(final String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					latch.countDown();
					return;
				}
				new android.app.AlertDialog.Builder(ClientAppScreenImpl.this)
						.setTitle(LanguageManager.getMainString("ProgramName"))
						.setMessage(message)
						.setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								latch.countDown();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface d) {
								latch.countDown();
							}
						})
						.show();
			}
		});
		await(latch);
	}

	/** Runs the task on the main thread; from another thread it waits until the task is done. */
	private void runOnUiAndWait(final Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					latch.countDown();
				}
			}
		});
		await(latch);
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- forms

	/** Shows a form in place of the one shown before. */
	private void showForm(FormScreen form) {
		if (currentPanel != null) {
			currentPanel.detachFrom(formHost);
		}
		LinearLayout frame = new LinearLayout(this);
		frame.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setId(R.id.title_text);
		LinearLayout header = new LinearLayout(this);
		header.addView(title);
		frame.addView(header);
		ScrollView scroller = new ScrollView(this);
		DSIRelativeLayout panel = new DSIRelativeLayout(this);
		panel.setId(R.id.form_panel);
		scroller.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		formCount++;
		currentForm = form;
		currentPanel = new FormPanel(frame, header, form, new NumberedItem(form.getId(), formCount), formCount);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		formModel = new FormModel(metrics.widthPixels, metrics.heightPixels, false, portrait);
		formModel.setDesignMode(form.isDesignMode());
		validateLayout(panel, form.getControls(), new Stack<Identifiable>());
		currentPanel.attachTo(formHost);
		currentPanel.scaleForm(formModel);
		if (form.backgroundColor != null && form.backgroundColor.length() > 0) {
			currentPanel.setBackgroundColor(form.backgroundColor);
		}
		setTitle(form.title);
	}

	/** Builds the presenter of one control, adds its view to the layout and registers it. */
	private Presenter createPresenter(DSIRelativeLayout layout, BaseControl c, Stack<Identifiable> stack, int index) {
		if (c instanceof TextBox) {
			return new TextFieldPresenter((TextBox) c, new DSIEditText(this), this, stack, index, scanner);
		} else if (c instanceof FCLabel) {
			return new LabelPresenter((FCLabel) c, new BorderedTextView(this), this, stack, index);
		} else if (c instanceof ButtonControl) {
			return new ButtonPresenter((ButtonControl) c, new DSIImageButton(this, true), this, stack, index);
		} else if (c instanceof FormCheckBox) {
			return new CheckBoxPresenter((FormCheckBox) c, new DSICheckBox(this), this, index);
		} else if (c instanceof FormDatePicker) {
			return new DatePickerPresenter((FormDatePicker) c, new DSIDatePicker(this), this, stack, index);
		} else if (c instanceof DropDownListControl) {
			return new DropDownPresenter((DropDownListControl) c, new BorderedSpinner(this), this, stack, index);
		} else if (c instanceof ImageControl) {
			return new ImagePresenter((ImageControl) c, new DSIImage(this), this, stack, index);
		} else if (c instanceof FCListView) {
			return new ListPresenter((FCListView) c, (RelativeLayout) getLayoutInflater().inflate(R.layout.list_control, null), this, new ItemClickHandler(this), new PullDownHandler(this), index);
		} else if (c instanceof ListBox) {
			return new ListboxPresenter((ListBox) c, new ScrollableTableView(this), this, stack, index);
		} else if (c instanceof ScrollView2) {
			return new PanelPresenter((ScrollView2) c, new ScrollPanel(this), this, index, stack);
		} else if (c instanceof FCPanel) {
			return new BorderPresenter((FCPanel) c, this, index, stack);
		} else if (c instanceof TabContainer) {
			return new TabHostPresenter((TabContainer) c, this, index, stack);
		} else if (c instanceof FormComponent) {
			return new GroupPresenter((FormComponent) c, this, index, stack);
		} else if (c instanceof RadioButton2) {
			return new RadioButtonPresenter((RadioButton2) c, this, index);
		} else if (c instanceof SignatureEntry) {
			return new SignaturePresenter((SignatureEntry) c, new RoundedBorderImageView(this), this, stack, index);
		} else if (c instanceof WebView2) {
			return new WebPresenter((WebView2) c, new LockableWebView(this), this, stack, index);
		} else if (c instanceof ChartSpec) {
			return new ChartPresenter((ChartSpec) c, new ChartView(this), this, stack, index);
		} else if (c instanceof AvatarViewControl) {
			return new DashboardPresenter((AvatarViewControl) c, new TouchLockWebView(this), this, stack, index);
		}
		return null;
	}

	private Presenter findPresenter(String controlName) {
		return currentPanel == null ? null : currentPanel.findPresenter(controlName);
	}

	/** Splits "control.Property" at its last dot: [control, property]. */
	private static String[] splitProperty(String path) {
		int pos = path == null ? -1 : path.lastIndexOf('.');
		if (pos < 1) {
			return new String[] { path, "" };
		}
		return new String[] { path.substring(0, pos), path.substring(pos + 1) };
	}

	/** Queues an event for the executor and wakes it. */
	private void queueEvent(Field2 event) {
		ClientSession session = AppMain.controller;
		if (session == null || event == null) {
			return;
		}
		synchronized (session.requestQueues) {
			if (session.requestQueues.isEmpty()) {
				session.requestQueues.add(new ConcurrentLinkedQueue<Field2>());
			}
			session.requestQueues.lastElement().add(event);
			session.requestQueues.notifyAll();
		}
	}

	/** Queues the control event a tagged view raises, when its control handles it. */
	private void queueViewEvent(View v, String eventName) {
		Object tag = v == null ? null : v.getTag();
		if (tag instanceof ChartItem) {
			queueEvent(((ChartItem) tag).findItem(eventName));
		}
	}

	// ---------------------------------------------------------------- called by the flow

	public void enableInput() {
		// A wire subroutine's ExitSubscript ended the wire's sub-app (its flow stops here): the wire leaves as on an exit.
		session.AppState state = AppMain.controller.appState;
		if (state != null && state.redrawNeeded && state.currentField != null && "Wire".equals(state.currentField.displayName)) {
			exitSubRoutineAsync(state.currentField.secret, false);
		}
		setInputEnabled(true);
	}

	public void disableInput() {
		setInputEnabled(false);
	}

	private void setInputEnabled(final boolean enabled) {
		inputEnabled = enabled;
		runOnUiThread(new Runnable() {
			public void run() {
				if (formHost != null) {
					formHost.setEnabled(enabled);
				}
			}
		});
	}

	/**
	 * A wire's subroutine ended. A Wire_Load handler (readOnly, LoadAction waits on its render flags) lets the
	 * load go on; any other hands the result to the wire (its launch's onsubroutineexit action), and only a
	 * controller.exitSubroutine (no such action) ends the wire, handing control back to the form. A wire whose
	 * sub-app already ended (ExitSubscript) gets no result and just leaves.
	 */
	public void exitSubRoutineAsync(final boolean hidden, final boolean readOnly) {
		final session.AppState wireState = AppMain.controller.appState;
		if (readOnly) {
			synchronized (wireState.events) {
				wireState.events.enabled = true;
				wireState.events.notifyAll();
			}
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (wireFragment != null && !wireState.redrawNeeded) {
					wireFragment.dispatchInternalResult();
				}
				if (!wireState.redrawNeeded) {
					return;
				}
				currentWire = null;
				if (wireFragment != null) {
					// As a wire's terminate does (RootView), its keyboard watch leaves with it.
					wireFragment.removeLayoutListener();
					getFragmentManager().beginTransaction().remove(wireFragment).commit();
					wireFragment = null;
				}
				if (currentPanel != null) {
					currentPanel.setVisible(!hidden);
					currentPanel.setLocked(readOnly);
				}
			}
		});
	}

	/** Ends the pull-down refresh of the named list once its event handler finished. */
	public void notifyRefreshCompleteAsync(final String controlName) {
		runOnUiThread(new Runnable() {
			public void run() {
				Presenter p = findPresenter(controlName);
				if (p != null) {
					p.refreshControl(false);
				}
			}
		});
	}

	public WireInfo getCurrentWire() {
		return currentWire;
	}

	public void setTitleText(final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				setTitle(title);
			}
		});
	}

	public void hideTitleBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getSupportActionBar() != null) {
					getSupportActionBar().hide();
				}
			}
		});
	}

	// ---------------------------------------------------------------- ClientController

	@Override
	public boolean displayForm(Object item) {
		if (!(item instanceof FormScreen)) {
			return false;
		}
		final FormScreen form = (FormScreen) item;
		runOnUiAndWait(new Runnable() {
			public void run() {
				showForm(form);
			}
		});
		return true;
	}

	@Override
	public boolean refreshControl(final String key, final boolean expect) {
		final boolean[] done = new boolean[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				Presenter p = findPresenter(key);
				done[0] = p != null && p.refreshControl(expect);
			}
		});
		return done[0];
	}

	@Override
	public boolean setPropertyAsNumber(final String key, final String property, final double value) {
		final boolean[] done = new boolean[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				Presenter p = findPresenter(key);
				done[0] = p != null && p.setPropertyAsNumber(property, value);
			}
		});
		return done[0];
	}

	@Override
	public boolean setPropertyAsString(final String key, final String property, final String value) {
		final boolean[] done = new boolean[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				Presenter p = findPresenter(key);
				done[0] = p != null && p.setPropertyAsString(property, value);
			}
		});
		return done[0];
	}

	@Override
	public boolean setPropertyAsDate(final String key, final String property, final Date value) {
		final boolean[] done = new boolean[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				Presenter p = findPresenter(key);
				done[0] = p != null && p.setPropertyAsDate(property, value);
			}
		});
		return done[0];
	}

	@Override
	public String getPropertyValue(final String text, boolean flag) {
		final String[] value = new String[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				String[] parts = splitProperty(text);
				Presenter p = findPresenter(parts[0]);
				value[0] = p == null ? null : p.getPropertyAsString(parts[1]);
			}
		});
		return value[0] == null && !flag ? "" : value[0];
	}

	@Override
	public String getPropertyString(String label, String unused) {
		return getPropertyValue(label + "." + unused, false);
	}

	@Override
	public double getPropertyNumber(String value, String type) {
		final String path = value + "." + type;
		final Double[] number = new Double[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				String[] parts = splitProperty(path);
				Presenter p = findPresenter(parts[0]);
				number[0] = p == null ? null : p.getPropertyAsNumber(parts[1]);
			}
		});
		return number[0] == null ? 0.0 : number[0];
	}

	@Override
	public Date parseDate(String dateTimeStr, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(dateTimeStr);
		} catch (ParseException | IllegalArgumentException e) {
			return null;
		}
	}

	/** Opens a file (OpenFileItem): an address as it is, a kept file through the app's FileProvider. */
	@Override
	public boolean openFile(String itemRef, StorageLocation storageLocation) {
		java.io.File file = new java.io.File(FileStore.getFullPath(AppMain.controller, itemRef, storageLocation));
		if (storageLocation != StorageLocation.OTHER && !file.isFile()) {
			return false;
		}
		Intent view = new Intent(Intent.ACTION_VIEW, storageLocation == StorageLocation.OTHER ? android.net.Uri.parse(itemRef)
				: androidx.core.content.FileProvider.getUriForFile(this, "com.brinetia.mobileclient.fileprovider", file));
		startActivity(view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		return true;
	}

	/**
	 * Queues the wire's handler item named by key (such as "Wire_Load_Main") as a "Wire" event; its
	 * flags are what ExitSubroutineItem hands back when the handler ends (form hidden, read-only).
	 */
	@Override
	public void queueWireEvent(String key, boolean firstFlag, boolean secondFlag) {
		Field2 event = new Field2("Wire", key);
		event.secret = firstFlag;
		event.readOnly = secondFlag;
		queueEvent(event);
	}

	@Override
	public void addListener(Field2 field) {
		queueEvent(field);
	}

	@Override
	public void clearScreenText() {
		screenText.setLength(0);
		runOnUiThread(new Runnable() {
			public void run() {
				textScreen.setText("");
				textScreen.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void appendScreenLine(int row, int column, String rec, char color) {
		final String line = rec == null ? "" : rec;
		screenText.append(line).append('\n');
		final String text = screenText.toString();
		runOnUiThread(new Runnable() {
			public void run() {
				textScreen.setText(text);
				textScreen.setVisibility(View.VISIBLE);
			}
		});
	}

	/** Runs CaptureImageScreen for a capture step and waits for its outcome (0 next, 1 cancel, 2 error). */
	@Override
	public int captureImage(CaptureParams params) {
		final Intent intent = new Intent(this, CaptureImageScreen.class);
		intent.putExtra("FileName", params.getFileName());
		if (params.getSize() != null) {
			intent.putExtra("ImageSize", params.getSize().name());
		}
		if (params.getSource() != null) {
			intent.putExtra("ImageSource", params.getSource().name());
		}
		runOnUiThread(new Runnable() {
			public void run() {
				startActivityForResult(intent, ActivityRequest.RunCaptureImage.getCode());
			}
		});
		Object result = waitForResult();
		return result instanceof Integer ? (Integer) result : 2;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ActivityRequest.RunCaptureImage.getCode()) {
			// CaptureImageScreen: 1 saved, 2 cancelled, anything else failed.
			postResult(resultCode == 1 ? 0 : resultCode == 2 ? 1 : 2);
		} else if (requestCode == ActivityRequest.ShowHelpURL.getCode()) {
			// HelpURLActivity: 2 the page was not found.
			postResult(resultCode == 2 ? -1 : 0);
		} else if (requestCode == ActivityRequest.BarCodeCameraScanner.getCode() && resultCode == RESULT_OK) {
			scanned(data);
		} else if (requestCode == ActivityRequest.SignatureCapture.getCode() && resultCode == RESULT_OK && signatureView != null) {
			// SignatureCapture added the strokes to the control's own; the control shows them.
			((SignaturePresenter) findPresenter(((ChartItem) signatureView.getTag()).source.getId())).renderSignature();
			queueViewEvent(signatureView, "Changed");
		}
	}

	/** Puts a scanned code into the field whose scan button was pressed and runs its Scanned event. */
	private void scanned(Intent data) {
		String code = scanner.readBarcode(data);
		if (code != null && scanField != null) {
			DSIEditText.getEditText(scanField).setText(code);
			queueViewEvent(scanField, "Scanned");
		}
	}

	@Override
	public void setBusy(boolean enabled) {
		setInputEnabled(!enabled);
	}

	@Override
	public int getCount() {
		return formCount;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public boolean isReady() {
		return ready && !isFinishing();
	}

	@Override
	public void exitApplication() {
		runOnUiThread(new Runnable() {
			public void run() {
				finishApplication();
			}
		});
	}

	@Override
	public boolean loadSettings(final String itemRef, final Map<String, String> formattedLabels) {
		final boolean[] done = new boolean[1];
		runOnUiAndWait(new Runnable() {
			public void run() {
				Presenter p = findPresenter(itemRef);
				if (p == null) {
					return;
				}
				for (Map.Entry<String, String> e : formattedLabels.entrySet()) {
					p.setPropertyAsString(e.getKey(), e.getValue());
				}
				done[0] = true;
			}
		});
		return done[0];
	}

	@Override
	public RoundedBorderImageView getSignatureView() {
		return signatureView;
	}

	@Override
	public void focusControl(final String val) {
		runOnUiThread(new Runnable() {
			public void run() {
				Presenter p = findPresenter(val);
				if (p != null) {
					p.getView().requestFocus();
				}
			}
		});
	}

	@Override
	public void flush() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (currentPanel != null) {
					currentPanel.getView().invalidate();
				}
			}
		});
	}

	@Override
	public boolean playAnimations(final ArrayList<FormulaTarget> targets, final ClientSession session, final long delay) {
		if (currentPanel == null) {
			return false;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				currentPanel.playAnimations(targets, session, delay, new Animator.AnimatorListener() {
					public void onAnimationStart(Animator a) { }
					public void onAnimationEnd(Animator a) { latch.countDown(); }
					public void onAnimationCancel(Animator a) { latch.countDown(); }
					public void onAnimationRepeat(Animator a) { }
				});
			}
		});
		try {
			latch.await(Math.max(1, delay) * 1000 + 500, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	@Override
	public FormPanel getCurrentPanel() {
		return currentPanel;
	}

	@Override
	public boolean assignValues(final ArrayList<FormulaTarget> targets, final ClientSession session, final UserAction uploadRequest, final StringBox error) {
		// The assignments to the form's controls run together on the main thread, in order; the
		// first that fails stops the rest.
		final boolean[] done = new boolean[] { true };
		runOnUiAndWait(new Runnable() {
			public void run() {
				for (int i = 0; done[0] && i < targets.size(); i++) {
					done[0] = targets.get(i).assignValue(session, uploadRequest, error);
				}
			}
		});
		return done[0];
	}

	@Override
	public int printLabel(Map<String, String> formInfo, String value, int submissions, IntBox errorCode) {
		// A print step (DevicePrintCommand): the label format file `value` from the repository, filled with
		// formInfo, goes `submissions` times to the bonded printer the user picks. 0 printed, 2 failed, 1 no printer.
		final Vector<android.bluetooth.BluetoothDevice> printers = app.printing.BluetoothPrinterHelper.getBondedPrinters();
		if (printers.isEmpty()) {
			return 1;
		}
		final java.util.concurrent.SynchronousQueue<String> chosen = new java.util.concurrent.SynchronousQueue<String>();
		runOnUiThread(new Runnable() {
			public void run() {
				app.printing.BluetoothPrinterHelper.showPrinterChooser(ClientAppScreenImpl.this, printers, chosen);
			}
		});
		try {
			app.printing.BluetoothPrinterHelper.printLabel(formInfo, FileStore.getDirectory(AppMain.controller, StorageLocation.REPOSITORY),
					value, chosen.take(), submissions, errorCode);
			return 0;
		} catch (Exception e) {
			AppMain.controller.appState.setError(session.ErrorCode.PrintingError, e.getMessage());
			return 2;
		}
	}

	@Override
	public boolean launchWire(WireInfo wire) {
		currentWire = wire;
		if (wire != null) {
			// The wire files are where the app's repository puts them (the OTHER storage folder).
			final Bundle args = new Bundle();
			args.putString("mcdir", FileStore.getDirectory(AppMain.controller, StorageLocation.OTHER));
			args.putString("mcwiredir", args.getString("mcdir"));
			args.putString("wirefilename", wire.wireName());
			runOnUiThread(new Runnable() {
				public void run() {
					wireFragment = new WireFragment();
					wireFragment.setArguments(args);
					getFragmentManager().beginTransaction().add(android.R.id.content, wireFragment).commit();
				}
			});
		}
		return wire != null;
	}

	@Override
	public void notifyChanged() {
		flush();
	}

	@Override
	public int showMessageDialog(final MessageDialog view) {
		runOnUiAndWait(new Runnable() {
			public void run() {
				view.show(ClientAppScreenImpl.this);
			}
		});
		Object result = waitForResult();
		return result instanceof Integer ? (Integer) result : 0;
	}

	@Override
	public void selectText(final int start, final int length, int option) {
		runOnUiThread(new Runnable() {
			public void run() {
				View focused = getCurrentFocus();
				if (focused instanceof EditText) {
					EditText e = (EditText) focused;
					int len = e.getText().length();
					e.setSelection(Math.min(start, len), Math.min(start + length, len));
				}
			}
		});
	}

	@Override
	public Vector<String> splitTokens(String line) {
		Vector<String> tokens = new Vector<String>();
		if (line != null) {
			for (String s : line.split(",")) {
				tokens.add(s.trim());
			}
		}
		return tokens;
	}

	/**
	 * A location capture step: shows the location dialog while LocationFetcher waits for a fix, and
	 * returns what the fetcher posts (0 saved, 1 timed out, 2 no fix, 3 cancelled).
	 */
	@Override
	public int fetchLocation(final int timeoutSeconds, final LocationAccuracy accuracy, final boolean cancelAllowed) {
		runOnUiThread(new Runnable() {
			public void run() {
				LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
				LocationFetcher fetcher = new LocationFetcher(timeoutSeconds, accuracy, cancelAllowed, manager);
				LocationDialogFragment dialog = new LocationDialogFragment();
				dialog.setLocationManager(manager);
				dialog.setLocationUtil(fetcher);
				dialog.show(getSupportFragmentManager(), "location");
				fetcher.start();
			}
		});
		Object result = waitForResult();
		return result instanceof Integer ? (Integer) result : 2;
	}

	@Override
	public void dispose() {
		close();
	}

	@Override
	public void close() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (currentPanel != null) {
					currentPanel.detachFrom(formHost);
					currentPanel = null;
					currentForm = null;
				}
			}
		});
	}

	@Override
	public void end() {
		running = false;
	}

	/** A status pane (FormBridge.showStatus: 0 the comm message, 1 the queue count), shown as the subtitle; it does not wait. */
	@Override
	public void showStatus(int level, final String messageText) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (getSupportActionBar() != null) {
					getSupportActionBar().setSubtitle(messageText);
				}
			}
		});
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setMode(int id) {
		level = id;
	}

	@Override
	public void start() {
		flush();
	}

	/** A help step (Session.showHelpPage): shows the help page in HelpURLActivity and waits; -1 when the page was not found (result 2). */
	@Override
	public int showHelpPage(String key) {
		final Intent intent = new Intent(this, HelpURLActivity.class);
		intent.putExtra("HELP_URL", key);
		intent.putExtra("APPLICATION_TITLE", AppMain.controller.currentHandle.getName());
		runOnUiThread(new Runnable() {
			public void run() {
				startActivityForResult(intent, ActivityRequest.ShowHelpURL.getCode());
			}
		});
		Object result = waitForResult();
		return result instanceof Integer ? (Integer) result : -1;
	}

	@Override
	public void setSize(int width, int height) {
		if (formModel != null) {
			formModel.setSize(width, height, formModel.isPortrait());
		}
	}

	@Override
	public void refresh() {
		flush();
	}

	// ---------------------------------------------------------------- ControlContext

	@Override
	public DSIRelativeLayout getRootLayout() {
		return currentPanel == null ? null : currentPanel.getPanel();
	}

	@Override
	public View.OnClickListener getAddClickListener() {
		return new ControlClickListener("Click", this, AppMain.controller);
	}

	@Override
	public ImageResolver<Typeface> getTypefaceProvider() {
		return typefaces;
	}

	@Override
	public CacheBitmapResolver getControlStyle() {
		return controlStyles;
	}

	/** ListboxPresenter names its control here once it rebuilt its rows: the table takes an adapter over them. */
	@Override
	public void setErrorMessage(String controlId) {
		Presenter p = findPresenter(controlId);
		if (p != null && p.getView() instanceof ScrollableTableView) {
			((ScrollableTableView) p.getView()).setupAdapter();
		}
	}

	@Override
	public DSIEditText_TextInput.TextChangedListener getTextInputWatcher() {
		return new DSIEditText_TextInput.TextChangedListener() {
			public void onTextChanged(TextView textView) {
				queueViewEvent(findTaggedParent(textView), "Changed");
			}
		};
	}

	@Override
	public DSIEditText_TextInput.KeyPressListener getTextInputFilter() {
		return new DSIEditText_TextInput.KeyPressListener() {
			public void onKeyPress(TextView textView, KeyEvent event) {
				queueViewEvent(findTaggedParent(textView), "KeyPress");
			}
		};
	}

	/** The nearest view, from v up, whose tag is a control's state. */
	private static View findTaggedParent(View v) {
		View current = v;
		while (current != null && !(current.getTag() instanceof ChartItem)) {
			current = current.getParent() instanceof View ? (View) current.getParent() : null;
		}
		return current;
	}

	private View.OnFocusChangeListener focusListener() {
		return new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				queueViewEvent(findTaggedParent(v), hasFocus ? "GotFocus" : "LostFocus");
			}
		};
	}

	@Override
	public View.OnFocusChangeListener getMemoFocusListener() {
		return focusListener();
	}

	@Override
	public View.OnFocusChangeListener getLabelFocusListener() {
		return focusListener();
	}

	@Override
	public View.OnFocusChangeListener getFieldFocusListener() {
		return focusListener();
	}

	@Override
	public View.OnFocusChangeListener getDateFocusListener() {
		return focusListener();
	}

	@Override
	public AdapterView.OnItemSelectedListener getItemSelectedListener() {
		return new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				queueViewEvent(parent, "Changed");
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	@Override
	public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A radio button raises Selected, a check box Changed.
				queueViewEvent(findTaggedParent(buttonView), buttonView instanceof RadioButton ? "Selected" : "Changed");
			}
		};
	}

	@Override
	public View.OnClickListener getDeleteClickListener() {
		return new ControlClickListener("Press", this, AppMain.controller);
	}

	@Override
	public DialogInterface.OnClickListener getDialogClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// MessageDialog puts buttons 0, 1, 2 on negative, neutral, positive; the step wants the index.
				postResult(which == DialogInterface.BUTTON_NEGATIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : 2);
			}
		};
	}

	@Override
	public DialogInterface.OnCancelListener getDialogCancelListener() {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				postResult(-1);
			}
		};
	}

	@Override
	public View.OnClickListener getNextClickListener() {
		// SignaturePresenter's click: SignatureCapture draws into the control whose id it is given.
		return new View.OnClickListener() {
			public void onClick(View v) {
				signatureView = (RoundedBorderImageView) v;
				Intent intent = new Intent(ClientAppScreenImpl.this, SignatureCapture.class);
				intent.putExtra("ID", ((ChartItem) v.getTag()).source.getId());
				startActivityForResult(intent, ActivityRequest.SignatureCapture.getCode());
			}
		};
	}

	@Override
	public View.OnClickListener getBackClickListener() {
		// ButtonPresenter sets this on a button whose control handles Press
		return new ControlClickListener("Press", this, AppMain.controller);
	}

	@Override
	public View.OnClickListener getCancelClickListener() {
		// TextFieldPresenter's scan button, tagged with its field: the scanner fills that field.
		return new View.OnClickListener() {
			public void onClick(View v) {
				scanField = (DSIEditText) v.getTag();
				scanner.setEnabled(true);
			}
		};
	}

	@Override
	public View.OnKeyListener getKeyListener() {
		return new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					queueViewEvent(findTaggedParent(v), "KeyPress");
				}
				return false;
			}
		};
	}

	@Override
	public Map<String, Value> getFieldMap() {
		return AppMain.controller.appState.protocolMappings;
	}

	@Override
	public FormModel getFormModel() {
		return formModel;
	}

	@Override
	public boolean validateLayout(DSIRelativeLayout layout, List<BaseControl> controlList, Stack<Identifiable> parentPosList) {
		boolean ok = true;
		for (int i = 0; i < controlList.size(); i++) {
			BaseControl c = controlList.get(i);
			Presenter p;
			try {
				c.evaluateFormulas(AppMain.controller);
				p = createPresenter(layout, c, parentPosList, formCount);
			} catch (Exception ex) {
				ServiceRegistry.logger.logError(1, "ClientAppScreenImpl: cannot build control " + c.getId(), ex);
				ok = false;
				continue;
			}
			if (p == null) {
				continue;
			}
			View v = p.getView();
			if (v.getParent() == null && layout != null) {
				layout.addView(v, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (currentPanel != null) {
				currentPanel.addControl(c.getId(), p);
			}
		}
		return ok;
	}

	@Override
	public FormPanel getControlSession() {
		return currentPanel;
	}

	@Override
	public void setHelpText(String data) {
		showMessageSafe(data, LanguageManager.getMainString("ProgramName"));
	}

	@Override
	public void onBackPressed() {
		if (currentForm != null) {
			queueEvent(new Field2(currentForm.getId(), "Back"));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		ClientSession session = AppMain.controller;
		if (running && session != null) {
			UserAction.wakeExecutor();
		}
		scanner.stop();
		super.onDestroy();
	}
}
