// Stand-in for the AIR runtime's com.adobe.fre.FREReadOnlyException, which the runtime brings on a device.
package com.adobe.fre;

public class FREReadOnlyException extends Exception {
	public FREReadOnlyException(String message) {
		super(message);
	}
}
