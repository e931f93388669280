// Stand-in for the Android support library's PermissionChecker, which Maven Central does not serve.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {
	private PermissionChecker() {
	}

	/** The grant state of the permission for this process, a PackageManager.PERMISSION_* value. */
	public static int checkSelfPermission(Context context, String permission) {
		// Only the grant is checked here; the support library also checks app ops.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
