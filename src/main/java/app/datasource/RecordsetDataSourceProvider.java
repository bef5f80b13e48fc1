/*
 * Exposes a ListData recordset as a datasource whose rows are chosen by a record filter formula
 * and a status filter. executeQuery stores the query text as the label and builds both filters
 * into RefHolder objects through Formula.parseInternal and UserAction.validateStatusChar. It then
 * calls loadData, which passes the two holders to ListData.loadFromDataSource and fires query
 * completion on the context. Item reads map rows from that recordset, optionally trimmed, and add
 * a one-based dataSourceIndex.
 */
package app.datasource;

import com.brinetia.mobileclient.appmain.AppMain;

import flow.UserAction;
import app.language.LanguageManager;
import app.listdata.ListData;
import app.util2.Logger;
import formula.Formula;
import session.ClientSession;
import util.BooleanHolder;
import util.IntBox;
import util.RefHolder;
import util.StringBox;
import util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * executeQuery must run before loadData, because loadData reads the two filter holders that only the
 * validate methods create.
 */
public class RecordsetDataSourceProvider extends BaseDataSourceProvider{

	/**
	 * The default status filter is the quoted asterisk; validateStatusFilter restores it whenever
	 * the value is null or empty.
	 */
	private String statusValue = "\"*\"";
	private boolean trimValues;
	/**
	 * Shared message buffer for the validators: a validator counts as failed when text is left in
	 * it.
	 */
	private StringBuilder recordFilter = new StringBuilder();
	private ListData recordset;
	private RefHolder statusFilterList;
	private RefHolder recordFilterList;
	
	public RecordsetDataSourceProvider(DataSource context) {
		super(context);
		
		BooleanHolder statusValid = new BooleanHolder();
		StringBox statusError = new StringBox();
	} 

	@Override
	public void loadData(com.obsavio.android.container.RootView container, String name, String data, boolean loadOnly) {
		BooleanHolder statusValidationResult = new BooleanHolder();
		StringBox statusValidationError = new StringBox();
		
			// statusFilterList and recordFilterList are null until the validators have run, so
			// this needs executeQuery first.
			recordset = ListData.loadFromDataSource(name, statusFilterList.ref, recordFilterList.ref);
			
			// A null recordset is logged with the source and both filter values, and no completion
			// event is fired.
			if (recordset != null){

				Logger.info("Robin","RecordsetDataSourceProvider : List Data for source: " + name + " came back with ------------" + recordset.getItemCount(0) + " Rows ");
				if(context != null) {
					context.fireQueryComplete();					
				}
			}else{
				Logger.error(RecordsetDataSourceProvider.class.getSimpleName(), StringUtils.formatPlaceholders("ListData came back as null for source :{0} with status filter : {1} and record filter {2}", name, statusFilterList.ref.toString(), recordFilterList.ref.toString()));
			}
	}


	@Override
	public void executeQuery(com.obsavio.android.container.RootView container, String name, String data){
		
		Logger.info("Robin", "ExecuteQuery called for Source :" + name + "with query: " + data);
		// The query string becomes the record filter formula that validateRecordFilter parses.
		this.label = data;
		setSource(name);
		
		// Both holders are rebuilt here on every query, before loadData dereferences them.
		validateRecordFilter();
		validateStatusFilter();
		
		this.loadData(container, name, data, false);
		
	}

	@Override
	public Map<String, String> getItemInfo(int index) {
		Map<String, String> retVal = null;
		if(recordset != null) {
			// Rows are looked up under the source name set in executeQuery.
			retVal = recordset.getItemMap(source, index);
		}
		
		if(retVal != null) {
			if(trimValues) {
				// Trimming writes back into the same map, and null values become empty strings;
				// for example " a " becomes "a".
				for(Map.Entry<String, String> entry : retVal.entrySet()) {
					retVal.put(entry.getKey(), (entry.getValue() == null) ? "" : entry.getValue().trim());
				}
			}
			// Adds the one-based position, so index 0 gives "1", matching the indexing of
			// getItemProperty.
			retVal.put("dataSourceIndex", String.valueOf(index + 1));
		}
		
		
		return retVal;
	}
	
	@Override
	public String getItemProperty(String name, int index) {
		//Index is one-based (as with DataSources)
		index--;
		
		// Index 1 reads row 0; an index of 0 or below gives an empty string rather than null.
		if(index < 0) return "";
		
		Map<String, String> item = getItemInfo(index);
		String retVal = null;
		if(item != null) {
			retVal = item.get(name);
		}
		return (trimValues && retVal != null) ? retVal.trim() : retVal;
	}

	@Override
	public void clear() {
		

	}

	@Override
	public int getResultCount() {
		// The row count is ListData's item count for argument 0, and it is 0 before any load.
		return (recordset != null) ? recordset.getItemCount(0) : 0;
	}

	@Override
	public List<Object> getRequests() {
		
		return null;
	}

	@Override
	public void setInteractionResponse(String responseData) {
		

	}

	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
		
	}
	
	public void setTrimValues(boolean trimValues) {
		this.trimValues = trimValues;
	}
	
	
	boolean validateRecordFilter() {
		
	    //One object will be sufficient since we won't be running
	    //multiple statements at once
		  
	    this.recordFilterList = new RefHolder();
	    recordFilter.setLength(0);
	    
	    IntBox pos = new IntBox();
	    IntBox statusPos = new IntBox();
	    // A null, blank or "*" label is replaced by the formula "1"; for example, the label " * "
	    // trims to "*" and takes this branch.
	    if (StringUtils.isEmpty(this.label) || this.label.trim().length() == 0 || this.label.trim().equals("*"))
	    {	    	
	    	// parseInternal fills recordFilterList with the parsed formula; pos and statusPos are
	    	// only working positions, and their values are not read afterwards.
	    	Formula.parseInternal(AppMain.controller.tableModel, "1", null, this.recordFilterList, pos, statusPos);
	    }else{
	    	Formula.parseInternal(AppMain.controller.tableModel, this.label, null, this.recordFilterList, pos, statusPos);
	    }
	    boolean recordFilterValidationStatus = (recordFilter.length() == 0);
	    if(recordFilterValidationStatus){
	    	Logger.info(RecordsetDataSourceProvider.class.getSimpleName(), "Validation of Record Filter Passed");
	    }
		return recordFilterValidationStatus;
	}
	
	
	boolean validateStatusFilter() {
	    if (this.statusValue == null || this.statusValue.length() == 0)
	    	this.statusValue = "\"*\"";
	    
	    boolean statusFilterValidationStatus;
	    
	    IntBox pos = new IntBox();
	    IntBox statusPos = new IntBox();
	   
	    this.statusFilterList = new RefHolder();
	    
	    ClientSession controller = AppMain.controller;
	    // validateStatusChar may append to recordFilter, and an empty builder afterwards counts as
	    // passing. recordFilter is cleared at the start of each validation, so earlier text does
	    // not carry over.
	    recordFilter.setLength(0);
	    // Fills statusFilterList from statusValue, using the localized status character, and
	    // writes any failure message into recordFilter.
	    UserAction.validateStatusChar(controller.tableModel, recordFilter
	                                     , ""
	                                     , ""
	                                     , "Wire"
	                                     , controller.appName
	                                     , statusValue
	                                     , LanguageManager.getMainString("FormulaStatusCharacter")
	                                     , this.statusFilterList
	                                     , true);
	    
	    statusFilterValidationStatus = (recordFilter.length() == 0);
	    if(statusFilterValidationStatus){
	    	Logger.info(RecordsetDataSourceProvider.class.getSimpleName(), "Validation of Status Filter Passed");
	    }
		return statusFilterValidationStatus;
	}

}
