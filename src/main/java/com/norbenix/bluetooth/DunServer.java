package com.norbenix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.norbenix.BlueDUNService;
import com.norbenix.R;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.Settings2;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Bluetooth Dial-up Service
 * This class creates a Dial-up Service for remote bluetooth clients
 *
 */
public final class DunServer {
	//	Global variables
	private final String NAME = "Dial-up networking (BlueDUN)";
	/**
	 * This is the Bluetooth base UUID with short id 0x1103, the Dial-up Networking service class.
	 */
	private final UUID DUN_UUID = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
	public BluetoothServerSocket serverSocket = null;
	private boolean stopping = false; // Ensure stop runs just once at a time
	/**
	 * A value of -1 means no record was added through addRfcommServiceRecord; stop() removes a
	 * record only when this is 0 or more.
	 */
	private int serviceRecordHandle = -1;
	private boolean waiting = false;
	private BtAcceptThread acceptThread = null;
	/**
	 * Holds the requested channel until listenOnChannel runs, then the channel in use; -1 before
	 * start() and 0 when it could not be read.
	 */
	private int channel = -1;
	private boolean insecure = false;

	/**
	 * Create a BluetoothServerSocket to be a channel and register DUN service
	 * 
	 * @param adapter the Bluetooth adapter
	 * @param registration whether to register the DUN service record on the chosen channel
	 * @return the channel actually used
	 * @throws IOException
	 */
	private int listenOnChannel(BluetoothAdapter adapter, boolean registration) throws IOException {
		// Any previous server socket is closed first so its channel can be bound again.
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception ex) {
		}

		// A fixed channel is bound through hidden adapter methods by reflection. Any failure there
		// falls through to the public call below.
		if (channel > 0) {
			try {
				Method m;
				if (insecure) {
					m = adapter.getClass().getMethod("listenUsingInsecureRfcommOn", new Class[] { int.class });
				} else {
					m = adapter.getClass().getMethod("listenUsingRfcommOn", new Class[] { int.class });
				}
				serverSocket = (BluetoothServerSocket) m.invoke(adapter, new Object[] { channel });
				// Only start() adds a service record here; restart() passes false.
				if (registration) {
					Object o = getBinderService("bluetooth", "android.bluetooth.IBluetooth");
					if (o == null) {
						throw new Exception("Service not found!");
					}
					m = o.getClass().getMethod("addRfcommServiceRecord",
							new Class[] { String.class, ParcelUuid.class, int.class, IBinder.class });
					serviceRecordHandle = (Integer) m.invoke(o, new Object[] { NAME, new ParcelUuid(DUN_UUID), channel, new Binder() });
				}
				return getChannelFromSocket(serverSocket);
			} catch (Exception ex) {
				// Frees a channel bound before the record failed.
				try {
					serverSocket.close();
				} catch (Exception ex2) {
				}
			}
		}
		// On this path the system picks the channel and registers its own record. A record that
		// start() added stays for stop() to remove.
		if (registration) serviceRecordHandle = -1;
		serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, DUN_UUID);
		return getChannelFromSocket(serverSocket);
	}

	/**
	 * Returns actual selected channel from a BluetoothServerSocket
	 * 
	 * @param s
	 * @return Returns actual selected channel
	 */
	private static int getChannelFromSocket(BluetoothServerSocket s) {
		// Reads the hidden mSocket and mPort fields. A missing field or any other failure yields
		// 0.
		try {
			BluetoothSocket socket = (BluetoothSocket) getPrivateField(s, "mSocket");
			if (socket != null) {
				return (Integer) getPrivateField(socket, "mPort");
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Get a field value from an object
	 * 
	 * @param sourceObject 
	 * @param fieldName
	 * @return The value of the field
	 */
	@SuppressWarnings("rawtypes")
	private static Object getPrivateField(Object sourceObject, String fieldName) {
		// Only fields declared on the object's runtime class are found, not inherited ones. Any
		// failure returns null.
		Object result = null;
		try {
			Class c = sourceObject.getClass();
			Field field = c.getDeclaredField(fieldName);
			field.setAccessible(true);
			result = field.get(sourceObject);
			field.setAccessible(false);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Obtain the interface of a specified system service
	 * 
	 * @param name The service name
	 * @param serviceType The service type
	 * @return The service interface, or null
	 */
	@SuppressWarnings("rawtypes")
	private static Object getBinderService(String name, String serviceType) {
		// Wraps the binder from the hidden ServiceManager with the nested Stub.asInterface of
		// serviceType. It returns null on any failure or when there is no Stub class.
		try {
			Class c = Class.forName("android.os.ServiceManager");
			if (c != null) {
				Method m = c.getMethod("getService", new Class[] { String.class });
				IBinder o = (IBinder) m.invoke(null, name);
				c = Class.forName(serviceType);
				Class[] classes = c.getDeclaredClasses();
				for (int i = 0; i < classes.length; i++) {
					if (classes[i].getSimpleName().equals("Stub")) {
						m = classes[i].getDeclaredMethod("asInterface", new Class[] { Class.forName("android.os.IBinder") });
						return m.invoke(null, o);
					}
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Exchange a reserved service UUID
	 * 
	 * @param uuids
	 * @param uuid
	 * @return Whether uuid was changed
	 */
	private static boolean replaceReservedUuid(ParcelUuid[] uuids, ParcelUuid uuid) {
		// The first entry equal to uuid is overwritten in place, so the caller's array changes.
		// True is also returned when the array is null or empty and uuid is null.
		boolean changed = false;
		if (((uuids == null) || (uuids.length == 0)) && (uuid == null)) {
			changed = true;
		} else
			if (uuids != null) {
				for (int i = 0; i < uuids.length; i++) {
					if (uuids[i].equals(uuid)) {
						uuids[i] = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
						return true;
					}
				}
			}
		return changed;
	}

	/**
	 * Register a DUN Service on RFCOMM channel
	 * 
	 * @return Whether registration was successful
	 */
	public final boolean start() {
		Field uuids;
		String message = "";
		BluetoothAdapter adapter;
		try {
			if (NetUtil.logTestResults) {
				message = "Device = " + Build.MANUFACTURER + " / " + Build.MODEL + " - ";
				message += "Android = " + Build.VERSION.RELEASE;
				NetUtil.log(message, LogLevel.INFO);
			}

			// RESERVED_UUIDS is a static array edited in place by reflection, so the change
			// applies to the whole process. Systems without it still listen.
			try {
				uuids = Class.forName("android.bluetooth.BluetoothUuid").getDeclaredField("RESERVED_UUIDS");
				if (replaceReservedUuid((ParcelUuid[]) uuids.get(null), new ParcelUuid(DUN_UUID))) {
					if (!replaceReservedUuid((ParcelUuid[]) uuids.get(null), new ParcelUuid(DUN_UUID))) {
						message = BlueDUNService.instance.getString(R.string.DUNPRESENT_MSG);
						for (int i = 0; i < 3; i++) {
							Toast.makeText(BlueDUNService.instance.getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
						NetUtil.log(message, LogLevel.INFO);
					}
				}
			} catch (Exception ex) {
			}

			// This is read before listening because listenOnChannel chooses the insecure or secure
			// call from it.
			insecure = Settings2.getBoolean("BTInsecureSocket", false);

			//	Allows requests to the Bluetooth unit
			BlueDUNService.instance.setState((byte) 2);
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				if (!adapter.isEnabled()) {
					adapter.enable();
					// Waits up to 50 × 200 ms = 10 s for the adapter to report STATE_ON.
					for (int i = 50; i > 0; i--) {
						if (adapter.getState() == BluetoothAdapter.STATE_ON) {
							break;
						}
						Thread.sleep(200);
					}
				}
				if ((adapter != null) && adapter.isEnabled()) {
					try {
						// A non-numeric BT_Channel throws, which the catch below handles, so
						// start() returns false.
						channel = Integer.parseInt(Settings2.getString("BT_Channel", "0"));
						// Replaced by the channel actually bound, or 0 if it cannot be read from
						// the socket.
						channel = listenOnChannel(adapter, true);
						acceptThread = new BtAcceptThread(this);
						acceptThread.start();
						if (BlueDUNService.instance != null) {
							BlueDUNService.instance.notifyState(true, channel);
						}
						if (NetUtil.logTestResults) {
							NetUtil.log("BT Server channel " + channel + " ready!", LogLevel.INFO);
						}
						// Returns true once the accept thread has started, before any client has
						// connected.
						return true;
					} catch (Exception ex) {
						if (NetUtil.logTestResults) {
							NetUtil.logError("Fail register DUN profile:\n" + ex.getMessage());
						}
					}
				} else if (NetUtil.logTestResults) {
					NetUtil.logError("Fail to turn on Bluetooth");
				}
			}
		} catch (Exception ex) {
			if (NetUtil.logTestResults) {
				NetUtil.logError("Fail to open BT channel: " + ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * Wait for a client to accept
	 * 
	 * @return Whether a client was accepted
	 */
	public final boolean waitForClient() {
		// Blocks until BtAcceptThread notifies this object. The result is true only when the
		// accept thread holds a socket.
		boolean result = false;

		if (BlueDUNService.instance != null) {
			waiting = true;
			synchronized (this) {
				try {
					wait();
					waiting = false;
					result = (acceptThread != null) && (acceptThread.getSocket() != null);
				} catch (Exception ex) {
					if (NetUtil.logTestResults) {
						NetUtil.log("BT wait for client error: " + ex.getMessage(), LogLevel.INFO);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks if the main BT service thread is waiting
	 * 
	 * @return Whether the main BT service thread is waiting
	 */
	public final boolean isWaiting() {
		return waiting;
	}

	/**
	 * Closes the server socket and disconnects all clients
	 */
	public final void stop() {
		if (stopping) {
			return;
		}
		stopping = true;
		if (BlueDUNService.instance != null) {
			BlueDUNService.instance.notifyState(false, -1);
		}
		if (acceptThread != null) {
			// closeSocket also wakes any caller blocked in waitForClient.
			acceptThread.closeSocket();
			acceptThread = null;
		}
		if (serviceRecordHandle >= 0) {
			try {
				//	Remove the DUN service record registered on start
				Object o = getBinderService("bluetooth", "android.bluetooth.IBluetooth");
				if (o != null) {
					Method m = o.getClass().getMethod("removeServiceRecord", new Class[] { int.class });
					m.invoke(o, serviceRecordHandle);
				}
				serviceRecordHandle = -1;
			} catch (Exception ex) {
				if (NetUtil.logTestResults) {
					NetUtil.log("Fail to close BT channel: " + ex.getMessage(), LogLevel.ERROR);
				}
			}
		}
		//	Close BT channel
		try {
			// A null serverSocket throws here, and the exception is ignored.
			serverSocket.close();
		} catch (Exception ex) {
		}

		//	Turn off Bluetooth if configured
		if (Settings2.getBoolean("TurnOffBT", false)) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			try {
				adapter.disable();
			} catch (Exception ex) {
			}
		}
		stopping = false;
	}

	/**
	 * Re-accept a new client
	 */
	public final void restart() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if ((adapter != null) && adapter.isEnabled()) {
			try {
				channel = listenOnChannel(adapter, false);
				if (NetUtil.logTestResults) {
					NetUtil.log("BT Server reconnect on channel " + channel, LogLevel.INFO);
				}
				acceptThread = new BtAcceptThread(this);
				acceptThread.start();
			} catch (Exception ex) {
				if (NetUtil.logTestResults) {
					NetUtil.log("Fail to reconnect BT socket", LogLevel.ERROR);
				}
			}
		}
	}

	/**
	 * Get the accept BT server thread
	 * 
	 * @return the accept BT server thread
	 */
	public final BtAcceptThread getAcceptThread() {
		return acceptThread;
	}

	/**
	 * Returns the actual channel number
	 * 
	 * @return the actual channel number
	 */
	public final int getChannel() {
		return channel;
	}
}
