/*
 * Read and write contract for a file-backed cache, with its request codes and flags.
 */
package app.cache;

import app.license.RequestCode;

public interface FileCache {
	  RequestCode getDateTimeSource();

	  RequestCode getFileSource();

	  String getData();

	  boolean isSecured();

	  void setContent(String content);

	  boolean isCheckDate();

	  boolean exists();
}
