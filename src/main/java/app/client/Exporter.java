/*
 * Declares a settable data folder path and access to a FileOpener handler.
 */
package app.client;

import app.core2.FileOpener;

public interface Exporter {

    void setDataFolder(String path);

    String getDataFolder();

    FileOpener getHandler();
}
