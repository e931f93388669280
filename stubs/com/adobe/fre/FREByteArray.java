// Stand-in for the AIR runtime's com.adobe.fre.FREByteArray: bytes sized by the "length" property,
// reachable through getBytes() only while acquired.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {
	private byte[] bytes = new byte[0];

	private boolean acquired;

	protected FREByteArray() {
		super(null);
	}

	public static FREByteArray newByteArray() throws FREWrongThreadException {
		return new FREByteArray();
	}

	public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
		if (!"length".equals(name)) {
			throw new FRENoSuchNameException(name);
		}
		if (acquired) {
			throw new IllegalStateException("cannot resize while acquired");
		}
		bytes = Arrays.copyOf(bytes, value.getAsInt());
	}

	/**
	 * The runtime's acquire locks the ActionScript ByteArray and checks the thread; this stub only
	 * sets a flag.
	 */
	public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
		acquired = true;
	}

	public ByteBuffer getBytes() {
		if (!acquired) {
			throw new IllegalStateException("not acquired");
		}
		return ByteBuffer.wrap(bytes);
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException {
		acquired = false;
	}
}
