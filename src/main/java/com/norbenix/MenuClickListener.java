/*
 * Single click handler for the main screen's menu, dispatching on view id; each action answers to
 * both a button id and a text id, except the Bluetooth button. About builds a custom dialog with
 * version, trial and website text. Exit asks for confirmation through ExitConfirmListener. Prefs
 * starts SetPreferences for a result with request code 0. The Bluetooth button starts the service
 * when state is 0 and stops it otherwise. Each branch catches and only logs its own exceptions, so
 * a failure leaves the screen unchanged.
 */
package com.norbenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norbenix.layout.SetPreferences;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

import java.text.MessageFormat;

final class MenuClickListener implements View.OnClickListener {

    final BlueDUNActivity activity;

    MenuClickListener(BlueDUNActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.btnAbout || v.getId() == R.id.txtAbout) {
            // Show about dialog
            try {
                Dialog dialog = new Dialog(BlueDUNActivity.instance);

                dialog.setContentView(R.layout.about_dialog);
                // "Trial " is added only when trialEnd is positive, giving e.g. "BlueDUN - Trial
                // Version " followed by the version.
                dialog.setTitle("BlueDUN - " + ((BlueDUNService.trialEnd > 0) ? "Trial " : "") + "Version " + BlueDUNService.version);
                dialog.setCancelable(true);

                TextView textView = (TextView) dialog.findViewById(R.id.AboutText);

                textView.setText(MessageFormat.format(BlueDUNService.resources.getString(R.string.ABOUT_MSG), BlueDUNActivity.aboutName, BlueDUNActivity.contactEmail));

                TextView trialView = (TextView) dialog.findViewById(R.id.AboutTrial);
                trialView.setText(MessageFormat.format(BlueDUNService.resources.getString(R.string.TABOUT_MSG), BlueDUNService.trialEnd));

                TextView text = (TextView) dialog.findViewById(R.id.LinkText);
                // websiteUrl serves as both link target and link text, and LinkMovementMethod
                // makes the anchor clickable inside the TextView.
                text.setText(Html.fromHtml("<a href=\"" + BlueDUNActivity.websiteUrl + "\">" + BlueDUNActivity.websiteUrl + "</a>"));
                text.setMovementMethod(LinkMovementMethod.getInstance());

                // The trial line is hidden only for a negative trialEnd. A trialEnd of 0 keeps it
                // shown, while the title's "Trial " prefix needs a positive value.
                if (BlueDUNService.trialEnd < 0) trialView.setVisibility(View.GONE);

                Button button = (Button) dialog.findViewById(R.id.OKButton);
                // OK dismisses through AboutDismissListener, and setCancelable(true) also lets the
                // back key close the dialog.
                button.setOnClickListener(new AboutDismissListener(this, dialog));

                dialog.show();
            } catch (Exception e) {
                if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - About button: " + e.getMessage(), LogLevel.ERROR);
            }
        } else if (v.getId() == R.id.btnExit || v.getId() == R.id.txtExit) {
            // Show popup confirming that user really wants to quit
            try {
                // The No button has no listener, so choosing it only closes the dialog.
                new AlertDialog.Builder(BlueDUNActivity.instance)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("BlueDUN - " + ((BlueDUNService.trialEnd > 0) ? "Trial " : "") + "Version " + BlueDUNService.version)
                        .setMessage(BlueDUNService.resources.getString(R.string.QUIT_MSG))
                        .setPositiveButton(BlueDUNService.resources.getString(R.string.YES), new ExitConfirmListener(this))
                        .setNegativeButton(BlueDUNService.resources.getString(R.string.NO), null)
                        .show();
            } catch (Exception e2) {
                if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - Exit button: " + e2.getMessage(), LogLevel.ERROR);
            }
        } else if (v.getId() == R.id.btnPrefs || v.getId() == R.id.txtPrefs) {
            // Show popup for preferences
            try {
                Intent prefIntent = new Intent(BlueDUNActivity.instance, SetPreferences.class);
                activity.startActivityForResult(prefIntent, 0);
            } catch (Exception e3) {
                if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - Settings button: " + e3.getMessage(), LogLevel.ERROR);
            }
        } else if (v.getId() == R.id.btnBluetooth) {
            // Start or stop Bluetooth connection
            try {
                // Only state 0 takes the start path; every other state, including 1 set by
                // TestThread and 8, takes the stop path.
                if (BlueDUNService.state == 0) {
                    activity.startService();
                } else {
                    if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity Clicked Stop Service", LogLevel.INFO);
                    if (BlueDUNService.instance != null) {
                        // The connection is stopped before the service itself. state is reset to 0
                        // even when no service instance exists, so the next ButtonUpdater tick
                        // shows the stopped layout.
                        BlueDUNService.instance.stopConnection();
                        activity.stopService(new Intent(BlueDUNActivity.instance, BlueDUNService.class));
                        BlueDUNService.stopRequested = true;
                    }
                    BlueDUNService.state = 0;
                }
            } catch (Exception e4) {
                if (NetUtil.logTestResults) NetUtil.log("BlueDUN_Activity - Start/Stop button: " + e4.getMessage(), LogLevel.ERROR);
            }
        }
    }
}
