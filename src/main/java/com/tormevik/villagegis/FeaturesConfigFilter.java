/*
 * Accepts names that contain "FeaturesConfig" with exactly that casing and end in "xml" in any
 * case, such as "VillageFeaturesConfig.XML".
 */
package com.tormevik.villagegis;

import java.io.File;
import java.io.FilenameFilter;

class FeaturesConfigFilter implements FilenameFilter
{
  final VGISApplication application;

  FeaturesConfigFilter(VGISApplication application)
  {
    this.application = application;
  }

  @Override
  public boolean accept(File dir, String filename) {
    return filename.contains("FeaturesConfig") && filename.toLowerCase().endsWith("xml");
  }
}
