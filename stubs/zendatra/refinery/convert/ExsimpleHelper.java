/*
 * Stand-in of the host server core: how the document export engine is launched as its own process.
 * The engine here is the export driver stand-in itself (ExsimpleDriver's main) in a Java process on
 * this server's class path.
 */
package zendatra.refinery.convert;

import java.io.File;

public class ExsimpleHelper
{
  /** Whether the engine is asked to print its configuration (-p). */
  public boolean m_doDumpCfg;
  public String m_exePath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  public String m_exeParams = "-cp \"" + System.getProperty("java.class.path") + "\" " + ExsimpleDriver.class.getName();
}
