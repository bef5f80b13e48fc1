package app.values;

/**
 * Turns the body of a JSON string literal, as WebView.evaluateJavascript hands it back with the
 * quotes stripped, into the plain text it stands for.
 */
public final class ValueParser {

	private ValueParser() {
	}

	public static String parse(String value) {
		if (value == null || value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '\\' || i + 1 >= value.length()) {
				sb.append(c);
				continue;
			}
			char e = value.charAt(++i);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (i + 4 < value.length()) {
						try {
							sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
							i += 4;
							break;
						} catch (NumberFormatException ignored) {
							// not an escape: keep it as written
						}
					}
					sb.append('\\').append(e);
					break;
				default: sb.append(e); break;
			}
		}
		return sb.toString();
	}
}
