/*
 * Holds the modem emulator thread and publishes the connection state. Most data is static (state,
 * resources, version, instance), and the activity, receivers and widget read it directly without
 * binding. onCreate sets instance and resources, onStart reloads preferences, resets the state and
 * starts the ModemEmulator once, and onDestroy disconnects it. Every setState call broadcasts the
 * new value as com.norbenix.intent.STATE, which the widget uses to redraw.
 */
package com.norbenix;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.norbenix.bluetooth.ModemEmulator;
import com.norbenix.packet.LcpHandler;
import com.norbenix.util.LogLevel;
import com.norbenix.util.LogManager;
import com.norbenix.util.NetUtil;
import com.norbenix.util.Settings2;

import java.text.MessageFormat;

public class BlueDUNService extends Service {
    
    /**
     * File logging defaults to on. The level defaults to INFO when trialEnd is positive and to
     * WARN otherwise. LogLevel.valueOf throws for a name that is not a constant.
     */
    public static void loadPreferences(){
    	NetUtil.logTestResults = Settings2.getBoolean("DebugLogger", false); 
    	NetUtil.redirectLog = Settings2.getBoolean("FileDebugLogger", true);
    	if(NetUtil.logTestResults){
    		String strLogLevel = Settings2.getString("DebugLevel", BlueDUNService.trialEnd > 0 ? "INFO" : "WARN");
       		LogManager.getInstance(Settings2.getContext()).setLevel(LogLevel.valueOf(strLogLevel));
    	}
    }
    
    public static String version = "";
    public static int versionCode = 0;
    /**
     * -1 means no trial; the activity shows "Trial " only when this is above zero.
     */
    public static long trialEnd = -1L;
    public static BlueDUNService instance = null;
    public static long lastNotifyTime = 0L;
    public static boolean stopRequested = false;
    public Handler handler = new Handler();
    Runnable pendingNotifyTask = null;
    
    // notification id 1; a null notification leaves the foreground state
    private static void updateForeground (Service svc, Notification note){
    	if(note == null)
    		svc.stopForeground(true);
    	else
    	    svc.startForeground(1, note);
    }
    
    /**
     * 0 means idle and 9 is set while stopping; the activity maps 1 to 7 to status text.
     */
    public static byte state = 0;
    public static Resources resources = null;
    public static Application application = null;

    public BlueDUNService(){}

    static void cancel(BlueDUNService s){
    	updateForeground(s, null);
    }
    
	 /**
	  * Creates and starts an emulator only when none exists, so repeated calls are no-ops while
	  * ModemEmulator.instance stays non-null.
	  */
	 public static void startConnectionThread(){
	    	if(ModemEmulator.instance == null){
	   		 ModemEmulator.instance = new ModemEmulator();
			 ModemEmulator.instance.start();
	    	}
	    }
	 
	 
	 public final void setState(byte value){
	    	state = value;
		    Intent serviceIntent = new Intent();
	        serviceIntent.setAction("com.norbenix.intent.STATE");
	        serviceIntent.putExtra("state", value);
	        sendBroadcast(serviceIntent);
	    }  
	 
    	/**
    	 * Records the call time, then on supported devices either leaves the foreground state or
    	 * enters it with an ongoing notification showing connCount. Tapping the notification opens
    	 * the activity. When value is true, a ServiceStopRunnable is also scheduled one second
    	 * later.
    	 */
    	public final void notifyState(boolean value, int connCount) {
    	lastNotifyTime = System.currentTimeMillis();

    	if (Settings2.isSupported()) {
    		if (!value)
    			updateForeground(this, null);
    		else {
    			CharSequence tickerText = MessageFormat.format(resources.getString(R.string.NOTIFY_MSG), connCount);
    			Notification note = new Notification(R.drawable.icon_notify, tickerText, System.currentTimeMillis());
    			note.flags |= Notification.FLAG_ONGOING_EVENT;
    			Intent intent = new Intent(Settings2.getContext(), BlueDUNActivity.class);
    			PendingIntent pintent = PendingIntent.getActivity(Settings2.getContext(), 0, intent, 0);
    			note.setLatestEventInfo(Settings2.getContext(), tickerText, resources.getString(R.string.NOTIFY_SUMMARY_MSG),
    					pintent);
    			updateForeground(this, note);
    		}
    	}

    	if (value) {
    		pendingNotifyTask = new ServiceStopRunnable(this);
    		handler.postDelayed(pendingNotifyTask, 1000L);
		}
	}
    	 
	    /**
	     * Marks the state as 9, drops queued responses and sends the LCP terminate request, then
	     * sleeps 300 ms on the calling thread. Every failure, including a null
	     * ModemEmulator.instance, is swallowed.
	     */
	    public final void stopConnection()
	    {
            try{
            	setState((byte) 9);
	            ModemEmulator.instance.responseWriter.queue.clear();
            	LcpHandler.sendTerminateRequest();
            	Thread.sleep(300);
            }catch (Exception ex){}
	    }

	    
	    
    
	private final Binder binder=new ServiceBinder(this);
	
	@Override
	public IBinder onBind(Intent intent){
	  return(binder);
	}

	

	@Override
	public void onCreate(){
		instance=this;
		resources = Settings2.getContext().getResources();
		setState((byte) 0);
		application = getApplication();
	}

	
	@Override
	public void onDestroy(){
		// The stopped state is broadcast only when an emulator existed to disconnect.
		if (ModemEmulator.instance != null){
			ModemEmulator.instance.disconnect("BlueDUN Service",false);
			setState((byte) 0);
		}
		instance=null;
		super.onDestroy();
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		Context context = getApplicationContext();
		loadPreferences();
		// Assigned directly, not through setState, so this reset sends no broadcast.
		state = 0;
	    try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    	BlueDUNService.version = info.versionName;
	    	BlueDUNService.versionCode = info.versionCode;
        }
        catch (Exception ex){};
        startConnectionThread();
	}
}
