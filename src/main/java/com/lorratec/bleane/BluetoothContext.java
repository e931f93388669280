/*
 * Connects an ActionScript native extension to a Bluetooth manager. The runtime fetches a table of
 * named functions. Each function unpacks its FREObject arguments, calls the shared manager and
 * wraps the result back as an FREObject. The manager is built when the function table is
 * requested, so every function and dispose use that one instance. Connecting starts a scan with a
 * listener that forwards manager callbacks to ActionScript as asynchronous status events. Data
 * goes out through write as a ByteArray copied into a Java array, and comes in through read as a
 * new ByteArray filled from the manager's bytes.
 */
package com.lorratec.bleane;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class BluetoothContext extends FREContext {
	/**
	 * Shared by every function object and assigned in getFunctions, so dispose and the functions
	 * expect that call to have run first.
	 */
	private MyBluetoothManager myBluetoothManager;

	/**
	 * Holds the listener from the latest connect call; each connect replaces it.
	 */
	private MyStateChangeListener listener;

	/**
	 * Runs when the runtime tears down this context and closes the manager.
	 */
	@Override
	public void dispose() {
		myBluetoothManager.close();
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Building the manager here ties it to the host activity; a second call to getFunctions
		// would replace it with a new instance.
		myBluetoothManager = new MyBluetoothManager(getActivity());

		// Keys are the names ActionScript calls by, and some differ from the class names: "read"
		// maps to ReadBufferFunction and "showMessage" to ToastFunction.
		Map<String, FREFunction> ret = new HashMap<String, FREFunction>();
		ret.put("connect", new ConnectFunction());
		ret.put("close", new CloseFunction());
		ret.put("isEnabled", new IsEnabledFunction());
		ret.put("requestEnabled", new RequestEnabledFunction());
		ret.put("write", new WriteFunction());
		ret.put("read", new ReadBufferFunction());

		ret.put("isScanning", new IsScanningFunction());
		ret.put("isConnected", new IsConnectedFunction());

		ret.put("log", new LogFunction());

		ret.put("showMessage", new ToastFunction());
		ret.put("requestAuthority", new AuthorityFunction());

		return ret;
	}

	/**
	 * Returns the manager's authority answer as a Boolean; the result is null if wrapping throws
	 * FREWrongThreadException.
	 */
	public class AuthorityFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject ret = null;
			try {
				Log.w("TestScan",  "AuthorityFunction try In!!!!!");
				if (myBluetoothManager.requestAuthority()) {
					Log.w("TestScan",  "myBluetoothManager.requestAuthority() true In!!!!!");
					ret = FREObject.newObject(true);
				} else {
					Log.w("TestScan",  "myBluetoothManager.requestAuthority() false In!!!!!");
					ret = FREObject.newObject(false);
				}
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}

	/**
	 * Shows the first argument as a long toast on the context's activity and returns a fixed
	 * string. If the argument cannot be read as a string, an empty toast is shown instead.
	 */
	public class ToastFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			String text = "";
			try {
				text = args[0].getAsString();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
			Toast.makeText(context.getActivity(), text, Toast.LENGTH_LONG).show();

			FREObject ret = null;
			try {
				ret = FREObject.newObject("Hello Toast!");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * Writes the first argument to the debug log under the tag LogFunction, the simple name of
	 * this inner class; an unreadable argument logs an empty string.
	 */
	public class LogFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			String text = "";
			try {
				text = args[0].getAsString();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
			Log.d(this.getClass().getSimpleName(), text);

			return null;
		}
	}

	public class ConnectFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			// Each call wraps the calling context in a new listener, so status events go to the
			// context that started the latest scan.
			listener = new MyStateChangeListener(context);
			try {
				// first argument is the scan timeout
				myBluetoothManager.startScan(args[0].getAsInt(), listener);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			// Scan results arrive later through the listener, not through this return value.
			return null;
		}
	}

	public class CloseFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			myBluetoothManager.close();
			return null;
		}
	}

	/**
	 * Mirrors the manager's enabled flag as an ActionScript Boolean; null is returned only if the
	 * wrap throws FREWrongThreadException.
	 */
	public class IsEnabledFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject ret = null;
			try {
				if (myBluetoothManager.isEnabled()) {
					ret = FREObject.newObject(true);
				} else {
					ret = FREObject.newObject(false);
				}
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}

	/**
	 * Same pattern as IsEnabledFunction, applied to the connection state.
	 */
	public class IsConnectedFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject ret = null;
			try {
				if (myBluetoothManager.isConnected()) {
					ret = FREObject.newObject(true);
				} else {
					ret = FREObject.newObject(false);
				}
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}

	/**
	 * Same pattern as IsEnabledFunction, applied to the scanning state.
	 */
	public class IsScanningFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject ret = null;
			try {
				if (myBluetoothManager.isScanning()) {
					ret = FREObject.newObject(true);
				} else {
					ret = FREObject.newObject(false);
				}
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}

	/**
	 * Passes on the manager's boolean answer to the enable request; the manager decides what true
	 * means.
	 */
	public class RequestEnabledFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			FREObject ret = null;
			try {
				if (myBluetoothManager.requestEnabled()) {
					ret = FREObject.newObject(true);
				} else {
					ret = FREObject.newObject(false);
				}
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}

	public class ReadBufferFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			// The manager's bytes are read first, and data.length below needs a non-null array.
			byte[] data = myBluetoothManager.read();
			FREByteArray buf = null;
			
			try {
				buf = FREByteArray.newByteArray();
				// size the ByteArray before acquiring its backing buffer
				buf.setProperty("length", FREObject.newObject(data.length));
				// Bytes can only be copied while the array is acquired, and release hands it back
				// to the runtime. For example, with 4 bytes the length becomes 4 and put fills
				// positions 0 through 3.
				buf.acquire();
				ByteBuffer bytes = buf.getBytes();

				bytes.put(data);
				buf.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}  catch (FREASErrorException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FRENoSuchNameException e) {
				e.printStackTrace();
			} catch (FREReadOnlyException e) {
				e.printStackTrace();
			}
			

			// If any FRE call fails, the exception is printed and buf is returned as it stands,
			// which is null if creation itself failed.
			return buf;
		}
	}

	public class WriteFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			// The cast requires the argument to be an ActionScript ByteArray.
			FREByteArray buf = (FREByteArray) args[0];
			try {
				buf.acquire();
				ByteBuffer bytes = buf.getBytes();
				Log.i(this.toString(), "write 2");
				// Copies from the buffer's position to its limit, so a 6-byte ByteArray gives a
				// 6-element array and the manager receives a plain Java copy.
				byte[] b = new byte[bytes.remaining()];
				bytes.get(b);
				Log.i(this.toString(), "write 3");
				myBluetoothManager.write(b);
				Log.i(this.toString(), "write 4");
				// Release comes after the write, so the ByteArray stays acquired while the manager
				// runs.
				buf.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Turns each manager callback into dispatchStatusEventAsync with the callback's name as the
	 * code and "data" or "connection" as the level, which ActionScript reads from the status
	 * event.
	 */
	private class MyStateChangeListener implements
			MyBluetoothManager.StateChangeListener {

		private FREContext context;

		public MyStateChangeListener(FREContext context) {
			this.context = context;
		}

		@Override
		public void onReceived() {
			context.dispatchStatusEventAsync("onReceived", "data");
		}

		@Override
		public void onConnected() {
			context.dispatchStatusEventAsync("onConnected", "connection");
		}

		@Override
		public void onDisconnected() {
			context.dispatchStatusEventAsync("onDisconnected", "connection");
		}

		@Override
		public void onFindNearestDevice(BluetoothDevice device) {
			// The found device is not passed on; only the event name reaches ActionScript.
			context.dispatchStatusEventAsync("onFindNearestDevice", "connection");
		}
		@Override
		public void onFindFailure() {
			context.dispatchStatusEventAsync("onFindFailure", "connection");
		}
		@Override
		public void onRequestAuthority() {
			context.dispatchStatusEventAsync("onRequestAuthority", "connection");
		}
	}
}
