/*
 * Reacts to Bluetooth adapter state broadcasts. It stops the service when Bluetooth goes off, and
 * starts it when Bluetooth comes on if AutostartBT is set. The state comes from the adapter
 * itself, not from the intent's extras.
 */
package com.norbenix;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BlueDUNReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (   action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) ) 
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(new ComponentName("com.norbenix", "com.norbenix.BlueDUNService"));
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		
			// TURNING_OFF falls through into OFF, so the connection is torn down as soon as
			// shutdown begins. Other adapter states are ignored.
			switch (mBluetoothAdapter.getState()){

				case BluetoothAdapter.STATE_TURNING_OFF:
		
				case BluetoothAdapter.STATE_OFF:
					if (BlueDUNService.instance != null) {
						BlueDUNService.stopRequested = true;
						BlueDUNService.instance.stopConnection();
						BlueDUNService.instance.setState((byte) 0);
						context.stopService(serviceIntent);
					}
					break;
					
				case BluetoothAdapter.STATE_ON:
		
					// The service is started only when it is not already running.
					if(BlueDUNService.instance == null){
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						if(prefs.getBoolean("AutostartBT", false)){
							context.startService(serviceIntent);
						}
					}
					break;
	
	

			}

		}
	}

	

}
