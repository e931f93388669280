// Stand-in for the AIR runtime's com.adobe.fre.FREWrongThreadException, which the runtime brings on a device.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	public FREWrongThreadException(String message) {
		super(message);
	}
}
