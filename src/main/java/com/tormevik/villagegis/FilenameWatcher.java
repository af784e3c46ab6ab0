/*
 * Copies every edit of the name field into the feature store of the creation screen, so the
 * store's feature title always matches the text after each change.
 */
package com.tormevik.villagegis;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Makes the edited name the title of the feature being created.
 */
class FilenameWatcher implements TextWatcher {
	final VGISFeatureCreation activity;

	FilenameWatcher(VGISFeatureCreation act) {
		activity = act;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.store.setFeatureTitle(s.toString());
	}
}
