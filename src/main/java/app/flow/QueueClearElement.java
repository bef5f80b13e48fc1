/*
 * Clears one transaction queue when run, then always continues to the next connector. parseParams
 * must resolve a "q" entry to a queue index via the session; parsing fails if none was resolved.
 * Validation rejects a queue index of 0.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Provides access to the queue clear element of an app definition.
 *
 * @see AppElement
 */
public final class QueueClearElement extends AppElement {
    private Pair2 nextConnector;
    /**
     * Queue index resolved by session.findQueueIndex; 0 is both the default and the value
     * validation rejects.
     */
    private int queueId;

    public QueueClearElement(String id, String detail) { super(id, detail); }

    private String getNextLabel() {
        if (nextConnector == null) { return ""; }
        else { return nextConnector.label; }
    }

    @Override
    public boolean execute(ClientSession session, UserAction sourceApp) {
        // False only if deleteTransFile throws; the exception is discarded.
        boolean result = false;

        try {
            session.deleteTransFile(queueId);
            result = true;
        } catch (Exception ignored) {
        }

        // Set after the try block, so a failed clear still moves on to the next connector, just
        // like a successful one.
        session.appState.status = getNextLabel();
        return result;
    }

    @Override
    public String getName() { return "QueueClear"; }

    @Override
    public String getParamSummary() { return String.format("Queue Id [%d];", queueId); }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> list) {
        boolean qidListed = false;
        try {
            for (int i = 0; i < list.size(); ++i) {
                // Entries split on ':' with quoting respected, and keys are matched
                // case-sensitively, unlike GetFileElement. Entries with fewer than two tokens are
                // skipped.
                ArrayList<String> tokens = UserAction.splitQuoted(list.get(i), ':');
                if (tokens.size() < 2) { continue; }

                if (tokens.get(0).equals("q")) {
                    // If resolving throws, an InvalidQueue error is shown and qidListed stays
                    // false, unless a later "q" entry succeeds.
                    try { queueId = session.findQueueIndex(tokens.get(1), false); qidListed = true; }
                    catch (Exception ignored) { session.showError(LanguageManager.getString(0, "InvalidQueue")); }
                } else if (tokens.get(0).equals("next")) { nextConnector = AppElement.parseConnector(tokens.get(1), "NextConnector"); }
            }

            // Reached after a failed resolution as well, so the user then sees both InvalidQueue
            // and TargetQueueNotSpecified.
            if (!qidListed) {
                session.showError(LanguageManager.getString(0, "TargetQueueNotSpecified"));
                return false;
            }
        } catch (Exception ex) {
            session.showError(ex.getMessage());
            session.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "Loading"), new String[]{getName(), getId()}));
            return false;
        }

        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> list) { return true; }

    @Override
    public String getValidationMessages(UserAction appDef, String recordSeparator, String paraSep, int level) {
        StringBuilder result = new StringBuilder();

        // Flags both a missing "q" entry and a queue resolved to index 0, since the field cannot
        // tell them apart.
        if (queueId == 0) {
            UserAction.appendValidationError(result, recordSeparator, paraSep, getName(), getDetail(), LanguageManager.getMainString("ValidErr_TargetQueueInvalid"));
        }

        UserAction.validateItemRef(appDef, result, recordSeparator, paraSep, getName(), getDetail(), getNextLabel(), LanguageManager.getMainString("NextItem_Next"), level);
        return result.toString();
    }
}
