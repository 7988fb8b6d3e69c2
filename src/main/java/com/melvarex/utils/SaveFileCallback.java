/*
 * Single-method callback with no arguments, signalling that data was saved.
 */
package com.melvarex.utils;

public interface SaveFileCallback {
	void onDataSaved();
}
