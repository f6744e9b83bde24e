/*
 * Runs the main screen of the Bluetooth dial-up service. It binds the layout's views, applies the
 * color and background preferences, and shows the service status, byte counts, connection counts
 * and connection time. onCreate publishes the activity in the static instance field, and
 * loadBackgroundImage and applyColors read it from there, so both must run only after onCreate has
 * set mainLayout. View updates are posted to the shared handler through runnables built with this
 * activity, so work from other threads reaches the UI thread. Preference changes come through
 * onSharedPreferenceChanged and re-run the same color and background steps used at startup.
 */
package com.norbenix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbenix.layout.EclipseLevelDrawable;
import com.norbenix.layout.SetPreferences;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;
import com.norbenix.util.Settings2;

import java.io.File;
import java.text.MessageFormat;

public class BlueDUNActivity extends Activity implements OnSharedPreferenceChangeListener {
    public static String aboutName = "Jane Doe"; 
    public static String contactEmail = "contact@mail.example"; 
    public static String websiteUrl = "http://www.app.example";
    public static String portraitBackgroundFile = "bgimageP.jpg";
    public static String landscapeBackgroundFile = "bgimageL.jpg";
    /**
     * Set in onCreate. onDestroy clears it only while it still points at the activity being
     * destroyed, so a newer activity created before an older one is destroyed keeps its reference.
     */
    public static BlueDUNActivity instance = null;
    static TestThread connectTask = null;	
    private LinearLayout mainLayout = null;
    private TextView versionView = null;
	/**
	 * Chosen in onCreate from the screen orientation; loadBackgroundImage always uses whichever
	 * name was set last.
	 */
	private static String backgroundImageName;
	private static Bitmap backgroundBitmap;
	/**
	 * Loads the image from a "com.norbenix" folder at the root of external storage and sets it as
	 * the main layout's background. It does nothing when storage is not mounted or the folder is
	 * missing. The method is static but dereferences instance, so calling it before onCreate
	 * throws a NullPointerException, which the outer catch logs.
	 */
	public static void loadBackgroundImage() {
		try{
			boolean mExternalStorageAvailable = false;
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				// We can read and write the media
				mExternalStorageAvailable = true;
			}
			if (mExternalStorageAvailable) {
				File root = Environment.getExternalStorageDirectory();
				File externalLocation = new File(root, "com.norbenix");
				if (externalLocation.exists()){
					File mpath = new File(externalLocation.getAbsolutePath() + "/" + backgroundImageName); 
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Supplies a 16*1024 = 16384 byte scratch buffer for decoding. inPurgeable
					// lets the platform reclaim the decoded pixels under memory pressure.
					options.inTempStorage = new byte[16*1024];        
					options.inPurgeable = true;
					try{
						// release previous
						if (backgroundBitmap != null)
							backgroundBitmap.recycle();
						try{
							backgroundBitmap = BitmapFactory.decodeFile(mpath.getPath(), options);
							// Set to the view
							instance.mainLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
							}catch (java.lang.OutOfMemoryError e1){
								// OutOfMemoryError is an Error, not an Exception, so only this
								// inner catch keeps an oversized image from escaping the method;
								// it just prints the trace.
								e1.printStackTrace();
							}	
					}catch (Exception e1)
						{e1.printStackTrace();
					}		
				}
			}
		}catch (Exception ex){
			if (NetUtil.logTestResults)
				NetUtil.log("BlueDUN_Activity error loading image: " + ex.getMessage(), LogLevel.ERROR);

		}
		
	}
    
	 /**
	  * Black text is paired with a white solid background and white text with a black one. The
	  * solid color is set only while the BackGround image preference is off, so an image
	  * background is not painted over. This must run after onCreate has bound every view and level
	  * drawable. Any exception is swallowed, and views not yet reached keep their old color.
	  */
	 private void applyColors(){
		 try{
			    if(Settings2.getBoolean("BlackColor", false)){
					textColor = Color.BLACK;
					leftLevelDrawable.setDarkText(true);
					rightLevelDrawable.setDarkText(true);
					if(!Settings2.getBoolean("BackGround", false))
						instance.mainLayout.setBackgroundColor(Color.WHITE);
			    }else{
					textColor = Color.WHITE;
					leftLevelDrawable.setDarkText(false);
					rightLevelDrawable.setDarkText(false);
					if(!Settings2.getBoolean("BackGround", false))
						instance.mainLayout.setBackgroundColor(Color.BLACK);
			    }
				versionView.setTextColor(textColor);
			    statusView.setTextColor(textColor);
			    byteCountView.setTextColor(textColor);
			    connCountView.setTextColor(textColor);
			    timeCountView.setTextColor(textColor);
			    TextView txtExit = ((TextView) findViewById(R.id.txtExit)); 
			    txtExit.setTextColor(textColor);
		        TextView txtAbout = ((TextView) findViewById(R.id.txtAbout)); 
			    txtAbout.setTextColor(textColor);
			    ((TextView) findViewById(R.id.txtPrefs)).setTextColor(textColor);
		  }catch (Exception ex){};		 
	 }
	
    /**
     * Reloads the logging preferences, optionally asks the user to make the device discoverable,
     * then starts a TestThread bound to this activity. On devices Settings2 reports as
     * unsupported, it shows an alert instead. Discoverable defaults to true.
     */
    final void startService(){
		if(Settings2.isSupported()) {
		    BlueDUNService.loadPreferences();
			if(NetUtil.logTestResults)
					NetUtil.log("BlueDUN_Activity Clicked Start Service [v." + BlueDUNService.version + ";" + Build.VERSION.RELEASE + "]", LogLevel.INFO);
			if(Settings2.getBoolean("Discoverable",true)) {
			    // This context need not be an activity, so the discoverable request is started
			    // with FLAG_ACTIVITY_NEW_TASK.
			    Context context = Settings2.getContext();
			    if(context != null)
					context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}		    	
			(new TestThread(this)).start();
	
		}else
 			showAlert("", BlueDUNService.resources.getString(R.string.NOSUPPORT_MSG));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
	    setContentView(R.layout.main);
	    instance = this;
	    BlueDUNService.resources = Settings2.getContext().getResources();
		
	    // Portrait uses MainLayoutP with the portrait file. Every other orientation value,
	    // including undefined, uses the landscape pair.
	    Configuration config = getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			mainLayout = (LinearLayout) findViewById(R.id.MainLayoutP);
			backgroundImageName = portraitBackgroundFile;
		}else {
			mainLayout = (LinearLayout) findViewById(R.id.MainLayoutL);
			backgroundImageName = landscapeBackgroundFile;
		}
		 BlueDUNService.loadPreferences();
		   try
	        {
	            // The version is stored on the service's static fields and shown with a "Trial "
	            // prefix when trialEnd is positive. The background image load sits in the same
	            // try, so a failed package lookup also skips the image, and both errors are
	            // ignored.
	            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		    	BlueDUNService.version = info.versionName;
		    	BlueDUNService.versionCode = info.versionCode;
		    	versionView = ((TextView) findViewById(R.id.txtVersion) ); 
		    	versionView.setText((BlueDUNService.trialEnd > 0 ? "Trial " : "") + "Version " + BlueDUNService.version);
		    	if(Settings2.getBoolean("BackGround", false)) 
		    		loadBackgroundImage();
	        }
	        catch (Exception ex){};
	    // All these views must be bound before applyColors runs, or its catch stops at the first
	    // null view.
	    statusView = ((TextView) findViewById(R.id.txtStatus) );
	    byteCountView = ((TextView) findViewById(R.id.txtByteCount) );
	    connCountView =  ((TextView) findViewById(R.id.txtConCount) );
	    timeCountView =  ((TextView) findViewById(R.id.txtTimeCount) );
	    bluetoothButton = ((Button) findViewById(R.id.btnBluetooth) );
	    bluetoothButton.setOnClickListener(clickListener);
		aboutButton = ((ImageButton) findViewById(R.id.btnAbout) );
		aboutButton.setOnClickListener(clickListener);
		aboutText = ((TextView) findViewById(R.id.txtAbout) );
		aboutText.setOnClickListener(clickListener);
		prefsButton = ((ImageButton) findViewById(R.id.btnPrefs) );
		prefsButton.setOnClickListener(clickListener);
		prefsText = ((TextView) findViewById(R.id.txtPrefs) );
		prefsText.setOnClickListener(clickListener);
		exitButton = ((ImageButton) findViewById(R.id.btnExit) );
		exitButton.setOnClickListener(clickListener);
		exitText = ((TextView) findViewById(R.id.txtExit) );
		exitText.setOnClickListener(clickListener);
		leftLevelDrawable = (EclipseLevelDrawable) findViewById(R.id.bar_level_drawable_viewS);
		// Uses the defaults blue, red and rgb(34, 34, 34), the same ones onSharedPreferenceChanged
		// uses, so startup and later changes agree.
		leftLevelDrawable.fillShades(Settings2.getInt("LeftLevelColor", Color.BLUE));
		leftLevelDrawable.setFallbackColor(Settings2.getInt("BgLevelColor", Color.rgb(34, 34, 34)));
	    rightLevelDrawable = (EclipseLevelDrawable) findViewById(R.id.bar_level_drawable_viewR);
	    rightLevelDrawable.fillShades(Settings2.getInt("RightLevelColor", Color.RED));
	    rightLevelDrawable.setFallbackColor(Settings2.getInt("BgLevelColor", Color.rgb(34, 34, 34)));
				    
	    playDrawable = BlueDUNService.resources.getDrawable(R.drawable.play);
	    // Each icon keeps its intrinsic size but is inset 10 px from the left. For example, a
	    // 32x32 drawable gets the bounds (10, 0, 42, 32).
	    playDrawable.setBounds(10, 0, 10+playDrawable.getIntrinsicWidth(), playDrawable.getIntrinsicHeight());
	    stopDrawable = BlueDUNService.resources.getDrawable(R.drawable.stop);
	    stopDrawable.setBounds(10, 0, 10+stopDrawable.getIntrinsicWidth(), stopDrawable.getIntrinsicHeight());
	    pausedDrawable = BlueDUNService.resources.getDrawable(R.drawable.paused);
	    pausedDrawable.setBounds(10, 0, 10+pausedDrawable.getIntrinsicWidth(), pausedDrawable.getIntrinsicHeight());
	    applyColors();
	    
	    // Autostart runs only when no service instance exists. Recreating the activity, for
	    // example on rotation, while the service runs therefore starts no second TestThread.
	    if(BlueDUNService.instance == null) {
		
			if(Settings2.getBoolean("Autostart", false)) 
			    startService();
			if(NetUtil.logTestResults)
			    NetUtil.log("BlueDUN v." + BlueDUNService.version + " Started - Android=" + Build.VERSION.RELEASE, LogLevel.INFO);
		}
		try{	
			 // Each updater is posted once; both are built with this activity so they can reach
			 // its views.
			 updateButtonsTask = new ButtonUpdater(this);
			 handler.post(updateButtonsTask);
			 
			 updateTask = new LevelUpdater(this);
			 handler.post(updateTask);

		}catch (Exception err){
			if(NetUtil.logTestResults)
				NetUtil.log("Failed to update buttons: " + err.getMessage(), LogLevel.ERROR);
			}		
		// state 0: service idle
		if(BlueDUNService.state != 0){
			refreshCounts();
		}
		// The launch intent is routed through onNewIntent, so it is handled on the same path as
		// intents delivered later.
		Intent intent = getIntent();
	    if(intent != null)
	    	onNewIntent(intent);
 
	}
	
	/**
	 * Logs the close only when no service is running. exitOnDestroy, set by prepareExit, ends the
	 * whole process with status 2 after the listener and instance cleanup.
	 */
	@Override
	public void onDestroy() {

		if(BlueDUNService.instance == null) {
			if(NetUtil.logTestResults)
			NetUtil.log("BlueDUN v." + BlueDUNService.version + " Closed", LogLevel.INFO);
		}
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		
		if(instance == this)
		   instance = null;
		if(exitOnDestroy)
		    System.exit(2);
	}

	TextView statusView = null; 
	

    Drawable stopDrawable = null;
    Drawable playDrawable = null;
    Drawable pausedDrawable = null;
	
	TextView byteCountView = null;
	TextView connCountView = null;
	TextView timeCountView = null;
    Button bluetoothButton = null;

	private ImageButton aboutButton = null;
	private ImageButton prefsButton = null;
	private ImageButton exitButton = null;
	private TextView aboutText = null;
	private TextView prefsText = null;
	private TextView exitText = null;
	EclipseLevelDrawable leftLevelDrawable;
	EclipseLevelDrawable rightLevelDrawable;

	
	public Handler handler = new Handler();
	/**
	 * Starts at -1 so the first update with non-negative counts always differs and writes its
	 * text.
	 */
	private int lastTotalBytes = -1;
	String alertMessage = "";
	private Runnable serviceStartTask = null;
	 /**
	  * Redraws only when writes + reads changes. For example, 100 written and 50 read sum to 150;
	  * a later call with 120 and 30 also sums to 150 and is skipped.
	  */
	 public final void updateByteCount(int writes, int reads)
	    {
	    	int i = writes + reads;
	    	if(i != lastTotalBytes)
	    	{
		    	String s = MessageFormat.format(BlueDUNService.resources.getString(R.string.sentReceived),
		    			NetUtil.formatCount(writes), NetUtil.formatCount(reads));
		    	lastTotalBytes = i;
		    	byteCountView.setText(s);
	    	}
	    }

	    /**
	     * A duration of zero or less leaves the previous text on screen.
	     */
	    public final void updateConnectionTime(long l)
	    {
	    	if(l > 0L)
	    	{
	    		timeCountView.setText(MessageFormat.format(BlueDUNService.resources.getString(R.string.connTime),
	    				NetUtil.formatDuration(l)));
	    	}
	    }

	    /**
	     * An empty message posts the start with a 500 ms delay; any non-empty message posts it
	     * with no delay. msgText must not be null.
	     */
	    public final void scheduleServiceStart(final String msgText)
	    {
	    	serviceStartTask = new ServiceStartRunnable(this);
	    	handler.postDelayed(serviceStartTask, msgText.length() > 0 ? 0 : 500);
	    }

	String alertTitle = "";
	boolean alertShowing = false;
	/**
	 * Always logs the text, but while an alert is showing, further alerts are dropped rather than
	 * queued. The title and text are left in fields for ErrorPopupRunnable to read on the handler
	 * thread.
	 */
	public final void showAlert(String title, String text)
	{
		if(NetUtil.logTestResults)
			NetUtil.log("User alert: " + text, LogLevel.ERROR);
		if(alertShowing) 
			return;
		alertShowing = true;
    	alertMessage = text;
    	alertPending = false;
    	alertTitle = title;
    	handler.post(new ErrorPopupRunnable(this));
	}
	
	boolean alertPending = false;
	String statusText = "";
    /**
     * Maps states 1 to 7 to a status string. Any other state, including 0 and 9, keeps the
     * previous statusText. The text is written only while connCountView is shown, and
     * updateConnections writes to that same view.
     */
    public final void updateStatus()
	{
	    switch(BlueDUNService.state){
	    case 1:
	    	statusText = BlueDUNService.resources.getString(R.string.statusTestInternet);
	    	break;			    
	    case 2:
	    	statusText = BlueDUNService.resources.getString(R.string.statusBTChannel);
	    	break;			    
	    case 3:
	    	statusText = BlueDUNService.resources.getString(R.string.statusBTWaitClient);
	    	break;			    	
	    case 4:
	    	statusText = BlueDUNService.resources.getString(R.string.statusBTClientOk);
	    	break;			    	
	    case 5:
	    	statusText = BlueDUNService.resources.getString(R.string.statusModem);
	    	break;
	    case 6:
	    	statusText = BlueDUNService.resources.getString(R.string.statusLCP);
	    	break;
	    case 7:
	    	statusText = BlueDUNService.resources.getString(R.string.statusNCP);
	    	break;
	    }
	    try {
		    if(connCountView != null && connCountView.isShown())
		    {
		    	connCountView.setText(statusText);
		    
		    }
	    } catch (Exception ex){};
	}
	   
	    /**
	     * For example, 2 and 5 fill the connections pattern's two placeholders with 2 and 5.
	     */
	    public final void updateConnections(int conns, int connsLimit)
	    {
    		connCountView.setText(MessageFormat.format(BlueDUNService.resources.getString(R.string.connections),
  	    		  conns, connsLimit));
	    }
	    
	    Runnable updateButtonsTask = null;
	    Runnable updateTask = null;
	    int rateDecayTicks = 0;
		 
	    /**
	     * Posts a CountUpdater, so it can be called from any thread.
	     */
	    public final void refreshCounts()
	    {
	    	handler.post(new CountUpdater(this));
	    }
	    

		private View.OnClickListener clickListener=new MenuClickListener(this);

		boolean exitOnDestroy = false;

		static void prepareExit(BlueDUNActivity a) {
			a.exitOnDestroy = true;
		}

		/**
		 * Clearing the flag lets showAlert accept the next message.
		 */
		static void onAlertShown(BlueDUNActivity a) {
			a.alertShowing = false;
		}

		private int textColor = 0;
		/**
		 * The menu key opens the preferences screen. The event is still passed to super, so
		 * default key handling also runs.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_MENU){
				try{
					startActivityForResult(new Intent(instance, SetPreferences.class),0);
				}catch (Exception ex){
					if (NetUtil.logTestResults)
						NetUtil.log("BlueDUN_Activity - SetPreferences: " + ex.getMessage(), LogLevel.ERROR);
				};
			}
			return super.onKeyDown(keyCode, event);
		}

		
		/**
		 * Only these keys cause work; all others are ignored. Turning BackGround off first removes
		 * the image, then applyColors paints the solid color it skips while an image is on. Any
		 * exception is ignored.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,String key) {
			try{
				if(key.equals("BackGround")){
					if(Settings2.getBoolean("BackGround", false)){
						BlueDUNActivity.loadBackgroundImage();
					}else{
						instance.mainLayout.setBackgroundDrawable(null);
					}
					applyColors();
				}else if(key.equals("BlackColor")){
				    applyColors();
				}else if(key.equals("LeftLevelColor")){
					leftLevelDrawable.fillShades(Settings2.getInt("LeftLevelColor", Color.BLUE));
				}else if(key.equals("RightLevelColor")){
					rightLevelDrawable.fillShades(Settings2.getInt("RightLevelColor", Color.RED));
				}else if(key.equals("BgLevelColor")){
				    leftLevelDrawable.setFallbackColor(Settings2.getInt("BgLevelColor", Color.rgb(34, 34, 34)));
				    rightLevelDrawable.setFallbackColor(Settings2.getInt("BgLevelColor", Color.rgb(34, 34, 34)));
				}
				
			}catch (Exception ex){};
			
		}
		
}
