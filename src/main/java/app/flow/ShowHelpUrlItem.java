/*
 * Flow step that opens a help page at a URL computed by a formula, then routes to the next or the
 * error connector. getValidationMessages must run before execute, because it builds urlFormula
 * from the raw url text that parseParams stored. execute evaluates that formula, calls
 * session.showHelpPage and writes the chosen connector label into the session status. When
 * metricEnabled is set, the elapsed time is written as a metrics record however execute ends.
 */
package app.flow;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import app.core2.ActionType;
import app.cache.SessionTracer;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import app.drawing.PairIterator;
import util.RefHolder;
import util.SessionHolder;
import util.Stopwatch;
import util.StringUtils;

import java.util.ArrayList;

public class ShowHelpUrlItem extends AppElement {
    protected String url;
    protected RefHolder urlFormula;
    protected Pair2 nextConnector;
    protected Pair2 errorConnector;
    protected Pair2 unsupportedConnector;
    /**
     * Set only when an unsup line is parsed; it decides whether getValidationMessages checks the
     * unsupported connector.
     */
    private boolean hasUnsupportedConnector = false;
    
    private String getNextText() {
        return (this.nextConnector == null) ? "" : this.nextConnector.label;
    }

    private String getErrorText() {
        return (this.errorConnector == null) ? "" : this.errorConnector.label;
    }

    private String getUnsupportedText() {
        return (this.unsupportedConnector == null) ? "" : this.unsupportedConnector.label;
    }

    public ShowHelpUrlItem(String id, String detail) {
    	super(id, detail);    
    }

    @Override
	public boolean execute(ClientSession session, UserAction appDef) {
    	// The stopwatch is created with the result of shouldLogMetric, while the finally block
    	// reads it only when metricEnabled is set.
    	boolean loggingMetric = this.shouldLogMetric(appDef);
        Stopwatch stopwatch = new Stopwatch(loggingMetric);
        
        SessionHolder valueHolder = new SessionHolder();
        
        try {
            // A failed evaluation adds an error and returns false without touching the status; the
            // finally block still runs.
            if (this.urlFormula.ref.evaluateWithResult(session, valueHolder) != 0) {
                session.addError(StringUtils.formatWithString(
                        LanguageManager.getMainString("EvalFormulaErr"),
                        LanguageManager.getMainString("ValidErr_HelpUrlInvalid")));
                return false;
            }

            String actualUrl = valueHolder.session.text;

            // Any earlier error in the app state is cleared before the page is opened.
            session.appState.clearError();
            
            // A result of -1 from showHelpPage selects the error connector, and any other result
            // selects next.
            if (session.showHelpPage(actualUrl) == -1) {
                session.appState.status = this.getErrorText();
            }
            else {
            	session.appState.status = this.getNextText();
            }
        }
        catch (Exception ex) {
            // An exception from evaluation or display is traced with the item's id and detail,
            // then routes to the error connector and makes execute return false.
            session.logger.traceFormatted(SessionTracer.TraceCategory.Application, 
                    "Error executing appItem : %s - %s . \n Exception is %s ",
                    this.getId(),
                    this.getDetail(),
                    ex.getMessage());

        	session.appState.status = this.getErrorText();
            return false;
        }
        finally {
            // Runs on every exit, including the early returns, so failed runs are timed too.
            if (metricEnabled) {
                String duration = Long.toString(stopwatch.elapsedMillis());
                
                MetricsLoggerHelper.writeAppItemMetricsRecordToFile(ActionType.ShowHelpURL,
                        UserAction.unquote(this.getDetail()),
                        null, null, 
                        duration,
                        null);
            }
        }

        return true;
    }

    @Override
	public String getName() {
		return "ShowHelpUrl";
	}

    @Override
	protected String getParamSummary() {
		return null;
	}

    /**
     * Reads the url, next, errnext, unsup and met pairs through PairIterator. Any exception
     * records its message plus a localized note naming this item, then returns false.
     */
    @Override
	public boolean parseParams(ClientSession session, ArrayList<String> lines) {
        try {
        	PairIterator iter = new PairIterator(lines, ':');
        	while (iter.next()) {
        		if (iter.keyEquals("url")) {
        			this.url = UserAction.unquote(iter.getValue());
        		}
        		else if (iter.keyEquals("next")) {
        			this.nextConnector = parseConnector(iter.getValue(), "NextConnector");
        		}
        		else if (iter.keyEquals("errnext")) {
        			this.errorConnector = parseConnector(iter.getValue(), "OnErrorConnector");
        		}
                else if (iter.keyEquals("unsup")) {
                    this.unsupportedConnector = parseConnector(iter.getValue(), "UnsupportedConnector");
                    this.hasUnsupportedConnector = true;
                }
        		else if (iter.keyEquals("met")) {
                    // The value is read by parseYesNo with true as the default.
                    metricEnabled = UserAction.parseYesNo(iter.getValue(), true);
        		}
        	}
        	
        	return true;
        }
        catch (Exception ex) {
            session.addError(ex.getMessage());
            
            String[] entries = {
            	this.getName(),
            	this.getId(),
            };
            
            session.addError(StringUtils.formatPlaceholders(
            		LanguageManager.getString(0, "LoadingItem2Param"), entries));
            return false;
        }
	}

    /**
     * Always false; this item takes no extra parameter block.
     */
    @Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> lines) {
		return false;
	}

    @Override
	public String getValidationMessages(UserAction appDef, String exePrefix, String errPrefix, int level) {
        StringBuilder sb = new StringBuilder();

        IntBox errStart = new IntBox();
        IntBox errLength = new IntBox();
        
        // A new holder is made on every validation, so execute uses the formula from the latest
        // one.
        this.urlFormula = new RefHolder();
        int result = Formula.parseInternal(appDef, this.url, null, this.urlFormula, errStart, errLength);
        if (result != 0) {
            // With no url line at all, only the help-url label is reported, with no formula text
            // or error span.
            if (this.url != null) {
                UserAction.appendFormulaError(sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
                		LanguageManager.getMainString("FormulaHelpUrl"), 
                		result, this.url, errStart.count, errLength.count);
            }
            else {
                UserAction.appendValidationError(sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
                		LanguageManager.getMainString("FormulaHelpUrl"));
            }
        }
        else {
        	// A formula whose type is not 1 is reported as not producing the string type.
        	if (this.urlFormula.ref.getType() != 1) {
        		String[] entries = { 
        				LanguageManager.getMainString("FormulaHelpUrl"), 
        				LanguageManager.getMainString("TypeString") };
        		String message = StringUtils.formatPlaceholders(
        				LanguageManager.getMainString("ValidErr_FormulaResWrongType"), entries);
        		UserAction.appendValidationError(sb, exePrefix, errPrefix, this.getName(), this.getDetail(), message);
        	}
        }        

		UserAction.validateItemRef(appDef, sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
				this.getNextText(), LanguageManager.getMainString("NextItem_Next"), level);
		UserAction.validateItemRef(appDef, sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
				this.getErrorText(), LanguageManager.getMainString("NextItem_CommErr"), level);
        // The unsupported connector is validated only when it was declared.
        if (this.hasUnsupportedConnector) {
    		UserAction.validateItemRef(appDef, sb, exePrefix, errPrefix, this.getName(), this.getDetail(), 
    				this.getUnsupportedText(), LanguageManager.getMainString("NextItem_Unsupported"), level);
        }
        
        return sb.toString();
    }
}
