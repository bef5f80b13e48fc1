/*
 * Holds header and body style settings for a session, filled by load from code/value rows. The
 * color and title getters pass the stored text to Formula.evaluateConstant with the session given
 * to load, on every call, so load must run before them. The font and display-info getters return
 * the stored text as it is. HIS and BDI values are resolved once, through the session's
 * getPropertyValue, while loading.
 */
package app.cache;

import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;

/** Header and body style settings; colors and the title are resolved through Formula. */
public class ReportStyle
{
	/**
	 * Set by load and used by every Formula-based getter.
	 */
	private ClientSession context;
	private String headerFontName;
	private String headerTextColor;
	private String headerBackColor;
	private String headerDividerColor;
	private String bodyPanelColor;
	private String bodySeparatorColor;
	private String bodyTextColor;
	private String bodyFontName;
	private String bodyDisplayInfo;
	/**
	 * These defaults last only until load, because reset sets title and history to null.
	 */
	private String title = LanguageManager.getString(0, "ProgramName");
	private String history = "DEFAULT";
	
	protected ReportStyle() { }
	
	/**
	 * Restores the fallback colors and sets fonts, title, history and display info to null, so a
	 * load without their codes leaves them null.
	 */
	private void reset()
	{
		history = null;
		title = null;
		headerFontName = null;
		headerTextColor = "#000000";
		headerBackColor = "#FFFFFF";
		headerDividerColor = "#000000";
		bodyPanelColor = "#FFFFFF";
		bodySeparatorColor = "#8c8989";
		bodyTextColor = "#000000";
		bodyFontName = null;
		bodyDisplayInfo = null;
	}
	
	public String getBodyDisplayInfo() { return bodyDisplayInfo; }
	public String getBodyFontName() { return bodyFontName; }
	public String getBodyPanelColor() { return Formula.evaluateConstant(context, bodyPanelColor); }
	public String getBodySeparatorColor() { return Formula.evaluateConstant(context, bodySeparatorColor); }
	public String getBodyTextColor() { return Formula.evaluateConstant(context, bodyTextColor); }
	public String getHeaderBackColor() { return Formula.evaluateConstant(context, headerBackColor); }
	public String getHeaderDividerColor() { return Formula.evaluateConstant(context, headerDividerColor); }
	public String getHeaderFontName() { return headerFontName; }
	public String getHistory() { return history; }
	public String getTitle() { return Formula.evaluateConstant(context, title); }
	public String getHeaderTextColor() { return Formula.evaluateConstant(context, headerTextColor); }

	/**
	 * Returns body display info, body font, header font and history, in that fixed order.
	 */
	public String[] toArray() 
	{
		return new String[]{ bodyDisplayInfo, bodyFontName, headerFontName, history }; 
	}

	/**
	 * Skips rows with fewer than two entries or a null code, ignores unknown codes, and keeps the
	 * last value of a repeated code. The rows {"HTC","#FF0000"} and {"HT","Sales"} change only the
	 * header text color and the title, and every other field keeps its reset value.
	 */
	protected void load(String[][] cache, ClientSession parent)
	{
		this.context = parent;
		reset();
		for (int i = 0; i < cache.length; i++) 
		{
			if (cache[i].length > 1 && cache[i][0] != null)
			{
				if ("HIS".equals(cache[i][0])) history = parent.getPropertyValue(cache[i][1], true);
				else if ("HT".equals(cache[i][0])) title = cache[i][1];
				else if ("HFF".equals(cache[i][0])) headerFontName = cache[i][1];
				else if ("HTC".equals(cache[i][0])) headerTextColor = cache[i][1];
				else if ("HBC".equals(cache[i][0])) headerBackColor = cache[i][1];
				else if ("HDC".equals(cache[i][0])) headerDividerColor = cache[i][1];
				else if ("BPC".equals(cache[i][0])) bodyPanelColor = cache[i][1];
				else if ("BSC".equals(cache[i][0])) bodySeparatorColor = cache[i][1];
				else if ("BTC".equals(cache[i][0])) bodyTextColor = cache[i][1];
				else if ("BFF".equals(cache[i][0])) bodyFontName = cache[i][1];
				else if ("BDI".equals(cache[i][0])) bodyDisplayInfo = parent.getPropertyValue(cache[i][1], true);
			}
		}
	}
}
