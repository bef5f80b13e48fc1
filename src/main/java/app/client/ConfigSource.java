/*
 * Abstract tabular source: a subclass is moved to a row with moveToFirst or moveToPosition, then
 * read by column index through find methods whose boxed return types allow null.
 */
package app.client;

public abstract class ConfigSource {


    public abstract void moveToFirst();

    public abstract void close();

    public abstract Boolean findBoolean(int index);

    public abstract int getColumnCount();

    public abstract Double findDouble(int index);

    public abstract Integer findInteger(int index);

    public abstract int getRowCount();

    public abstract String findString(int index);

    public abstract boolean isEnabled();

    public abstract boolean moveToPosition(int position);

}
