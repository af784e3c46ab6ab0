/*
 * Dialog button handler for the fields screen that cancels the dialog only if the text it was
 * created with matches the localized 'no' string, ignoring case.
 */
package com.tormevik.villagegis;

import android.content.DialogInterface;

class FieldsNoListener implements DialogInterface.OnClickListener {
	final VGISFieldsActivity activity;
	private final String expectedText;
	
	FieldsNoListener(VGISFieldsActivity act, String exText) {
		super();
		activity = act;
		expectedText = exText;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 'Cancel'/'No'
		if (expectedText.equalsIgnoreCase(activity.getString(R.string.no)) == true) {
			dialog.cancel();
		}
	}
}
