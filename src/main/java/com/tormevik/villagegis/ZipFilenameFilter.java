/*
 * Accepts a file when its lowercased name ends in "zip", matching "survey.Zip" as well as a
 * dotless name such as "datazip".
 */
package com.tormevik.villagegis;

import java.io.File;
import java.io.FilenameFilter;

class ZipFilenameFilter implements FilenameFilter
{
  final VGISApplication application;

  ZipFilenameFilter(VGISApplication application)
  {
    this.application = application;
  }

  @Override
  public boolean accept(File dir, String filename) {
    return filename.toLowerCase().endsWith("zip");
  }
}
