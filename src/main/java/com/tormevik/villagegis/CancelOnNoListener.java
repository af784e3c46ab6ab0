/*
 * Dialog click handler that cancels the dialog when its stored label equals the activity's "no"
 * string; with any other label, clicks have no effect.
 */
package com.tormevik.villagegis;

import android.content.DialogInterface;

class CancelOnNoListener implements DialogInterface.OnClickListener {

    private final String noLabel;
    final VGISMainActivity activity;

    CancelOnNoListener(VGISMainActivity activity, String noLabel) {
        this.activity = activity;
        this.noLabel = noLabel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The match ignores case, and the clicked button index is never checked.
        if (noLabel.equalsIgnoreCase(activity.getString(R.string.no))) {
            dialog.cancel();
        }
    }
}
