// Stand-in for the AIR runtime's com.adobe.fre.FREContext. The host hands in the Activity and
// reads the status events, which are kept in order and printed.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
	private Activity activity;

	private final List<String> statusEvents = new ArrayList<String>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Called by the host before getFunctions. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The event is recorded at once here; AIR queues it for ActionScript.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(code + " " + level);
		System.out.println("status event: " + code + " (" + level + ")");
	}

	/** The events dispatched so far, "code level" each, oldest first. */
	public List<String> getStatusEvents() {
		return statusEvents;
	}
}
