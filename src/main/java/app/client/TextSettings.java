package app.client;

import session.ClientSession;

/**
 * Apart from logError and scale, members only return values. getFormat is the one member returning
 * a ClientSession.
 */
public interface TextSettings {

    String getTitle();

    String getKey();

    String getInstanceId();

    String getPrefix();

    boolean isEmpty();

    boolean isQuoted();

    String getSuffix();

    ClientSession getFormat();

    boolean isTrimmed();

    boolean startsWith(char val);

    String getName();

    boolean isEscaped();

    String getValue();

    boolean isVisible();

    String getText();

    String wrap(String val);

    boolean isActive();

    void logError(int code, String message, Throwable throwable);

    boolean isValid();

    double scale(double value, double fromScale);

    boolean isUpper();


    String getLabel();

}
