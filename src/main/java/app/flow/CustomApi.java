/*
 * Flow item named "CustomAPI" whose only behaviour is to return a localized message as its body.
 */
package app.flow;

import app.language.LanguageManager;

/**
 * CustomApi element. Unsupported.
 */
public final class CustomApi extends ConnectedItem
{
	public CustomApi(String id, String detail)
	{
		super(id, detail);
	}

	@Override
	public String getName()
	{
		return "CustomAPI";
	}

	@Override
	public String getBody()
	{
		return LanguageManager.getString(0, "Unsupported_CustomAPI");
	}
}
