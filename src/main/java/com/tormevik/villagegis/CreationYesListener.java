/*
 * Dialog button handler for feature creation that cancels the feature in progress only when the
 * text given at construction matches the localized 'yes' string, ignoring case; otherwise the
 * click does nothing.
 */
package com.tormevik.villagegis;

import android.content.DialogInterface;

class CreationYesListener implements DialogInterface.OnClickListener {
	final VGISFeatureCreation activity;
	private final String expectedText;

	CreationYesListener(VGISFeatureCreation act, String exText) {
		activity = act;
		expectedText = exText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 'Yes'
		if (expectedText.equalsIgnoreCase(activity.getString(R.string.yes)) == true) {
			// clear the feature configuration
			activity.cancelFeature();
		}
	}
}
