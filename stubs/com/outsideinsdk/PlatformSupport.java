/*
 * Stand-in of the document filter library's platform support: the name of this platform's folder of
 * the library.
 */
package com.outsideinsdk;

public class PlatformSupport
{
  public static String getPlatformString()
  {
    String os = System.getProperty("os.name").toLowerCase();
    String arch = System.getProperty("os.arch");
    return (os.contains("windows") ? "win" : os.contains("mac") ? "macos" : "linux") + "-" + arch;
  }
}
