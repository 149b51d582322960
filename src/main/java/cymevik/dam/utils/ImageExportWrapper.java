/*
 * Export driver that lets callers replace conversion properties, reload the ix resource and write
 * it back without its inFile and outFile entries. overrideProps, the removals in
 * writeIXResourceForDAM and buildPropsResource all work on the shared m_props, so overrides
 * applied before writing are what reach the resource, with the working folder added as tempdir.
 */
package cymevik.dam.utils;

import cymevik.convert.ExsimpleDriverRefinery;

import zendatra.common.ExecutionContext;
import zendatra.data.IdcProperties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Export driver that allows the conversion properties to be overridden and
 * writes a stripped down .ix resource file, without the inFile and outFile
 * entries.
 * 
 */
public class ImageExportWrapper extends ExsimpleDriverRefinery
{

  public ImageExportWrapper (ExecutionContext cxt)
  {
    super (cxt);
  }

  /**
   * allow this driver to over ride the properties that control the conversion
   * process
   * 
   * @param overrideProps is a set of properties that replace the props put into
   *          m_props.
   */
  public void overrideProps (Properties overrideProps)
  {
    Enumeration e = overrideProps.keys ();
    while (e.hasMoreElements ())
    {
      // Each key replaces any existing value in m_props; keys absent from the overrides keep their
      // current values.
      String key = (String) e.nextElement ();
      String value = overrideProps.getProperty (key);
      m_props.put (key, value);
    }
  }

  /**
   * reload the .ix resource so that we can mess with inFile and outFile.
   */
  public void loadIXResourceForConversion ()
      throws IOException
  {
    // The export id is set to ix before loading so that this resource is the one reloaded.
    setExportId ("ix");
    loadResource ();
  }

  public void writeIXResourceForDAM ()
      throws IOException
  {
    // remove inFile and outFile from the file written out.
    m_props.remove ("inFile");
    m_props.remove ("outFile");
    writeResource ();
  }

  @Override
  protected void buildPropsResource ()
      throws IOException
  {
    // Built from m_props with tempdir set to the working folder, so earlier overrides and removals
    // are reflected in the written resource.
    m_cleanResourceProps = new IdcProperties (m_props, null);
    m_cleanResourceProps.put ("tempdir", m_workingDir);
  }

  public static Object idcVersionInfo (Object obj)
  {
    String rev = "$Rev: 98286 $";
    return "releaseInfo=dev,releaseRevision=" + rev;
  }
}
