package com.calvetro.users;

/**
 * Thrown when there is no valid login to use.
 */
public class InvalidLoginInfoException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLoginInfoException() {
		super("No user is logged in");
	}

	public InvalidLoginInfoException(String message) {
		super(message);
	}
}
