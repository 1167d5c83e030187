// Stand-in for the VK API library's KException (not served): an error answer of the VK API.
package com.perm.kate.api;

public class KException extends Exception {

	public int error_code;

	public KException(int error_code, String message) {
		super(message);
		this.error_code = error_code;
	}
}
