/*
 * Click handler for the About dialog's OK button; it closes the dialog it was built with and keeps
 * a reference to the menu listener that created it.
 */
package com.norbenix;

import android.app.Dialog;
import android.view.View;

final class AboutDismissListener implements View.OnClickListener {
	
	final MenuClickListener parent;
	private final Dialog dialog;

	AboutDismissListener(MenuClickListener parent, Dialog dialog) {
		this.parent = parent;
		this.dialog = dialog;
	}

	@Override
    public final void onClick(View v) {
		dialog.dismiss();		
	}

}
