/*
 * Wraps the table of conversion definitions as a result set. getConversionData walks the rows from
 * the first and stops at the first one whose drConversion matches the requested name, ignoring
 * case. For that row it takes the conversion method and the thumbnail and XML flags from the
 * shared AllowedConversions table when that table exists. Otherwise it uses the row's own
 * default-method and allowed-renditions columns. ImageThumbnail and NativeThumbnail always create
 * a thumbnail.
 */
package cymevik.data;

import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.Features;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/**
 * This class is used by to wrap the table that maintains conversion defintions.
 *
 */
public class DocumentConversions extends DataResultSet {
    
    public static final String m_tableName = "DocumentConversions";
    
    /**
     * Returns this subclass, so copies can still be cast to DocumentConversions.
     */
    public DataResultSet shallowClone()
    {
        DocumentConversions rset = new DocumentConversions();
        initShallow(rset);
        return rset;
    }
    
   public ConversionTypeData getConversionData(String conversionName) 
       throws DataException
   {
       Report.trace("refinerydocconversions", 
           "Entered DocumentCOnversions.getConversionData", null);
       
       // Missing columns throw DataException before any row is read.
       int drConversionIndx = 
           ResultSetUtils.getIndexMustExist(this, "drConversion");
       int drStepsIndx = 
           ResultSetUtils.getIndexMustExist(this, "drSteps");
       int drDescriptionIndx = 
           ResultSetUtils.getIndexMustExist(this, "drDescription");
       int drIsEnabledFlagIndx = 
           ResultSetUtils.getIndexMustExist(this, "drIsEnabledFlag");

       // The scan moves this result set's shared cursor. After a match it is left on the matching
       // row, otherwise past the end.
       first();
       int numrows = getNumRows();
       for(int i = 0; i < numrows; i++)
       {
           // load the current values of this record
           Vector<String> v = getCurrentRowValues();
           String drConversion = v.elementAt(drConversionIndx);
           
           // default values, replaced by the configured values
           // in AllowedConversions when that table is present
           String method = "";
           boolean createThumbnail = true;
           boolean createXml = false;
           
           if(conversionName.equalsIgnoreCase(drConversion))
           {
               DataResultSet allowedConversions =
                   SharedObjects.getTable("AllowedConversions");
               
               if(allowedConversions != null)
               {
                  // The lookup matches on the first column of AllowedConversions. With no matching
                  // row the defaults stay: an empty method, a thumbnail, and no XML.
                  Vector<String> row = allowedConversions.findRow(0, drConversion);
                  if(row != null)
                  {
                      int jobConversionMethodIndx =    
                          ResultSetUtils.getIndexMustExist(allowedConversions, "JobConversionMethod");
                      int jobAdditionalRenditions =    
                          ResultSetUtils.getIndexMustExist(allowedConversions, "JobAdditionalRenditions");
                      
                      method = row.elementAt(jobConversionMethodIndx);
                      
                      String additionalSteps = row.elementAt(jobAdditionalRenditions);
                      
                      // configurable
                      createThumbnail = false;
                      // These are substring tests. "CreateThumbnail,CreateXML" turns on both
                      // flags, while a value lacking CreateThumbnail turns the thumbnail off.
                      if(additionalSteps.contains("CreateThumbnail"))
                      {
                          createThumbnail = true;
                      }
                      
                      // configurable
                      if(additionalSteps.contains("CreateXML"))
                      {
                          createXml = true;
                      }
                  }
                  
               } else
               {
                   // previous way to set up convMethod and thumbnail 
                   // standard conversions types
                   int conversionDefaultIndx = 
                       ResultSetUtils.getIndexMustExist(this, "drConversionDefault");
                   int allowedAdditionalRenditionsIndx =
                      ResultSetUtils.getIndexMustExist(this, "drAllowedAdditionalRenditions");

                   method = v.elementAt(conversionDefaultIndx);

                   String allowedRenditions = v.elementAt(allowedAdditionalRenditionsIndx);
                   // Get a list of rendition entries, each optionally followed by ":<feature>".
                   Vector rends = StringUtils.parseArray(allowedRenditions, ',', ' ');
                   for (int r = 0; r < rends.size(); r++) 
                   {
                       String rend = (String) rends.elementAt(r);
                       // The entry "thumbnail:Foo" gives rendition "thumbnail" with required
                       // feature "Foo", while a bare "thumbnail" requires "Refinery". Since tok
                       // must be above 0, an entry that starts with a colon is kept whole.
                       int tok = rend.indexOf(":");
                       String requiredFeature = "Refinery";   //by default
                       if (tok > 0) 
                       { 
                           requiredFeature = rend.substring(tok + 1);
                           rend = rend.substring(0, tok);
                       }
                       if (rend.equals("thumbnail") == true) 
                       {
                           // When several thumbnail entries appear, the last one decides.
                           createThumbnail = Features.checkLevel(requiredFeature, null);
                       }
                   }
               }

               // thumbnail conversions always create a thumbnail
               if(drConversion.equalsIgnoreCase("ImageThumbnail") ||
                  drConversion.equalsIgnoreCase("NativeThumbnail") ) 
               {
                   // This overrides whatever either configuration path chose.
                   createThumbnail = true;
               }

               // load into the now "type" class
                ConversionTypeData convData = new ConversionTypeData();
                convData.init(drConversion,v.elementAt(drStepsIndx), v.elementAt(drDescriptionIndx),
                    v.elementAt(drIsEnabledFlagIndx), method, createThumbnail, createXml);
                return convData;
           }
           // set up the next row of data
           next();
       }
       // the conversion was not found
       return null;
   } 

    /**
     * Returns a fixed release info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
    }

}
