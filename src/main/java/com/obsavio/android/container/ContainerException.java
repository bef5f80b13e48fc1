/*
 * Unchecked exception for container errors that carries only a message string.
 */
package com.obsavio.android.container;

public class ContainerException extends RuntimeException {

	public ContainerException (String msg) {
		super(msg);
	}

}
