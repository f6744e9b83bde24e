package com.norbenix;

import android.app.Dialog;
import android.view.View;

final class AboutDismissListener implements View.OnClickListener {
	
	final MenuClickListener parent;
	private final Dialog dialog;

	AboutDismissListener(MenuClickListener menuclicklistener, Dialog dialog2) {
		parent = menuclicklistener;
		dialog = dialog2;
	}

	@Override
    public final void onClick(View v) {
		dialog.dismiss();		
	}

}
