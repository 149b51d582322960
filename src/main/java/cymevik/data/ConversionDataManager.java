/*
 * Gives one conversion access to the shared conversion and step tables, and tracks the step
 * results it produces. The constructor merges the utility conversions into the shared
 * DocumentConversions table and fetches the ConversionSteps table. getConversionTypeData first
 * maps legacy conversion names to current ones. The context must hold AgentData for the
 * legacy-name logging, and ConversionScriptEvaluator for refreshConfigurationData.
 */
package cymevik.data;

import cymevik.agent.AgentData;
import cymevik.agent.Logger;
import cymevik.convert.ConversionScriptEvaluator;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.configpage.ConfigPageUtils;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * This class is used by to wrap the tables that used during a conversion.
 *
 */
public class ConversionDataManager 
{

    /** Execution context . */
    protected ExecutionContext m_cxt;

    protected DocumentConversions m_docConvTable; 

    protected DocumentConversionsSteps m_convStepTable;
    
    protected Vector m_stepResultHistory;

    protected StepResult m_prevStepResult;
    
    public ConversionDataManager(ExecutionContext cxt) 
    {
        m_cxt = cxt;
        
        // merge the utility conversions with the CS shared tables
        DocumentConversions utilityConvTbl = 
            (DocumentConversions) SharedObjects.getTable("UtilityConversions");

        m_docConvTable =
            (DocumentConversions) SharedObjects.getTable("DocumentConversions");
        try
        {
            // A merge failure is only logged at debug level, so construction continues with the
            // table as it stands.
            m_docConvTable.merge(null, utilityConvTbl, false);
        }
        catch(DataException ignore)
        {
            //it is ok to ignore this error
            //log as a debug level message
            Report.debug(null, null, ignore);
        }

        m_convStepTable = 
            (DocumentConversionsSteps) SharedObjects.getTable("ConversionSteps");
        
        // The history starts empty for each manager.
        m_stepResultHistory = new Vector();
    }

    /**
     * Reloads the configuration into the common data and the script
     * evaluator's binder.
     */
    public void refreshConfigurationData()
        throws ServiceException
    {
        // The safe environment is merged first and the configuration page options second, so the
        // options win on duplicate keys in CommonData.
        CommonData.mergeProps(SharedObjects.getSafeEnvironment());
        Properties refProps = 
            ConfigPageUtils.loadConfigurationOptions();
        CommonData.mergeProps(refProps);
        ConversionScriptEvaluator scriptEvaluator =
            (ConversionScriptEvaluator) m_cxt.getCachedObject("ConversionScriptEvaluator");
        scriptEvaluator.mergerToBinder(SharedObjects.getSecureEnvironment());
        scriptEvaluator.mergerToBinder(SharedObjects.getSafeEnvironment());

    }

    public ConversionTypeData getConversionTypeData(String jobId, String conversion)
        throws DataException 
    {
        
        // "Alchemy" becomes "IMAGETHUMBNAIL" before the lookup, and unknown names pass through
        // unchanged. The result is null when no row matches.
        String conversionName = 
            checkForLegacyConversionNames(jobId, conversion);
        return m_docConvTable.getConversionData(conversionName);
     }

    
    public StepData getStepData(String stepName) 
    {
        return m_convStepTable.getStepData(stepName);
    }
    
    
    /**
     * Add to the history of step results.
     */
    public void addToStepHistory(StepResult result)
    {
        // Results are appended, which keeps the history in execution order.
        m_stepResultHistory.addElement(result);
    }
    
    /**
     * Return the history in order of first step to last step.
     */
    public Vector getStepResultHistory()
    {
        return m_stepResultHistory;
    }
    
    /**
     * Update the previous step results so that it can be passed
     * into the next step.
     */
    public void setPreviousStepResults(StepResult prevResult)
    {
        // Only the latest result is kept here, and it is not added to the history by this call.
        m_prevStepResult = prevResult;
    }
    
    public StepResult getPreviousStepResults()
    {
        return m_prevStepResult;
    }
    
    /**
     * This function adds support for legacy conversion types by 
     * taking the former name and replacing it with a valid new conversion.
     * */
    protected String checkForLegacyConversionNames(String jobId, String conversionName)
    {
        // Each pair maps an old name to its replacement. Matching is case-insensitive and the
        // first matching pair wins.
        String [][] oldConversions =
        { {"ALCHEMY", "IMAGETHUMBNAIL"}, {"PDFOPTIMIZATION", "PDF REFINEMENT"},
          {"IGRAFX", "DIRECT PDFEXPORT"},  {"PAGEMAKER", "INDESIGN"}, 
          {"OUTSIDEIN TECHNOLOGY", "DIRECT PDFEXPORT"} 
        };
        
        AgentData adata = (AgentData) m_cxt.getCachedObject("AgentData");
        // AgentData must be cached in the context. The mapping is written to the job log only when
        // verbose logging is on.
        Logger logger = adata.getAgentLogger();
        
        for(int i = 0; i < oldConversions.length; i++)
        {
            String name = oldConversions[i][0];
            if(name.equalsIgnoreCase(conversionName))
            {
                logger.logDocDataIfVerbose(jobId, "!csConversionLegacyConversionName," +
                    conversionName + "," + oldConversions[i][1]);
                return oldConversions[i][1];
            }
        }
        return conversionName;
    }

    /**
     * Returns a fixed release info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 122618 $";
    }

}
