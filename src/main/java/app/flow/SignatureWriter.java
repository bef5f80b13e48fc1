/*
 * Flow element that renders a captured signature to a PNG file under the session's local storage
 * directory, then moves on to the next connector. execute takes the signature from a
 * SignatureEntry control on the current form when sourceName is not a flow item id, and from the
 * session cache when it is. It then evaluates the optional directory formula and hands off to
 * saveSignatureImage. getValidationMessages compiles the directory formula into evaluator, so it
 * must run before execute whenever a "dir" entry was given. With metrics on, elapsed time and file
 * size are logged after every run, including failed ones.
 */
package app.flow;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import flow.UserAction;
import app.definition.Pair2;
import app.cache.StorageLocation;
import app.controls.SignatureEntry;
import app.core2.ActionType;
import app.drawing.FileStore;
import app.drawing.MapImageRenderer;
import app.language.LanguageManager;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import session.CachedValue;
import session.ClientSession;
import util.IntBox;
import util.LongBox;
import util.RefHolder;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

public final class SignatureWriter extends AppElement {

	/**
	 * Directory formula text taken unquoted from the "dir" entry; a null or empty value means the
	 * local directory itself.
	 */
	private String dirPath = null;
	/**
	 * Either the id of a flow item whose signature is cached, or the name of a signature control
	 * on a form.
	 */
	private String sourceName = null;
	private RefHolder evaluator = new RefHolder();
	private Pair2 nextConnector = null;

	public SignatureWriter(String id, String detail) {
		super(id, detail);
	}

	private String getNextValue() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	/**
	 * Returns true without writing anything when the stored size is missing or not positive; in
	 * that case binarySize stays 0. Returns false only after reporting an exception.
	 */
	private boolean saveSignatureImage(ClientSession session, CachedValue signature, String sDir, LongBox binarySize) {
		String fileName;
		File fileRoot;
		FileOutputStream fos = null;
		Bitmap bitmap;
		String[] strParam;
		String[] y;
		int width=0, height=0;
		binarySize.value = 0;
		AppMain.appContext.getFilesDir();

		try {
			// The signature text is ';'-separated, and its first part is "WxH"; for example,
			// "300x120" gives width 300 and height 120. The whole split array is passed on to the
			// renderer.
			strParam=StringUtils.split(signature.signature, ';');
			if(strParam[0].length() > 0){
				y= new String[2];
				int yparts = StringUtils.splitInto(strParam[0], 'x', y);
				if(yparts == 2){
					// a malformed size leaves the image unwritten
					try {
						width=Integer.valueOf(y[0]);
						height = Integer.valueOf(y[1]);
					} catch (Exception e) {
						// Forcing height to 0 makes the check below skip writing for a malformed
						// size.
						height = 0;
					}
				}
			}
			if (height > 0  && width > 0){
				double density = AppMain.getScreenMetrics().density;
				bitmap = MapImageRenderer.render(strParam,
						signature.data1, signature.data2, Color.WHITE,
						Color.BLACK, true, density);

				fileName = FileStore
						.getDirectoryFor(StorageLocation.LOCAL, session);
				File aDir = new File(StringUtils.joinPaths(fileName, sDir));
				// Missing directories are created. The mkdirs result is not checked, so a failure
				// shows up when the stream is opened and is handled by the catch below.
				if (!aDir.exists() || !aDir.isDirectory()) {
					aDir.mkdirs();
				}
				// The ".png" suffix is added to the signature object itself, so a later write of
				// the same object does not append it twice.
				if (!signature.fileName.endsWith(".png")) {
					signature.fileName = signature.fileName + ".png";
				}
				String filePath = StringUtils.joinPaths(
						aDir.getAbsolutePath(), signature.fileName);
				fileRoot = new File(filePath);
				fos = new FileOutputStream(fileRoot);
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				// The size is read from the file after flushing, and the caller uses it for
				// metrics.
				binarySize.value = fileRoot.length();
			}
		} catch (Exception exc) {
			// any failure is reported and returns false.
			session.reportError(exc.toString());
			return false;
		} finally {
			// The stream is closed on success and on failure; a close error is only printed.
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return true;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		// The metric flag and the stopwatch are set up before the try block so that the finally
		// block can log even after an early return.
		boolean logMetrics = shouldLogMetric(appDef);
		Stopwatch watch = new Stopwatch(logMetrics);
		long logFileSize = 0;
		
		try {
			CachedValue signature;
			// A name that is not a flow item is looked up as a control on the current form. If
			// there is no form, no control or no signature, "SigSourceEmpty" is reported and false
			// is returned.
			if (appDef.items.findById(sourceName) == null) {
				FormScreen fs = appDef.currentForm; 
				if ( fs == null ) {
					session.reportError(LanguageManager.getString(0, "SigSourceEmpty"));
					return false;
				}

				SignatureEntry sign = (SignatureEntry) fs.getControl(sourceName);
				if ( sign == null ) {
					String msg = LanguageManager.getString(0, "SigSourceEmpty");
					session.reportError(msg);
					return false;
				}

				signature = sign.buildSignature(session);
				if ( signature == null ) {
					session.reportError(LanguageManager.getString(0, "SigSourceEmpty"));
					return false;
				}
			}
			else {
				// A flow item source must already have its signature stored in the session cache
				// under its id.
				if ( !session.appState.cache.containsKey(sourceName) ) {
					session.reportError(LanguageManager.getString(0, "SigSourceEmpty"));
					return false;
				}

				signature = session.appState.cache.get(sourceName);
			}
			
			String dir = "";
			if (!StringUtils.isEmpty(dirPath)) {
				SessionHolder path = new SessionHolder();
				int res = evaluator.ref.evaluateWithResult(session, path);
				if ( res != 0 ) {
					String fmt = LanguageManager.getString(0, "EvalFormulaErr");
					String smth = LanguageManager.getString(0, "FormulaPathName");
					session.reportError(StringUtils.formatWithString(fmt, smth));
					return false;
				}
				dir = path.session.text;
				// A leading FileStore.LOCAL_DIR prefix is stripped because saveSignatureImage
				// already joins the path onto the local directory.
				if (dir.startsWith(FileStore.LOCAL_DIR))
					dir = dir.replace(FileStore.LOCAL_DIR, "");
			}
			{
				LongBox binarySize = new LongBox();
				if (!saveSignatureImage(session, signature, dir, binarySize)) {
					return false;
				}
				logFileSize = binarySize.value;
			}

			Log.d("WriteSignatureFile", "OK");
			// The status advances only on success; every earlier return leaves it unchanged.
			session.appState.status = getNextValue();
		} finally {
			// logFileSize is set only after a successful save, so failed runs are logged with size
			// 0.
			if(logMetrics) {
				long elapsed = watch.elapsedMillis();
				Log.d("WriteSignatureFile", "Exec time is "+ elapsed +" Binary size is "+logFileSize);
				MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.WriteSignatureFile, "WriteSignatureFile", String.valueOf(logFileSize),
						null, String.valueOf(elapsed), null);
			}
		}
		return true;
	}

	@Override
	public String getName() {
		return "WriteSignatureFile";
	}

	@Override
	public String getParamSummary() {
		return String.format("Source[%s]; Path[%s]",
				sourceName == null ? "" : sourceName,
				dirPath == null ? "" : dirPath);
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		try {
			for (int j = 0; j < params.size(); j++) {
				String param = params.get(j);
				
				// try to split stupidly first without quotation marks processing
				int pos = param.indexOf(':');
				// Entries with no ':', an empty name or an empty value are skipped.
				if( pos < 1 || pos == param.length() - 1 )
					continue;

				String name = param.substring(0, pos).toLowerCase();
				String value = param.substring(pos + 1);

				if (name.equals("src")) {
					// Unlike "dir", the "src" value is stored without unquoting.
					sourceName = value;
				}
				else if (name.equals("dir")) {
					dirPath = UserAction.unquote(value);
				}
				else if (name.equals("next")) {
					nextConnector = AppElement.parseConnector(value, "NextConnector");
				} else if (name.equals("met")) {
					this.metricEnabled = UserAction.parseYesNo(value, true);
				}
			}
		} catch (Exception ex) {
			// Reports the raw exception message first, then a localized line naming this item's
			// type and id.
			session.reportError(ex.getMessage());
			String[] args = {getName(), getId()};
			session.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), args));
			return false;
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String sFormName, String pageName, int level) {
		StringBuilder sResult = new StringBuilder();
		if ( StringUtils.isEmpty(sourceName) ) {
			String msg = LanguageManager.getMainString("ValidErr_NoTarget");
			UserAction.appendValidationError(sResult, sFormName, pageName, getName(), getDetail(), msg);
		} else {
			// This follows execute's lookup. A flow item id must refer to a SignatureCapture2;
			// otherwise the name has to match a SignatureEntry control.
			AppElement signElem = appDef.items.findById(sourceName);
			if ( signElem == null ) {
				FormScreen screen = null;
                // Only the first FormScreen in the item list is searched, whereas execute uses the
                // form that is current at run time.
                for (AppElement ae : appDef.items) {
                    if (ae instanceof FormScreen) {
                        screen = (FormScreen) ae;
                        break;
                    }
                }
				
				if ( screen == null ) {
					String msg = LanguageManager.getMainString("ValidErr_NoTarget");
					UserAction.appendValidationError(sResult, sFormName, pageName, getName(), getDetail(), msg);
				} else {
					BaseControl control = screen.getControl(sourceName);
					if ( control == null ) {
						String msg = LanguageManager.getMainString("ValidErr_NoTarget");
						UserAction.appendValidationError(sResult, sFormName, pageName, getName(), getDetail(), msg);
					} else if ( !(control instanceof SignatureEntry) ) {
						String[] params = {sourceName, "FCSignatureEntry", "SignatureCapture"};
						String msg = LanguageManager.getMainString("ValidErr_ItemNotTwoItems");
						UserAction.appendValidationError(sResult, sFormName, pageName, getName(), getDetail(), StringUtils.formatPlaceholders(msg, params));
					}
				}
			}
			else if ( !(signElem instanceof SignatureCapture2) ) {
				String[] params = {sourceName, "FCSignatureEntry", "SignatureCapture"};
				String msg = LanguageManager.getMainString("ValidErr_ItemNotTwoItems");
				UserAction.appendValidationError(sResult, sFormName, pageName, getName(), getDetail(), StringUtils.formatPlaceholders(msg, params));
			}
		}
		
		IntBox errStart = new IntBox();
		IntBox errEnd = new IntBox();

		// With no directory, the empty-string formula is compiled so that evaluator.ref still gets
		// set.
		if (StringUtils.isEmpty(dirPath))
			Formula.parseInternal(appDef, "\"\"", null, evaluator, errStart, errEnd);
		else {
			int res = Formula.parseInternal(appDef, dirPath, null, evaluator, errStart, errEnd);
			if (res != 0) {
				UserAction.appendFormulaError(sResult, sFormName, pageName, getName(), getDetail(), LanguageManager.getMainString("FormulaPathName"), res, dirPath, errStart.count, errEnd.count);
			} else {
				int targetType = evaluator.ref.getType();
				
				// the path formula must yield a string
				if (1 != targetType) {
					String[] params = {LanguageManager.getMainString("FormulaFileName"), LanguageManager.getMainString("TypeString")};
					String msg = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
					UserAction.appendValidationError(sResult, sFormName, pageName, getName(), getDetail(), StringUtils.formatPlaceholders(msg, params));
				}
			}
		}
		// The next connector is validated last, whatever errors came before.
		UserAction.validateItemRef(appDef, sResult, sFormName, pageName, getName(), getDetail(), getNextValue(), LanguageManager.getMainString("NextItem_Next"), level);
		return sResult.toString();
	}
}
