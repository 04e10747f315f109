/*
 * Checked exception carrying an optional detail message, so callers must catch or declare it.
 */
package org.galrenia.exception;

public class MalformedHtmlException extends Exception {
	
	private static final long serialVersionUID = 9088806466433442644L;

	public MalformedHtmlException(String msg) {
		super(msg);
	}
	
	public MalformedHtmlException() {
		super();
	}
}
