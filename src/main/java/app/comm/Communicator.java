/*
 * Sends one request over a shared Connection2 and turns the reply into a String by reflectively
 * building a TextSource subclass around the connection's input stream. dispatch picks the
 * constructor. A single InputStream constructor leads to sendAndParse; otherwise an (InputStream,
 * RequestParameters, AppRecordWriter) constructor leads to sendWithParams, which first stamps the
 * command info onto the shared parameters. Both paths open the connection, write, build the
 * source, read, close the source and decode with the stored codec, in that order. The connection
 * is closed after each call only after setCloseAfterUse(true); otherwise it stays open until
 * close().
 */
package app.comm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import app.net.Connection2;

import app.stream.TextSource;

import text.codec.BytesProvider;
import text.codec.EncodedString;
import text.codec.StringCodec;
import text.codec.Utf16Codec;

import transfer.RequestParameters;

@SuppressWarnings("rawtypes")
/**
 * Sends requests and gathers the output.
 * 
 * 
 */
public class Communicator {
	/**
	 * Shared by every send and exchange call, so they all open, write and read through this one
	 * connection.
	 */
	private final Connection2 connection;
	private RequestParameters parameters;
	private AppRecordWriter context;
	/**
	 * Codec used to decode every TextSource reply; exchange uses its own codec argument instead.
	 */
	private StringCodec options;
	/**
	 * False by default, so the connection stays open between calls until close() is called.
	 */
	private boolean closeAfterUse;

	public Communicator(Connection2 connection, RequestParameters params, AppRecordWriter parser, StringCodec options) {
		this.connection = connection;
		this.parameters = params;
		this.context = parser;
		this.options = options;
	}

	private <T extends TextSource> String sendAndParse(Constructor<T> response, BytesProvider request) throws IOException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		// Decode runs after the source is closed, working on whatever read() gathered.
		try {
			connection.open();
			connection.write(request.toBytes());
			// An exception thrown inside the reply class's constructor arrives wrapped in
			// InvocationTargetException.
			T s = response.newInstance(connection.getInputStream());
			s.read();
			s.close();
			return s.decode(options);
		} finally {
			if (closeAfterUse)
				connection.close();
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends TextSource, A> Constructor<T> findConstructor(Class<T> source, Class<A> connection) {
		Constructor<T> ctor = null;
		try {
			// Matches exact parameter types only. A constructor not accessible from this package
			// is still found, but newInstance may then throw IllegalAccessException.
			ctor = source.getDeclaredConstructor(connection);
		} catch (NoSuchMethodException e) {
			// A missing constructor is reported as null so dispatch can try the next signature.
			ctor = null;
		}
		return ctor;
	}

	@SuppressWarnings("unchecked")
	private <T extends TextSource, A extends InputStream, B extends RequestParameters, C extends AppRecordWriter> Constructor<T> findFullConstructor(
			Class<T> response, Class<A> connection, Class<B> params, Class<C> parser) {
		Constructor<T> ctor = null;

		try {
			ctor = response.getDeclaredConstructor(connection, params, parser);
		} catch (NoSuchMethodException e) {
			ctor = null;
		}
		return ctor;
	}

	protected <T extends TextSource> String sendWithParams(Constructor<T> response, BytesProvider request, String commandInfo)
			throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
		try {
			connection.open();
			connection.write(request.toBytes());

			// Set before the source is built so the source sees this call's label; the same
			// parameters object is reused and overwritten on every call.
			parameters.setLabel(commandInfo);

			T s = response.newInstance(connection.getInputStream(), parameters, context);
			s.read();
			s.close();
			return s.decode(options);
		} finally {
			if (closeAfterUse)
				connection.close();
		}
	}

	/**
	 * @param source
	 *            The expected response use of the transport with InputStream, RequestParameters & AppRecordWriter constructors
	 * @return Raw resource returned from the server
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public <T extends TextSource> String send(Class<T> source) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
		// Sends an empty UTF-16 payload with empty command info.
		return dispatch(source, new EncodedString("", new Utf16Codec()), "");
	}

	public <T extends TextSource> String dispatch(Class<T> source, BytesProvider request, String commandInfo) throws IOException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		// The single-argument form wins when a class declares both; a class declaring neither
		// makes dispatch return null without touching the connection.
		Constructor<T> basic = findConstructor(source, InputStream.class);
		if (basic != null)
			return sendAndParse(basic, request);

		Constructor<T> more = findFullConstructor(source, InputStream.class, RequestParameters.class, AppRecordWriter.class);
		if (more != null)
			return sendWithParams(more, request, commandInfo);

		return null;
	}

	/**
	 * @param source
	 *            The expected response use of the transport with single valued constructors
	 * @return Raw resource returned from the server
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public <T extends TextSource> String sendNamed(Class<T> source, String request) throws IOException, IllegalAccessException, InstantiationException,
			InvocationTargetException {
		return dispatch(source, new EncodedString(request, new Utf16Codec()), "");
	}

	/**
	 * @param source
	 *            The expected response use of the transport with single valued constructors
	 * @return Raw resource returned from the server
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public <T extends TextSource> String sendNamedWithArg(Class<T> source, String request, String commandInfo) throws IOException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		return dispatch(source, new EncodedString(request, new Utf16Codec()), commandInfo);
	}

	public void close() {
		connection.close();
	}

	public void exchange(ConnectionCallback c, StringCodec options) throws IOException {
		try {
			connection.open();
			// The callback gets the open connection and the codec passed here, not the stored one;
			// closing afterwards follows the same flag as the send paths.
			c.handle(connection, options);
		} finally {
			if (closeAfterUse)
				connection.close();
		}
	}

	public void setCloseAfterUse(boolean close) {
		closeAfterUse = close;
	}
}
