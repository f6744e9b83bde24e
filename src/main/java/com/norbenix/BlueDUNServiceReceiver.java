/*
 * Handles com.norbenix.intent.MANAGE broadcasts, whose int extra "state" (default 1) selects the
 * action. Any value outside 0 to 3 is ignored. Each action builds the same explicit intent for the
 * service and acts only if the service's running state allows it.
 */
package com.norbenix;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BlueDUNServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName("com.norbenix", "com.norbenix.BlueDUNService"));
		String action = intent.getAction();
		if (action.equals("com.norbenix.intent.MANAGE") ) {
			switch(intent.getIntExtra("state", 1)){
				case 0 : // start connection thread
				{
					if(BlueDUNService.instance != null) {
						BlueDUNService.startConnectionThread();
					}
				}
				break;
				case 1 : //start service
				{
				
					if(BlueDUNService.instance == null){
						// Bluetooth can take seconds to turn on: wait for it off the main thread.
						new Thread() { public void run() {
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

						if (mBluetoothAdapter != null){
							if (!mBluetoothAdapter.isEnabled()) {
	
								mBluetoothAdapter.enable();
								// Polls up to 50 times at 200 ms, giving up after about 10
								// seconds. The service is then started whether or not Bluetooth
								// came on, and also when there is no adapter at all.
								int wait = 50;
								while(wait > 0 && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
									try{
										Thread.sleep(200);
									}catch (Exception ex){};
									wait--;
								}
							}
						}
						context.startService(serviceIntent);
						}}.start();
					}else{
						// When the service already runs, this re-broadcasts MANAGE with state 0,
						// so the case 0 branch starts the connection thread.
						Intent manageIntent = new Intent("com.norbenix.intent.MANAGE");
						manageIntent.setAction("com.norbenix.intent.MANAGE");
						manageIntent.putExtra("state", 0);
						context.sendBroadcast(manageIntent);
					}
				}
				break;
				case 2 : //stop service
				{
					if (BlueDUNService.instance != null ) {
						BlueDUNService.instance.stopSelf();
					}
				}
				break;
				case 3 : //stopConnection
				{
					if (BlueDUNService.instance != null ) {
						// Uses the same order as the adapter-off path: flag the stop, end the
						// connection, then stop the service.
						BlueDUNService.stopRequested = true;
						BlueDUNService.instance.stopConnection();
						context.stopService(serviceIntent);
					}
	
				}
				break;
					
			}
		}
	}

	

}
