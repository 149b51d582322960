/*
 * Looks up one row of the PostscriptConversionOptions table by name and resolves it into fields
 * for running a conversion executable. It resolves the executable path, its parameters, any
 * follow-up sub-steps and the process environment. The path and the environment table pass through
 * the conversion script evaluator, so they may contain script. The return code tells the caller
 * whether the fields can be used; parameters, sub-steps and environment are filled only when
 * F_DATA_LOADED is returned.
 */
package cymevik.convert.engines;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.server.OSEnvironmentUtils;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.util.Map;
import java.util.Vector;

public class PostscriptPDFUtils
{
  protected String m_pcoPath;
  protected String m_pcoParameters;

  protected boolean m_pcoHasSubStep;
  protected Vector m_subSteps;

  /**
   * Environment strings for the executable; null until loadEnvData succeeds.
   */
  protected String[] m_processEnv;

  /**
   * Return codes of loadEnvData.
   */
  protected final int F_DATA_LOADED               =  0;
  protected final int F_NO_DATA_LOADED            = -1;
  protected final int F_BAD_PATH                  = -2;

  protected final int F_ERR_KNOWN                 = -1;
  protected final int F_ERR_UNKNOWN               = -2;
  protected final int F_ERR_SUCCESS               = 0;  // executable successfully ran

  ConversionScriptEvaluator m_scriptEvaluator;

  public PostscriptPDFUtils(ConversionScriptEvaluator scriptEvaluator)
  {
    m_scriptEvaluator = scriptEvaluator;
    m_processEnv = null;
  }

  public int loadEnvData (String pcoName) throws ServiceException
  {
    int returnValue = F_DATA_LOADED;

    DataResultSet exePathsTbl = SharedObjects.getTable("PostscriptConversionOptions");

    // findRow also makes the matched row the current one, and getCurrentRowMap reads that row
    // below.
    if (exePathsTbl.findRow(0, pcoName) == null)
    {
      returnValue = F_NO_DATA_LOADED;
    }
    else
    {
      Map<String, String> pcoOptions = exePathsTbl.getCurrentRowMap();

      // Check if conversion executable is located at the user provided path or at the default path
      String pcoPath = pcoOptions.get("pcoPath");
      m_pcoPath = SharedObjects.getEnvironmentValue(pcoPath);

      if ((m_pcoPath == null) || (FileUtils.checkFile(m_pcoPath, true, false) != 0))
      {
        m_pcoPath = pcoOptions.get("pcoDefaultPath");
      }

      // Evaluate script of executable path
      m_pcoPath = m_scriptEvaluator.evaluateScript(m_pcoPath);

      // A nonzero check result gives F_BAD_PATH; m_pcoPath keeps the evaluated path, and the
      // parameter, sub-step and environment fields are left as they were.
      if (FileUtils.checkFile(m_pcoPath, true, false) != 0)
      {
        returnValue = F_BAD_PATH;
      }

      if (returnValue == F_DATA_LOADED)
      {
        // Check to see if user specified additional parameters / options for the executable
        m_pcoParameters = SharedObjects.getEnvironmentValue(pcoOptions.get("pcoExeParams"));
        // An empty value counts as unset and falls back to the default parameters column.
        if ((m_pcoParameters == null) || (m_pcoParameters.length() == 0))
        {
          m_pcoParameters = pcoOptions.get("pcoExeParamsDefault");
        }

        // What other sub-conversions are required after this step?
        String pcoHasSubStepStr = pcoOptions.get("pcoHasSubStep");
        // Without this column, m_pcoHasSubStep and m_subSteps keep their earlier values.
        if (pcoHasSubStepStr != null)
        {
          pcoHasSubStepStr = m_scriptEvaluator.evaluateScript(pcoHasSubStepStr);
          m_pcoHasSubStep = StringUtils.convertToBool(pcoHasSubStepStr, false);
          if (m_pcoHasSubStep)
          {
            String pcoSubStepName = pcoOptions.get("pcoSubStepName");
            // A comma-separated list such as "a,b" becomes the two sub-step names a and b.
            m_subSteps = StringUtils.parseArray(pcoSubStepName, ',', ',');
          }
        }

        // Find out what environment variables need to be set before running the executable
        String pcoEnvironmentTable = m_scriptEvaluator.evaluateScript(pcoOptions.get("pcoEnvironmentTable"));
        OSEnvironmentUtils osUtils = new OSEnvironmentUtils();
        m_processEnv = osUtils.buildEnvironmentArray(pcoEnvironmentTable);
      }
    }

    return returnValue;
  }

  public static Object idcVersionInfo(Object thisIsDuplicator)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 92985 $";
  }
}
