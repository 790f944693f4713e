/*
 * Checked exception that only passes a message string up to Exception.
 */
package com.bridano.sdkandroid.core;

class BadStatusCodeException extends Exception {
	public BadStatusCodeException(String message) {
		super(message);
	}
}
