/*
 * Flow item named "ImportFromCSV" that does nothing but return a localized unsupported-element
 * message as its body.
 */
package app.flow;

import app.language.LanguageManager;

public class ImportFromCsv extends ConnectedItem
{
    public ImportFromCsv(String id, String detail)
    {
        super(id, detail);
    }

    @Override
    public String getName()
    {
        return "ImportFromCSV";
    }

    @Override
    public String getBody()
    {
        return LanguageManager.getString(0, "Unsupported_ImportFromCSV");
    }
}
