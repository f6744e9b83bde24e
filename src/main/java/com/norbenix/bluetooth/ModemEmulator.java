/*
 * Emulates a Bluetooth dial-up modem: a background thread waits for a client through DunServer,
 * reads its bytes, answers AT commands with fixed or TelephonyManager-based replies, and passes
 * data to a PppHandler once a dial command or a frame starting with 0x7E arrives. Replies go
 * through sendPacket, which queues them on the BtWriteThread held by the static instance, so
 * callers need no reference to the emulator. BlueDUNService.state gates the work: reading and
 * command handling go on only while it is 4 or higher, and the connection map and session table
 * are exposed only at 8. disconnect tears a connection down and either restarts listening or stops
 * the service. run picks between these from whether the peer closed the socket, and when its loop
 * ends it may schedule a service restart.
 */
package com.norbenix.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.norbenix.BlueDUNActivity;
import com.norbenix.BlueDUNService;
import com.norbenix.packet.IpLayer;
import com.norbenix.packet.PppHandler;
import com.norbenix.packet.SessionTable;
import com.norbenix.packet.TcpConnectionMap;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.PacketBuffer;
import com.norbenix.util.Settings2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * BT DUN emulation stuff.
 */
public final class ModemEmulator extends Thread {
	/**
	 * Set at the end of run to the computed reconnect decision, so other code can see whether a
	 * restart was requested after this thread exited.
	 */
	public static boolean reconnectPending = false;
	/**
	 * The live emulator that sendPacket and the static getters read. disconnect with restart=false
	 * clears it, which also ends the accept loop in run.
	 */
	public static ModemEmulator instance = null; // current connection
	/**
	 * Size of the single read buffer in readData; one read never passes more than this many bytes
	 * to the AT or PPP handlers.
	 */
	private static int bufferSize = 8192; // input data  buffer
	/**
	 * Static, so it is shared by every instance: it holds the text after the last CR seen, waiting
	 * for the rest of a command split across reads. disconnect and unexpected input without
	 * compatibility mode both clear it.
	 */
	private static String pendingInput = ""; // pending AT command
	
	public static String clientName = "";
	/**
	 * Prefixed to every AT reply built in processAtData, ahead of the reply's own CR-LF-terminated
	 * lines.
	 */
	public static String lineTerminator = "\r\n";   // default CR-LF
	
	
	/**
	 * Stays null when DunServer.start fails, and run checks for that to report the failure.
	 * disconnect also nulls it when stopping, which makes run skip further accepts.
	 */
	private DunServer socketManager = null; // accepts client connections
	private InputStream inputStream = null; // socket read stream
	private OutputStream outputStream = null; // write stream
	/**
	 * Public because the static sendPacket reaches it through instance; it is replaced on each
	 * accepted client and nulled by disconnect.
	 */
	public BtWriteThread responseWriter = null;  // write data thread

	/**
	 * Exposed only through getConnectionMap, and only while the service state is exactly 8.
	 */
	private TcpConnectionMap connectionMap = new TcpConnectionMap();
	private SessionTable sessionTable = new SessionTable();
	/**
	 * Read once at construction: when true, text before "AT" is dropped and non-AT lines get OK
	 * instead of ERROR.
	 */
	private boolean modemCompatibility = false; // forgiving modem type

  /**
   * Opens the server socket at once. A failed start leaves socketManager null, so run logs the
   * failure and calls disconnect instead of entering the accept loop.
   */
  public ModemEmulator() {
		// Get modem compatibility flag
		this.modemCompatibility = Settings2.getBoolean("ModemCompatibility", false);

		// Open socket
		this.socketManager = new DunServer(); 
		if (!this.socketManager.start()) this.socketManager = null; // cancel
	}
	
	/**
	 * Remove leading CR/LF chars
	 */
	private static String stripLeadingNewlines(String str) {
		// Special case: the loop below would turn "\r\n" into "\n", which has no CR, and
		// processAtData would then buffer it instead of treating the line as ended. Returning "\r"
		// keeps the terminator.
		if (str.equals("\r\n")) return "\r";
		while (str.length() > 1 && (str.startsWith("\r") || str.startsWith("\n"))) str = str.substring(1);
		// The loop keeps at least one character, so "\n" alone comes back unchanged. "\r\nATZ"
		// becomes "ATZ".
		return (str);
	}	
	
	
  /**
	 * Send Data to Bluetooth
	 * @param response
	 */
	public static void sendPacket(PacketBuffer response) {
	  // New output byte(s) to send to BT
		if (ModemEmulator.instance != null && ModemEmulator.instance.responseWriter != null && ModemEmulator.instance.responseWriter.queue != null && !ModemEmulator.instance.responseWriter.finished) {
			// More than 200 queued buffers means the writer is not draining, so the backlog is
			// dropped rather than grown; the new packet is still queued below.
			if (ModemEmulator.instance.responseWriter.queue.size() > 200) {
				if (NetUtil.logTestResults) NetUtil.log("Communication with client has been broken", LogLevel.INFO);
				ModemEmulator.instance.responseWriter.queue.clear();
			}			
			// New buffer with response
			PacketBuffer out = new PacketBuffer(response.length);
			// The queued buffer is a new PacketBuffer filled from the response through
			// NetUtil.copyBytes, so callers such as processAtData can build a fresh buffer per
			// reply.
			NetUtil.copyBytes(out.data, 0, response.data, 0, response.length);
			
			// Add to write queue
			ModemEmulator.instance.responseWriter.queue.add(out);
		} else {
			// Covers every failed check above: no instance, no writer, no queue, or a writer
			// already marked finished. The packet is dropped, not held for later.
			if (NetUtil.logTestResults) NetUtil.log("BT connection closed, data packet not sent", LogLevel.INFO);
		}
	}
	
	/**
	 * Get the TCP connection map
	 * @return - TCP MAP, if connected
	 */
	public static TcpConnectionMap getConnectionMap() {
		// Returns null unless a connection exists and the service state is exactly 8, so callers
		// must handle null in any earlier state.
		return ModemEmulator.instance != null && BlueDUNService.state == 8 ? ModemEmulator.instance.connectionMap : null;
	}
	
	/**
	 * Process AT command data
	 * @param packetData
	 * @return true if a dial command has been received
	 */
	private boolean processAtData(PacketBuffer packetData) {
		// Becomes true only on an ATD line. readData then builds the PppHandler after this method
		// returns and sets state 6, after the state 5 set when CONNECT was sent.
		boolean pppDetected = false; // PPP connection detected/requested
		// Bytes are decoded with the platform default charset. Only the first packetData.length
		// bytes of the reused buffer are read.
		String req = new String(packetData.data, 0, packetData.length);
		
		if (NetUtil.logTestResults)  NetUtil.log("Received AT data=[" + req + "]", LogLevel.INFO);
		
		// Example of a split command: the packet "AT" has no CR, so it is only appended to
		// pendingInput. The next packet "Z\r" forms "ATZ\r", and that is handled as one command.
		req = stripLeadingNewlines(req);  // dump leading CR LF
		if (req.indexOf('\r') < 0) {
			// Append to AT command
			ModemEmulator.pendingInput += req;
		} else {
			// Merge with pending AT command
			String allData = ModemEmulator.pendingInput + req;
			// Stripping again matters because pendingInput may itself start with CR or LF, for
			// example a lone "\n" that was buffered from an earlier packet.
			allData = stripLeadingNewlines(allData);  // dump leading CR LF
			try {
				// Splits at the last CR. For "ATZ\rATI", pendingInput becomes "ATI" and allData
				// becomes "ATZ\r", so only complete lines are processed and the tail waits for its
				// CR.
				ModemEmulator.pendingInput = allData.substring(allData.lastIndexOf('\r') + 1);  // save partial command
				allData = allData.substring(0, allData.lastIndexOf('\r') + 1);
			} catch (Exception e) {
				ModemEmulator.pendingInput = ""; // reset on errors
			}
			if (NetUtil.logTestResults)  NetUtil.log("Partial Command=[" + ModemEmulator.pendingInput + "]", LogLevel.DEBUG);
			if (NetUtil.logTestResults)  NetUtil.log("Composed AT Command=[" + allData + "]", LogLevel.DEBUG);
		  
			// StringTokenizer skips empty tokens, so "ATZ\r\rATI\r" yields just "ATZ" and "ATI".
			StringTokenizer commands = new StringTokenizer(allData, "\r"); // process command(s)
			// The state check stops the batch once state drops below 4, so commands after a
			// hang-up in the same packet are not processed.
			while (commands.hasMoreTokens() && BlueDUNService.state >= 4) {
        String response = "";
				// The CR removed by tokenizing is appended again, so each command ends in '\r' and
				// the length test below counts it. A token of "\n" becomes "\n\r" and is skipped.
				String data = stripLeadingNewlines(commands.nextToken()) + '\r';
				
				// Skip any garbage before the AT prefix
				if (this.modemCompatibility) {
					// Only a positive index trims. For "xxATZ\r" the index is 2 and data becomes
					// "ATZ\r". An index of 0 or -1 leaves the text as is.
					int ind = data.indexOf("AT");
					if (ind > 0) data = data.substring(ind);
				}
				
				if (NetUtil.logTestResults)  NetUtil.log("Elaborate AT Command=[" + data + "]", LogLevel.DEBUG);
				
				
				// Needs "AT" plus at least one more character, because charAt(2) is read next. A
				// bare "AT\r" has length 3 and passes.
				if (data.length() < 3) continue;
				if (data.charAt(0) == 'A' && data.charAt(1) == 'T') {
					// Any command starting with ATD counts as a dial, whatever number follows. In
					// the log line, T is swapped for a space.
					if (data.charAt(2) == 'D') {
						// Dial command
							if (NetUtil.logTestResults)  NetUtil.log("ATD command; dial number=" + data.substring(3).replace('T', ' ') + "\n", LogLevel.INFO);
							pppDetected = true;
							response = ModemEmulator.lineTerminator + "CONNECT\r\n";
					} else if (data.charAt(2) == 'I') {
						// Model identification
							response = ModemEmulator.lineTerminator + "Manufacturer: GOOGLE\r\n" +
									"Model: Android Phone\r\n" +
									"Version: " + BlueDUNService.version + "  [22/12/2013 10:30:15]\r\n" +
									"ESN: 0x5A87E12C\r\n" +
									"+GCAP: +CIS707-A, CIS-856, +MS, +ES, +DS, +FCLASS\r\n" +
									"OK\r\n";
					} else if (data.charAt(2) == '+') {
						// Extended commands
							String param = data.trim().substring(3);
							if (param.equalsIgnoreCase("CGMI")) {
						    // Request manufacturer identification
									if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CGMI: Request manufacturer identification", LogLevel.INFO);
						      response = ModemEmulator.lineTerminator + "GOOGLE MODEM\r\nOK\r\n";
							} else if (param.equalsIgnoreCase("CGMM")) {
						    // Request model identification
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CGMM: Request model identification", LogLevel.INFO);
                    response = ModemEmulator.lineTerminator + "Android Phone-BlueDUN\r\nOK\r\n";
							} else if (param.equalsIgnoreCase("CGMR")) {
						    // Request revision identification
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command:  AT+CGMR: Request revision identification", LogLevel.INFO);
                    response = ModemEmulator.lineTerminator + "Ver." + BlueDUNService.version + "\r\nOK\r\n";
							} else if (param.equalsIgnoreCase("CGSN")) {
						    // Request product IMEI
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CGSN: Request product IMEI", LogLevel.INFO);
                    try {
                      // Any exception from this lookup, such as a missing service instance or a
                      // refused permission, falls through to the fixed reply in the catch block.
                      TelephonyManager tm = (TelephonyManager) BlueDUNService.instance.getBaseContext().getSystemService(Service.TELEPHONY_SERVICE);
                      response = ModemEmulator.lineTerminator + tm.getDeviceId() + "\r\nOK\r\n";
                    } catch (Exception ex) {
                      response = ModemEmulator.lineTerminator + "000000000000\r\nOK\r\n";
                    }
							} else if (param.equalsIgnoreCase("CIMI")) {
						    // Getting IMSI (International Mobile Subscriber Identity)
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CIMI: Getting IMSI (International Mobile Subscriber Identity)", LogLevel.INFO);
                    try {
                      // Same pattern as the IMEI query: the subscriber id comes from
                      // TelephonyManager, and any exception selects the fixed fallback reply.
                      TelephonyManager tm = (TelephonyManager) BlueDUNService.instance.getBaseContext().getSystemService(Service.TELEPHONY_SERVICE);
                      response = ModemEmulator.lineTerminator + tm.getSubscriberId() + "\r\nOK\r\n"; 
                    } catch (Exception ex) {
                      response = ModemEmulator.lineTerminator + "460001234567890\r\nOK\r\n";
                    }
							} else if (param.equalsIgnoreCase("CCID") || param.equalsIgnoreCase("CCID?")) {
						    // SIM Card Identification
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CCID: SIM Card Identification", LogLevel.INFO);
                    try {
                      // Both AT+CCID and AT+CCID? reach this lookup, and any failure returns the
                      // fixed serial below.
                      TelephonyManager tm = (TelephonyManager) BlueDUNService.instance.getBaseContext().getSystemService(Service.TELEPHONY_SERVICE);
                      response = ModemEmulator.lineTerminator + tm.getSimSerialNumber() + "\r\nOK\r\n";
                    } catch (Exception ex) {
                      response = ModemEmulator.lineTerminator + "8934072279000079397F\r\nOK\r\n";
                    }
							} else if (param.equalsIgnoreCase("CPAS?")) {
						    // Phone activity status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPAS?: Phone activity status - List supported", LogLevel.INFO);
								// "CPAS?" is tested before plain "CPAS" here, but both are exact
								// matches on param, so their order does not matter.
								response = ModemEmulator.lineTerminator + "+CPAS: (0-5)\r\n" +
						    		"OK\r\n";						
							} else if (param.equalsIgnoreCase("CPAS")) {
						    // Phone activity status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPAS: Phone activity status", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPAS: 0\r\n" +
						    		"OK\r\n";						
							} else if (param.equalsIgnoreCase("CNUM") || param.equalsIgnoreCase("CNUM?")) {
						    // Subscriber number
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CNUM: Subscriber number", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CNUM: \"Phone\",\"0612345678\",129\r\nOK\r\n";
							} else if (data.indexOf("CSCS=?") >= 0) {
						    // Request supported TE character sets
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSCS=?: Request supported TE character sets", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CSCS: (\"GSM\",\"PCCP437\",\"CUSTOM\",\"HEX\")\r\nOK\r\n";
							} else if (data.indexOf("CSCS?") >= 0) {
						    // Request current TE character set
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSCS?: Request current TE character set", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CSCS: \"GSM\"\r\nOK\r\n";
							} else if (data.indexOf("CSCS=") >= 0) {
						    // Set TE character set
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSCS: Setting TE character set - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CADC=?") >= 0) {
						    // Ask for the available services
						    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CADC=?: Ask for the available services", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CADC: (0,1),(0-2800)\r\nOK\r\n";
							} else if (data.indexOf("CADC?") >= 0) {
						    // Ask for the current service
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CADC?: Ask for the current service", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CADC: 1,3\r\nOK\r\n";
							} else if (data.indexOf("CFUN=?") >= 0) {
						    // Ask for list of phone functionality levels
						    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CFUN=?: Ask for list of phone functionality levels", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CFUN: (0,1,4),(0-1)\r\nOK\r\n";
							} else if (data.indexOf("CFUN?") >= 0) {
						    // Ask for current phone functionality level
						    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CFUN?: Ask for current phone functionality level", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CFUN: 1\r\nOK\r\n";
							} else if (data.indexOf("CFUN=") >= 0) {
						    // Set the phone functionality mode
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CFUN: Setting the phone functionality mode - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CMEE=") >= 0) {
						    // Report Mobile Equipment errors
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMEE: Report Mobile Equipment errors - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CICB=?") >= 0) {
						    // Ask for available Incoming CAll Bearer
						    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CICB=?: Ask for available Incoming Call Bearer", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CICB: (0-2)\r\nOK\r\n";
							} else if (data.indexOf("CICB?") >= 0) {
						    // Ask for default Incoming CAll Bearer
						    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CICB?: Ask for default Incoming Call Bearer", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CICB: 0\r\nOK\r\n";
							} else if (data.indexOf("CICB=") >= 0) {
						    // Set Incoming CAll Bearer
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CICB: Setting Incoming Call Bearer - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CSNS=?") >= 0) {
						    // Ask for supported Single Numbering Scheme
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSNS=?: Ask for supported Single Numbering Scheme", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CSNS: (0-7)\r\nOK\r\n";
							} else if (data.indexOf("CSNS?") >= 0) {
						    // Ask for default Single Numbering Scheme
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSNS?: Ask for default Single Numbering Scheme", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CSNS: 4\r\nOK\r\n";
							} else if (data.indexOf("CSNS=") >= 0) {
						    // Set Single Numbering Scheme
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSNS: Setting Single Numbering Scheme - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("COPS=?") >= 0) {
						    // Request supported network Operators
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+COPS=?: Request supported network Operators", LogLevel.INFO);
                    try {
                      TelephonyManager tm = (TelephonyManager) BlueDUNService.instance.getBaseContext().getSystemService(Service.TELEPHONY_SERVICE);
                      // Reports the operator name, the numeric operator code and the country ISO
                      // code from TelephonyManager in one +COPS entry. Any exception falls back to
                      // a bare "+COPS: 0" reply.
                      response = ModemEmulator.lineTerminator + "+COPS:(0,\"" + tm.getNetworkOperatorName() + "\",\"" + tm.getNetworkOperator() + "\",\"" + tm.getNetworkCountryIso() + "\")\r\nOK\r\n";
                    } catch (Exception ex) {
                      response = ModemEmulator.lineTerminator + "+COPS: 0\r\nOK\r\n";
                    }
							} else if (data.indexOf("COPS?") >= 0) {
						    // Request current Operator selection
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+COPS?: Request current Operator selection", LogLevel.INFO);
                    try {
                      TelephonyManager tm = (TelephonyManager) BlueDUNService.instance.getBaseContext().getSystemService(Service.TELEPHONY_SERVICE);
                      // Only the operator name is queried. The leading "0,0," fields are fixed
                      // text.
                      response = ModemEmulator.lineTerminator + "+COPS: 0,0,\"" + tm.getNetworkOperatorName() +  "\"\r\nOK\r\n";
                    } catch (Exception ex) {
                      response = ModemEmulator.lineTerminator + "+COPS: 0,0,\"TELEX\"\r\nOK\r\n";
                    }
							} else if (data.indexOf("COPS=") >= 0) {
						    // Setting Operator selection
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+COPS: Setting Operator selection - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CREG=?") >= 0) {
						    // Request Network registration (list supported)
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CREG=?: Request Network registration (list supported)", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CREG: (0-2)\r\nOK\r\n";
							} else if (data.indexOf("CREG?") >= 0) {
						    // Request Network registration
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CREG?: Request Network registration", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CREG: 1,1\r\nOK\r\n";
							} else if (data.indexOf("CREG=") >= 0) {
						    // Setting Network registration
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CREG: Setting Network registration - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPOL=?") >= 0) {
						    // Get available Preferred operator list
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPOL=?: Get available Preferred operator list", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPOL: (0-1)\r\nOK\r\n";
							} else if (data.indexOf("CPOL?") >= 0) {
						    // Get Preferred operator list
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPOL?: Get Preferred operator list", LogLevel.INFO);
                    try {
                      TelephonyManager tm = (TelephonyManager) BlueDUNService.instance.getBaseContext().getSystemService(Service.TELEPHONY_SERVICE);
                      // Only the operator name is filled in from TelephonyManager; the fallback
                      // uses a fixed placeholder name.
                      response = ModemEmulator.lineTerminator + "+CPOL: 1,0,\"" + tm.getNetworkOperatorName() + "\"\r\nOK\r\n";
                    } catch (Exception ex) {
                      response = ModemEmulator.lineTerminator + "+CPOL: 1,0,\"Operator\"\r\nOK\r\n";
                    }
							} else if (data.indexOf("CPOL=") >= 0) {
						    // Setting Operator selection
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPOL: Setting Operator selection - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPIN=?") >= 0) {
						    // Request if PIN is required
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPIN=?: Request if PIN is required", LogLevel.INFO);
                    response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPIN?") >= 0) {
						    // Request if PIN is required
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPIN?: Request if PIN is required", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPIN: READY\r\nOK\r\n";
							} else if (data.indexOf("CPIN=") >= 0) {
						    // Setting PIN
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPIN: Setting PIN - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPIN2=") >= 0) {
						    // Setting PIN2
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPIN: Setting PIN2 - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CLCK=?") >= 0) {
						    // Ask for Facility lock list
						    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CLCK=?: Ask for Facility lock list", LogLevel.INFO);
								response = ModemEmulator.lineTerminator +
									"+CLCK: (\"PS\",\"SC\",\"AO\",\"OI\",\"OX\",\"AI\",\"IR\",\"AB\",\"AC\",\"FD\",\"PN\",\"PU\",\"PP\",\"PN\")\r\nOK\r\n";
							} else if (data.indexOf("CLCK?") >= 0) {
						    // Ask for Facility lock status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CLCK?: Ask for Facility lock status", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + 
									"+CLCK: (\"PS\",0),(\"SC\",0),(\"FD\",0),(\"PN\",0),(\"PU\",0),(\"PP\",0),(\"PC\",0)\r\nOK\r\n";
							} else if (data.indexOf("CLCK=") >= 0) {
						    // Setting Facility lock
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CLCK: Setting Facility lock - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPWD=?") >= 0 || data.indexOf("CPWD?") >= 0) {
						    // Ask for Password size
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPWD=?: Ask for Password size", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + 
									"+CPWD: (\"PS\",8),(\"SC\",8),(\"AO\",4),(\"OI\",4),(\"OX\",4),(\"AI\",4),(\"IR\",4),(\"AB\",4),(\"AG\",4),(\"AC\",4),(\"P2\",8),(\"FD\",8),(\"PN\",8),(\"PU\",8),(\"PP\",8),(\"PC\",8)\r\nOK\r\n";
							} else if (data.indexOf("CPWD=") >= 0) {
						    // Change password
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPWD: Change password - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPBS=?") >= 0) {
						    // Select phonebook possible values
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBS=?: Select phonebook possible values", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPBS: (\"SM\")\r\nOK\r\n";
							} else if (data.indexOf("CPBS?") >= 0) {
						    // Request phonebook status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBS?: Request phonebook status", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPBS: \"SM\",1,100\r\nOK\r\n";
							} else if (data.indexOf("CPBS=") >= 0) {
						    // Setting phonebook memory storage
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBS: Setting phonebook memory storage - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPBR=?") >= 0) {
						    // Phonebook read status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBR=?: Phonebook read status", LogLevel.INFO);
								// Advertises one phonebook index, and the read branch below always
								// returns that same fixed entry whatever index was asked for.
								response = ModemEmulator.lineTerminator + "+CPBR: (1-1),20,10\r\nOK\r\n";
							} else if (data.indexOf("CPBR=") >= 0) {
						    // Read phonebook entires
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBR: Read phonebook entries - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPBR: 1,\"112\",129,\"Emergency\"\r\nOK\r\n";
							} else if (data.indexOf("CPBW=?") >= 0) {
						    // Phonebook write status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBW=?: Phonebook write status", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPBW: (1-100),20,(129,145),10\r\nOK\r\n";
							} else if (data.indexOf("CPBW=") >= 0) {
						    // Write phonebook entries
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPBW: Write phonebook entries - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CSMS=?") >= 0) {
						    // Possible SMS services
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSMS=?: Possible SMS services", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CSMS: (0,1)\r\nOK\r\n";
							} else if (data.indexOf("CSMS?") >= 0) {
						    // SMS services status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSMS?: SMS services status", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CSMS: 0,1,1,1\r\nOK\r\n";
							} else if (data.indexOf("CSMS=") >= 0) {
						    // Select SMS services
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CSMS: Select SMS service - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CPMS=?") >= 0) {
						    // Possible Preferred SMS Message Storage
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPMS=?: Possible Preferred SMS Message Storage", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CPMS: ((\"SM\",\"BM\",\"SR\"),(\"SM\"))\r\nOK\r\n";
							} else if (data.indexOf("CPMS?") >= 0) {
						    // Preferred SMS Message Storage status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPMS?: Preferred SMS Message Storage status", LogLevel.INFO);
                    response = ModemEmulator.lineTerminator + "+CPMS: \"SM\",0,10,\"SM\",0,10\r\nOK\r\n";
							} else if (data.indexOf("CPMS=") >= 0) {
						    // Select Preferred SMS Message Storage
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CPMS: Select Preferred SMS Message Storage - " + data, LogLevel.INFO);
								// Selecting storage returns fixed counts instead of a bare OK,
								// whatever storage was named.
								response = ModemEmulator.lineTerminator + "+CPMS: 0,10,0,10\r\nOK\r\n";
							} else if (data.indexOf("CMGF=?") >= 0) {
						    // Possible Preferred SMS Message Format
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGF=?: Possible Preferred SMS Message Format", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CMGF: (0-1)\r\nOK\r\n";
							} else if (data.indexOf("CMGF?") >= 0) {
						    // Preferred SMS Message Format status
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGF?: Preferred SMS Message Format status", LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CMGF: 1\r\nOK\r\n";
							} else if (data.indexOf("CMGF=") >= 0) {
						    // Select Preferred SMS Message Format
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGF: Select Preferred SMS Message Format - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CMGR=") >= 0) {
						    // Read SMS message
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGR: Read SMS message - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CMS ERROR: 321\r\nOK\r\n"; // Invalid memory index
							} else if (data.indexOf("CMGL=") >= 0) {
						    // List SMS messages
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGL: List SMS messages - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n"; // do nothing
							} else if (data.indexOf("CMGW=") >= 0) {
						    // Write SMS message
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGW: Write SMS message - " + data, LogLevel.INFO);
								// Writing and sending (this branch and the next two) store or send
								// nothing here; each only returns the reference 1.
								response = ModemEmulator.lineTerminator + "+CMGW: 1\r\nOK\r\n"; // just return a fake index
							} else if (data.indexOf("CMGS=") >= 0) {
						    // Send SMS message
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMGS: Send SMS message - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CMGS: 1\r\nOK\r\n"; // just return a fake message reference
							} else if (data.indexOf("CMSS=") >= 0) {
						    // Send SMS message from storage
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMSS: Send SMS message from storage - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "+CMSS: 1\r\nOK\r\n"; // just return a fake message reference
							} else if (data.indexOf("CMGD=") >= 0) {
						    // Delete SMS message
                    if (NetUtil.logTestResults)  NetUtil.log("Extend AT command: AT+CMSS: Delete SMS message - " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else if (data.indexOf("CGDCONT=?") >= 0) {
								if (NetUtil.logTestResults) NetUtil.log("Getting CGDCONT", LogLevel.INFO);
								// The "=?" form is tested first because the set form "CGDCONT=" is
								// a substring of it.
								response = ModemEmulator.lineTerminator + "+CGDCONT: (1-16),\"IP\",,,(0-2),(0-3)\r\n+CGDCONT: (1-16),\"PPP\",,,(0-2),(0-3)\r\n+CGDCONT: (1-16)\r\nOK\r\n";
							} else if (data.indexOf("CGDCONT=") >= 0) {
								if (NetUtil.logTestResults) NetUtil.log("Setting CGDCONT " + data, LogLevel.INFO);
								response = ModemEmulator.lineTerminator + "OK\r\n";
							} else {
						    // Unknown command
                    if (NetUtil.logTestResults)  NetUtil.log("AT+ command: " + data + "\n", LogLevel.INFO);
								// Unrecognized AT+ commands still get OK, so the client is not
								// stopped by commands this emulator ignores.
								response = ModemEmulator.lineTerminator + "OK\r\n";
							}
					} else {
						// An AT command ?
							if (NetUtil.logTestResults)  NetUtil.log("AT command: " + data + "\n", LogLevel.INFO);
							// Every plain AT command (ATZ, ATE0, ATH and so on) is answered OK.
							// Only ATH has a side effect, handled below.
							response = ModemEmulator.lineTerminator + "OK\r\n";
							
							// Process meaningful commands
							if (data.startsWith("ATH") && BlueDUNService.state == 8) {
								// restart=false, so disconnect clears instance and stops the
								// service. The OK built above is then passed to sendPacket with
								// instance already null.
								instance.disconnect("ATH Hang Up", false);
							}
					}
				} else {
					if (NetUtil.logTestResults) NetUtil.log("Unexpected command: " + data + "\n", LogLevel.WARN);
					// Strict mode answers anything not starting with AT with ERROR and throws away
					// any buffered partial command. Compatibility mode answers OK and keeps it.
					if (!this.modemCompatibility) {
						// Send default error for unexpected data
						response = ModemEmulator.lineTerminator + "ERROR\r\n";
						ModemEmulator.pendingInput = ""; // reset on errors
					} else {
						response = ModemEmulator.lineTerminator + "OK\r\n";
					}
				}
				
				// Send response, if any
				if (response.length() > 0) {
					// The state is set to 5 before each reply. For ATD, readData moves it to 6
					// after this method returns.
					BlueDUNService.instance.setState((byte) 5);		
					PacketBuffer resp = new PacketBuffer();
					resp.data = response.getBytes();
					resp.length = resp.data.length;
					// CR and LF are shown as spaces so the multi-line reply fits on one log line.
					if (NetUtil.logTestResults)  NetUtil.log("Response: " + NetUtil.bytesToString(resp.data, resp.length).replace('\r', ' ').replace('\n', ' '), LogLevel.INFO);			
					ModemEmulator.sendPacket(resp);
				}				
			}
		}
		// Only the ATD flag is returned. Every reply has already been queued through sendPacket.
		return (pppDetected);
	}
	
	/**
	 * @return session table of the current connection, if connected
	 */
	public static SessionTable getSessionTable() {
		// Like getConnectionMap, this is non-null only with a live instance and a state of exactly
		// 8.
		return ModemEmulator.instance != null && BlueDUNService.state == 8 ? ModemEmulator.instance.sessionTable : null;
	}

	/**
	 * Read BT data
	 * Stop if socket has been closed
	 * 
	 * @return true if the socket has been closed
	 * @throws InterruptedException
	 */	
	private boolean readData() throws InterruptedException {		
		// One buffer is reused for every read; its length is reset after each successful read, so
		// handlers see only the new bytes.
		PacketBuffer packetData = new PacketBuffer(ModemEmulator.bufferSize);
		// ioErrCount counts consecutive read failures and is reset by any good read. With the 100
		// ms sleep below, 51 failures in a row (about five seconds) end the loop.
		int ioErrCount = 0, bytesRead = 0; // # times read from InputStream got I/O error
		// Returned to run, where true means disconnect with restart=false (stop the service) and
		// false means restart listening.
		boolean socketClosed = false; // socket closed by peer
		PppHandler ppp = null; 
		
		while (BlueDUNService.state >= 4) {
			// Check for trial timeout
			long now = System.currentTimeMillis();
			// trialEnd is in minutes. For example, with trialEnd 30 the limit is 1,800,000 ms
			// after lastNotifyTime. A value of 0 or less disables the check.
			if (BlueDUNService.trialEnd > 0L && now > BlueDUNService.lastNotifyTime + BlueDUNService.trialEnd * 60000L) {
				// The message task runs synchronously on this thread before the connection is
				// dropped.
				new TrialMessageTask(this).run();
				disconnect("Trial TIMEOUT", false);			
				break;
			}
			
			try {
				// Blocks until the client sends data. A return of -1 at end of stream is handled
				// below.
				bytesRead = this.inputStream.read(packetData.data, 0, ModemEmulator.bufferSize); // read BT data
			} catch (IOException ex) {
				String exDesc = ex.getMessage();			
				// Only the first error of a run is logged, so a failing socket does not flood the
				// log.
				if (NetUtil.logTestResults && ioErrCount == 0) NetUtil.log("Read BT data error: " + exDesc, LogLevel.ERROR);
				
				// Check for internal error and get out
				if (exDesc.indexOf("socket closed") >= 0 || 
						exDesc.indexOf("Connection reset by peer") >= 0 || 
						exDesc.indexOf("Software caused connection abort") >= 0 || 
						exDesc.indexOf("Transport endpoint is not connected") >= 0) 
					socketClosed = true;
				
				// Resume task
				ioErrCount++;
				// The pause spaces out retries so a dead socket does not spin the CPU; breaking
				// right after a recognised close message skips the retry count.
				Thread.sleep(100);
				if (ioErrCount > 50 || socketClosed) break; // no data received ?
				continue;
			}
			ioErrCount = 0;  // reset on successful BT data read
			// End of stream (-1), an empty read, or a state dropped below 4 ends the loop.
			// socketClosed stays false here, so run restarts listening.
			if (bytesRead <= 0 || BlueDUNService.state < 4) {
				if (NetUtil.logTestResults  && bytesRead == 0) NetUtil.log("No BT data", LogLevel.ERROR);
				break;
			}
			packetData.length = bytesRead; // new length
			
			// Remote data packet, just copy as it is
			if (ppp == null) {
				// 0x7E is the PPP frame flag byte. A client that skips dialing and starts PPP at
				// once is switched to PPP, and this first packet is passed on instead of being
				// lost.
				if (packetData.data[0] == 0x7E) {
					// Recieved apparently PPP packet while still in AT state: restart in PPP state
					BlueDUNService.instance.setState((byte) 6);
					ppp = new PppHandler();
					ppp.setState(1);
					ppp.processIncoming(packetData);
				} else {
					// AT command data
					if (processAtData(packetData)) {
						// (Restart) PPP stack negotiation
						BlueDUNService.instance.setState((byte) 6);
						ppp = new PppHandler();
						ppp.setState(1);
					}
				}
			} else {
				try {
					// A bad packet is only logged; the loop keeps reading so one malformed frame
					// does not end the session.
					ppp.processIncoming(packetData);
				} catch (Exception ex) {
					if (NetUtil.logTestResults) NetUtil.log("BT data packet error: " + ex.getMessage(), LogLevel.ERROR);
				}
			}
		}
		// The loop also ends on trial timeout or state change, and then false is returned.
		return (socketClosed);
	}
	

	/**
	 * @return channel of the server, or -1 if not open
	 */
	public final int getChannel() {
		// -1 stands for no server, either because start failed in the constructor or because
		// disconnect stopped it.
		return (this.socketManager != null ? this.socketManager.getChannel() : -1);
	}
	
	/**
	 * Close current connection and restart listening
	 */
	public final void disconnect(String reason, boolean restart) {
		// The logged stop flag is the inverse of restart, so stop=true means the service is being
		// shut down.
		if (NetUtil.logTestResults) NetUtil.log("Before BT disconnect:" + reason + " stop=" + !restart, LogLevel.INFO);
		// Does nothing when no connection is registered, which makes a second call after a full
		// stop harmless.
		if (ModemEmulator.instance != null) {
			// Stop it: reset instance unless restarting
			if (!restart) ModemEmulator.instance = null; // do it now
			try {
				// Static closeAll calls act on every entry, not only this instance's maps;
				// failures are ignored so teardown continues.
				TcpConnectionMap.closeAll();
			} catch (Exception e) {}
			try {
				SessionTable.closeAll();
			} catch (Exception e) {}
			BlueDUNService.instance.setState((byte) 3);
			
			// Close streams and for output thread first
			ModemEmulator.pendingInput = ""; // drop pending AT command
			if (this.responseWriter!= null) {
				// The writer thread is closed before its output stream, so it is not left writing
				// to a closed stream.
				this.responseWriter.close();
				this.responseWriter = null;
			}
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (Exception e) {
				}
				this.inputStream = null;
			}
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (Exception e) {
				}
				this.outputStream = null;
			}
			
			// Cancel current client connection
			if (this.socketManager != null) {
				try {
					// Drops the current client socket while leaving the listening server in place;
					// the restart branch below depends on that.
					this.socketManager.getAcceptThread().closeSocket();
				} catch (Exception ex) {}
			}
			// Traffic counters start from zero for the next connection.
			IpLayer.packetsIn = IpLayer.packetsOut = IpLayer.bytesIn = IpLayer.bytesOut = 0;
			IpLayer.rateIn = IpLayer.rateOut = 0.00f;

			// For restart, make it ready
			if (BlueDUNService.state >= 4) BlueDUNService.instance.setState((byte) 0);
			
			// Stop or restart service
			if (!restart) {
				// Stop service
				if (this.socketManager != null) {
					// The field is nulled before stop, so run's check on socketManager sees null
					// and no new accept starts while the server shuts down.
					DunServer tmp = this.socketManager;
					this.socketManager = null; // cancel
					tmp.stop();
				}
				if (BlueDUNService.instance != null) {
					// Stop the service
					if (BlueDUNActivity.instance != null) BlueDUNActivity.instance.stopService(new Intent(BlueDUNActivity.instance, BlueDUNService.class));
					BlueDUNService.instance.setState((byte) 0);
					// Update UI anyway
					BlueDUNService.instance.notifyState(false, -1);
				}
			} else {
				// Restart socket listenig again
				this.socketManager.restart();
			}
		}
		// Logged even when no connection existed, so each call leaves a before and after pair in
		// the log.
		if (NetUtil.logTestResults) NetUtil.log("After BT disconnect:" + reason, LogLevel.INFO);
	}
	
	/**
	 * BT server main thread
	 */
	@Override
	public final void run() {
		// Overwritten at the end of run; the initial value is never read.
		boolean reconnect = true;
		try {				
			if (this.socketManager != null) {
				// Must prepare UI thread -> use Looper.prepare for this background thread
				Looper.prepare();

				// Start loop and get connection to communicate with BT client
				boolean socketClosed = false; // socket closed by peer
				// Keeps serving one client after another until a disconnect with restart=false
				// clears instance.
				while (ModemEmulator.instance != null) {
					// Re-checked each pass because disconnect may have stopped and nulled the
					// server during the previous client.
					if (this.socketManager != null) {  // cancelled by disconnect ?
						// Wait connection.... 
						this.socketManager.getAcceptThread().closeSocket();
						if (this.socketManager.waitForClient()) { 
							// Get input stream
							this.inputStream = this.socketManager.getAcceptThread().getInputStream();
							
							// Get output stream and create new writer thread
							this.outputStream = this.socketManager.getAcceptThread().getOutputStream();
							// A new writer is created for each client because disconnect closes
							// and nulls the previous one.
							this.responseWriter = new BtWriteThread(this.outputStream);
							this.responseWriter.start();
							
							// Reset current TCP connections, if any
							try {
								// Connections left from an earlier client are closed before
								// traffic from the new one arrives.
								TcpConnectionMap.closeAll();
							} catch (Exception e) {}
							
							// Notify Android UI
							if (BlueDUNService.instance != null) BlueDUNService.instance.notifyState(true, this.socketManager.getChannel());
							
							// Process incoming commands/data
							BlueDUNService.instance.setState((byte) 4);
						} // waitForClient
						
						// Process incoming data, if any ...
						try {
							// Blocks for the whole client session. Any exception is logged and
							// treated like a normal end.
							socketClosed = readData();
						} catch (Exception ioEx) {
							if (NetUtil.logTestResults) NetUtil.log("BT Server_Thread, process BT data: " + ioEx.getMessage(), LogLevel.ERROR);
						}
						
						// Be sure it's closed
						if (BlueDUNService.state >= 4) disconnect("BTServer_Thread", !socketClosed);
					}
				}
			} else {
				// Failed to open server
				if (NetUtil.logTestResults) NetUtil.log("Fail to open Bluetooth", LogLevel.ERROR);
				// restart=false here, and socketManager is null anyway.
				disconnect("BT Server initialization", false);
			}			
		} catch (Exception ex) {
			if (NetUtil.logTestResults) NetUtil.log("Generic BT server error: " + ex.getMessage(), LogLevel.ERROR);
			// Any error outside readData ends serving; the check skips disconnect when a stop has
			// already cleared instance.
			if (ModemEmulator.instance != null) disconnect("BT Server error", false);
		}
		if (NetUtil.logTestResults) NetUtil.log("BTServer_Thread exit", LogLevel.INFO);

		// Avoid cyclic reconnection in case of failure at startup
		BlueDUNService.state = 0;
		// Reconnect only when the setting is on and trialEnd is negative, so a trial session never
		// restarts itself after ending.
		reconnect = Settings2.getBoolean("Reconnect", false) && BlueDUNService.trialEnd < 0L;
		ModemEmulator.reconnectPending = reconnect; 
		// Also skipped when a stop was requested or no activity exists; the flag is then cleared
		// so the next run starts fresh.
		if (reconnect && !BlueDUNService.stopRequested && BlueDUNActivity.instance != null) BlueDUNActivity.instance.scheduleServiceStart(""); 	
		BlueDUNService.stopRequested = false; // reset
	}
}
