/*
 * Collects the properties of one rendition image into a string-to-string map and serializes them
 * as comma-separated key=value pairs. Call init with the file path and rendition name first, then
 * getImageDetailsAsString, which runs loadImageDetailsMap. That method lets a plugin filter supply
 * the map or abort, otherwise runs a configured rendition info engine, then merges JVM ImageIO
 * metadata, and finally cleanupImageParameters fills in the mime type, inch dimensions, file size
 * and resolution. Configuration, logging, the script binder and the working directory all come
 * from the ProcessExtraRenditions step cached in the context. m_imageRendMap is the shared state
 * that each stage either replaces or adds to.
 */
package cymevik.dam.image;

import cymevik.convert.ConverterLaunch;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Gathers image properties for a rendition, using a custom filter, a rendition
 * info engine and the image readers of the JVM.
 */
public class ImageRenditionData
{
  /**
   * Every later method reads configuration and writes log entries through m_step, so the context
   * is expected to already hold the step under the "ProcessExtraRenditions" key.
   */
  public ImageRenditionData(ExecutionContext cxt)
  {
    m_context = cxt;
    this.m_launch = new ConverterLaunch(this.m_context);
    this.m_step = ((ProcessExtraRenditions)this.m_context.getCachedObject("ProcessExtraRenditions"));
  }

  /**
   * Must run before any loading, because it resets the map so values from a previous image are not
   * carried over. The "jpg" rewrite is case-sensitive, so "JPG" stays as is; the type also names
   * the Jvm-<type>ImageInfoMap table.
   */
  public void init(String path, String rendName)
  {
    this.m_imagePath = path;
    this.m_imageType = FileUtils.getExtension(this.m_imagePath);
    if (this.m_imageType.equals("jpg"))
    {
      this.m_imageType = "jpeg";
    }
    this.m_rendName = rendName;
    this.m_imageRendMap = new HashMap();
  }

  /**
   * Returns null when the map is empty or loading threw an exception, and an empty string when
   * every value was too long. Entry order follows HashMap iteration, so it is not stable between
   * runs.
   */
  public String getImageDetailsAsString() {
    String sMaxLenStr = this.m_step.m_renditionProcessor.m_extraRenditionData.getData("RenditionInfoMaxValueLength");
    // Falls back to 100 when the setting is missing, because Integer.parseInt(null) also throws
    // NumberFormatException.
    int sMaxLength = 100;
    try {
      sMaxLength = Integer.parseInt(sMaxLenStr);
    }
    catch (NumberFormatException numExp)
    {
      sMaxLength = 100;
      if (Report.m_verbose)
        Report.trace(null, "'RenditionInfoMaxValueLength' not set, assuming 100 chars", numExp);
    }
    String list = null;
    try {
      loadImageDetailsMap();
      if ((this.m_imageRendMap != null) && (!this.m_imageRendMap.isEmpty()))
      {
        list = new String();
        Iterator iter = this.m_imageRendMap.keySet().iterator();
        while (iter.hasNext())
        {
          String key = (String)iter.next();
          String value = this.m_imageRendMap.get(key);

          // The comparison is strict, so with the default limit of 100 a value of exactly 100
          // characters is dropped.
          if (value.length() < sMaxLength)
          {
            list = list + key + "=" + value + ',';
          }
          else
          {
            Report.trace("refinery", "Removing Metadata key: " + key + "; value length is too long", null);
          }
        }

        // Removes the trailing separator, e.g. "width=640,height=480," becomes
        // "width=640,height=480".
        int listLen = list.length();
        if (listLen > 0)
        {
          list = list.substring(0, list.length() - 1);
        }
      }
      if (SystemUtils.m_verbose)
      {
        Report.trace("refinery", this.m_imagePath + " list '" + list + "'", null);
      }
    }
    catch (Exception nodata)
    {
      // Any failure is recorded in the step log, and list keeps the value it had when the failure
      // happened, normally null.
      this.m_step.writeLogEntry(IdcMessageUtils.lc("csImageParametersStoreError", new Object[] { this.m_rendName }));

      Report.trace("refinery", null, nodata);
    }
    return list;
  }

  public void loadImageDetailsMap()
    throws ServiceException, DataException, IOException
  {
    // The plugin reads this object and the image path from the context under this key, so they
    // must be set before the filter runs.
    Object[] parameters = { this, this.m_imagePath };
    this.m_context.setCachedObject("damConverterCustomImageDetails:parameters", parameters);

    int ret = PluginFilters.filter("damConverterCustomImageDetails", null, null, this.m_context);

    // An abort leaves the map as init made it and skips both the JVM stage and the cleanup.
    if (ret == -1)
    {
      IdcMessage msg = IdcMessageUtils.lc("csImageParametersCustomFilterAborted", new Object[] { "damConverterCustomImageDetails" });
      this.m_step.writeLogEntry(msg);
      return;
    }

    if (ret == 1)
    {
      // A result of 1 means the filter built the map itself; the engine is skipped, but JVM
      // metadata and cleanup still run on that map.
      this.m_imageRendMap = (HashMap)this.m_context.getReturnValue();
    }
    else
    {
      boolean getImageData = true;
      // With no engine configured, only the filter result and the JVM metadata feed the map.
      String renditionInfoEngineName = this.m_step.m_renditionProcessor.m_extraRenditionData.getData("RenditionInfoEngine");

      if (renditionInfoEngineName != null)
      {
        // The lookup uses the raw file extension, so "jpg" is not rewritten to "jpeg" here. A
        // matching row with an empty engine name suppresses engine info for that format, and a
        // non-empty one replaces the configured engine. getIndexMustExist throws if a column is
        // absent.
        DataResultSet renditionInfoEngineMap = this.m_step.m_renditionProcessor.m_extraRenditionData.getConversionSetTable("RenditionInfoFormatMap");
        String format = FileUtils.getExtension(this.m_imagePath);

        if (renditionInfoEngineMap != null)
        {
          int formatIndx = ResultSetUtils.getIndexMustExist(renditionInfoEngineMap, "rifmFormat");
          int engNameIndx = ResultSetUtils.getIndexMustExist(renditionInfoEngineMap, "rifmEngineName");
          Vector row = renditionInfoEngineMap.findRow(formatIndx, format);
          if (row != null)
          {
            String overRideInfoEngine = (String)row.elementAt(engNameIndx);

            if ((overRideInfoEngine == null) || (overRideInfoEngine.length() == 0))
            {
              getImageData = false;
              Report.trace("refinery", "Skipping rendition info for rendition: '" + this.m_rendName + "' format: " + format, null);
            }
            else
            {
              Report.trace("refinery", "Overriding rendition info engine for rendition: " + this.m_rendName + "; format: " + format + " ; override: " + overRideInfoEngine, null);

              renditionInfoEngineName = overRideInfoEngine;
            }
          }

        }

        if (getImageData)
        {
          // A null engine is only logged; the JVM stage and the cleanup still run.
          ImageConversionEngineInterface imgInfoEngine = this.m_step.m_renditionProcessor.computeEngineInfo(renditionInfoEngineName);
          if (imgInfoEngine != null)
          {
            Report.trace("refinery", "Building rendition info for rendition: '" + this.m_rendName + "' format: " + format + " engine: " + renditionInfoEngineName, null);

            loadImageParamsWithEngine(imgInfoEngine);
          }
          else
          {
            this.m_step.writeLogEntry(IdcMessageUtils.lc("csImageParametersStoreError2", new Object[] { this.m_rendName }));
          }
        }
      }
    }

    // JVM metadata is read unless RenditionInfoJVMImageProcessing is explicitly false.
    boolean jvmProcessing = this.m_step.m_renditionProcessor.m_extraRenditionData.getDataAsBool("RenditionInfoJVMImageProcessing", true);

    if (jvmProcessing)
    {
      getJVMImageMetadata();
    }

    // Cleanup runs last so that the derived values see the output of every earlier stage.
    cleanupImageParameters();
  }

  public void loadImageParamsWithEngine(ImageConversionEngineInterface imgInfoEngine)
    throws ServiceException
  {
    // Puts the image path into the script binder so the engine's parameter template can refer to
    // renditionPath when it is evaluated on the next lines.
    Properties structBuilder = new Properties();
    structBuilder.put("renditionPath", this.m_imagePath);
    this.m_step.m_scriptEvaluator.mergerToBinder(structBuilder);
    String renditionInfoParameters = imgInfoEngine.getRenditionInfoParam();
    renditionInfoParameters = this.m_step.m_scriptEvaluator.evaluateScript(renditionInfoParameters);

    imgInfoEngine.launchEngine(renditionInfoParameters, this.m_step.m_stepData.m_timeout, this.m_imagePath, IdcMessageUtils.lc("csRenditionInfoStatus", new Object[] { this.m_rendName }));

    // If the engine reports an error, the map keeps its earlier contents. Otherwise it is replaced
    // outright by the engine's map.
    if (imgInfoEngine.engineReportedError())
      return;
    this.m_imageRendMap = imgInfoEngine.loadImageInfoToMap();
  }

  protected void getJVMImageMetadata()
  {
    // Reads the metadata of image index 0 with the first reader ImageIO offers for the stream. It
    // flattens every metadata format tree into one map, renames the entries through the
    // Jvm-<type>ImageInfoMap table and merges them over the current map, so same-named engine
    // values are overwritten.
    Map<String, String> metaMap = null;
    boolean isLoadable = isJvmReadableFormat();

    if (isLoadable)
    {
      ImageReader imageReader = null;
      ImageInputStream iis = null;
      try
      {
        File imageFile = new File(this.m_imagePath);
        iis = ImageIO.createImageInputStream(imageFile);
        Iterator it = ImageIO.getImageReaders(iis);

        // Returning here still closes the stream, because the finally block runs.
        if (!it.hasNext())
        {
          Report.trace("refinery", "No reader for this format: " + this.m_imageType, null);

          return;
        }
        imageReader = (ImageReader)it.next();
        imageReader.setInput(iis);

        IIOMetadata meta = imageReader.getImageMetadata(0);

        String[] names = meta.getMetadataFormatNames();

        metaMap = new HashMap();

        for (int i = 0; i < names.length; i++)
        {
          loadJVMMetadataTree(meta.getAsTree(names[i]), null, metaMap);
        }

        String jvmMapName = "Jvm-" + this.m_imageType + "ImageInfoMap";
        metaMap = mapCustomProperties(jvmMapName, metaMap, true);
      }
      catch (Throwable error)
      {
        // Throwable is caught, so errors are logged too. Entries flattened before the failure
        // remain in metaMap and are still merged below.
        Report.trace("refinery", null, error);
        this.m_step.writeLogEntry(IdcMessageUtils.lc("csImageJVMParametersStoreError", new Object[] { this.m_rendName, error.getMessage() }));
      }
      finally
      {
        if (iis != null)
        {
          try
          {
            iis.close();
          }
          catch (IOException ignore)
          {
            Report.debug(null, null, ignore);
          }
        }
        if (imageReader != null)
          imageReader.dispose();
      }
      if (metaMap != null)
      {
        this.m_imageRendMap.putAll(metaMap);

        // Divides pixels per meter by inches per meter and rounds the result, e.g. 2835 / 39.37 ≈
        // 72.01 gives "72". These values overwrite any dpix or dpiy already in the map.
        if (this.m_imageType.equals("bmp"))
        {
          String pixelsPerMeterX = metaMap.get("PixelsPerMeter.X");
          double ppmx = Double.parseDouble(pixelsPerMeterX);
          int dpix = (int)Math.round(ppmx / 39.370078700000003D);
          this.m_imageRendMap.put("dpix", dpix + "");

          String pixelsPerMeterY = metaMap.get("PixelsPerMeter.Y");
          double ppmy = Double.parseDouble(pixelsPerMeterY);
          int dpiy = (int)Math.round(ppmy / 39.370078700000003D);
          this.m_imageRendMap.put("dpiy", dpiy + "");
        }
        else if (this.m_imageType.equals("png"))
        {
          String unitSpecifier = metaMap.get("unitSpecifier");

          // Only a meter unit is converted. Any other unit leaves dpi to the EXIF fallback in
          // cleanupImageParameters.
          if ("meter".equalsIgnoreCase(unitSpecifier))
          {
            String pixelsPerMeterX = metaMap.get("pixelsPerUnitXAxis");
            double ppmx = Double.parseDouble(pixelsPerMeterX);
            int dpix = (int)Math.round(ppmx / 39.370078700000003D);
            this.m_imageRendMap.put("dpix", dpix + "");

            String pixelsPerMeterY = metaMap.get("pixelsPerUnitYAxis");
            double ppmy = Double.parseDouble(pixelsPerMeterY);
            int dpiy = (int)Math.round(ppmy / 39.370078700000003D);
            this.m_imageRendMap.put("dpiy", dpiy + "");
          }

        }

      }

    }
    else
    {
      Report.trace("refinery", "This format not supported by jvm: " + this.m_imageType, null);
    }
  }

  /**
   * Flattens a metadata DOM tree into dotted property names; text chunks are not descended into.
   */
  protected void loadJVMMetadataTree(Node node, String parentName, Map<String, String> metaMap)
  {
    String nodeName = node.getNodeName();
    // A key has at most two parts, "parent.node", because children receive the node's own name as
    // parent and not its full path.
    String propName = nodeName;

    if (parentName != null)
    {
      propName = parentName + "." + nodeName;
    }
    NamedNodeMap map = node.getAttributes();
    if (map != null)
    {
      int length = map.getLength();

      // A single attribute is stored under the node's own key, e.g. a "PixelAspectRatio" node
      // under "Dimension" with value="1.0" gives Dimension.PixelAspectRatio=1.0.
      if (length == 1)
      {
        Node attr = map.item(0);
        String value = attr.getNodeValue();
        metaMap.put(propName, value);
      }
      else
      {
        // With several attributes, the node name is dropped and each attribute is keyed by the
        // parent name and the attribute name. For example, a node directly under a javax_ root
        // with three attributes yields three keys named only by the attribute.
        for (int i = 0; i < length; i++)
        {
          Node attr = map.item(i);
          propName = attr.getNodeName();

          if (parentName != null)
          {
            propName = parentName + "." + propName;
          }
          String value = attr.getNodeValue();
          metaMap.put(propName, value);
        }
      }
    }
    // A node value overwrites any attribute value already stored under the same key.
    String nodeVal = node.getNodeValue();
    if (nodeVal != null)
    {
      metaMap.put(propName, nodeVal);
    }
    Node child = node.getFirstChild();

    while (child != null)
    {
      boolean processChildren = true;
      if (nodeName != null)
      {
        // Children of Text and iTXt nodes are skipped. Under a root whose name starts with
        // "javax_", the name is cleared so its children get unprefixed keys.
        if ((nodeName.equalsIgnoreCase("Text")) || (nodeName.equalsIgnoreCase("iTXt")))
        {
          processChildren = false;
        }
        else if (nodeName.startsWith("javax_"))
        {
          nodeName = null;
        }

      }

      if (processChildren)
      {
        loadJVMMetadataTree(child, nodeName, metaMap);
      }
      child = child.getNextSibling();
    }
  }

  protected boolean isJvmReadableFormat()
  {
    // The comparison ignores case, and m_imageType has already had "jpg" rewritten to "jpeg" by
    // init.
    String[] supportedFormats = ImageIO.getReaderFormatNames();
    for (int i = 0; i < supportedFormats.length; i++)
    {
      String name = supportedFormats[i];

      if (this.m_imageType.equalsIgnoreCase(name))
        return true;
    }

    return false;
  }

  public void cleanupImageParameters()
    throws DataException, ServiceException
  {
    if (this.m_imageRendMap != null)
    {
      String format;
      // The mime type is recomputed unless UseFormatInfoFromRenditionInfoEngine is true and a type
      // is already present.
      boolean useEngineFormatInfo = this.m_step.m_renditionProcessor.m_extraRenditionData.getDataAsBool("UseFormatInfoFromRenditionInfoEngine", false);

      boolean computeFormatForType = (!useEngineFormatInfo) || (!this.m_imageRendMap.containsKey("type"));

      if (computeFormatForType)
      {
        DataResultSet baseMimeTypes = SharedObjects.getTable("BaseMimeTypes");
        int extIndx = ResultSetUtils.getIndexMustExist(baseMimeTypes, "FileExtension");
        int fmtIndx = ResultSetUtils.getIndexMustExist(baseMimeTypes, "MimeType");
        List row = baseMimeTypes.findRow(extIndx, this.m_imageType, 0, 0);

        // This is the fallback when BaseMimeTypes has no row or no mime type for the extension,
        // e.g. "image/png".
        format = "image/" + this.m_imageType;

        if (row != null)
        {
          String mimetype = (String)row.get(fmtIndx);

          if (mimetype != null)
          {
            format = mimetype;
          }
        }

        this.m_imageRendMap.put("type", format);
      }

      // Non-numeric characters are stripped before parsing, e.g. width "1200px" and dpix "300"
      // give widthinches "4.0". The value is skipped when either number parses to zero.
      if (!this.m_imageRendMap.containsKey("widthinches"))
      {
        String widthStr = this.m_imageRendMap.get("width");
        String dpixStr = this.m_imageRendMap.get("dpix");

        if ((widthStr != null) && (dpixStr != null) && (widthStr.length() > 0) && (dpixStr.length() > 0))
        {
          double width = parseStringDimentionToDouble(widthStr);
          double dpix = parseStringDimentionToDouble(dpixStr);

          if ((width > 0.0D) && (dpix > 0.0D))
          {
            double widthInches = width / dpix;
            this.m_imageRendMap.put("widthinches", widthInches + "");
          }

        }

      }

      if (!this.m_imageRendMap.containsKey("heightinches"))
      {
        String heightStr = this.m_imageRendMap.get("height");
        String dpiyStr = this.m_imageRendMap.get("dpiy");

        if ((heightStr != null) && (dpiyStr != null) && (heightStr.length() > 0) && (dpiyStr.length() > 0))
        {
          double height = parseStringDimentionToDouble(heightStr);
          double dpiy = parseStringDimentionToDouble(dpiyStr);

          if ((height > 0.0D) && (dpiy > 0.0D))
          {
            double heightInches = height / dpiy;
            this.m_imageRendMap.put("heightinches", heightInches + "");
          }

        }

      }

      if (!this.m_imageRendMap.containsKey("filesize"))
      {
        File f = new File(this.m_imagePath);
        // File.length gives 0 for a missing file, so filesize is still set.
        long fsize = f.length();
        this.m_imageRendMap.put("filesize", fsize + "");
      }

      if (this.m_imageRendMap.containsKey("filename"))
      {
        this.m_imageRendMap.remove("filename");
      }

      // EXIF resolution is only a fallback. It is added after the inch sizes are computed, so it
      // does not feed them in this pass.
      if (!this.m_imageRendMap.containsKey("dpix"))
      {
        String dpix = parseResolutionFromEXIF("tiffXResolution");

        if (dpix != null)
        {
          this.m_imageRendMap.put("dpix", dpix);
        }
      }

      if (this.m_imageRendMap.containsKey("dpiy")) {
        return;
      }
      String dpiy = parseResolutionFromEXIF("tiffYResolution");

      if (dpiy != null) {
        this.m_imageRendMap.put("dpiy", dpiy); return;
      }
    }
  }

  /**
   * For renditions other than "Native Vault File", the key is prefixed with the rendition name and
   * the XMP metadata is loaded at most once per rendition, tracked by a flag in the script binder.
   * A rational value is reduced by integer division, e.g. "7200/100" gives "72" and "150/4" gives
   * "37"; a plain value such as "300" is returned unchanged.
   */
  private String parseResolutionFromEXIF(String exifkey)
    throws ServiceException
  {
    String isLoadedKey = this.m_rendName + ":xmpDataLoaded";
    DataBinder scriptBinder = this.m_step.m_scriptEvaluator.getScriptBinder();
    boolean isDataLoaded = DataBinderUtils.getBoolean(scriptBinder, isLoadedKey, false);

    if (!this.m_rendName.equalsIgnoreCase("Native Vault File"))
    {
      exifkey = this.m_rendName + "_" + exifkey;

      if (!isDataLoaded)
      {
        // The flag is set before the values are read, so an aborted step does not reload the
        // metadata on a later call, and this call returns null.
        String xmpDataFile = this.m_step.m_workingDir + this.m_rendName + "-metadata.xml";
        this.m_step.loadImageMetaData(this.m_rendName, this.m_imagePath, xmpDataFile);

        scriptBinder.putLocal(isLoadedKey, "1");
        if ((this.m_step.m_wait == null) || (!this.m_step.m_wait.isAborting()))
        {
          String res = scriptBinder.getAllowMissing(exifkey);
          if ((res != null) && (res.length() > 0))
          {
            int divTok = res.indexOf('/');
            if (divTok > 0)
            {
              String op1S = res.substring(0, divTok);
              String op2S = res.substring(divTok + 1);
              int op1 = Integer.parseInt(op1S);
              int op2 = Integer.parseInt(op2S);
              if (op2 == 0)
              {
                return null;
              }
              int resInt = op1 / op2;
              return Integer.toString(resInt);
            }

            return res;
          }

          return null;
        }

        return null;
      }

    }

    // This path is reached for the native vault file, which uses the unprefixed key, or when the
    // data is already loaded.
    String res = scriptBinder.getAllowMissing(exifkey);
    if ((res != null) && (res.length() > 0))
    {
      int divTok = res.indexOf('/');
      if (divTok > 0)
      {
        String op1S = res.substring(0, divTok);
        String op2S = res.substring(divTok + 1);

        int op1 = Integer.parseInt(op1S);
        int op2 = Integer.parseInt(op2S);
        if (op2 == 0)
        {
          return null;
        }

        int resInt = op1 / op2;

        return Integer.toString(resInt);
      }

      return res;
    }

    return null;
  }

  /**
   * Each table row maps the source key in column 1 to the destination key in column 0. For
   * example, a row ("width","ImageWidth") with props {ImageWidth=640, Gamma=2.2} gives {width=640,
   * Gamma=2.2} when unmatched names are allowed and {width=640} otherwise. Allowing them also
   * removes matched keys from the caller's map. Unmatched keys are copied last, so they win over a
   * destination key with the same name.
   */
  public static Map mapCustomProperties(String mapName, Map<String, String> imgProps, boolean allowUnmatchedNames)
  {
    Map cleanMap = new HashMap();
    DataResultSet mappingRS = SharedObjects.getTable(mapName);

    Report.trace("refinery", "Mapping image properties. table: " + mapName + "; allowUnmatched: " + allowUnmatchedNames, null);

    if (mappingRS != null)
    {
      mappingRS.first();
      while (mappingRS.isRowPresent())
      {
        String iimDestKey = mappingRS.getStringValue(0);
        String iimCustomKey = mappingRS.getStringValue(1);
        boolean mapKey = (iimCustomKey != null) && (iimCustomKey.length() > 0) && (imgProps.containsKey(iimCustomKey));

        Report.trace("refinery", "custom key : " + iimCustomKey + "; maps to expected key: " + iimDestKey + "; doing map: " + mapKey, null);

        if (mapKey)
        {
          String customValue = imgProps.get(iimCustomKey);

          cleanMap.put(iimDestKey, customValue);

          Report.trace("refinery", "setting: " + iimDestKey + "; new value: " + customValue, null);

          if (allowUnmatchedNames)
          {
            imgProps.remove(iimCustomKey);
          }
        }
        mappingRS.next();
      }

      if (allowUnmatchedNames)
      {
        Iterator iterator = imgProps.entrySet().iterator();

        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          String key = (String)entry.getKey();
          String val = (String)entry.getValue();
          cleanMap.put(key, val);
        }

      }

      return cleanMap;
    }if (allowUnmatchedNames)
    {
      return imgProps;
    }

    return null;
  }

  /**
   * Returns 0 when the stripped text is not a number, e.g. "" or "abc", which callers treat as
   * "skip".
   */
  public static double parseStringDimentionToDouble(String str)
  {
    str = stripEndingCharsFromNumberString(str);

    double dbl = 0.0D;
    boolean isDbl = NumberUtils.isDouble(str);

    if (isDbl)
    {
      dbl = NumberUtils.parseDouble(str, 0.0D);
    }
    return dbl;
  }

  /**
   * Characters are removed anywhere in the string, not only at the end: "300 dpi" gives "300",
   * "-5" gives "5" and "12e3" gives "123".
   */
  public static String stripEndingCharsFromNumberString(CharSequence str)
  {
    String cleanStr = "";
    int l = str.length();

    for (int i = 0; i < l; i++)
    {
      char ch = str.charAt(i);
      if (((ch >= '0') && (ch <= '9')) || (ch == '.'))
      {
        cleanStr = cleanStr + ch;
      }
    }

    return cleanStr;
  }

  /**
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
  }

  /**
   * Inches in one meter, used to turn pixels per meter into dots per inch.
   */
  public final double F_INCH_PER_METER = 39.370078700000003D;

  /**
   * Replaced by the filter or the engine, and added to by the JVM stage and the cleanup. Keys and
   * values are kept as strings.
   */
  public Map<String, String> m_imageRendMap = null;

  public String m_rendName = null;

  public String m_imagePath = null;

  /**
   * The file extension as found, except that "jpg" is rewritten to "jpeg".
   */
  public String m_imageType = null;

  public ConverterLaunch m_launch = null;

  public ProcessExtraRenditions m_step = null;

  protected ExecutionContext m_context = null;

  protected final char DATA_SEPERATOR_CHAR = ',';
}
