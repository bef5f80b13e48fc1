/*
 * A serializable holder that pairs a server's name and URL, both fixed at construction, with a
 * label and an integer status that can be set later.
 */
package session;

import java.io.Serializable;

/**
 * Simple struct for mapping together properties for an available server.
 */
public class ServerConnection implements Serializable {

    private String name;
    private String label;
    private String url;
    /**
     * Stays 0 until setStatus is called; label likewise stays null until setLabel.
     */
    private int status;

    public ServerConnection(String name, String url) {
        super();
        this.name = name;
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
