package app.client;

/**
 * Lookups are keyed by int. The boxed Boolean, Double, Integer and String results let an
 * implementation return null.
 */
public abstract class ConfigSource {


    public abstract void load();

    public abstract void close();

    public abstract Boolean findBoolean(int Key);

    public abstract int size();

    public abstract Double findDouble(int hashCode);

    public abstract Integer findInteger(int Key);

    public abstract int count();

    public abstract String findString(int code);

    public abstract boolean isEnabled();

    public abstract boolean hasKey(int key);

}
