/*
 * Accepts a file when its lowercased name ends in "zip", so "backup.ZIP" and a dotless name such
 * as "myzip" both pass.
 */
package com.tormevik.villagegis;

import java.io.File;
import java.io.FilenameFilter;

class ZipFileFilter implements FilenameFilter
{
  final VGISApplication application;

  ZipFileFilter(VGISApplication application)
  {
    this.application = application;
  }

  @Override
  public boolean accept(File dir, String filename) {
    return filename.toLowerCase().endsWith("zip");
  }
}
