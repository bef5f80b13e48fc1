package app.flow;

import app.core2.CaptureSize;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import java.util.ArrayList;
import java.util.Locale;
import session.ClientSession;
import session.ErrorCode;
import app.drawing.FileStore;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;
import app.cache.SessionTracer;

/**
 * Flow control node to capture an image.
 */
public final class CaptureImageItem extends AppElement {

    // <editor-fold defaultstate="collapsed" desc="***** Enumerations *****">
    public enum ImageSource { CAMERA, CAMERA_ROLL }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="***** CaptureParams class *****">
    public class CaptureParams {

        /**
         * Values handed to session.runCapture for a single capture; they are set only through the
         * constructor.
         */
        String fileName;
        CaptureSize size;
        ImageSource source;
        double quality;

        public CaptureParams(String photoFile, double quality, CaptureSize imageSize, ImageSource source) {

            this.fileName = photoFile;
            this.quality = quality;
            this.size = imageSize;
            this.source = source;
        }

        public String getFileName() {
            return fileName;
        }

        public CaptureSize getSize() {
            return size;
        }

        public ImageSource getSource() {
            return source;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** Private Instance Vars *****">
    private Pair2 nextConnector;
    private Pair2 cancelConnector;
    private Pair2 unsupportedConnector;
    private Pair2 errorConnector;
    /**
     * Summary of the most recent execute call. It is cleared at the start of each run and returned
     * by getParamSummary.
     */
    private StringBuilder message;
    /**
     * getValidationMessages passes this holder to Formula.parseInternal, and execute then
     * evaluates formula.ref, so validation has to run before execute.
     */
    private RefHolder formula;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="***** Public Instance Vars *****">
    public String fileName; // Formula for the destination file name
    // </editor-fold>

    public CaptureImageItem(String id, String detail) {

        super(id, detail);

        this.fileName = "";
        this.message = new StringBuilder();
        this.formula = new RefHolder();
        // These defaults apply when the parameters omit "is" or "iso".
        imageSize = CaptureSize.max;
        source = ImageSource.CAMERA;
    }

    /**
     * Each target helper returns "" when its connector was not given.
     */
    private String cancelTarget() {

        return (cancelConnector == null) ? "" : cancelConnector.label;
    }

    private String nextTarget() {

        return (nextConnector == null) ? "" : nextConnector.label;
    }

    private String errorTarget() {

        return (errorConnector == null) ? "" : errorConnector.label;
    }

    private String unsupportedTarget() {

        return (unsupportedConnector == null) ? "" : unsupportedConnector.label;
    }

    @Override
    public String getParamSummary() {

        return message.toString();
    }

    @Override
    public String getName() { return "CaptureImage"; }

    private CaptureSize imageSize;
    private ImageSource source;

// <editor-fold defaultstate="collapsed" desc="***** parseParams *****">
    /*****
     *
     * Parses the item's name:value parameters.
     *
     * @param session The session used to report parse errors.
     * @param params  The parameter strings.
     *
     * @return        true if all parameters were parsed, false if an error
     *                occurred.
     *
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {

        // The try wraps each iteration, so the first exception stops parsing and returns false.
        // Parameters read before it keep their new values.
        for (int i = 0; i < params.size(); ++i) try {

            String nv = params.get(i);
            int ndx = nv.indexOf(':');

            // A non-empty name and a non-empty value are required. Entries such as ":x", "fn:" or
            // "abc" are skipped silently. indexOf finds the first colon, so "next:a:b" yields the
            // value "a:b".
            if (ndx >= 1 && ndx != nv.length() - 1) {

                // Locale.US keeps lower-casing independent of the device's default locale.
                String paramName = nv.substring(0, ndx).toLowerCase(Locale.US);
                String val = nv.substring(ndx + 1);

                if (paramName.equals("fn")) fileName = UserAction.unquote(val);

                else if (paramName.equals("is")) {

                    // Size letters match ignoring case. Any other letter leaves the size
                    // unchanged, which is max unless set earlier.
                    if (val.equalsIgnoreCase("s")) imageSize = CaptureSize.small;
                    else if (val.equalsIgnoreCase("m")) imageSize = CaptureSize.medium;
                    else if (val.equalsIgnoreCase("l")) imageSize = CaptureSize.large;
                    else if (val.equalsIgnoreCase("x")) imageSize = CaptureSize.max;
                    else if (val.equalsIgnoreCase("u")) imageSize = CaptureSize.userSelect;
                }

                else if (paramName.equals("next"))
                    nextConnector = parseConnector(val, "NextConnector");

                else if (paramName.equals("cb"))
                    cancelConnector = parseConnector(val, "CancelConnector");

                else if (paramName.equals("errnext"))
                    errorConnector = parseConnector(val, "OnErrorConnector");

                else if (paramName.equals("unsup"))
                    unsupportedConnector = parseConnector(val, "UnsupportedConnector");

                else if (paramName.equals("iso")) {

                    // An unrecognised source value keeps the current source, which is CAMERA by
                    // default.
                    if ("cr".equalsIgnoreCase(val)) source = ImageSource.CAMERA_ROLL;
                    else if ("c".equalsIgnoreCase(val)) source = ImageSource.CAMERA;
                }
            }

        } catch (Exception ex) {

            // Two errors are shown: the exception text first, then the localised loading message
            // filled with the item name and id.
            session.showError(ex.getMessage());
            String[] strings = { getName(), getId() };
            session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), strings));
            return false;
        }

        return true;
    }
    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="***** parseMoreParams *****">
    /*****
     *
     * Called by the parsing routine to allow the item to validate the value of its
     * parsed parameters.
     *
     */
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) { return false; }
    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="***** validateItem *****">
    /**
     *
     * Validates the file name formula and the connectors and returns the
     * resulting error messages.
     *
     */
    @Override
    public String getValidationMessages(UserAction appDef, String name, String id, int level) {

        IntBox start = new IntBox();
        IntBox len = new IntBox();
        StringBuilder sb = new StringBuilder();

        // A non-zero res is a parse error at start/len. Because of the else-if, the result type is
        // checked only when parsing succeeded.
        int res = Formula.parseInternal(appDef, fileName, null, formula, start, len);
        if (res != 0)
            UserAction.appendFormulaError(sb, name, id, getName(), getDetail(),
                    LanguageManager.getMainString("FormulaFileName"), res, fileName, start.count, len.count);
        else if (formula.ref.getType() != 1)
            UserAction.appendFormulaError(sb, name, id, getName(), getDetail(),
                    LanguageManager.getMainString("ValidErr_FormulaResWrongType"), res, fileName, start.count, len.count);

        // For a root node of kind 1 the file name is evaluated and checked now.

        if (res == 0 && formula.ref.root.precedence == 1) {

            SessionHolder holder = new SessionHolder();

            // With a null session the formula is evaluated at design time to check its file name.
            res = formula.ref.evaluateWithResult(null, holder);

            // The name is rejected if it holds any invalid file character or is longer than 255
            // characters.
            if (StringUtils.findInvalidFileChar(holder.session.text) > -1 || holder.session.text.length() > 255) {

                UserAction.appendFormulaError(sb, name, id, getName(), getDetail(),
                        LanguageManager.getMainString("ValidErr_FileNameInvalid"), res, fileName, start.count, len.count);
            }
        }

        UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), nextTarget(), LanguageManager.getMainString("NextItem_Next"), level);
        UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), cancelTarget(), LanguageManager.getMainString("NextItem_Cancel"), level);
        UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), errorTarget(), LanguageManager.getMainString("NextItem_Err"), level);
        // The unsupported connector is optional and checked only when present. Next, cancel and
        // error are always checked, even when their target is "".
        if (unsupportedConnector != null)
            UserAction.validateItemRef(appDef, sb, name, id, getName(), getDetail(), unsupportedTarget(), LanguageManager.getMainString("NextItem_Unsupported"), level);

        return sb.toString();
    }
    // </editor-fold>

// <editor-fold defaultstate="collapsed" desc="***** execute *****">
    /*****
     *
     * Called by the execution thread when this item is activated during application
     * execution.
     *
     * @param session The session requesting the image capture.
     * @return        True if there was no error, false if there was an error and
     *                the caller must short-circuit the task.
     *
     */
    @Override
    public boolean execute(ClientSession session, UserAction appDefinition) {

        // Clearing first keeps the summary limited to this run.
        message.setLength(0);
        // Without an unsupported connector, execution goes on and attempts the capture even when
        // the device reports no support.
        if (!session.imageCaptureSupported && unsupportedConnector != null) {

            message.append("Image capture unsupported on this device");
            session.appState.status = unsupportedTarget();
            // Returning true lets the task follow the unsupported connector instead of stopping.
            return true;
        }

        // Resolve the formula to get the file name.

        SessionHolder holder = new SessionHolder();
        int res = formula.ref.evaluateWithResult(session, holder);
        if (res != 0) {

            session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaFileName")));
            return false;
        }

        // The name is trimmed, and ".jpg" is added unless it is already the suffix, with case
        // counting: "photo" becomes "photo.jpg" and "a.JPG" becomes "a.JPG.jpg".
        String destFile = holder.session.text.trim();
        if (!destFile.endsWith(".jpg")) destFile = destFile + ".jpg";

        message.append("Destination file: ");
        message.append(destFile);

        // Make sure the file name doesn't have any illegal characters and isn't too long

        if (StringUtils.findInvalidFileChar(holder.session.text) > -1 || holder.session.text.length() > 255) {

            session.showError(LanguageManager.getString(0, "ValidErr_FileNameInvalid"));
            return false;
        }

        // Build the destination path.

        String rootDir = session.deviceHandler.getLocalFilePath();
        if (StringUtils.isEmpty(rootDir)) rootDir = StringUtils.joinPaths(session.basePath, session.deviceHandler.getLocalFilePath());
        String destPath = StringUtils.joinPaths(rootDir, destFile);

        // Reject a destination path that is too long.

        if (destPath.length() > 255) {

            session.showError(LanguageManager.getString(0, "ValidErr_FileNameInvalid"));
            return false;
        }

        // Validate the destination path.

        if (!FileStore.isSafePath(destPath)) {

            // An unsafe path is routed to the error connector and returns true, unlike the earlier
            // checks, which show an error and stop the task.
            session.appState.setError(ErrorCode.DestPathDirError,
                LanguageManager.getMainString("DestPathDirError"));
            session.appState.status = errorTarget();

            // Log the error that got us here

            session.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
                "WARNING [%f] %s processing application element [%s]",
                session.appState.getErrorCode(), session.appState.getErrorMessage(), getId());
            return true;
        }

        message.append("Image Size :");
        message.append(imageSize.name());
        
        res = session.captureImage(new CaptureParams(destFile, 0.0, imageSize, source));
        // Capture result 0 follows next and 1 follows cancel. Every other value follows the error
        // connector.
        switch (res) {

            case 0: session.appState.status = nextTarget(); break;
            case 1: session.appState.status = cancelTarget(); break;
            default: session.appState.status = errorTarget(); break;
        }

        // All capture outcomes return true; failures are expressed through the chosen target.
        return true;
    }
    // </editor-fold>
}
