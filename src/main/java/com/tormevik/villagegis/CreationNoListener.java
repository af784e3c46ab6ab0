/*
 * Dialog button handler for feature creation that cancels the dialog only when its construction
 * text equals the localized 'no' string, ignoring case; any other text does nothing.
 */
package com.tormevik.villagegis;

import android.content.DialogInterface;

class CreationNoListener implements DialogInterface.OnClickListener {
	final VGISFeatureCreation activity;
	private final String expectedText;

	CreationNoListener(VGISFeatureCreation act, String exText) {
		activity = act;
		expectedText = exText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 'No'
		if (expectedText.equalsIgnoreCase(activity.getString(R.string.no)) == true) {
			dialog.cancel();
		}
	}
}
