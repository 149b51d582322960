/*
 * Adds Digital Media behaviour to several server hook points; doFilter reads the hook name from
 * the context's cached "filterParameter" and runs only the matching branch. For Digital Media
 * Graphics and Video it defaults or clears rendition-set fields when the conversion is chosen,
 * records the conversion type once webfiles exist, and copies primary-row metadata before webfile
 * creation. It also passes server tables and paths to the refinery package, and turns the IBR
 * "indexData" rendition into an IdcContent XML file for indexing through
 * DamConverterImageMetadataHandler. The archive hook sets DAMSkipClearingMetadata, which the
 * conversion-determination branch checks, so it has to run earlier in the same request.
 */
package belveto;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.Parser;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.indexer.IndexerInfo;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import branolio.BranoLioHelper;

/**
* Provides DAM specific functionality for the Refinery.
*/
public class BelveToFilter implements FilterImplementor
{
    /**
     * Do the processing for the specified filter.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
      // Without a context there is no filter parameter to dispatch on, so the filter passes
      // through.
      if (cxt == null)
      {
        return CONTINUE;
      }

      Object param = cxt.getCachedObject("filterParameter");
      if (param == null || (param instanceof String) == false)
      {
        return CONTINUE;
      }

      if (param.equals("alterRefineryPreConversionPackageFilter"))
      {
        String dConversion = binder.get("dConversion");
        // Only Digital Media conversions get the extra tables, mapping, CGI URL, media sub-path
        // and encoding in the refinery package.
        if (dConversion.startsWith("Digital Media"))
        {
          ResultSet mediaServerLocations = SharedObjects.getTable("MediaServerLocations");
          DataResultSet formatLocationIDMap = SharedObjects.getTable("FormatLocationIDMap");
    
          binder.addResultSet("MediaServerLocations", mediaServerLocations);
          binder.addResultSet("FormatLocationIDMap", formatLocationIDMap);

          // load EXIF to XMP mapping resource
          Table table = ResourceContainerUtils.getDynamicTableResource("ExifToXmpMap");
          if (table != null) {
              DataResultSet exifXmpMap = new DataResultSet(); 
              exifXmpMap.init(table);
              binder.addResultSet("ExifToXmpMap", exifXmpMap);
          }

          String cgiUrl = DirectoryLocator.getCgiWebUrl(true);
          binder.putLocal("DAMServerCgiUrl", cgiUrl);

          JaldeTro filestore = JaldeTroLoader.initFileStore(cxt);
          Map args = new HashMap();
          args.put("isLocationOnly", "1");
          args.put("isContainer", "1");

          // A copy of the local data with RenditionId "rendition:T" lets the provider resolve the
          // web-viewable container's location without changing the caller's binder.
          DataBinder fspBndr = new DataBinder();
          fspBndr.copyLocalDataStateClone(binder);
          fspBndr.putLocal("RenditionId", "rendition:T");

          IdcFileDescriptor webviewableContainer = filestore.createDescriptor(fspBndr, args, cxt);
          String webPath = filestore.getFilesystemPathWithArgs(webviewableContainer, args, cxt);

          String xPartitionId = binder.get("xPartitionId");
          String weblayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
          // By default the sub-path is cut after the weblayout root. For example, root
          // "/idc/weblayout/" (15 chars) and webPath "/idc/weblayout/groups/public/documents/x"
          // give "groups/public/documents/x".
          int indx = weblayoutDir.length();
          if (xPartitionId != null && xPartitionId.length() > 0)
          {
            // For a partitioned item, the partition root is fetched and expanded by reflection
            // through the Partitioner object and FileSystemUtils.evaluatePath; it replaces the
            // weblayout cut point only when webPath lies under it.
            Object fsInfoObj = SharedObjects.getObject("FileStoreSystemInfo", "Partitioner");
            ClassHelper helper = new ClassHelper();
            helper.m_obj = fsInfoObj;
            helper.m_class = fsInfoObj.getClass();
            Properties partitionData = (Properties)helper.invoke("getPartitionData", new Object[] { xPartitionId, (BaseFileStore)filestore });
            String partitionRoot = partitionData.getProperty("PartitionRoot");
            helper = new ClassHelper();
            helper.init("zendatra.filestore.filesystem.FileSystemUtils");
            partitionRoot = (String)helper.invoke("evaluatePath", new Object[] { partitionRoot, binder, cxt, filestore });  
            if (webPath.startsWith(partitionRoot))
            {
              indx = partitionRoot.length();
            }
          }
           String subPath = webPath.substring(indx);
           // Drops a leading slash left when the cut point has no trailing separator, so the
           // sub-path is always relative.
           if (subPath.startsWith("/"))
           {
             subPath = subPath.substring(1);
           }
           binder.putLocal("DAMMediaSubPath", subPath);

           String serverEncoding = FileUtils.m_isoSystemEncoding;
           binder.putLocal("DAMServerFileEncoding", serverEncoding);
        }
      }
      else if (param.equals("determineDocConversionFilter"))
      {
        boolean skipClearingMetadata = DataBinderUtils.getBoolean(binder, "DAMSkipClearingMetadata", false);
        if (skipClearingMetadata)
        {
          // set by handleArchiveCommandStart
          return CONTINUE;
        }

        if (cxt instanceof Service)
        {
          Service svc = (Service)cxt;
          // the fifth parameter holds the conversion
          Object[] params = (Object[])svc.getCachedObject("DocConversionParams");
          // The conversion name is the first element of the String[] held in the fifth slot of the
          // cached DocConversionParams array.
          String conversion = ((String[])params[4])[0];
          String infoFldName = null;
          String renditionSetName = null;
          if (conversion.equals("Digital Media Graphics"))
          {
            infoFldName = "xPackagedConversions";
            renditionSetName = "DefaultPackedConversionSet";

            // if xVideoRenditions is defined, throw an error, cannot have two sets for a graphic
            String myRendition = binder.getAllowMissing("xVideoRenditions");
            // A graphic may not also carry a video rendition set; the error is built through the
            // service's createServiceException with the localized field label.
            if (myRendition != null && myRendition.length() > 0)
            {
              String fld = LocaleResources.getString("wwVideoRenditionSet", svc);
              svc.createServiceException(null, "!csDamImageCheckinErrImageSetDefined,"+fld);                
            }
          }
          else if (conversion.equals("Digital Media Video"))
          {
            infoFldName = "xVideoRenditions";
            renditionSetName = "DefaultVideoConversionSet";

            // if xPackagedConversions is defined, throw an error, cannot have two sets for a video
            String myRendition = binder.getAllowMissing("xPackagedConversions");
            if (myRendition != null && myRendition.length() > 0)
            {
              String fld = LocaleResources.getString("wwImageRenditionSet", svc);
              svc.createServiceException(null, "!csDamVideoCheckinErrImageSetDefined,"+fld);                
            }
          }

          if (infoFldName != null)
          {
            // check to see if the metadata is already set...if so, do not default it
            String curValue = binder.getAllowMissing(infoFldName);
            // A value the user already supplied is kept; only an empty field is filled from the
            // field definition or the environment.
            if (null == curValue || 0 == curValue.length())
            {
              // no value for the info field, take the default from the field
              // definition or the environment
              String defVal = getDefaultValueSet(svc, infoFldName, renditionSetName);
              if (null == defVal || 0 == defVal.length())
              {
                svc.createServiceException(null, "!wwRefineryZipRenditionNoDefaultRenditionName");
              }
              // set the default values
              FileStoreUtils.updateMetaData(infoFldName, defVal, cxt);
              binder.putLocal(infoFldName, defVal);
            }
          }
          else
          {
            // clear values that don't apply to this doc type
            String[] keysToRemove = { "xPackagedConversions", "xVideoRenditions", "xDamConversionType", };
            for (String key : keysToRemove)
            {
              String val = binder.getAllowMissing(key);
              if (val != null && val.length() > 0)
              {
                binder.putLocal(key, "");
              }
            }
          }
        }
      }
      else if (param.equals("postWebfileCreation"))
      {
        String conversion = binder.get("dConversion");
        String damConversionType = null;
        if (conversion.equals("Digital Media Graphics"))
        {
          damConversionType = "graphic";
        }
        else if (conversion.equals("Digital Media Video"))
        {
          damConversionType = "video";
        }
        if (damConversionType != null)
        {
          String state = binder.getAllowMissing("dConversionState");
          // The type is recorded only when conversion fully or partly succeeded; other states, or
          // a missing state, leave xDamConversionType untouched.
          if (null != state && 0 < state.length())
          {
            // update the conversion type only if converted or if it was incomplete
            // (conversion could be partially completed)
            if (state.equals("Converted") || state.equals("Incomplete"))
            {
              binder.putLocal("xDamConversionType", damConversionType);
              // xDamConversionType is needed to set conversion State
              ws.execute("UdamConversionState", binder);
            }
          }
        }
      }
      else if (param.equals("preWebfileCreation"))
      {
        // When there is alternate file data, copy the values of the primary
        // row into the main document so that it gets indexed correctly.
        String conversion = binder.get("dConversion");
        String fldName = null;
        if (conversion.equals("Digital Media Graphics"))
        {
          fldName = "xPackagedConversions";
        }
        else if (conversion.equals("Digital Media Video"))
        {
          fldName = "xVideoRenditions";
        }
        if (fldName != null)
        {
          // Without alternate rows the main document already holds the primary metadata, so
          // nothing is copied.
          boolean hasAltData = DataBinderUtils.getBoolean(binder, "isAlternateRowPresent", false);
          if (hasAltData)
          {
            // we have a nested DocInfos result set, get the properties fo the primary rendition, move into main
            DataResultSet docInfos = (DataResultSet)binder.getResultSet("DocInfos");        
            Properties primProps = null;
            int dIsPrimaryIndex = ResultSetUtils.getIndexMustExist(docInfos, "dIsPrimary");
            // The cursor advances only when the current row is not primary, and the loop breaks at
            // the first primary row; with no primary row, primProps stays null.
            for (docInfos.first(); docInfos.isRowPresent(); )
            {
              String val = docInfos.getStringValue(dIsPrimaryIndex);
              boolean isPrimary = StringUtils.convertToBool(val, false);
              if (isPrimary)
              {
                primProps = ResultSetUtils.getCurrentRowProps(docInfos);
                break;
              }
              else
              {
                docInfos.next();
              }
            }
            // copy all the fields starting with 'x' to the main level
            if (primProps != null)
            {
              for (Iterator it=primProps.entrySet().iterator(); it.hasNext(); )
              {
                Map.Entry<String, String> entry = (Map.Entry)it.next();
                String key = entry.getKey();
                // Only custom fields, whose names start with "x", are copied, so system fields in
                // the row keep the main document's values.
                if (key.startsWith("x"))
                {
                  String value = entry.getValue();
                  binder.putLocal(key, value);
                }
              }
            }
          }
          // Digital Media conversions end the filter here with 0, whether or not any alternate
          // data was copied.
          return 0;
        }
      }
      else if (param.equals("extractRenditionInfoToIndex"))
      {
        BranoLioHelper zipHelper = (BranoLioHelper)cxt.getCachedObject("BranoLioHelper");        
        String manifestSetName = zipHelper.getResultSetName(0);
        // The manifest lists the renditions extracted from the zip; with no manifest or no
        // "indexData" row, image metadata indexing is skipped for this item.
        DataResultSet manifest = (DataResultSet)zipHelper.m_extractedManifest.getResultSet(manifestSetName);
        if (manifest == null)
        {
          Report.trace("indexdammetadata", "Skipping image metadata indexing for " + binder.get("dDocName") + "...missing zip rendition manifest", null);
          return 0;
        }
        int extRenditionPathIndx = ResultSetUtils.getIndexMustExist(manifest, "extRenditionPath");
        int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(manifest, "extRenditionName");
        String extRenditionName = "indexData";
        List<String> dataRow = manifest.findRow(extRenditionNameIndx, extRenditionName, 0, 0);
        if (dataRow == null)
        {
          Report.trace("indexdammetadata", "Skipping image metadata indexing for " + binder.get("dDocName") + "...no 'indexData' rendition", null);
          return 0;
        }
        IndexerInfo ii = (IndexerInfo)cxt.getCachedObject("indexerInfo");        
        String mediaOutputDir = DirectoryLocator.getSearchDirectory() + "bulkload/~mediatext/";
        FileUtils.checkOrCreateDirectory(mediaOutputDir, 2);
        String indexKey = ii.m_indexKey;
        // The output file name is the indexer key plus ".xml" under bulkload/~mediatext, for
        // example key "ABC123" gives ".../bulkload/~mediatext/ABC123.xml".
        String idcContentXmlFile = mediaOutputDir + indexKey + ".xml";            
        String extRenditionPath = dataRow.get(extRenditionPathIndx);
        Report.trace("indexdammetadata", "Creating IdcContent from IBR generated image metadata to " + idcContentXmlFile, null);
        String idcContentXml = buildSearchContent(zipHelper, extRenditionPath, extRenditionName, idcContentXmlFile);
        DataBinder zipRendBinder = (DataBinder)cxt.getCachedObject("DataBinder");
        zipRendBinder.putLocal("fileExtension", "xml");
        zipRendBinder.putLocal("fileFormat", "text/xml");

        // fill in the data in the BranoLioHelper, remember we are faking the
        // standard shared dir text (typically it is the full content of the main doc)
        zipHelper.m_didStandardMediaExtractionTest = true; 
        zipHelper.m_didCreateMediaTextOutputString = true; 
        zipHelper.m_didCreateMediaIndexFile = true; 
        zipHelper.m_hasNoTextToIndex = false; 
        zipHelper.m_mediaTextOutputString = idcContentXml; 
        zipHelper.m_mediaOutputDir = mediaOutputDir; 
        zipHelper.m_mediaIndexFile = idcContentXmlFile; 
      }
      else if (param.equals("loadDefaultInfo") || param.equals("getDocFormats"))
      {
        // this is the Xmp fields that are being indexed from the image data
          Table xmpFields = ResourceContainerUtils.getDynamicTableResource("DamXmpFieldViews");
          // Each xmpfldname row is prefixed with "x" and kept only if a document metadata
          // definition exists; for example rows "Make" and "Foo" with only xMake defined give
          // "xMake".
          int colIndex = StringUtils.findStringIndex(xmpFields.m_colNames, "xmpfldname");
          IdcStringBuilder activeXmpFields = new IdcStringBuilder();
          for (int row = 0; row < xmpFields.getNumRows(); row++)
          {
            String fieldName = "x" + xmpFields.getString(row, colIndex);
            if (MetaFieldUtils.hasDocMetaDef(fieldName))
            {
              if (activeXmpFields.length() > 0)
              {
                activeXmpFields.append(",");
              }
              activeXmpFields.append(fieldName);
            }
          }
          binder.putLocal("activeXmpFields", activeXmpFields.toString());
      }
      else if (param.equals("handleArchiveCommandStart"))
      {
        // no DAM changes if archive is called
        binder.putLocal("DAMSkipClearingMetadata", "1");
      }

      return CONTINUE;
    }

    /**
     * Walks DocMetaDefinition until the named field is found and returns its default; if that
     * default is empty, the environment value under renditionSetName is used, but only when it is
     * in the field's option list. Returns null when the field is absent or no default applies;
     * callers treat null or empty as an error.
     */
    protected String getDefaultValueSet(Service svc, String infoFldName, String renditionSetName) throws ServiceException
    {
      String defaultVal = null;
      MetaFieldData metaData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
      if (metaData == null )
      {
        svc.createServiceException(null, "!csCustomContentDefNotLoaded");
      }
      
      // locate the field to see if we can set a default value from the metadata
      for (metaData.first(); metaData.isRowPresent(); )
      {
        // Only the matching row matters, so the loop breaks there and advances the cursor
        // otherwise.
        String name = metaData.getName();
        if (name.equals(infoFldName))
        {
          defaultVal = metaData.getDefaultValue();
          if (null == defaultVal || 0 == defaultVal.length())
          {
              String envDefault = SharedObjects.getEnvironmentValue(renditionSetName);
              if (envDefault != null && envDefault.length() > 0)
              {
                String optionListKey = metaData.getStringValue(metaData.m_optionsListKeyIndex);
                boolean valid = metaData.isValueInOptionList(optionListKey, envDefault);
                if (valid)
                {
                  defaultVal = envDefault;
                }
                else
                {
                  svc.createServiceException(null, "!wwRefineryZipRenditionDefaultInvalid,"+envDefault);
                }
              }
          }
          break;
        }
        metaData.next();
      }
      return defaultVal;
    }

    /**
     * Build the IdcContent XML document to feed to the indexer 
     * IBR generated image metadata will be parsed into this form.
     * @param extRenditionPath the sub content XML file in the rendition file store
     * @param idcContentXmlFile sub content XML file in bulkload/~mediatext for subsequent indexing.  
     * @return String IdcContent XML document string to feed to the indexer.
     */
    protected String buildSearchContent(BranoLioHelper zipHelper, String extRenditionPath, String extRenditionName, String idcContentXmlFile)
    	throws DataException, ServiceException
    {
		// Reads the rendition as UTF-8, parses it with a fresh handler, writes the result to
		// idcContentXmlFile and returns the same XML string; any failure is traced and rethrown as
		// ServiceException, and all streams and the zip file are closed in finally.
		String xmlEncoding = "utf8";
        InputStream input = null;
        BufferedInputStream bstream = null;
        BufferedReader inReader = null;
        ZipFile zipFile = null;
        String idcContentXml = null;
		try {
			DataBinder fspBinder = zipHelper.createFSPBinder(zipHelper.m_branoLioData);
			fspBinder.putLocal("extRenditionPath", extRenditionPath);
			fspBinder.putLocal("extRenditionName", extRenditionName);
			IdcFileDescriptor desc = zipHelper.m_fsObj.createDescriptor(fspBinder, null, zipHelper.m_cxt);
	    	String storePath = ((BasicIdcFileDescriptor)desc).getProperty("path");

	    	// When the store path does not yet exist, the provider is asked for the filesystem
	    	// path again with isNew set; the returned path is not used here.
	    	if (!FileUtils.checkPathExists(storePath))
	    	{
	    	    Map args = new HashMap();
	    	    args.put("isNew", "1");
	        	zipHelper.m_fsObj.getFilesystemPathWithArgs(desc, args, zipHelper.m_cxt);
	    	}

	    	DamConverterImageMetadataHandler parserHandler = new DamConverterImageMetadataHandler();
	    	parserHandler.init();
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// External general and parameter entities are turned off, so parsing never loads
			// outside resources named in the metadata file.
			Parser.setXMLParserFeatures(xr, false, true);
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(parserHandler);
			String renPath = zipHelper.m_renPath;
			// Rendition flag "Z" reads the entry out of the zip at m_renPath, while "D" reads the
			// file of that name under the m_renPath directory.
			if (zipHelper.m_storageModel.getRenditionFlag().equals("Z"))
			{
				zipFile = new ZipFile(renPath);
				ZipEntry entry = new ZipEntry(extRenditionPath);
				input = zipFile.getInputStream(entry);  
				bstream = new BufferedInputStream(input);
				inReader = FileUtils.openDataReader(bstream, xmlEncoding);
		    }
		    else if (zipHelper.m_storageModel.getRenditionFlag().equals("D"))
		    {
		    	String renditionPath = renPath + "/" + extRenditionPath;
				inReader = FileUtils.openDataReader(new File(renditionPath), xmlEncoding);
		    }
			xr.parse(new InputSource(inReader));
			
			idcContentXml = parserHandler.getSearchContent();
			// The same string that is returned is also written to the bulkload file as UTF-8, so
			// the indexer and the caller see identical content.
			FileUtils.writeFileRaw(idcContentXml, new File(idcContentXmlFile), "UTF-8", 1);
		} catch (Exception exp) {
			Report.trace("indexdammetadata", null, exp);
			throw new ServiceException(exp);
		} finally {
			FileUtils.closeObjects(inReader, bstream, input);
			FileUtils.closeObject(zipFile);
		}
		return idcContentXml;
    }

  /**
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object ws)
  {
      return "releaseInfo=dev,releaseRevision=$Rev: 135241 $";
  }
}
