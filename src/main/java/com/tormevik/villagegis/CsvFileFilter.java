/*
 * Accepts a file when its lowercased name ends in "csv", so both "data.CSV" and a dotless name
 * such as "mycsv" pass.
 */
package com.tormevik.villagegis;

import java.io.File;
import java.io.FilenameFilter;

class CsvFileFilter implements FilenameFilter
{
  final VGISApplication application;

  CsvFileFilter(VGISApplication application)
  {
    this.application = application;
  }

  @Override
  public boolean accept(File dir, String filename) {
    return filename.toLowerCase().endsWith("csv");
  }
}
