/*
 * On any view click, plays a short beep and then finishes the fields activity with a true result,
 * whichever view was clicked.
 */
package com.tormevik.villagegis;

import android.media.ToneGenerator;
import android.view.View;

class FieldsToneListener implements View.OnClickListener {
	final VGISFieldsActivity activity;

	FieldsToneListener(VGISFieldsActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.tone.startTone(ToneGenerator.TONE_PROP_BEEP);	// beep
		// always the next selection
		activity.finishWithResult(true);
	}
}
