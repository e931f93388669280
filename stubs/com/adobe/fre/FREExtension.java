// Stand-in for the AIR runtime's com.adobe.fre.FREExtension: the initializer named in extension.xml.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
