// Stand-in for the AIR runtime's com.adobe.fre.FRENoSuchNameException, which the runtime brings on a device.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
	public FRENoSuchNameException(String message) {
		super(message);
	}
}
