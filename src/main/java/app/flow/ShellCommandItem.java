/*
 * Flow item named ShellCommand whose body is the localized Unsupported_ShellCmd text; everything
 * else is inherited from ConnectedItem.
 */
package app.flow;

import app.language.LanguageManager;

public class ShellCommandItem extends ConnectedItem {
    public ShellCommandItem(String id, String detail) {
        super(id, detail);
    }

    @Override
    public String getName() {
        return "ShellCommand";
    }

    @Override
    public String getBody() {
        return LanguageManager.getString(0, "Unsupported_ShellCmd");
    }
}
