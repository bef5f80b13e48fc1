package app.reply;

import java.io.InputStream;

import app.stream.StreamTextSource;

/**
 * Reads one framed reply ("~S" ... "~E") from the connection, e.g. the Ready/Complete status of a
 * file transfer.
 */
public class ReplyStatusHolder extends StreamTextSource {
    public ReplyStatusHolder(InputStream stream) {
        super(stream);
    }
}
