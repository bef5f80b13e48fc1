/*
 * Parses formula text into a tree of parts, evaluates it against a client session and turns error
 * codes into localized text. parseInternal reads the text once, character by character. It builds
 * literals, items, system variables and function or parenthesized groups under the root of a new
 * Formula. parse, parseReporting, parseWithCount and evaluateConstant wrap it and clear or use its
 * result. After a successful parse, a constant formula is replaced by one literal, or a root
 * holding one part by that part. The evaluate methods then run the root for a session, and getType
 * and the getters report what the last evaluation left.
 */
package formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import session.ClientSession;
import flow.UserAction;
import app.language.LanguageManager;
import util.HandleHolder;
import util.IntBox;
import util.IntCounter;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

/**
 * A parsed formula: a tree of {@link FormulaEvaluator} parts built by
 * {@link #parseInternal} and evaluated into {@link #result}.<br>
 * Part kinds (precedence): 1 string, 2 number, 3 date, 4 item, 6 system variable,
 * 7 function or group.
 */
public class Formula {
	/**
	 * Receives the value written by evaluate(session); getDate, getNumber and getString read its
	 * session field.
	 */
	public SessionHolder result = new SessionHolder();

	/**
	 * Starts as an empty group that parseInternal fills; after a successful parse it may be
	 * replaced by a single literal or by the group's only part.
	 */
	public FormulaEvaluator root = new Formula2();

	/**
	 * Returns the last evaluated result as a date.
	 * 
	 * @return The current result value as a Date object.
	 */
	public Date getDate() {
		// evaluateWithResult and evaluateWithFlag write to the caller's holder, so only
		// evaluate(session) changes what this getter and the two below return.
		return (result.session.date);
	}

	/**
	 * Returns the last evaluated result as a number.
	 * 
	 * @return The current result value as a double.
	 */
	public double getNumber() {
		return (result.session.number);
	}

	/**
	 * Returns the last evaluated result as a String.
	 * 
	 * @return The current result value as a String object.
	 */
	public String getString() {
		return (result.session.text);
	}

	/**
	 * Returns the result type of this formula.
	 * 
	 * @return The type.
	 */
	public int getType() {
		// A formula folded to a literal reports 1 for string, 2 for number or 3 for date here.
		// Failed evaluation sets resultType to 0, so this then returns 0.
		return (root.resultType);
	}

	/**
	 * Scans phrase for whole-word occurrences of name outside string literals and returns how many
	 * were replaced. With logicals null the comparison ignores case, and the name must start with
	 * '@' (matching words begun by '@') or a letter (matching plain words); any other start
	 * returns 0. A null replacement makes the scan return 1 at the first match. With a logicals
	 * list, distinct words ended by a separator or the phrase end are collected instead. A word
	 * directly followed by '(' is reset without comparison, so function names never match.
	 */
	private static int replaceNameOccurrences(String phrase, String name, String replacement,
			ArrayList<String> logicals) {
		String sub, hunt;
		int count = 0, length;
		// widx is the length of the current word, starting at spaceIdx; state is 0 between words,
		// 1 inside a string, 2 for a number, 4 for a name and 6 for a word begun by '@'.
		int widx = 0, idx = 0;
		// start of the current word, the kind of the current word and the kind looked for
		int spaceIdx = -1, state = 0, wantedState = 4;
		boolean requiredSplit = false, inString = false;
		char ch;

		if (StringUtils.isEmpty(phrase)) {
			return (0);
		}
		length = phrase.length();
		if (logicals == null) {
			hunt = name.toUpperCase(Locale.US);
			// With a leading '@', only words begun by '@' are compared, because wantedState
			// becomes 6.
			if (hunt.charAt(0) == '@') {
				wantedState = 6;
			} else if (Character.isLetter(hunt.charAt(0)) == true) {
				// For a dotted name such as ITEM.PROP a dot must not end the word, so the whole
				// dotted word is compared; for a plain name the part before a dot is compared on
				// its own.
				if (hunt.indexOf(".") >= 0) {
					requiredSplit = true;
				}
			} else {
				return (0);
			}
		} else {
			// In collecting mode hunt is the name as given, and it is only compared where a word
			// ends at a quote, a dot or '@'; wantedState stays 4.
			hunt = name;
		}
		for (; idx < length; idx++) {
			ch = phrase.charAt(idx);
			// A quote either closes the open string and resets to no word, or ends the current
			// word, compares it, and opens a string word at the quote.
			if (ch == '\"') {
				if (inString == true) {
					spaceIdx = -1;
					inString = false;
					widx = 0;
					state = 0;
				} else {
					if (state == wantedState) {
						sub = StringUtils.substringLength(phrase, spaceIdx, widx);
						if (sub.toUpperCase(Locale.US).compareTo(hunt) == 0) {
							if (replacement == null) {
								return (1);
							}
							// After the splice idx points at the quote's new position, so the
							// string word below starts at the right index.
							sub = phrase.substring(0, spaceIdx) + replacement
									+ phrase.substring(spaceIdx + widx);
							++count;
							phrase = sub;
							length = phrase.length();
							idx = spaceIdx + replacement.length();
						}
					}
					inString = true;
					state = 1;
					spaceIdx = idx;
					widx = 1;
				}
			} else if (inString == true) {
				++widx;
				// a backslash takes the next character with it
				if (ch == '\\' && idx + 1 != (length - 1)) {
					++widx;
					++idx;
				}
			} else if (ch == '(') {
				spaceIdx = -1;
				widx = 0;
				state = 0;
			} else if (ch == '.') {
				if (state == wantedState) {
					if (requiredSplit == false) {
						sub = StringUtils.substringLength(phrase, spaceIdx, widx);
						if (sub.toUpperCase(Locale.US).compareTo(hunt) == 0) {
							if (replacement == null) {
								return (1);
							}
							sub = phrase.substring(0, spaceIdx) + replacement
									+ phrase.substring(spaceIdx + widx);
							length = sub.length();
							++count;
							idx = spaceIdx + replacement.length();
							// After a splice widx becomes the replacement length, so the dot and
							// the text after it still extend the same word.
							widx = replacement.length();
							phrase = sub;
						}
					}
					++widx;
				} else if (state == 2) {
					++widx;
				} else if (state == 0) {
					state = 2;
					spaceIdx = idx;
					widx = 1;
				} else {
					spaceIdx = -1;
					widx = 0;
					state = 0;
				}
			} else if (ch == '@') {
				if (state == wantedState) {
					sub = StringUtils.substringLength(phrase, spaceIdx, widx);
					if (sub.toUpperCase(Locale.US).compareTo(hunt) == 0) {
						if (replacement == null) {
							return (1);
						}
						sub = phrase.substring(0, spaceIdx) + replacement
								+ phrase.substring(spaceIdx + widx);
						length = sub.length();
						++count;
						idx = spaceIdx + replacement.length();
						phrase = sub;
					}
				}
				spaceIdx = idx;
				widx = 1;
				state = 6;
			} else if (Character.isDigit(ch) == true) {
				if (widx == 0) {
					state = 2;
					widx = 1;
					spaceIdx = idx;
				} else {
					++widx;
				}
			} else if (ch == '_' || Character.isLetter(ch) == true) {
				if (widx == 0) {
					widx = 1;
					spaceIdx = idx;
					state = 4;
				} else {
					++widx;
				}
			} else {
				// Any other character, such as a space, operator, comma or ')', ends the word.
				if (state == wantedState) {
					if (logicals == null) {
						sub = StringUtils.substringLength(phrase, spaceIdx, widx);
						if (sub.toUpperCase(Locale.US).compareTo(hunt) == 0) {
							if (replacement == null) {
								return (1);
							}
							sub = phrase.substring(0, spaceIdx) + replacement
									+ phrase.substring(spaceIdx + widx);
							length = sub.length();
							++count;
							idx = spaceIdx + replacement.length();
							phrase = sub;
						}
					} else if (matchLogicalOperator(phrase, spaceIdx, new IntBox()) == 0) {
						sub = StringUtils.substringLength(phrase, spaceIdx, widx);
						if (logicals.contains(sub) == false) {
							logicals.add(sub);
						}
					}
				}
				spaceIdx = -1;
				widx = 0;
				state = 0;
			}
		}
		// A word running to the end of the phrase is handled like one ended by a separator.
		if (state == wantedState) {
			if (logicals == null) {
				sub = StringUtils.substringLength(phrase, spaceIdx, widx);
				if (sub.toUpperCase(Locale.US).compareTo(hunt) == 0) {
					if (replacement == null) {
						return (1);
					}
					sub = phrase.substring(0, spaceIdx) + replacement
							+ phrase.substring(spaceIdx + widx);
					++count;
					phrase = sub;
				}
			} else if (matchLogicalOperator(phrase, spaceIdx, new IntBox()) == 0) {
				sub = StringUtils.substringLength(phrase, spaceIdx, widx);
				if (logicals.contains(sub) == false) {
					logicals.add(sub);
				}
			}
		}
		// Example: phrase "A + a.X", name "a", replacement "B": the space ends "A" (match, count
		// 1), the dot ends "a" (match, count 2), and the final word "B.X" does not match, so 2 is
		// returned.
		return (count);
	}

	/**
	 * Checks for the words "and" (returns 12) and "or" (returns 13) at the given
	 * position; the word length goes to <code>number</code>.
	 */
	private static int matchLogicalOperator(String value, int idx, IntBox number) {
		// Case is ignored, and the word must not run on into a letter or underscore: "OR x" gives
		// 13 with length 2, "order" gives 0, and "and2" gives 12 because a digit may follow. idx
		// must lie inside value.
		String sub;

		number.count = 0;
		if (value.charAt(idx) == 'A' || value.charAt(idx) == 'a') {
			// Fewer than three characters left cannot spell "and".
			if (value.length() < idx + 3) {
				return (0);
			}
			sub = StringUtils.substringLength(value, idx, 3).toLowerCase(Locale.US);
			if (sub.charAt(1) != 'n') {
				return (0);
			}
			if (sub.charAt(2) != 'd') {
				return (0);
			}
			if (value.length() > (idx + 3)) {
				if (value.charAt(idx + 3) == '_') {
					return (0);
				} else if (Character.isLetter(value.charAt(idx + 3)) == true) {
					return (0);
				}
			}
			number.count = 3;
			return (12);
		} else if (value.charAt(idx) != 'O' && value.charAt(idx) != 'o') {
			return (0);
		}
		if (value.length() < idx + 2) {
			return (0);
		}
		sub = StringUtils.substringLength(value, idx, 2).toLowerCase(Locale.US);
		if (sub.charAt(1) != 'r') {
			return (0);
		}
		if (value.length() > (idx + 2)) {
			if (value.charAt(idx + 2) == '_') {
				return (0);
			} else if (Character.isLetter(value.charAt(idx + 2)) == true) {
				return (0);
			}
		}
		number.count = 2;
		return (13);
	}

	/**
	 * Checks if a name exists as an item in the formula.
	 * 
	 * @param formula A <code>String</code> value specifying the formula.
	 * @param field   A <code>String</code> value specifying the name.
	 * @return Returns <code>true</code> if the name is in the formula; otherwise
	 *         returns <code>false</code>.
	 */
	public static boolean containsName(String formula, String field) {
		if (StringUtils.isEmpty(formula) == true) {
			return (false);
		}
		if (StringUtils.isEmpty(field) == true) {
			return (false);
		}
		// Leading and trailing spaces are dropped; the trimmed name must begin with a letter or
		// '@', or the scan reports no match.
		field = field.trim();
		if (field.length() == 0) {
			return (false);
		}
		// A null replacement makes the scan return 1 at the first case-insensitive match.
		if (replaceNameOccurrences(formula, field, (String) null, null) == 0) {
			return (false);
		}
		return (true);
	}

	private static boolean isSpecialCharacter(char ch) {
		// These characters may start or continue item names in parseInternal; any other character
		// that is not a letter, digit, space or one handled there gives code 3.
		if (ch == '_' || ch == '$' || ch == '[' || ch == ']' || ch == ':' || ch == '#'
				|| ch == '!' || ch == '^' || ch == '?' || ch == '~' || ch == '`' || ch == ';'
				|| ch == '&' || ch == '\'') {
			return (true);
		}
		return (false);
	}

	/**
	 * Parses the given expression like {@link #parse} and shows a message on the
	 * session when parsing fails.
	 */
	public static int parseReporting(ClientSession session, UserAction adef, String phrase,
			String context, RefHolder formulaHolder) {
		IntBox index, length;
		int code;
		String message;

		index = new IntBox();
		length = new IntBox();
		// index and length receive the start and extent of the offending text; for the codes
		// listed below that text is appended to the message.
		code = parseInternal(adef, phrase, context, formulaHolder, index, length);
		if (code != 0) {
			// A failed parse leaves no partial tree in the holder; without a session only the code
			// is returned.
			formulaHolder.ref = null;
			if (session != null) {
				// Example: when foo is not a known function, "foo(1)" gives code 8, and the
				// message is the unrecognized-function text followed by [foo].
				message = StringUtils.formatWithString("Formula parsing error: [{0}]",
						describeError(session, code));
				switch (code) {
				case 3:
				case 7:
				case 8:
				case 9:
				case 10:
				case 40:
				case 41:
				case 42:
				case 43:
					// these errors also show the offending text
					message += "[" + StringUtils.substringLength(phrase, index.count, length.count) + "]";
					break;
				default:
					break;
				}
				session.showMessage(message);
			}
		}
		return (code);
	}

	/**
	 * Parses the given expression and initializes the formula in the holder.
	 * 
	 * @param adef          The application definition used while parsing.
	 * @param phrase        The expression to be parsed.
	 * @param context       The context passed to the parts while parsing.
	 * @param formulaHolder Formula holder which will be initialized upon success.
	 * @return Returns 0 on success; otherwise the error code. Use
	 *         {@link #describeError} for its text.
	 */
	public static int parse(UserAction adef, String phrase, String context,
			RefHolder formulaHolder) {
		IntBox index, length;
		int code;

		index = new IntBox();
		length = new IntBox();
		code = parseInternal(adef, phrase, context, formulaHolder, index, length);
		if (code != 0) {
			// parseInternal clears the holder only for an empty phrase or an exception, so it is
			// cleared here for every other error.
			formulaHolder.ref = null;
		}
		return (code);
	}

	/**
	 * Evaluates a constant expression of string type.
	 * 
	 * @param session    A <code>ClientSession</code> reference that represents the
	 *                   client session.
	 * @param expression A <code>String</code> specifying the expression to be
	 *                   evaluated.
	 * @return Returns the result of the evaluation; otherwise returns
	 *         <code>expression</code>.
	 */
	public static String evaluateConstant(ClientSession session, String expression) {
		int code;
		RefHolder formulaHolder;
		SessionHolder sessionHolder;

		formulaHolder = new RefHolder();
		code = parseInternal((UserAction) null, expression, "", formulaHolder, new IntBox(),
				new IntBox());
		// Only a formula whose type is 1 (string) is evaluated; an expression that fails to parse,
		// has another type or fails to evaluate is returned unchanged.
		if (code == 0 && formulaHolder.ref.getType() == 1) {
			sessionHolder = new SessionHolder();
			// On failure evaluateWithResult has already shown the error on session before the
			// expression is returned.
			if (formulaHolder.ref.evaluateWithResult(session, sessionHolder) == 0) {
				return (sessionHolder.session.text);
			}
		}
		return (expression);
	}

	/**
	 * Parses the given expression into a tree of parts.
	 * 
	 * @return Returns 0 on success (with <code>startIndex</code> set to -1);
	 *         otherwise the error code, with <code>startIndex</code> and
	 *         <code>stopIndex</code> set to the start and length of the text that
	 *         caused it.
	 */
	public static int parseInternal(UserAction adef, String phrase, String context,
			RefHolder formulaHolder, IntBox startIndex, IntBox stopIndex) {
		// formula is the group being filled and curr the operand being read; count is that
		// operand's length from curr.endPosition, which holds where it starts. An operator waits
		// in operator, opIdx and opLength until the next operand is created, which keeps it in
		// flags, errorCode and startPosition. Each rule below either extends curr, closes it into
		// a group through addAndValidate, or returns an error code with its text range.
		try {
			if (StringUtils.isEmpty(phrase) == true) {
				formulaHolder.ref = null;
				startIndex.count = 0;
				stopIndex.count = 0;
				return (1);
			}
			int len = phrase.length();
			// The new Formula is stored at once so the root-identity checks below can find its
			// root group.
			Formula2 formula = (Formula2) (formulaHolder.ref = new Formula()).root;
			// buf holds the decoded text of the current string literal; a literal's text is taken
			// from buf, not from phrase, because escapes are already resolved there.
			StringBuilder buf = new StringBuilder(phrase.length());
			FormulaEvaluator curr = null;
			// length, code and position of the pending operator
			int opLength = 0, operator = 0, opIdx = -1;
			// length of the current token
			int count = 0;
			// position of the backslash of a numeric escape
			int escCnt = 0;
			// lastMarkIdx is the position of the last '(', ',' or operator, where
			// missing-parameter errors are placed.
			int idx = 0, lastMarkIdx = 0;
			// rawMode is set while reading the literal argument of the escape-character function,
			// where parentheses, commas and operators are plain text. inBracket marks an item name
			// inside [ ]. gotSpace records a space after the current operand.
			boolean inString = false, rawMode = false, inBracket = false, gotSpace = false;
			// mindZero is set once the current number has used its decimal point.
			boolean mindZero = false;
			int code;
			String exp;
			Formula2 group;
			while (idx < len) {
				char ch0 = phrase.charAt(idx);
				int next = idx + 1;
				char ch1;
				// ch1 is the character after ch0, or '\0' at the end of the phrase.
				if (next < len) {
					ch1 = phrase.charAt(next);
				} else {
					ch1 = '\0';
				}
				if (ch0 == '"') {
					// A string cannot close while a numeric escape is still short of its five
					// digits.
					if (inString == true) {
						if (escCnt > 0) {
							startIndex.count = escCnt;
							stopIndex.count = idx - escCnt;
							return (9);
						}
						inString = false;
					} else if (rawMode == true && inBracket == false) {
						if (curr == null) {
							curr = new FormulaPartItem();
							curr.precedence = 4;
							curr.endPosition = idx;
							curr.flags = operator;
							curr.errorCode = opIdx;
							curr.startPosition = opLength;
							opLength = 0;
							opIdx = -1;
							operator = 0;
						}
						if (ch1 == ')') {
							rawMode = false;
						}
					} else {
						// A quote after an operand, with or without spaces between them, means an
						// operator is missing: a"x" and a "x" both give 29.
						if (count != 0) {
							startIndex.count = idx;
							stopIndex.count = 0;
							return (29);
						}
						// The literal takes the pending operator and starts a fresh buf.
						curr = new LiteralFormulaPart();
						curr.precedence = 1;
						curr.flags = operator;
						curr.errorCode = opIdx;
						curr.startPosition = opLength;
						curr.endPosition = idx;
						curr.resultType = 1;
						buf = new StringBuilder();
						opLength = 0;
						opIdx = -1;
						operator = 0;
						inString = true;
					}
					// Quotes add to count, so a closed literal's length spans both of its quotes.
					++count;
					idx = next;
					continue;
				}
				if (inString == true) {
					// escCnt is 0 unless a numeric escape is being read, and then holds its
					// backslash position.
					if (escCnt <= 0) {
						if (ch0 != '\\') {
							buf.append(ch0);
							++count;
							idx = next;
							continue;
						}
						// A backslash as the last character leaves the string unclosed (22).
						if (idx == len - 1) {
							startIndex.count = curr.endPosition;
							stopIndex.count = len - startIndex.count;
							return (22);
						}
						char ch2 = phrase.charAt(next);
						if (ch2 == '"') {
							buf.append('\"');
							count += 2;
							idx += 2;
							continue;
						}
						if (ch2 == '\\') {
							buf.append('\\');
							count += 2;
							idx += 2;
							continue;
						}
						if (ch2 == 'r') {
							// "\r" directly followed by "\n" yields only the line feed
							if (phrase.charAt(idx + 2) == '\\') {
								if (phrase.charAt(idx + 3) != 'n') {
									buf.append('\r');
								}
							} else {
								buf.append('\r');
							}
							count += 2;
							idx += 2;
							continue;
						}
						if (ch2 == 'n') {
							buf.append('\n');
							count += 2;
							idx += 2;
							continue;
						}
						if (ch2 == 't') {
							buf.append('\t');
							count += 2;
							idx += 2;
							continue;
						}
						// Any other escaped character gives 9, covering the backslash and that
						// character.
						if (Character.isDigit(ch2) == false) {
							startIndex.count = idx;
							stopIndex.count = 2;
							return (9);
						}
						// start of a five digit character code
						count += 2;
						escCnt = idx;
						idx += 2;
						continue;
					}
					// A non-digit before the fifth digit ends the escape with 9, measured from the
					// backslash.
					if (Character.isDigit(ch0) == false) {
						startIndex.count = escCnt;
						stopIndex.count = idx - escCnt;
						return (9);
					}
					// escLength counts from the backslash and reaches 5 on the fifth digit: \00065
					// appends the character with code 65, while \70000 exceeds 0xffff and gives 9.
					int escLength = idx - escCnt;
					if (escLength == 5) {
						int numberValue = Integer.valueOf(StringUtils.substringLength(phrase, escCnt + 1, 5));
						if (numberValue > 0xffff) {
							startIndex.count = escCnt;
							stopIndex.count = escLength;
							return (9);
						}
						buf.append((char) numberValue);
						escCnt = 0;
					}
					++count;
					idx = next;
					continue;
				}
				// Inside raw text a parenthesis is part of the argument.
				if (ch0 == '(') {
					if (rawMode == true && inBracket == false) {
						++count;
						idx = next;
						continue;
					}
					Formula2 eaten;
					// With no operand before it, '(' opens a parenthesized group that takes the
					// pending operator; next = idx makes idx advance by one below.
					if (count == 0) {
						eaten = new Formula2();
						eaten.parenthesized = true;
						eaten.flags = operator;
						eaten.errorCode = opIdx;
						eaten.startPosition = opLength;
						eaten.parent = formula;
						eaten.endPosition = idx;
						next = idx;
						opLength = 0;
						opIdx = -1;
						operator = 0;
					} else {
						// Otherwise the operand before '(' must be an item whose text names the
						// function; 1( or "a"( gives 29.
						if (curr.precedence != 4) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
						// parseType builds the function group from the name. An unknown name gives
						// 8, or 29 when a space came between the name and '('.
						eaten = Formula2.parseType(StringUtils.substringLength(phrase, curr.endPosition, count));
						BuiltinFunction type = eaten.type;
						if (type == BuiltinFunction.undefined) {
							if (gotSpace == true) {
								startIndex.count = curr.endPosition + count;
								stopIndex.count = idx - startIndex.count;
								return (29);
							}
							startIndex.count = curr.endPosition;
							stopIndex.count = count;
							return (8);
						}
						if (type == BuiltinFunction.EscapeChar) {
							// the argument is taken literally up to the closing quote and parenthesis
							int indexOfQuote = phrase.indexOf("\")", idx);
							// The escape function needs a quote right after '(' and a later quote
							// followed by ')', or it gives 19. next stays idx + 1, so the opening
							// quote is skipped as well.
							if (ch1 != '"' || indexOfQuote == -1) {
								startIndex.count = curr.endPosition + count;
								stopIndex.count = idx - startIndex.count;
								return (19);
							}
							eaten.strict = true;
							rawMode = true;
						} else {
							// Other functions resume just after '('.
							next = idx;
						}
						// A known function name followed by a space before '(' gives 27.
						if (gotSpace == true) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = next - startIndex.count;
							return (27);
						}
						// The function group takes the place of the name item, with its pending
						// operator and start position.
						eaten.flags = curr.flags;
						eaten.errorCode = curr.errorCode;
						eaten.startPosition = curr.startPosition;
						eaten.parent = formula;
						eaten.endPosition = curr.endPosition;
					}
					formula = eaten;
					lastMarkIdx = idx;
					count = 0;
					idx = next + 1;
					curr = null;
					continue;
				}
				if (ch0 == ')') {
					if (rawMode == true && inBracket == false) {
						++count;
						idx = next;
						continue;
					}
					// A ')' with no open group is unmatched (28).
					if (formula == formulaHolder.ref.root) {
						startIndex.count = idx;
						stopIndex.count = 1;
						return (28);
					}
					if (curr == null) {
						// An empty call such as f() closes with no parts; the group becomes the
						// operand, with count spanning from its start through ')'.
						if (formula.parts.size() == 0) {
							count = idx - formula.endPosition + 1;
							curr = formula;
							formula = formula.parent;
							idx = next;
							gotSpace = false;
							continue;
						}
						// A ')' with nothing after the last comma, operator or '(' inside a group
						// that already has parts, as in f(a,), lacks a parameter (31).
						startIndex.count = lastMarkIdx;
						stopIndex.count = 1;
						return (31);
					}
					if (curr.precedence == 1) {
						exp = buf.toString();
					} else {
						// For the escape function the closing quote before ')' is left out of the
						// argument text.
						boolean functionOnly;
						if (formula.precedence == 7) {
							if (formula.type == BuiltinFunction.EscapeChar) {
								Character escCh;
								if (idx > 0) {
									escCh = phrase.charAt(idx - 1);
								} else {
									escCh = null;
								}
								functionOnly = escCh == '"';
							} else {
								functionOnly = false;
							}
						} else {
							functionOnly = false;
						}
						exp = StringUtils.substringLength(phrase, curr.endPosition,
								count - (functionOnly == false ? 0 : 1));
					}
					// The last operand is added to the group being closed; a validation error
					// covers that operand's text.
					code = formula.addAndValidate(adef, curr, exp, context);
					if (code != 0) {
						startIndex.count = curr.endPosition;
						stopIndex.count = code == 0 ? 0 : count;
						return (code);
					}
					// The closed group becomes the current operand of its parent, spanning from
					// its start through ')'.
					Formula2 closed = formula;
					formula = closed.parent;
					count = idx - closed.endPosition + 1;
					curr = closed;
					lastMarkIdx = idx;
					gotSpace = false;
					// Example: in max(a+b) the '+' opened an implicit group under max; ')' closes
					// it, and --count keeps ')' out of that group's text when it is added to max
					// on the re-read.
					if (closed.precedence == 7 && closed.type == BuiltinFunction.data
							&& closed.parenthesized == false) {
						// an implicit group is closed; the parenthesis is read again for its parent
						--count;
						continue;
					}
					idx = next;
					continue;
				}
				if (ch0 == ',') {
					if (rawMode == true && inBracket == false) {
						idx = next;
						++count;
						continue;
					}
					// A comma with no operand before it gives 21 in a group of type data, as in
					// (,a), and 31 in a function call, as in f(,a).
					if (curr == null) {
						if (formula.type == BuiltinFunction.data) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (21);
						}
						startIndex.count = lastMarkIdx + 1;
						stopIndex.count = idx - startIndex.count;
						return (31);
					}
					group = formula;
					// A comma ending an operand in a data group is only allowed when that group is
					// an implicit group directly inside a function. Without a parent, or under
					// another data group, it gives 21, as in a,b or (a,b); a parenthesized group
					// gives 28, as in f((a,b)).
					if (group.type == BuiltinFunction.data) {
						Formula2 parent = group.parent;
						if (parent == null) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (21);
						}
						if (parent.type == BuiltinFunction.data) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (21);
						}
						exp = curr.precedence == 1 ? buf.toString()
								: StringUtils.substringLength(phrase, curr.endPosition, count);
						code = group.addAndValidate(adef, curr, exp, context);
						if (code != 0) {
							// Code 2 in a data group is reported at the operator before the
							// operand, whose position and length the operand carries in errorCode
							// and startPosition.
							if (code == 2 && group.type == BuiltinFunction.data) {
								startIndex.count = curr.errorCode;
								stopIndex.count = curr.startPosition;
							} else {
								startIndex.count = curr.endPosition;
								stopIndex.count = count;
							}
							return (code);
						}
						if (group.parenthesized == true) {
							startIndex.count = group.endPosition;
							stopIndex.count = 1;
							return (28);
						}
						Formula2 outer = group.parent;
						if (outer.type == BuiltinFunction.data) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (21);
						}
						// the implicit group becomes the argument of the enclosing function
						count = idx - group.endPosition + 1;
						curr = group;
						group = outer;
					}
					// The operand, or the closed implicit group, is added as the next argument,
					// and the function group stays current for the following one.
					exp = curr.precedence == 1 ? buf.toString()
							: StringUtils.substringLength(phrase, curr.endPosition, count);
					code = group.addAndValidate(adef, curr, exp, context);
					if (code != 0) {
						if (code == 2 && group.type == BuiltinFunction.data) {
							startIndex.count = curr.errorCode;
							stopIndex.count = curr.startPosition;
						} else {
							startIndex.count = curr.endPosition;
							stopIndex.count = count;
						}
						return (code);
					}
					formula = group;
					count = 0;
					curr = null;
					gotSpace = false;
					lastMarkIdx = idx;
					idx = next;
					continue;
				}
				// A '-' where an operand is expected starts a negative number, so 2*-3 and -.5
				// parse, while -x gives 39.
				if (ch0 == '-' && count == 0) {
					// negative number
					curr = new LiteralFormulaPart();
					curr.precedence = 2;
					curr.endPosition = idx;
					curr.flags = operator;
					curr.errorCode = opIdx;
					curr.startPosition = opLength;
					// A lone '-' or '-.' at the end is an incomplete number (39).
					if (next == len) {
						startIndex.count = idx;
						stopIndex.count = 1;
						return (39);
					}
					char ch2 = phrase.charAt(next);
					if (ch2 == '.') {
						if (next == len - 1) {
							startIndex.count = curr.endPosition;
							stopIndex.count = 2;
							return (39);
						}
						idx = next + 1;
						ch2 = phrase.charAt(idx);
						count = 2;
					} else {
						idx = next;
						count = 1;
					}
					if (Character.isDigit(ch2) == false) {
						startIndex.count = curr.endPosition;
						stopIndex.count = count;
						return (39);
					}
					opLength = 0;
					operator = 0;
					// count is 2 only when '-.' already used the decimal point, so a later dot
					// gives 35.
					mindZero = count == 2;
					opIdx = -1;
					continue;
				}
				if (ch0 == '+' || ch0 == '-' || ch0 == '*' || ch0 == '/'
						|| ch0 == '%' || ch0 == '=' || ch0 == '<' || ch0 == '>') {
					if (rawMode == true && inBracket == false) {
						++count;
						idx = next;
						continue;
					}
					// A second operator before any operand, as in a+*b, gives 30.
					if (operator != 0) {
						startIndex.count = idx;
						stopIndex.count = 1;
						return (30);
					}
					// An operator with nothing before it, such as a leading '+', gives 31.
					if (curr == null) {
						startIndex.count = idx;
						stopIndex.count = 1;
						return (31);
					}
					// operands and operators of a function argument are gathered in an implicit group
					if (formula.type != BuiltinFunction.data) {
						group = new Formula2();
						group.endPosition = curr.endPosition;
						group.flags = 0;
						group.parent = formula;
					} else {
						group = formula;
					}
					formula = group;
					if (curr.precedence == 1) {
						exp = buf.toString();
					} else {
						// Inside an item's [ ] brackets the operator character becomes part of the
						// item's name.
						if (curr.precedence == 4 && ((FormulaPartItem) curr).hasNullValue) {
							++count;
							idx = next;
							gotSpace = false;
							continue;
						}
						exp = StringUtils.substringLength(phrase, curr.endPosition, count);
					}
					// The operand before the operator is added now; the operator itself waits for
					// the next operand.
					code = group.addAndValidate(adef, curr, exp, context);
					if (code != 0) {
						if (code == 2 && group.type == BuiltinFunction.data) {
							startIndex.count = curr.errorCode;
							stopIndex.count = curr.startPosition;
						} else {
							startIndex.count = curr.endPosition;
							stopIndex.count = count;
						}
						return (code);
					}
					char ch2;
					// ch2 is the character after the operator, used for the two-character forms.
					if (idx < len - 1) {
						ch2 = phrase.charAt(next);
					} else {
						ch2 = '\0';
					}
					// operator codes: 1 +, 2 -, 3 *, 4 /, 5 %, 6 =, 7 <>, 8 <, 9 >, 10 <=, 11 >=
					switch (ch0) {
					case '%':
						operator = 5;
						opLength = 1;
						break;
					case '-':
						operator = 2;
						opLength = 1;
						break;
					case '/':
						operator = 4;
						opLength = 1;
						break;
					case '*':
						operator = 3;
						opLength = 1;
						break;
					case '+':
						operator = 1;
						opLength = 1;
						break;
					case '<':
						// Example: a<=b reads '<' with ch2 '=', giving code 10 and length 2, so
						// scanning resumes at b.
						if (ch2 == '>') {
							operator = 7;
							opLength = 2;
						} else if (ch2 == '=') {
							operator = 10;
							opLength = 2;
						} else {
							operator = 8;
							opLength = 1;
						}
						break;
					case '=':
						operator = 6;
						opLength = 1;
						break;
					case '>':
						if (ch2 == '=') {
							operator = 11;
							opLength = 2;
						} else {
							operator = 9;
							opLength = 1;
						}
						break;
					default:
						opLength = 1;
						break;
					}
					// A two-character operator moves idx past both characters, and the operator
					// position becomes the mark for later missing-parameter errors.
					next = idx + opLength;
					opIdx = idx;
					curr = null;
					gotSpace = false;
					lastMarkIdx = opIdx;
					idx = next;
					count = 0;
					continue;
				}
				if (ch0 == '.') {
					// A leading dot starts a number such as .5 and must be followed by a digit, or
					// it gives 39.
					if (count == 0) {
						curr = new LiteralFormulaPart();
						curr.precedence = 2;
						curr.endPosition = idx;
						curr.flags = operator;
						curr.errorCode = opIdx;
						curr.startPosition = opLength;
						if (next == len) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (39);
						}
						if (Character.isDigit(phrase.charAt(next)) == false) {
							startIndex.count = curr.endPosition;
							stopIndex.count = 1;
							return (39);
						}
						idx = next;
						opLength = 0;
						opIdx = -1;
						operator = 0;
						mindZero = true;
						count = 1;
						continue;
					}
					// After a space a dot cannot continue the operand: the operand is validated
					// first so its own error wins; otherwise the result is 29.
					if (gotSpace == true) {
						exp = curr.precedence == 1 ? buf.toString()
								: StringUtils.substringLength(phrase, curr.endPosition, count);
						code = formula.addAndValidate(adef, curr, exp, context);
						if (code == 0) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
						startIndex.count = curr.endPosition;
						stopIndex.count = count;
						return (code);
					}
					int precedence = curr.precedence;
					// A second decimal point in a number, as in 1.2.3, gives 35.
					if (precedence == 2) {
						if (mindZero == true) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (35);
						}
						mindZero = true;
					} else {
						// A dot after a closed group or call, as in f(a).b, gives 29 and after a
						// string 34; in items and system variables it is part of the name.
						if (precedence == 7) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
						if (precedence != 6 && precedence != 4) {
							startIndex.count = idx;
							stopIndex.count = 1;
							return (34);
						}
					}
					++count;
					idx = next;
					continue;
				}
				if (ch0 == '@') {
					// '@' where an operand is expected starts a system variable that takes the
					// pending operator.
					if (count == 0) {
						curr = new SystemVariable();
						curr.precedence = 6;
						curr.endPosition = idx;
						curr.flags = operator;
						curr.errorCode = opIdx;
						curr.startPosition = opLength;
						idx = next;
						opLength = 0;
						count = 1;
						opIdx = -1;
						operator = 0;
						continue;
					}
					// Outside raw text a later '@' gives 32 after an item or system variable and
					// 29 after a number, string or group, or the operand's own error after a
					// space.
					if (rawMode == false || inBracket == true) {
						if (gotSpace == true) {
							exp = curr.precedence == 1 ? buf.toString()
									: StringUtils.substringLength(phrase, curr.endPosition, count);
							code = formula.addAndValidate(adef, curr, exp, context);
							if (code == 0) {
								startIndex.count = curr.endPosition + count;
								stopIndex.count = idx - startIndex.count;
								return (29);
							}
							startIndex.count = curr.endPosition;
							stopIndex.count = count;
							return (code);
						}
						int precedence = curr.precedence;
						if (precedence != 2 && precedence != 1 && precedence != 7) {
							if (precedence == 7) {
								startIndex.count = curr.endPosition + count;
								stopIndex.count = idx - startIndex.count;
								return (29);
							}
							startIndex.count = idx;
							stopIndex.count = 1;
							return (32);
						}
						startIndex.count = curr.endPosition + count;
						stopIndex.count = idx - startIndex.count;
						return (29);
					}
					++count;
					idx = next;
					continue;
				}
				if (Character.isDigit(ch0) == true) {
					// A digit where an operand is expected starts a number that takes the pending
					// operator.
					if (count == 0) {
						curr = new LiteralFormulaPart();
						curr.precedence = 2;
						curr.endPosition = idx;
						curr.flags = operator;
						curr.errorCode = opIdx;
						curr.startPosition = opLength;
						opIdx = -1;
						opLength = 0;
						operator = 0;
						mindZero = false;
					} else {
						if (gotSpace == true) {
							exp = curr.precedence == 1 ? buf.toString()
									: StringUtils.substringLength(phrase, curr.endPosition, count);
							code = formula.addAndValidate(adef, curr, exp, context);
							if (code == 0) {
								startIndex.count = curr.endPosition + count;
								stopIndex.count = idx - startIndex.count;
								return (29);
							}
							startIndex.count = curr.endPosition;
							stopIndex.count = count;
							return (code);
						}
						// Digits continue numbers, items and system variables, but directly after
						// a string or a closed group they mean an operator is missing.
						int precedence = curr.precedence;
						if (precedence == 1) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
						if (precedence == 7) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
					}
					++count;
					idx = next;
					continue;
				}
				if (Character.isLetter(ch0) == false && isSpecialCharacter(ch0) == false) {
					if (ch0 != ' ') {
						// invalid characters
						startIndex.count = idx;
						stopIndex.count = 1;
						return (3);
					}
					// A space ends the current operand unless it falls in raw text or inside an
					// item's brackets, where it is counted into the name; spaces before any
					// operand are skipped.
					if (curr != null) {
						if ((rawMode == false || inBracket == true)
								&& (curr.precedence != 4 || ((FormulaPartItem) curr).hasNullValue == false)) {
							gotSpace = true;
						} else {
							++count;
						}
					}
					idx = next;
					continue;
				}
				// opLen receives the length of a matched "and" or "or".
				IntBox opLen = new IntBox();
				if (count == 0) {
					// Where an operand is expected, "and" or "or" cannot start one: 30 if an
					// operator is pending, else 31; raw text skips this check.
					if ((rawMode == true && inBracket == false ? 0 : matchLogicalOperator(phrase, idx, opLen)) != 0) {
						if (operator != 0) {
							startIndex.count = idx;
							stopIndex.count = opLen.count;
							return (30);
						}
						startIndex.count = idx;
						stopIndex.count = 0;
						return (31);
					}
					// Any other letter or special character starts an item.
					curr = new FormulaPartItem();
					curr.precedence = 4;
					curr.endPosition = idx;
					curr.flags = operator;
					curr.errorCode = opIdx;
					curr.startPosition = opLength;
					opIdx = -1;
					operator = 0;
					opLength = 0;
					++count;
					idx = next;
					continue;
				}
				// Without a space, a letter right after a number gives 38, as in 12a. After a
				// string or closed group it must begin "and" or "or", as in "x"or "y", or it gives
				// 29. Items and system variables take it into their name.
				if (gotSpace == false) {
					int precedence = curr.precedence;
					if (precedence == 2) {
						startIndex.count = idx;
						stopIndex.count = 1;
						return (38);
					}
					if (precedence == 1) {
						operator = matchLogicalOperator(phrase, idx, opLen);
						if (operator == 0) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
					} else {
						if (precedence != 7) {
							if (precedence == 4) {
								FormulaPartItem item = (FormulaPartItem) curr;
								// '[' and ']' open and close the part of an item name where spaces
								// and operators are kept.
								if (ch0 == '[') {
									item.hasNullValue = true;
									inBracket = true;
								} else if (ch0 == ']') {
									item.hasNullValue = false;
									inBracket = false;
								}
							}
							++count;
							idx = next;
							continue;
						}
						operator = matchLogicalOperator(phrase, idx, opLen);
						if (operator == 0) {
							startIndex.count = curr.endPosition + count;
							stopIndex.count = idx - startIndex.count;
							return (29);
						}
					}
					// When the current group is a function, the operand goes into a new implicit
					// group before the logical operator is recorded.
					if (formula.type != BuiltinFunction.data) {
						group = new Formula2();
						group.endPosition = curr.endPosition;
						group.flags = 0;
						group.parent = formula;
					} else {
						group = formula;
					}
					formula = group;
					exp = curr.precedence == 1 ? buf.toString()
							: StringUtils.substringLength(phrase, curr.endPosition, count);
					code = group.addAndValidate(adef, curr, exp, context);
					if (code != 0) {
						if (code == 2 && group.type == BuiltinFunction.data) {
							startIndex.count = curr.errorCode;
							stopIndex.count = curr.startPosition;
						} else {
							startIndex.count = curr.endPosition;
							stopIndex.count = count;
						}
						return (code);
					}
					// The logical word now waits in operator, opIdx and opLength, the same way a
					// symbol operator does.
					opLength = opLen.count;
					next = idx + opLength;
					opIdx = idx;
					count = 0;
					lastMarkIdx = opIdx;
					idx = next;
					curr = null;
					continue;
				}
				// After a space only "and" or "or" may follow an operand; any other word gives the
				// operand's own validation error or else 29, as in a b.
				int logical;
				if (rawMode == true && inBracket == false) {
					logical = 0;
				} else {
					logical = matchLogicalOperator(phrase, idx, opLen);
				}
				if (logical == 0) {
					exp = curr.precedence == 1 ? buf.toString()
							: StringUtils.substringLength(phrase, curr.endPosition, count);
					code = formula.addAndValidate(adef, curr, exp, context);
					if (code == 0) {
						startIndex.count = curr.endPosition + count;
						stopIndex.count = idx - startIndex.count;
						return (29);
					}
					startIndex.count = curr.endPosition;
					stopIndex.count = count;
					return (code);
				}
				// A logical word while an operator is still pending gives 30.
				if (operator != 0) {
					startIndex.count = idx;
					stopIndex.count = opLen.count;
					return (30);
				}
				if (formula.type != BuiltinFunction.data) {
					group = new Formula2();
					group.endPosition = curr.endPosition;
					group.flags = 0;
					group.parent = formula;
				} else {
					group = formula;
				}
				formula = group;
				exp = curr.precedence == 1 ? buf.toString()
						: StringUtils.substringLength(phrase, curr.endPosition, count);
				code = group.addAndValidate(adef, curr, exp, context);
				if (code != 0) {
					if (code == 2 && group.type == BuiltinFunction.data) {
						startIndex.count = curr.errorCode;
						stopIndex.count = curr.startPosition;
					} else {
						startIndex.count = curr.endPosition;
						stopIndex.count = count;
					}
					return (code);
				}
				opLength = opLen.count;
				// A logical word that ends the phrase, as in "a and", lacks its right operand
				// (31).
				if (idx == len - opLength) {
					startIndex.count = idx;
					stopIndex.count = opLen.count;
					return (31);
				}
				next = idx + opLength;
				operator = logical;
				opIdx = idx;
				curr = null;
				gotSpace = false;
				lastMarkIdx = opIdx;
				idx = next;
				count = 0;
			}
			// An unclosed string or raw argument gives 22 or 19, measured from where it began to
			// the end of the phrase.
			if (inString == true) {
				startIndex.count = curr.endPosition;
				stopIndex.count = len - startIndex.count;
				return (22);
			}
			if (rawMode == true) {
				startIndex.count = curr.endPosition;
				stopIndex.count = len - startIndex.count;
				return (19);
			}
			// With no final operand, a trailing operator gives 31 at that operator and an unclosed
			// group 28 at its '('; otherwise, as for a phrase of only spaces, the result is 31 at
			// lastMarkIdx.
			if (curr == null) {
				if (operator != 0) {
					startIndex.count = opIdx;
					stopIndex.count = opLength;
				} else {
					if (formula != formulaHolder.ref.root) {
						// point at the unclosed parenthesis
						startIndex.count = formula.endPosition;
						while (phrase.charAt(startIndex.count) != '(') {
							startIndex.count++;
						}
						stopIndex.count = 1;
						return (28);
					}
					startIndex.count = lastMarkIdx;
					stopIndex.count = 1;
				}
				return (31);
			}
			// The final operand is added to the innermost open group.
			exp = curr.precedence == 1 ? buf.toString()
					: StringUtils.substringLength(phrase, curr.endPosition, count);
			code = formula.addAndValidate(adef, curr, exp, context);
			if (code != 0) {
				if (code == 2 && formula.type == BuiltinFunction.data) {
					startIndex.count = curr.errorCode;
					stopIndex.count = curr.startPosition;
				} else {
					startIndex.count = curr.endPosition;
					stopIndex.count = count;
				}
				return (code);
			}
			FormulaEvaluator parsedRoot = formulaHolder.ref.root;
			// Any group still open means a missing ')'. For an implicit group the search starts at
			// its parent, so max(a+b reports the '(' after max.
			if (formula != parsedRoot) {
				startIndex.count = (formula.type == BuiltinFunction.data && formula.parenthesized == false
						? formula.parent : formula).endPosition;
				while (phrase.charAt(startIndex.count) != '(') {
					startIndex.count++;
				}
				stopIndex.count = 1;
				return (28);
			}
			// A root group is passed to foldOperators, and a failure there is reported over the
			// whole phrase.
			if (parsedRoot.precedence == 7) {
				HandleHolder holder = new HandleHolder();
				holder.handle = (Formula2) formulaHolder.ref.root;
				code = Formula2.foldOperators(holder);
				if (code != 0) {
					startIndex.count = 0;
					stopIndex.count = phrase.length();
					return (code);
				}
			}
			// The value is computed without a session. The literal's resultType takes the value
			// type (1 string, 2 number, 3 date), which getType then reports.
			if (formula.isDeterministic()) {
				// a constant formula is replaced by its value
				SessionHolder sessionHolder = new SessionHolder();
				code = formulaHolder.ref.root.evaluate(null, sessionHolder);
				if (code != 0) {
					startIndex.count = formula.endPosition;
					stopIndex.count = idx;
					return (code);
				}
				// The literal keeps the old root's flags and start position and takes precedence
				// 1, 2 or 3 to match the value type.
				LiteralFormulaPart literal = new LiteralFormulaPart();
				Value value = sessionHolder.session;
				int type = value.type;
				literal.resultType = type;
				Formula parsed = formulaHolder.ref;
				FormulaEvaluator oldRoot = parsed.root;
				literal.flags = oldRoot.flags;
				literal.endPosition = oldRoot.endPosition;
				if (type == 1) {
					literal.stringValue = value.text;
					literal.precedence = 1;
				} else if (type == 2) {
					literal.numberValue = value.number;
					literal.precedence = 2;
				} else if (type == 3) {
					literal.dateValue = value.date;
					literal.precedence = 3;
				}
				parsed.root = literal;
			} else if (formula.parts.size() == 1) {
				formulaHolder.ref.root = formula.parts.get(0);
			}
			startIndex.count = -1;
			stopIndex.count = 0;
			return (0);
		} catch (Exception ex) {
			// Any exception during parsing becomes 44 and clears the holder.
			formulaHolder.ref = null;
			startIndex.count = 0;
			stopIndex.count = 0;
			return (44);
		}
	}

	/**
	 * Parses the given expression and returns the result type of the formula.
	 * 
	 * @param adef          The application definition used while parsing.
	 * @param phrase        The expression to be parsed.
	 * @param context       The context passed to the parts while parsing.
	 * @param partCount     Receives the result type of the formula, or zero.
	 * @param startPosition Set with starting position of the phrase that causes
	 *                      error.
	 * @param totalChars    Set with number of characters that form the phrase
	 *                      causing error.
	 * @return Returns 0 if successful; otherwise returns error code.
	 */
	public static int parseWithCount(UserAction adef, String phrase, String context, IntCounter partCount,
			IntBox startPosition, IntBox totalChars) {
		RefHolder ref;
		int reslt;

		ref = new RefHolder();
		reslt = parseInternal(adef, phrase, context, ref, startPosition, totalChars);
		if (reslt == 0) {
			// The type is read after any replacement by a literal, so it is the literal's type
			// when the formula was constant.
			partCount.counter = ref.ref.getType();
		} else {
			partCount.counter = 0;
		}
		return (reslt);
	}

	/**
	 * Looks for comparisons of <code>logicalName</code> with one and the same
	 * expression in all OR clauses of this formula.
	 * 
	 * @param logicalName   A <code>String</code> value specifying the logical name to
	 *                      check.
	 * @param formulaHolder Receives the compared expression, or <code>null</code>.
	 * @return Returns the comparison operator code (6 to 11); otherwise returns 0.
	 */
	public int extractCondition(String logicalName, RefHolder formulaHolder) {
		boolean valid;
		int validExpr;
		Formula2 base, other, parameters;
		ArrayList<Formula2> orClauses, andClauses, secondParameterSplit;
		FormulaEvaluator anon, next;
		int comparison;
		Formula formula;

		// Works only on a root group of type data; nested single-part data groups are unwrapped,
		// and a single part that is not a group gives 0.
		formulaHolder.ref = null;
		RefHolder baseHolder = new RefHolder();
		anon = this.root;
		if (anon instanceof Formula2 == false) {
			return (0);
		}
		base = (Formula2) anon;
		if (base.type != BuiltinFunction.data) {
			return (0);
		}
		while (base.parts.size() == 1) {
			if (base.parts.get(0).precedence != 7) {
				return (0);
			}
			base = (Formula2) base.parts.get(0);
			if (base.type != BuiltinFunction.data) {
				return (0);
			}
		}
		IntBox secCount = new IntBox();
		// The group is split at OR (13), each clause at AND (12), and each AND clause at its
		// comparison; every OR clause needs at least one matching AND clause.
		orClauses = base.splitByOperator(13);
		validExpr = 0;
		comparison = 0;
		for (int idx = 0; idx < orClauses.size(); ++idx) {
			andClauses = orClauses.get(idx).splitByOperator(12);
			valid = false;
			for (int idx2 = 0; idx2 < andClauses.size(); ++idx2) {
				secondParameterSplit = andClauses.get(idx2).splitOnComparisons(secCount);
				// A clause without a comparison, such as a parenthesized condition, is checked
				// recursively. Its operator and compared text must agree with earlier matches, or
				// the result is 0.
				if (secondParameterSplit.size() == 1) {
					formula = new Formula();
					formula.root = secondParameterSplit.get(0);
					int found = formula.extractCondition(logicalName, baseHolder);
					if (found != 0) {
						if (comparison == 0) {
							formulaHolder.ref = baseHolder.ref;
							comparison = found;
						} else {
							if (found != comparison) {
								formulaHolder.ref = null;
								return (0);
							}
							if (baseHolder.ref.toString().equals(formulaHolder.ref.toString()) == false) {
								formulaHolder.ref = null;
								return (0);
							}
						}
						valid = true;
					}
				} else {
					if (secondParameterSplit.size() != 2) {
						formulaHolder.ref = null;
						return (0);
					}
					// The comparison code sits on the first part of the right side, since each
					// operand carries the operator before it.
					other = secondParameterSplit.get(0);
					anon = other.parts.get(0);
					parameters = secondParameterSplit.get(1);
					next = parameters.parts.get(0);
					// Only the first part of the left side is compared with logicalName, and the
					// right side must be a single part.
					if (parameters.parts.size() == 1 && anon.toString().equals(logicalName)) {
						// the name is on the left; the operator is kept by the right side
						if (comparison == 0) {
							comparison = next.flags;
							(formulaHolder.ref = new Formula()).root = secondParameterSplit.get(1);
						} else {
							if (next.flags != comparison) {
								formulaHolder.ref = null;
								return (0);
							}
							if (parameters.toString().equals(formulaHolder.ref.toString()) == false) {
								formulaHolder.ref = null;
								return (0);
							}
						}
						valid = true;
					} else if (parameters.parts.size() == 1 && next.toString().equals(logicalName)) {
						// the name is on the right, so the comparison is mirrored
						int flipped = next.flags;
						// Example: 5 > X stores 9 on X; mirrored to 8 it reads X < 5, and the
						// holder gets the left side 5. Arithmetic operators give 0.
						switch (flipped) {
						case 6:
						case 7:
							break;
						case 8:
							flipped = 9;
							break;
						case 9:
							flipped = 8;
							break;
						case 10:
							flipped = 11;
							break;
						case 11:
							flipped = 10;
							break;
						default:
							formulaHolder.ref = null;
							return (0);
						}
						if (comparison == 0) {
							(formulaHolder.ref = new Formula()).root = secondParameterSplit.get(0);
							comparison = flipped;
						} else {
							if (flipped != comparison) {
								formulaHolder.ref = null;
								return (0);
							}
							if (other.toString().equals(formulaHolder.ref.toString()) == false) {
								formulaHolder.ref = null;
								return (0);
							}
						}
						valid = true;
					}
				}
			}
			if (valid == true) {
				++validExpr;
			}
		}
		// Example: X = 1 or X = 1 and Y > 2 gives 6 with the expression 1, while X = 1 or Y = 1
		// gives 0 because the second OR clause has no match.
		if (validExpr < orClauses.size()) {
			comparison = 0;
		}
		if (comparison == 0) {
			formulaHolder.ref = null;
		}
		return (comparison);
	}

	/**
	 * Evaluates root into result. With no root it returns 1 without a message. Any exception
	 * becomes 44, and any failure is shown on session and sets the root's resultType to 0.
	 */
	public int evaluate(ClientSession session) {
		int reslt;
		// session must be non-null whenever evaluation fails, because every failure is shown on
		// it.
		FormulaEvaluator part = this.root;
		if (part == null) {
			return (1);
		}
		try {
			reslt = part.evaluate(session, result);
		} catch (Exception ex) {
			session.showMessage(ex.getMessage());
			reslt = 44;
			session.showMessage(describeError(session, 44));
		}
		if (reslt != 0) {
			session.showMessage(describeError(session, reslt));
			this.root.resultType = 0;
		}
		return (reslt);
	}

	/**
	 * Works like evaluate(session) but writes into the caller's holder and leaves result alone.
	 * With no root, or after an exception, the holder gets an empty Value, and an exception's
	 * stack trace is also printed.
	 */
	public int evaluateWithResult(ClientSession session, SessionHolder sessionHolder) {
		int reslt;
		FormulaEvaluator part = this.root;
		if (part == null) {
			sessionHolder.session = new Value();
			return (1);
		}
		try {
			reslt = part.evaluate(session, sessionHolder);
		} catch (Exception ex) {
			ex.printStackTrace();
			session.showMessage(ex.getMessage());
			session.showMessage(describeError(session, 44));
			sessionHolder.session = new Value();
			reslt = 44;
		}
		if (reslt != 0) {
			session.showMessage(describeError(session, reslt));
			this.root.resultType = 0;
		}

		return (reslt);
	}

	/**
	 * Works like evaluateWithResult, except that the root's evaluateCoerced runs with evaluateLeaf
	 * passed through.
	 */
	public int evaluateWithFlag(ClientSession session, SessionHolder sessionHolder, boolean evaluateLeaf) {
		int reslt;
		FormulaEvaluator part = this.root;
		if (part == null) {
			sessionHolder.session = new Value();
			return (1);
		}

		try {
			reslt = part.evaluateCoerced(session, sessionHolder, evaluateLeaf);
		} catch (Exception ex) {
			ex.printStackTrace();
			session.showMessage(ex.getMessage());
			session.showMessage(describeError(session, 44));
			sessionHolder.session = new Value();
			reslt = 44;
		}
		if (reslt != 0) {
			session.showMessage(describeError(session, reslt));
			this.root.resultType = 0;
		}

		return (reslt);
	}

	/**
	 * Returns the text of a given error code.
	 * 
	 * @param session The client session.
	 * @param code    The error code to retrieve description from.
	 * @return Returns the text of the error code.
	 */
	public static String describeError(ClientSession session, int code) {
		// session is not used here. Code 45 and any code not listed fall to the default, so 45
		// gives "45 " followed by the undescribed text.
		switch (code) {
		case 0:
			return (LanguageManager.getMainString("FormErr_none"));
		case 1:
			return (LanguageManager.getMainString("FormErr_noFormula"));
		case 2:
			return (LanguageManager.getMainString("FormErr_unallowedOperation"));
		case 3:
			return (LanguageManager.getMainString("FormErr_unrecognizedItem"));
		case 4:
			return (LanguageManager.getMainString("FormErr_invalidRecordSet"));
		case 5:
			return (LanguageManager.getMainString("FormErr_recordSetNotOpen"));
		case 6:
			return (LanguageManager.getMainString("FormErr_recordSetAccess"));
		case 7:
			return LanguageManager.getMainString("FormErr_unrecognizedSysvar");
		case 8:
			return LanguageManager.getMainString("FormErr_unrecognizedFunction");
		case 9:
			return LanguageManager.getMainString("FormErr_unrecognizedEscape");
		case 10:
			return (LanguageManager.getMainString("FormErr_unrecognizedOperator"));
		case 11:
			return (LanguageManager.getMainString("FormErr_unrecognizedProperty"));
		case 12:
			return (LanguageManager.getMainString("FormErr_controlWithoutProperty"));
		case 13:
			return (LanguageManager.getMainString("FormErr_unrecognizedControlProperty"));
		case 14:
			return (LanguageManager.getMainString("FormErr_inaccessibleControlProperty"));
		case 15:
			return (LanguageManager.getMainString("FormErr_formWithoutProperty"));
		case 16:
			return (LanguageManager.getMainString("FormErr_unrecognizedFormProperty"));
		case 17:
			return (LanguageManager.getMainString("FormErr_inaccessibleFormProperty"));
		case 18:
			return (LanguageManager.getMainString("FormErr_parameterCountWrong"));
		case 19:
			return (LanguageManager.getMainString("FormErr_parameterTypeWrong"));
		case 20:
			return (LanguageManager.getMainString("FormErr_parameterTypeMismatch"));
		case 21:
			return (LanguageManager.getMainString("FormErr_commaNotInFunction"));
		case 22:
			return (LanguageManager.getMainString("FormErr_unclosedQuotes"));
		case 23:
			return (LanguageManager.getMainString("FormErr_invalidFormatMask"));
		case 24:
			return (LanguageManager.getMainString("FormErr_dateFmtStrMismatch"));
		case 25:
			return (LanguageManager.getMainString("FormErr_unableToParseDate"));
		case 26:
			return (LanguageManager.getMainString("FormErr_stringWrongLength"));
		case 27:
			return LanguageManager.getMainString("FormErr_illegalSpaces");
		case 28:
			return LanguageManager.getMainString("FormErr_mismatchedParenthesis");
		case 29:
			return LanguageManager.getMainString("FormErr_missingOperator");
		case 30:
			return LanguageManager.getMainString("FormErr_multipleOperators");
		case 31:
			return LanguageManager.getMainString("FormErr_missingParameter");
		case 32:
			return LanguageManager.getMainString("FormErr_misplacedSysvar");
		case 33:
			return LanguageManager.getMainString("FormErr_misplacedProperty");
		case 34:
			return LanguageManager.getMainString("FormErr_misplacedDecimal");
		case 35:
			return (LanguageManager.getMainString("FormErr_multipleDecimals"));
		case 36:
			return (LanguageManager.getMainString("FormErr_divideByZero"));
		case 37:
			return (LanguageManager.getMainString("FormErr_modulusByZero"));
		case 38:
			return LanguageManager.getMainString("FormErr_invalidNumericCharacter");
		case 39:
			return LanguageManager.getMainString("FormErr_incompleteNumber");
		case 40:
			return LanguageManager.getMainString("FormErr_valueOutOfRange");
		case 41:
			return LanguageManager.getMainString("FormErr_nonIntegerValue");
		case 42:
			return LanguageManager.getMainString("FormErr_nonNumericString");
		case 43:
			return LanguageManager.getMainString("FormErr_fieldNameDoesNotApply");
		case 44:
			return (LanguageManager.getMainString("FormErr_formulaException"));
		case 46:
			return (LanguageManager.getMainString("FormErr_sysvarWithoutProperty"));
		case 47:
			return LanguageManager.getMainString("FormErr_invalidCultureSpecification");
		default:
			return (String.valueOf(code) + " " + LanguageManager.getMainString("FormErr_undescribed"));
		}
	}

	/**
	 * Delegates to the root; extractCondition compares compared expressions by this text.
	 */
	@Override
	public String toString() {
		return (root.toString());
	}
}
