/*
 * Callback that receives a map of on-load values and may throw IOException.
 */
package com.obsavio.android.container;

import java.io.IOException;
import java.util.Map;

public interface OnLoadHandler {
	public void applyOnLoad(Map<String, String> values) throws IOException;
}
