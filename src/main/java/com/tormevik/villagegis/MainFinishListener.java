/*
 * Dialog button handler that finishes the main activity when the text supplied at construction
 * equals the localized 'yes' string, compared without case; any other text makes the click do
 * nothing.
 */
package com.tormevik.villagegis;

import android.content.DialogInterface;

class MainFinishListener implements DialogInterface.OnClickListener {
    final VGISMainActivity activity;
    private final String expectedText;

    MainFinishListener(VGISMainActivity act, String exText) {
    	activity = act;
    	expectedText = exText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 'Yes'
    	if(expectedText.equalsIgnoreCase(activity.getString(R.string.yes)) == true) {
    		activity.finish();	// finish the main activity
    	}
    }
}
