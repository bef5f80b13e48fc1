/*
 * Pairs six datasource type ids with their provider classes. A provider's fully qualified class
 * name can be mapped back to its type, and the type renders as its short id.
 */
package app.datasource;

public enum DataSourceType {

    DEBUG("debug", DebugDataSource.class),
    JSON("json", JsonDataSource.class),
    RWS("rws", StudioDataSourceProvider.class),
    SQL("sql", SqlDataSourceProvider.class),
    TWITTER("twitter", TwitterDataSourceProvider.class),
    XML("xml", XmlDataSourceProvider.class);

    /**
     * Typed as Class<?> for the getter, but the constructor only accepts BaseDataSourceProvider
     * subclasses.
     */
    private final Class<?> typeClass;
    private final String label;

    DataSourceType(String stringId, Class<? extends BaseDataSourceProvider> typeClass) {
        this.label = stringId;
        this.typeClass = typeClass;
    }

    /**
     * Compares against Class.getName(), so the argument must be the fully qualified name, such as
     * "app.datasource.JsonDataSource". Any other string yields null.
     */
    public static DataSourceType fromClassName(String className) {
        DataSourceType type;
        for (DataSourceType value : DataSourceType.values()) {
            if(value.getTypeClass().getName().equals(className)) {
                type = value;
                return type;
            }
        }

        return null;
    }

    Class<?> getTypeClass() {
        return this.typeClass;
    }

    @Override public String toString(){
        return label;
    }
}
