package app.flow;

import app.language.LanguageManager;

/**
 * Element whose body is only a localized unsupported notice; no behaviour is defined here.
 */
public class ImportFromCsv extends ConnectedItem
{
    public ImportFromCsv(String label, String id)
    {
        super(label, id);
    }

    @Override
    public String getName()
    {
        return "ImportFromCSV";
    }

    @Override
    public String getBody()
    {
        return LanguageManager.getString2(0, "Unsupported_ImportFromCSV");
    }
}
