/*
 * An exception that bundles several throwables, uses the first one as its standard cause and
 * prints every one of them after its own stack trace.
 */
package app.tasks;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public class CompositeException extends Exception {
    private List<Throwable> causes;

    public CompositeException(String message, List<? extends Throwable> causes) {
        super(message, causes != null && causes.size() > 0 ? causes.get(0) : null);
        // The list is held as a read-only view. The first element also goes to the superclass as
        // cause, so getCause still reports it to code that ignores the list.
        this.causes = Collections.unmodifiableList(causes);
    }

    @Override
    public void printStackTrace(PrintStream e) {
        super.printStackTrace(e);

        // Starting at -1 and pre-incrementing numbers the inner throwables from 0. Three causes
        // print as #0, #1 and #2, each framed by newlines.
        int count = -1;
        for (Throwable cause : causes) {
            e.append("\n");
            e.append("  Inner throwable #").append(Integer.toString(++count)).append(": ");
            cause.printStackTrace(e);
            e.append("\n");
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        // Same layout as the PrintStream overload, written to a PrintWriter.
        super.printStackTrace(s);

        int count = -1;
        for (Throwable cause : causes) {
            s.append("\n");
            s.append("  Inner throwable #").append(Integer.toString(++count)).append(": ");
            cause.printStackTrace(s);
            s.append("\n");
        }
    }
}
