/*
 * Creates a new Bluetooth context for every requested context type; initialize and dispose do
 * nothing.
 */
package com.lorratec.bleane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class BluetoothExtension implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
		return new BluetoothContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}

}
