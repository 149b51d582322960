/*
 * Writes the px export resource file that drives the export engine, on top of the driver
 * refinery's resource handling. writePXResourceForConversion sets per-conversion properties, has
 * the parent build the property set, trims defaults with cleanCfgOptions, then writeResource emits
 * key-tab-value lines plus an optional block of extra settings. Those extras come from
 * extra-px.cfg, parsed once into m_extraMap and m_extraCfg, filtered against the
 * px_OIExportOptions table and the environment, and cached as a string in shared objects so later
 * conversions skip the file. The parsing fields hold meaningful data only during that first load.
 */
package pdfexport;

import cymevik.convert.ExsimpleDriverRefinery;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.configpage.ConfigPageUtils;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.refinery.configure.OitFontUtilsHelper;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PdfExportUtils extends ExsimpleDriverRefinery
{
  /**
   * Sentinel cached when extra-px.cfg is absent, so the missing file is remembered instead of
   * checked on every conversion; loadAdditionalPxOptions turns it back into null.
   */
  protected final String F_NO_EXTRA_CFG = "<empty>";
  /** builder for extra parameters */
  protected IdcStringBuilder m_extraCfg;
  /** map to parse extra parameters */
  protected Map<String,String> m_extraMap;
  /** data result set for parsing extra parameters */
  protected DataResultSet m_pxOptions;
  /** column in m_pxOptions which contains OIKeys */
  protected int m_oiKeyIndx;
  /** column in m_pxOptions which contains OIDefaults */
  protected int m_oiDefaultIndx;

  /** constructor */
  public PdfExportUtils(ExecutionContext cxt)
  {
    super(cxt);
  }

  /**
   * Writes the px resource file.
   * Sets outputid, the graphic size limits and, for a page other
   * than "0", the export page range.
   *
   * @param height Graphic height limit
   * @param width Graphic width limit
   * @param pageSource Single page to export, "0" for all pages
   * @param format Desired output id
   * @throws IOException
   */
  public void writePXResourceForConversion(String height, String width,
      String pageSource, String format) throws IOException
  {
    setExportId("px");
    loadResource();
    // Put after loadResource, so these values take the place of any same keys already in m_props.
    m_props.put("outputid", format);

    // A null or "0" page keeps the whole document; any other value exports just that page, e.g.
    // "3" sets start and end page to 3 with whattoexport set to range.
    if(pageSource != null && !pageSource.equals("0"))
    {
      m_props.put("exportstartpage", pageSource);
      m_props.put("exportendpage", pageSource);
      m_props.put("whattoexport", "range");
    }
    m_props.put("graphicheightlimit", height);
    m_props.put("graphicwidthlimit", width);

    // A fresh buffer per call; cleanCfgOptions and writeResource read m_cleanResourceProps and
    // append to m_cfgBuf, so they must run after buildPropsResource and in this order.
    m_cfgBuf = new IdcStringBuilder();
    buildPropsResource();
    // remove default paper size configuration
    cleanCfgOptions();
    writeResource();
  }

  /**
  * For resource keys with default values which
  * should not be passed in configuration file
  * if they set to default one - removes them.
  * null parameters are skipped.
  */
  protected void cleanCfgOptions()
  {
    String defaultheight = m_cleanResourceProps.getProperty("defaultheight");
    String defaultwidth = m_cleanResourceProps.getProperty("defaultwidth");
    // Only when both sizes are present: 11 by 8.5 is dropped along with units and not written,
    // while any other pair is kept with units set to inches, e.g. 14 by 8.5 is written in inches.
    if(defaultheight != null && defaultwidth != null)
    {
      if(defaultheight.equals("11") && defaultwidth.equals("8.5"))
      {     
        m_cleanResourceProps.remove("defaultheight");
        m_cleanResourceProps.remove("defaultwidth");
        m_cleanResourceProps.remove("units");
      }  
      else
      {
        m_cleanResourceProps.put("units", "inches");  
      }  
    }  

    // get configured system font path
    String fontdirectory = m_cleanResourceProps.getProperty("fontdirectory");
    // A missing or empty font directory is replaced by the system default font path.
    if(fontdirectory == null || fontdirectory.length() == 0)
    {
      fontdirectory = OitFontUtilsHelper.buildSystemDefaultFontPath();
      m_cleanResourceProps.put("fontdirectory", fontdirectory);
    }
  }
  
  /**
  * Overrides parent class implementation to set optionsload, optionssave.
  * Creates a new file for writing.
  * Writes the content of m_cfgBuf to it.
  * File writing is done with UTF8 encoding.
  */
  @Override
  protected void writeResource() throws IOException
  {
    // Both are forced to no on every write, replacing whatever was there before.
    m_cleanResourceProps.put("optionssave", "no");
    m_cleanResourceProps.put("optionsload", "no");

    // Properties enumeration follows hash order, so lines are written in no fixed order.
    Enumeration e = m_cleanResourceProps.keys();
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String value = m_cleanResourceProps.getProperty(key);
      // Empty values are skipped, so a property set to an empty string is left out of the file.
      if(value != null && value.length() > 0)
      {
        String line = key + "\t" + value;
        m_cfgBuf.append(line);
        m_cfgBuf.append("\n");
      }
    }

    // Extras go after the main settings between marker lines; null writes no block, while an empty
    // string still writes both markers with nothing between.
    String additionalcfg = loadAdditionalPxOptions();
    if(additionalcfg != null)
    {
      m_cfgBuf.append("# start extra settings\n");
      m_cfgBuf.append(additionalcfg);
      m_cfgBuf.append("\n# end extra settings\n");
    }

    if(SystemUtils.m_verbose)
    {
      Report.trace(m_traceSection, "contents of " + m_exportResourcePath + "\n"
          + m_cfgBuf.toStringNoRelease(), null);
    }

    // Any old file is removed first and the new content written as UTF8; the writer is closed in
    // finally even when writing throws.
    FileUtils.deleteFile(m_exportResourcePath);
    OutputStream out = new FileOutputStream(m_exportResourcePath);
    Writer writer = FileUtils.openDataWriterEx(out, "UTF8", 1);
    try
    {
      writer.write(m_cfgBuf.toString());
    }
    finally
    {
      FileUtils.closeObject(writer);
    }
  }

  /**
   * Reads extra px parameters from extra-px.cfg, skipping those that match
   * the px_OIExportOptions defaults or are set in the environment.
   * The result is cached in shared objects.
   */
  protected String loadAdditionalPxOptions()
  {
    // Cached string shared across instances; null means extra-px.cfg has not been read yet.
    String extra = (String) SharedObjects.getObject("ibrObjects", "ExtraPxCfg");
    if(extra == null)
    {
      String dir = LegacyDirectoryLocator.getAppDataDirectory() + "configuration/";
      String extraFile = "extra-px.cfg";
      // Only a zero result from checkFile is treated as the file being present; otherwise the
      // sentinel is cached.
      if(FileUtils.checkFile(dir + extraFile, 1) == 0)
      {
        try
        {
          extra = FileUtils.loadFile(dir + extraFile, null, null);
          // Must run first, because it creates m_extraMap and m_extraCfg, which the loop and the
          // final toString use.
          parseExtraParams(extra);
          m_pxOptions = SharedObjects.getTable("px_OIExportOptions");
          // Both columns must exist, else getIndexMustExist throws and the catch returns null
          // without caching anything.
          m_oiKeyIndx = ResultSetUtils.getIndexMustExist(m_pxOptions, "oikey");
          m_oiDefaultIndx = ResultSetUtils.getIndexMustExist(m_pxOptions, "oidefault");

          Iterator it = m_extraMap.entrySet().iterator();
          while(it.hasNext())
          {
            boolean useEntry = true;
            Map.Entry<String,String> pair = (Map.Entry<String,String>)it.next();
            String key = pair.getKey();
            String val = pair.getValue();

            // An entry is dropped if its value matches the table default under its own key or
            // under the px_ form, e.g. key foo is checked as foo, then as px_foo.
            useEntry = checkTableDefaults(key, val);
            if(useEntry)
            {
              useEntry = checkTableDefaults("px_" + key, val);
            }

            if(useEntry)
            {
              // check environment.cfg
              String sysVal = ConfigPageUtils.getBaseSetting(key);
              // Any environment setting for the same key wins, so the extra entry is skipped
              // whatever its value.
              if(sysVal != null)
              {
                useEntry = false;
                if(SystemUtils.m_verbose)
                {
                  Report.trace(m_traceSection, "extra setting: " + key + "; value: "
                      + val + "; skipped -- environment set to: " + sysVal, null);
                }
              }
            }

            if(useEntry)
            {
              appendToExtra(key, val);
            }
            // Each entry leaves the map once handled, so m_extraMap is empty after a full pass.
            it.remove();
          }
        }
        catch(Exception exp)
        {
          Report.trace(null, null, exp);
          return null;
        }
        // The kept lines, possibly none, become the cached string; font alias lines from parsing
        // come first.
        extra = m_extraCfg.toString();
      }
      else
      {
        extra = F_NO_EXTRA_CFG;
      }
      // Cached once, so later edits to extra-px.cfg are not seen while this shared object remains
      // set.
      SharedObjects.putObject("ibrObjects", "ExtraPxCfg", extra);
    }

    // The sentinel becomes null so the caller writes no extra block.
    if(extra != null && extra.equals(F_NO_EXTRA_CFG))
    {
      extra = null;
    }

    if(SystemUtils.m_verbose)
    {
      Report.trace("refinery", "extra px parameters: " + extra, null);
    }
    return extra;
  }

  /**
  * Parse string and populates map with key-value pairs.
  * Entries are separated by newlines.
  * Font alias keys are appended to the extra config directly.
  *@param input - string to be parsed
  */
  protected void parseExtraParams(String input)
  {
    Vector list = StringUtils.parseArray(input, '\n', '^');
    int nstrings = list.size();

    m_extraMap = new HashMap<String,String>();
    m_extraCfg = new IdcStringBuilder();

    for(int i=0; i<nstrings; i++)
    {
      String nameValue = (String)list.elementAt(i);
      // Runs of whitespace become '=', so "key value" and "key=value" both parse; spaces inside a
      // value also become '=' here and are turned back into single spaces below.
      nameValue = nameValue.trim().replaceAll("\\s+", "=");
      int len = nameValue.length();
      int equalsLoc = nameValue.indexOf('=');
      // Lines with no separator, such as a bare key or a blank line, are ignored.
      if(equalsLoc >= 0)
      {
        String key = nameValue.substring(0, equalsLoc);
        String val = "";
        // A trailing '=' gives an empty value; otherwise every '=' in the value becomes a space,
        // e.g. "a=b=c" gives key a and value "b c".
        if(equalsLoc < len - 1)
        {
          val = nameValue.substring(equalsLoc + 1);
          val = val.replaceAll("=", " ");
        }
        key = key.trim();
        // Font alias keys bypass the map, so repeated ones are all kept in file order and skip the
        // default and environment filtering.
        if(key.equalsIgnoreCase("defaultprintfontface") ||
            key.equalsIgnoreCase("printfontaliasoriginal") ||
            key.equalsIgnoreCase("printfontalias") ||
            key.equalsIgnoreCase("printfontaliasflag"))
        {
          appendToExtra(key, val);
        }
        else
        {
          // For other keys a later duplicate replaces the earlier value.
          m_extraMap.put(key, val.trim());
        }
      }
    }
  }

  /**
  *Trace and append key \t value to extra config buffer.
  *@param key - key
  *@param val - value
  */
  protected void appendToExtra(String key, String val)
  {
    if(SystemUtils.m_verbose)
    {
      Report.trace(m_traceSection, "extra setting: " + key
          + "; value: " + val + "; will be added", null);
    }
    m_extraCfg.append(key + "\t" + val + "\n");
  }

  /**
  * Find row in px_OIExportOptions and check
  * if value is equal to default one.
  * If found and values match - return false
  */
  protected boolean checkTableDefaults(String key, String val)
  {
    // Looks up the row whose oikey equals key; with no such row the entry is kept.
    Vector<String> sysRow = m_pxOptions.findRow(m_oiKeyIndx, key);
    if(sysRow != null)
    {
      String defVal = sysRow.get(m_oiDefaultIndx);
      // Comparison ignores case, so a default of "yes" also filters "YES".
      if(defVal.equalsIgnoreCase(val))
      {
        if(SystemUtils.m_verbose)
        {
          Report.trace(m_traceSection, "extra setting: " + key
              + "; value: " + val + "; skipped -- matches default", null);
        }
        return false;
      }
    }
    return true;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 134631 $";
  }
  
}
