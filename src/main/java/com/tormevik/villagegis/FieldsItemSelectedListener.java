/*
 * Forwards each selection in the adapter view to the fields activity as the zero-based position of
 * the chosen item; clearing the selection leaves the activity unchanged.
 */
package com.tormevik.villagegis;

import android.view.View;
import android.widget.AdapterView;

class FieldsItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final VGISFieldsActivity activity;

	FieldsItemSelectedListener(VGISFieldsActivity act) {
		activity = act;
	}
	
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		activity.onFieldIndexChanged(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}
