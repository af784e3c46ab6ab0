/*
 * Accepts file names that contain the given prefix followed by "FieldsConfig" and end in "xml" in
 * any case; for example, with prefix "house_" the name "house_FieldsConfig.XML" passes.
 */
package com.tormevik.villagegis;

import java.io.File;
import java.io.FilenameFilter;

class FeatureFileFilter implements FilenameFilter {
    final VGISFeature owner;
    
	private final String prefix;
	
	FeatureFileFilter(VGISFeature own, String prefix) {
		owner = own;
		this.prefix = prefix;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		String pattern = prefix + "FieldsConfig";
		return name.contains(pattern) && name.toLowerCase().endsWith("xml");
	}
}
