/*
 * Sets up one additional rendition for the current conversion job through objects cached in the
 * ExecutionContext. A caller first chooses the rendition by extension, label or production step,
 * which fills the extension and label fields. getRenditionFilePath and computeRenditionOrder then
 * work from that extension. The rendition table is loaded lazily, first from the context cache and
 * otherwise from conversiondata.hda in the data exchange directory. It is then cached in the
 * context, so later instances sharing the context reuse it. The running list of rendition steps
 * lives in the context under "AdditionalRenditions".
 */
package cymevik.data;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.AdditionalRenditions;

import java.util.Properties;

/**
 * This class is used by to support creation and retrieval of additional
 * renditions
 * 
 * The additional renditions table is loaded from the conversiondata.hda file.
 */
public class AdditionalRenditionUtils {

    /** Execution context . */
    protected ExecutionContext m_cxt;

    /**
     * These are the current document's properties, read once at construction; getRenditionFilePath
     * needs dConvJobID from them.
     */
    protected Properties m_convProps;

    protected AdditionalRenditions m_rendTbl = null;

    // these values are being set when the conversion steps are executed
    public String m_renFlag = null;

    public String m_renExtension = null;

    public String m_renLable = null;

    public String m_renProductionStep = null;

    /**
     * The context must already hold currentDocProps, because it is not read again after this
     * point.
     */
    public AdditionalRenditionUtils(ExecutionContext cxt) {
        m_cxt = cxt;
        m_convProps = 
            (Properties) m_cxt.getCachedObject("currentDocProps");
    }

    /**
     * Set up the object for creating an additional rendition for the given
     * file extension
     */
    public boolean setAdditionRenditionByExtension(String ext) 
    {
        m_renExtension = ext;
        
        // Derives the label from the extension. "png" gives "THUMBNAIL_PNG", while "jpg" in any
        // case gives plain "THUMBNAIL". Because the extension is set first, the label call below
        // skips its table lookup.
        String suffix = ext.toUpperCase();
        if(ext.equalsIgnoreCase("jpg"))
            suffix = "";
        String renLabel = "THUMBNAIL";
        if(suffix.length() > 0)
            renLabel += "_" + suffix;
        return setAdditionRenditionByLable(renLabel);
    }

    /**
     * Set up the object for creating an additional rendition for the given
     * label name
     * 
     * If no extension is set yet, it is looked up by label in the
     * additional renditions table.
     */
    public boolean setAdditionRenditionByLable(String renLable) 
    {
        m_renLable = renLable;
        // The extension is only looked up by label when no extension was set earlier on this
        // instance.
        if(m_renExtension == null)
        {
            try
            {
                loadAdditionalRenditionsTable();
                if(m_rendTbl == null)
                    return false;
                m_renExtension = m_rendTbl.getExtensionByLabel(renLable);
            }
            catch(DataException badRendData)
            {
                Report.trace("refinery", null, badRendData);
                return false;
            }
        }
        return true;
    }

    /**
     * Set up the object for creating an additional rendition for the given
     * production step name
     * 
     * @return true if the additional rendition was found.
     */
    public boolean setAdditionRenditionByProdStep(String renProductionStep) 
    {
        // The extension found here is passed to setAdditionRenditionByExtension, which also
        // derives the label. For example, a step that maps to "gif" ends with the label
        // "THUMBNAIL_GIF".
        loadAdditionalRenditionsTable();
        if(m_rendTbl != null)
        {
            try
            {
                m_renExtension = m_rendTbl.getExtensionFromProductionStepName(
                    renProductionStep);
            }
            catch(DataException badRendData)
            {
                Report.trace("refinery", null, badRendData);
                return false;
            }
            
            return setAdditionRenditionByExtension(m_renExtension);
        }
        return false;
    }
    
    /**
     * Returns the full path to the Additional rendition file.
     */
    public String getRenditionFilePath()
    {
        String dConvJobID = m_convProps.getProperty("dConvJobID");
        try
        {
            loadAdditionalRenditionsTable();
            if(m_rendTbl == null)
                return null;
            // The flag is looked up from the extension chosen earlier and kept in m_renFlag.
            m_renFlag = m_rendTbl.getFlag(m_renExtension);
        }
        catch(DataException badRendData)
        {
            Report.trace("refinery", null, badRendData);
            return null;
        }
        
        String rendFileName = dConvJobID + "@" + m_renFlag.toLowerCase() + "." +
            m_renExtension.toLowerCase();

        String dir = (String) m_cxt.getCachedObject("dataExchangePath");
        return dir + rendFileName; 
    }

    /**
     * For a given extension compute the relative order that it should appear
     * in the list of additional renditions.
     */
    public void computeRenditionOrder()
    {
        String newRendOrder = null;
        String newprodStep = null;
        try
        {
            loadAdditionalRenditionsTable();
            if(m_rendTbl == null)
                return;
            newprodStep = m_rendTbl.getProductionStepName(m_renExtension);
        }
        catch(DataException badRendData)
        {
            Report.trace("refinery", null, badRendData);
            return;
        }

        // The step list is comma separated. Thumbnail steps are put in front and others are added
        // at the end. With existing "A", a new "THUMBNAIL_PNG" gives "THUMBNAIL_PNG,A" and a new
        // "B" gives "A,B". Duplicates are not checked.
        String rendSteps = (String) m_cxt.getCachedObject("AdditionalRenditions");
        if(rendSteps != null && rendSteps.length() > 0)
        {
            //thumbnail steps go before any other additional rendition step
            if(newprodStep.startsWith("THUMBNAIL"))
            {
                newRendOrder =  newprodStep + "," + rendSteps;
            }
            else
            {
                newRendOrder = rendSteps + "," + newprodStep;
            }
        }
        else
        {
            newRendOrder = newprodStep;
        }
        
        m_cxt.setCachedObject("AdditionalRenditions", newRendOrder);
    }

    /**
     * Clear out the any previous steps for this mapping. 
     */
    public void clearAdditionalRenditions()
    {
        // The empty string is treated like a missing list by computeRenditionOrder, so the next
        // step added starts a fresh list.
        m_cxt.setCachedObject("AdditionalRenditions", "");
    }
    
    /**
     * Load the additional rendition table, from the cache or else from
     * the conversiondata.hda file, for use in the current 
     * additional rendition instance.
     */
    public void loadAdditionalRenditionsTable()
    {
        // The lookup order is the instance field, then the context cache, then the file. The file
        // is read only when both of the others are empty.
        if(m_rendTbl == null)
            m_rendTbl = (AdditionalRenditions) 
                m_cxt.getCachedObject("AdditionalRenditionsTable");
        
        if(m_rendTbl == null)
        {
            String fileName = "conversiondata.hda";
            String dir = (String) m_cxt.getCachedObject("dataExchangePath");
            // A result of 0 is taken to mean the file exists; any other value is logged with the
            // job ID.
            int err = FileUtils.checkFile(dir + fileName, true, false);
            if(err == 0)
            {
                try
                {
                    DataBinder binder = new DataBinder();
                    // Any failure while reading or loading is only traced, which leaves m_rendTbl
                    // null for the caller.
                    ResourceUtils.serializeDataBinder(dir, fileName, binder, false, true);
                    ResultSet rs = binder.getResultSet("AdditionalRenditions");
                    AdditionalRenditions renSet = new AdditionalRenditions();
                    renSet.loadEx(rs, null);
                    // The table is cached in the context so that other instances in the same job
                    // skip reading the file.
                    m_cxt.setCachedObject("AdditionalRenditionsTable", renSet);
                    m_rendTbl = renSet;
                }
                catch(Exception exp)
                { 
                    Report.trace("refinery", null, exp);
                }
            }
            else
            {
                String jobID = m_convProps.getProperty("dConvJobID");
                Report.trace("refinery", "Unable to load Additional Rendition table for job " + 
                    jobID + " the file '" + dir + fileName + "' is not present", 
                    null);
                m_rendTbl = null;
            }
        }
    }
    
    /**
     * Returns a fixed release info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 61804 $";
    }

}
