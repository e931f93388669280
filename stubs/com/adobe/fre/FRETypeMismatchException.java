// Stand-in for the AIR runtime's com.adobe.fre.FRETypeMismatchException, which the runtime brings on a device.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
	public FRETypeMismatchException(String message) {
		super(message);
	}
}
