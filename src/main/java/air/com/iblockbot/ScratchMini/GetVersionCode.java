/*
 * Prints a fixed version string to standard output when run directly.
 */
package air.com.iblockbot.ScratchMini;

public class GetVersionCode {

	public static void main(String[] args) {
		System.out.println("0.0.8");
	}

}
