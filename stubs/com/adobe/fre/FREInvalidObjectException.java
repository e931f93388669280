// Stand-in for the AIR runtime's com.adobe.fre.FREInvalidObjectException, which the runtime brings on a device.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
	public FREInvalidObjectException(String message) {
		super(message);
	}
}
