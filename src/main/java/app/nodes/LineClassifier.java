package app.nodes;

import java.util.Locale;

/**
 * One stored attribute value, classified once: whether it holds a bracket tag to resolve on read,
 * and whether such a tag asks for a script evaluation ([eval:...] or [js:...]).
 */
public class LineClassifier {

	public final String text;
	public final boolean hasBracket;
	public final boolean mentionsEval;

	public LineClassifier(String text) {
		this.text = text;
		this.hasBracket = text != null && text.indexOf('[') >= 0;
		String lower = hasBracket ? text.toLowerCase(Locale.US) : "";
		this.mentionsEval = lower.contains("[eval:") || lower.contains("[js:");
	}
}
