package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

import java.util.ArrayList;

/**
 * This item represents a action in an application flow.
 * This action clears all records from the specified list. 
 */
final public class TableClearAction extends AppElement
{
	private String dataSource;
	private Pair2 nextLink;

	public TableClearAction(String id, String detail)
	{
		super(id, detail);
	}

	/**
	 * Empty string when no "next" connector was parsed; callers pass this value straight on as the
	 * next item name.
	 */
	private String nextItemName()
	{
		if (nextLink == null) return "";
		return nextLink.label;
	}

	/**
	 * Checks run in a fixed order, and the first failure shows an error and returns false without
	 * setting flowState.nextItem. Only a successful clear advances the flow.
	 */
	@Override
	public boolean execute(ClientSession session, UserAction appDef)
	{
		StringBoxHolder baseBox = new StringBoxHolder();
		StringBox indexID = new StringBox();
		RecordSet dataRecordSet = RecordSet.resolvePath(session, this.dataSource, baseBox, indexID);
		if (dataRecordSet == null) { // If the record set items is not open for any reason, stop appDef processing entirely
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.dataSource));
			return false;
		}

		// Make sure the baseBox is a ListSouce
		if (!(baseBox.box instanceof TableAction)) {	// Only TableAction objects allowed
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "ItemNotATable"), this.dataSource));
			return false;
		}
		
		// We don't allow compound filter conditions for the TableClear item; bail if one is detected
		if (!StringUtils.isEmpty(indexID.text)) {
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "InvalidRecSet"), this.dataSource));
			return false;
		}
		
		// Make sure table is open
		if (!dataRecordSet.isOpen()) {
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "RecordSetNotOpen"), this.dataSource));
			return false;
		}

		// emptyRecordSet handles its own failure; returning false here also skips setting the next
		// item.
		if (!dataRecordSet.emptyRecordSet(session)) // Clear the list
			return false;
		
		session.appState.status = nextItemName();
		return true;
	}

	@Override
	public String getName()
	{
		return "TableClear";
	}

	@Override
	public String getParamSummary()
	{
		return String.format("Table ID [%s];", this.dataSource);
	}

	/**
	 * Items have the form "key:value". Items with no colon, an empty key (colon first) or an empty
	 * value (colon last) are skipped. Keys match regardless of case, and a repeated key overwrites
	 * the earlier one. Example: "DS:x" sets dataSource to "x".
	 */
	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params)
	{		
		for (int i = 0; i < params.size(); i++) {
			String item = params.get(i);
			int colonPos = item.indexOf(':');
			if (colonPos < 1 || colonPos == item.length() - 1)
				continue;
			String itemName = item.substring(0, colonPos).toLowerCase();
			String itemValue = item.substring(colonPos + 1);
			if (itemName.equals("ds")) // dataSource
				this.dataSource = itemValue;
			else if (itemName.equals("next"))
				this.nextLink = AppElement.parseConnector(itemValue, "NextConnector");
		}
		
		return true;
	}
	
	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) { return true; }
	
	@Override
	public String getValidationMessages(
			UserAction appDef,
			String flowName,
			String itemNumber,
			int level)
	{
		StringBuilder message = new StringBuilder();

		// Check to see that dataSource exists and is of the right type
		if (StringUtils.isEmpty(this.dataSource))
			UserAction.appendValidationError(message, flowName, itemNumber, getName(), getDetail(), LanguageManager.getMainString("ValidErr_DataSourceNotDefined"));
		else
		{
			// Checks ahead of time the same TableAction rule that execute enforces at run time.
			AppElement item = appDef.items.findById(this.dataSource);
			if (item == null)
				UserAction.appendValidationError(message, flowName, itemNumber, getName(), getDetail(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_ItemDoesNotExist"), this.dataSource));
			else
			{
				if (!(item instanceof TableAction))
				{
					String args[] = new String[2];
					args[0] = this.dataSource;
					args[1] = "Table";
					UserAction.appendValidationError(message, flowName, itemNumber, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotOneItem"), args));
				}
			}
		}
		
		UserAction.validateItemRef(appDef, message, flowName, itemNumber, getName(), getDetail(), this.nextItemName(), LanguageManager.getMainString("NextItem_Next"), level);

		return message.toString();
	}
}
