/*
 * Dialog button handler for the fields screen that finishes the activity with a false result, but
 * only if its construction text matches the localized 'yes' string, ignoring case.
 */
package com.tormevik.villagegis;

import android.content.DialogInterface;

class FieldsYesListener implements DialogInterface.OnClickListener {
	final VGISFieldsActivity activity;
	private final String expectedText;

	FieldsYesListener(VGISFieldsActivity act, String exText) {
		super();
		activity = act;
		expectedText = exText;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 'Yes'
		if (expectedText.equalsIgnoreCase(activity.getString(R.string.yes)) == true) {
			activity.finishWithResult(false);
		}
	}
}
