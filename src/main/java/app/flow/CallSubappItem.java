package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.RefHolder;
import util.StringBox;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//parameters
// ssid            subapp selection
// parm            parameter name and value
// next            next action
// rcl             return code labels
public class CallSubappItem extends AppElement
{
	protected	String		ssid = "";

	// Parameters
	protected String				version;
	public HashMap<String, String>	parameters = new HashMap<String, String>();
	protected Pair2					nextConnector;
	public ArrayList<Pair2>			connectors = new ArrayList<Pair2>();

	// Constructor
	public CallSubappItem(String id, String detail)
	{
		super(id, detail);
	}

	// Get the connector
	protected String getNextTarget()
	{
		if (nextConnector == null)
			return "";

		return nextConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appdef)
	{
		// Sort out parameter actuals for the subapp
		RefHolder rh = new RefHolder();
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			// See if it is already in the cache
			String key = getId() + '+' + entry.getKey();
			// Compiled formulas are cached under this element's id plus the parameter name, so
			// each actual is parsed once and reused on later runs of the same session.
			if (session.appState.handlers.containsKey(key))
			{
				rh.ref = session.appState.handlers.get(key);
			}
			else
			{
				// Not in cache so compile the formula
				Formula.parse (appdef, entry.getValue(), null, rh);

				// Add it to the cache
				session.appState.handlers.put(key, rh.ref);
			}

			// Evaluate it
			if (rh.ref.evaluate(session) != 0)
			{
				// Handle error
				String[] strs = new String[2];
				// Placeholder order for the message is the parameter name, then the subapp
				// selection.
				strs[0] = entry.getKey();
				strs[1] = ssid;
				session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalParameterErr"), strs));
				return false;
			}
		}

		// Set the response for the call subapp operation
		session.appState.payload = this;
		// Values are only checked here: each actual must evaluate without error before the subapp
		// selection and mode 's' are recorded on the session.
		session.pendingAppId = ssid;
		session.runMode = 's';

		return true;
	}

	// Get the metadata name string for this element
	@Override
	public String getName()
	{
		return "CallSubapp";
	}

	// Get a parameter summary
	@Override
	public String getParamSummary()
	{
		return "";
	}

	// Parse parameter lines
	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> and)
	{
		String	line;
		int		c, id;
		String	name, value;

		try
		{
			// Parse lines
			for (c = 0; c < and.size(); c++)
			{
				line = and.get(c);
				id = line.indexOf (':');
				// Skips lines with no colon, a colon in first place, or nothing after the colon.
				if (id < 1 || id == line.length() -1)
					continue;

				// Keys match case-insensitively, and values keep their case.
				name = line.substring(0, id).toLowerCase();
				value = line.substring(id +1);

                if (name.equals("ssid"))
                {
                    ssid = value;
                }
                else if (name.equals("ver"))
                {
                    version = value;
                }
                else if (name.equals("parm"))
                {
                    // "parm:count;5" gives name "count" and value unquote("5"). The split is at
                    // the first ';', so the value may contain more semicolons. A repeated name
                    // keeps the later value.
                    id = value.indexOf (';');
                    if (id > 0)
                    {
                        name = value.substring(0, id);
                        value = value.substring(id +1);
                        value = UserAction.unquote(value);

                        // Remember this parameter
                        parameters.put (name, value);
                    }
                }
                else if (name.equals("next"))
                {
                    nextConnector = parseConnector (value, "NextConnector");
                }
			}

			return true;
		}
		catch (Exception e)
		{
			// Fields set before the exception stay set.
			session.showError(e.getMessage());
			String[] strs = new String[2];
			strs[0] = getName();
			strs[1] = getId();
			session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), strs));
			return false;
		}
	}

	// Validate parameter lines
	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> and)
	{
		String	name, value;
		int		c, id;
		String	labelname = "";
		String	retval = "";
		int		d;
		ArrayList<String> ffields = new ArrayList<String>();

		for (c = 0; c < and.size(); c++)
		{
			name = and.get(c);
			id = name.indexOf (':');
			if (id < 1 || id == name.length() -1)
				continue;

			value = name.substring(id +1);
			name = name.substring(0, id).toLowerCase();

			if (name.equals("rcl"))
			{
				try
				{
					// If splitting fails, ffields is emptied so no fields from an earlier rcl
					// line are reused.
					ffields = UserAction.splitQuoted(value, ';');
				}
				catch (Exception e)
				{
					session.showError(e.getMessage());
					ffields = new ArrayList<String>();
				}
				// Reset for each rcl line so one line's values never carry into the next.
				retval = "";
				labelname = "";

				// Check all sub fields
				for (d = 0; d < ffields.size(); d++)
				{
					name = ffields.get(d);
					// Sub fields look like "n~label" or "t~retcode". Keys are lowercased, the
					// label is unquoted and the return code is kept as written.
					id = name.indexOf ('~');
					if (id < 1 || id == name.length() -1)
						continue;

					value = name.substring(0, id).toLowerCase();
					name = name.substring(id +1);

					if (value.equals("n"))
						labelname = UserAction.unquote(name);
					else if (value.equals("t"))
						retval = name;
				}

				// A connector is added only when a return code was given, while its label may be
				// empty. Each call appends, and nothing here clears connectors.
				if (!StringUtils.isEmpty(retval))
					connectors.add(new Pair2(labelname, null, retval));
			}
		}

		return true;
	}

	@Override
	public String getValidationMessages(UserAction appdef, String secName, String paramName, int level)
	{
		StringBuilder result = new StringBuilder();
		int				c, d;
		HashMap<String, Integer> retcodeRefs = new HashMap<String, Integer>(connectors.size());
		Pair2					pair;

		// Check for duplicate return codes
		for (c = 0; c < connectors.size(); c++)
		{
			pair = connectors.get(c);
			if (retcodeRefs.containsKey(pair.getValue()))
			{
				Integer intval = retcodeRefs.get(pair.getValue());
				intval++;
				retcodeRefs.put(pair.getValue(), intval);
			}
			else
				retcodeRefs.put(pair.getValue(), new Integer(1));
		}

		// Report any duplicates
		for (Map.Entry<String, Integer> entry : retcodeRefs.entrySet())
		{
			// "Default" is reported as a reserved value whatever its count, so it never also gets
			// the duplicate message.
			if (entry.getKey().equals("Default"))
				UserAction.appendValidationError(result, secName, paramName, getName(), getDetail(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_RetCodeValueIsDefault"), entry.getKey()));
			else if (entry.getValue() > 1)
			{
				String[] strs = new String[2];
				strs[0] = entry.getKey();
				strs[1] = String.valueOf(entry.getValue());
				UserAction.appendValidationError(result, secName, paramName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_RetCodeValueMultiRef"), strs));
			}
		}

		// Validate the next connector
		UserAction.validateItemRef (appdef, result, secName, paramName, getName(), getDetail(), getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);

		// Validate return code connectors if the language string exists
		if (LanguageManager.containsString(0, "NextItem_RetCode"))
		{
			for (d = 0; d < connectors.size(); d++)
			{
				pair = connectors.get(d);
				UserAction.validateItemRef (appdef, result, secName, paramName, getName(), getDetail(), pair.label, StringUtils.formatWithString(LanguageManager.getMainString("NextItem_RetCode"), pair.getValue()), level);
			}
		}

		return result.toString();
	}

	// Choose the connector depending on the return code value
	public void selectConnector(ClientSession session)
	{
		// Default is the next connector's target
		session.appState.status = getNextTarget();

		// Receiving a value for the return code which chooses the connector
		Pair2 pair;
		// The first connector whose key matches the pending return code wins. With no match, the
		// next connector's target stays.
		for (int c = 0; c < connectors.size(); c++)
		{
			pair = connectors.get(c);
			if (pair.getValue().equals(session.outputValue))
			{
				// Found our connector.  Set next item
				session.appState.status = pair.label;
				break;
			}
		}

		// Cleared so a stale return code is not matched again on a later call.
		session.outputValue = "";
	}

	public boolean getParameter(String key, StringBox box)
	{
		try
		{
			// An absent key leaves box.text null and returns true, because HashMap.get returns
			// null and does not throw.
			box.text = parameters.get(key);
		}
		catch (Exception e)
		{
			// Parameter not found
			box.text = "";
			return false;
		}

		return true;
	}
}
