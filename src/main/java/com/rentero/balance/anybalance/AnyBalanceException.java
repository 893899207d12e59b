/*
 * Unchecked exception with a readable message, thrown for bad provider packages, manifests or
 * refreshes.
 */
package com.rentero.balance.anybalance;

public class AnyBalanceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AnyBalanceException(String message) {
		super(message);
	}

	public AnyBalanceException(String message, Throwable cause) {
		super(message, cause);
	}
}
