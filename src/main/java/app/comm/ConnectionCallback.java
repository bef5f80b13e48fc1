/*
 * Callback that receives an already opened connection and a codec from Communicator.exchange.
 */
package app.comm;

import java.io.IOException;

import app.net.Connection2;

import text.codec.StringCodec;

public interface ConnectionCallback {
	void handle(Connection2 connection, StringCodec codec) throws IOException;
}
