/*
 * Offers the android.util.Log method shapes, but every method body is empty, so calls through this
 * class produce no output.
 */
package com.melvarex.utils;

public class Log {

	public static void d(String pTag, String pMsg) {
	}

	public static void e(String pTag, String pMsg) {
	}

	public static void e(String pTag, String pMsg, Throwable pT) {
	}

	public static void i(String pTag, String pMsg) {
	}

	public static void v(String pTag, String pMsg) {
	}

	public static void w(String pTag, String pMsg) {
	}
}
