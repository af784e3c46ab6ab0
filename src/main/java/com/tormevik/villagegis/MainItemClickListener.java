/*
 * Starts feature creation in the main activity for the tapped list item, passing its zero-based
 * position; the row view and id are ignored.
 */
package com.tormevik.villagegis;

import android.view.View;
import android.widget.AdapterView;

class MainItemClickListener implements AdapterView.OnItemClickListener {
    final VGISMainActivity activity;

    MainItemClickListener(VGISMainActivity act) {
        activity = act;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.startFeatureCreation(position);
	}
}
