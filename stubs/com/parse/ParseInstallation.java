// Stand-in for the Parse Android SDK (com.parse.ParseInstallation): this device's installation. Its
// installation id is made once and kept in the app's files ("installationId"), as the SDK does;
// the object id is the one a Parse server assigns on save, and with no server there is none (null).
package com.parse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ParseInstallation {
    private static ParseInstallation current;

    private final String installationId;

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation(loadOrCreateId(new File(Parse.getApplicationContext().getFilesDir(), "installationId")));
        }
        return current;
    }

    private static String loadOrCreateId(File file) {
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int read = in.read(data);
                String id = new String(data, 0, Math.max(read, 0), StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            } catch (IOException ignored) {
                // an unreadable file gets a new id below
            }
        }
        String id = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the id still serves this run
        }
        return id;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getObjectId() {
        return null;
    }
}
