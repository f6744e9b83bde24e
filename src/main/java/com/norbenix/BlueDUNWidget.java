/*
 * Runs the home-screen widget that shows the service state and offers one button. A tap sends a
 * broadcast back to this provider with CATEGORY_ALTERNATIVE and the data "custom:0"; onReceive
 * asks the StateController to start, then redraws. STATE broadcasts from the service go to
 * handleIntent before the redraw, and other intents return after the base class has handled them.
 * The provider component is enabled when the first widget is added and disabled when the last is
 * removed.
 */
package com.norbenix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;

public class BlueDUNWidget extends AppWidgetProvider {
    static final ComponentName widgetComponent = new ComponentName("com.norbenix", "com.norbenix.BlueDUNWidget");
    /**
     * One static controller is shared by every receiver object, since Android creates a fresh
     * provider object for each broadcast.
     */
    private final static StateController stateSource = new WidgetStateImpl();

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        Intent intent = new Intent();
        intent.setClass(context, BlueDUNWidget.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // The scheme-specific part "0" is parsed back in onReceive as widget id 0.
        intent.setData(Uri.parse("custom:" + 0));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.btn_tether, pendingIntent);
    
    
	    // States 0 and 1 show the off image, 2, 3 and 5 the on image, and 4 the connected image.
	    // The indicator is on for 2 and 4, mid for 1 and 3, and off for 0 and 5. Other values keep
	    // the layout's default images.
	    switch (stateSource.getState()){
	        case 1:
				views.setImageViewResource(R.id.img_tether, R.drawable.appwidget_bt_off);
	            views.setImageViewResource(R.id.ind_tether, R.drawable.appwidget_ind_mid_c);
	            break;
	        case 2:
				views.setImageViewResource(R.id.img_tether, R.drawable.appwidget_bt_on);
	        	views.setImageViewResource(R.id.ind_tether, R.drawable.appwidget_ind_on_c);
	        	break;
	        case 3:
				views.setImageViewResource(R.id.img_tether, R.drawable.appwidget_bt_on);
	        	views.setImageViewResource(R.id.ind_tether, R.drawable.appwidget_ind_mid_c);
	        	break;
	        case 4:
				views.setImageViewResource(R.id.img_tether, R.drawable.appwidget_bt_on_con);
	            views.setImageViewResource(R.id.ind_tether, R.drawable.appwidget_ind_on_c);
	            break;
	        case 5:
				views.setImageViewResource(R.id.img_tether, R.drawable.appwidget_bt_on);
	        	views.setImageViewResource(R.id.ind_tether, R.drawable.appwidget_ind_off_c);
	            break;
	        case 0:
				views.setImageViewResource(R.id.img_tether, R.drawable.appwidget_bt_off);
	        	views.setImageViewResource(R.id.ind_tether, R.drawable.appwidget_ind_off_c);
	        	break;
	        default:
	        	break;

        }

        return views;
    }
    
    @Override
    public void onDisabled(Context context) {
    	PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(widgetComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    
    @Override
    public void onEnabled(Context context) {
    	PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(widgetComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
                  
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            Uri data = intent.getData();
            int widgetId = Integer.parseInt(data.getSchemeSpecificPart());
            // Only id 0 triggers a start; any other number just redraws.
            if (widgetId == 0){
                stateSource.start(context);
            }
        } else{
        	String action = intent.getAction();
            if (action.equals("com.norbenix.intent.STATE"))
            	stateSource.handleIntent(intent);
            else
            	return;
        }
        // Updating by component name pushes the same views to every placed widget.
        RemoteViews view = buildViews(context);
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        gm.updateAppWidget(widgetComponent, view);      
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	RemoteViews view = buildViews(context);
    	for(int i = 0;i < appWidgetIds.length;i++)
            appWidgetManager.updateAppWidget(appWidgetIds[i], view);
    }

}
