/*
 * Filename filter matching names against a pattern where ? stands for one character and * for any
 * run. Matching is case-sensitive through accept, which ignores the directory. tokenize splits the
 * pattern into literals and wildcards, and matchPattern walks them over the name, saving later
 * occurrences of a literal on a stack to retry when the first choice leaves text unmatched.
 */
package com.brinetia.mobileclient.ui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class WildcardFileFilter implements FilenameFilter {
	private static final char SEPARATOR_CHAR = File.separatorChar;
	String pattern = new String();
	public WildcardFileFilter(String pattern) {
		this.pattern = pattern;
	}
	
	@Override
	public boolean accept(File directory, String fileName) {
		return matchPattern(fileName, pattern, false);
	}
	
	/**
	 * Example: a*b?c gives a, *, b, ?, c. Repeated stars collapse, so **x gives *, x. A pattern
	 * without wildcards, even an empty one, stays a single token.
	 */
	static String[] tokenize(String input) {
		if (input.indexOf("?") == -1 && input.indexOf("*") == -1) {
			return new String[] { input };
		}
		
		char[] chars = input.toCharArray();
		ArrayList<String> tokens = new ArrayList<String>();
		
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch == '?' || ch == '*') {
				if (buffer.length() != 0) {
					tokens.add(buffer.toString());
					buffer.setLength(0);
				}
				if (chars[i] == '?') {
					tokens.add("?");
				} else if (tokens.size() == 0 || (i > 0 && !tokens.get(tokens.size() - 1).equals("*"))) {
                    tokens.add("*");
                }
			} else {
				buffer.append(ch);
			}
		}
		if (buffer.length() != 0) {
			tokens.add(buffer.toString());
		}
		return tokens.toArray(new String[0]);
	}
	
	private static boolean matchPattern(String text, String filePattern, boolean ignoreCase) {
		// The text matches the pattern if both are null.
		if (text == null && filePattern == null) {
			return true;
		}
		if (text == null || filePattern == null) {
			return false;
		}
		// If case should be ignored and the file system is case-insensitive,
		// compare all strings in lower case.
		if (ignoreCase
				&& SEPARATOR_CHAR == '\\') {
			text = text.toLowerCase(Locale.US);
			filePattern = filePattern.toLowerCase(Locale.US);
		}
		
		String[] tokens = tokenize(filePattern);
		Stack<int[]> backtrack = new Stack<int[]>();
		boolean backtracking = false;
		int index = 0, textIndex = 0;
		
		while (true) {
			// If we are backtracking, then get the indexes up from the stack
			// and start from there.
			if (backtrack.size() > 0) {
                int[] indexes = backtrack.pop();
                index = indexes[0];
                textIndex = indexes[1];
                backtracking = true;
            }
			
			while (index < tokens.length) {
				if (tokens[index].equals("?")) {
					// '?' needs one more character; stop this attempt when the text has none.
					if (textIndex >= text.length()) {
						break;
					}
					textIndex++;
					backtracking = false;
				} else if (tokens[index].equals("*")) {
					// A trailing star swallows the rest of the text.
					if (index == tokens.length - 1) {
                        textIndex = text.length();
                    }
					backtracking = true;
				} else if (backtracking) {
					// After a star the literal may start anywhere ahead; its next occurrence, if
					// any, is pushed so a later pass can retry from there.
					textIndex = text.indexOf(tokens[index], textIndex);
					if (textIndex == -1) {
                        break;
                    }
					int endIndex = text.indexOf(tokens[index], textIndex + 1);
					if (endIndex >= 0) {
                        int[] indexes = { index, endIndex };
                        backtrack.push(indexes);
                    }
					textIndex += tokens[index].length();
					backtracking = false;
				} else if (!text.startsWith(tokens[index], textIndex)) {
					break;
				} else {
					textIndex += tokens[index].length();
					backtracking = false;
				}
				index++;
			}

			// Success needs every token used and the text fully consumed. For *.txt on a.txt.txt,
			// the first try stops at 5, so the pushed occurrence at 5 is retried and reaches 9.
			if (index == tokens.length && textIndex == text.length()) {
				return true;
			}
			if (backtrack.size() <= 0) {
                break;
            }
		}
		return false;
	}
}
