// Stand-in for the AIR runtime's com.adobe.fre.FREASErrorException, which the runtime brings on a device.
package com.adobe.fre;

public class FREASErrorException extends Exception {
	public FREASErrorException(String message) {
		super(message);
	}
}
