package gcm.internal;

import android.annotation.TargetApi;
import android.os.Trace;

import platform.VersionChecks;

import flags.Flag;
import flags.FlagFactory;

import java.io.Closeable;

public final class TraceSection implements Closeable {

	private static final Flag<Boolean> TRACING_ENABLED =
			FlagFactory.getInstance().createFlag("nts.enable_tracing", true);

	/** Whether this instance began a trace section that close() has to end. */
	private final boolean tracing;

	@TargetApi(18)
	public TraceSection(String section) {
		// Decided once here, so close() ends exactly the section begun here even if the flag
		// changes later.
		tracing = VersionChecks.isAtLeastApi18() && TRACING_ENABLED.get();
		if (tracing) {
			// Limit length of trace section label to 127 characters.
			if (section.length() > 127) {
				// Trace.beginSection rejects labels longer than 127 characters.
				section = section.substring(0, 127);
			}
			Trace.beginSection(section);
		}
	}

	@Override
	@TargetApi(18)
	public void close() {
		if (tracing) {
			// This must run on the same thread that began the section.
			Trace.endSection();
		}
	}
}
