package app.writer;

import java.util.ArrayList;

import app.cache.SessionTracer;
import app.config.AppConfigDataSource;
import app.config.ConfigItemParser;
import session.ClientSession;

/**
 * Stores the global config elements a GetGlobalConfigElements download holds ("config,..." lines)
 * under *GlobalElements, then records their version so they are not fetched again.
 */
public class ConfigWriter {
    private static final String GLOBAL_ELEMENTS = "*GlobalElements";
    private final ClientSession context;

    public ConfigWriter(ClientSession context) {
        this.context = context;
    }

    public void write(String data, double version) {
        ArrayList<String> lines = new ArrayList<String>();
        for (String line : data.split("\r?\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        try {
            new ConfigItemParser().parseAll(lines, "", "", GLOBAL_ELEMENTS, String.valueOf(version));
            new AppConfigDataSource().saveGlobalElementsVersion(String.valueOf(version));
        } catch (Exception e) {
            context.logger.trace(SessionTracer.TraceCategory.Operations, "Global config elements not stored: " + e);
        }
    }
}
