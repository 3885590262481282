/*
 * Filename filter that accepts only names starting with "jna" and ending with ".x".
 */
package com.sun.jna;

import java.io.File;
import java.io.FilenameFilter;

public final class Fit implements FilenameFilter {
  public boolean accept(File dir, String name) {
    return name.endsWith(".x") && name.startsWith("jna");
  }
}
