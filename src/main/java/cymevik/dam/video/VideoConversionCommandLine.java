/*
 * Wraps an external command-line program as an image conversion engine for video. init stores the
 * name, path, flags and context, creates a ConverterLaunch, takes the step cached as
 * "VideoConversionStep" and registers itself as "ImageConversionEngineBase". validateEngine should
 * pass before launchEngine, because it may rewrite m_path by script evaluation. After a launch,
 * engineReportedError and buildErrorMessage read that launch's timeout state, exit value and
 * stderr.
 */
package cymevik.dam.video;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.ConverterLaunch;
import cymevik.convert.engines.BaseCodeStep;
import cymevik.dam.image.ImageConversionEngineInterface;
import cymevik.data.TimeOutData;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;

import java.util.Map;

public class VideoConversionCommandLine implements ImageConversionEngineInterface
  {
    public ConverterLaunch m_launch = null;
    public String m_name = null;
    public String m_path = null;
    public Map<String,String> m_flags = null;
    public BaseCodeStep m_step = null;
    public ExecutionContext m_context = null;
     
    /**
     * init
     * @param iedName
     * @param iedPath
     * @param iedFlags
     * @param cxt 
     */    
    @Override
    public void init(String iedName, String iedPath, Map iedFlags, ExecutionContext cxt)
    {
      m_name = iedName;
      m_path = iedPath;
      m_context = cxt;
      m_flags = iedFlags;
      
      m_launch = new ConverterLaunch(m_context);
      // The step must already be cached under "VideoConversionStep", since validateEngine and
      // launchEngine log through m_step.
      m_step = (BaseCodeStep)m_context.getCachedObject("VideoConversionStep");
      m_context.setCachedObject("ImageConversionEngineBase",this);  
    }

    /**
     * Retrieve a value from the flags data structure; empty when it is not set.
     * @param key
     * @return String
     */
    @Override
    public String getFlagValue(String key)
    {
      String val;
      
      val = m_flags.get(key);
      // An unset flag returns "", which engineReportedError treats as having no error rule.
      if (val == null)
      {
        val = "";
      }
      return val;      
    }
  
    @Override
    public String getRenditionInfoParam()
    {
      // This engine supplies no rendition info parameter and no image info map.
      return null;
    }

    @Override
    public Map loadImageInfoToMap()
    {
      return null;
    }
    
    @Override
    public boolean validateEngine()
    {
      // A path is accepted if it names an existing file as given. Otherwise it is evaluated as a
      // script through the cached ConversionScriptEvaluator and checked again. The evaluated value
      // stays in m_path even when invalid, so the log entry and any later launch use it.
      boolean isValid = false;
      if (m_path != null && m_path.length() > 0)
      {
        if (FileUtils.checkFile(m_path, true, false) == 0)
        {
          isValid = true;
        }
        else
        {
          // The path may be a script; evaluate it and check again
          ConversionScriptEvaluator eval = (ConversionScriptEvaluator)m_context.getCachedObject("ConversionScriptEvaluator");
          m_path = eval.evaluateScript(m_path);
          if (FileUtils.checkFile(m_path, true, false) == 0)
          {
            isValid = true;
          }
        }
      }
      if (!isValid)
      {
        m_step.writeLogEntry(IdcMessageUtils.lc("csRenditionEngineInvalidPath", new Object[]
          {
            m_path
          }));
      }
      return isValid;
    }
    
    @Override
    public void launchEngine(String engineParameters, TimeOutData timeout, String sourceFile, IdcMessage statusMsg) throws ServiceException
    {
      // cmd is built only for the log; slashes are swapped in the logged text only, and the launch
      // receives path and parameters separately.
      String cmd = m_path + " " + engineParameters ;
      
      m_step.writeLogEntry(IdcMessageUtils.lc("csRenditionCmd", new Object[]
        {
          cmd.replace('\\', '/')
        }));
      m_launch.setExeInfo(m_path, engineParameters);
      m_launch.setTimeOuts(timeout, sourceFile);
      m_launch.setDefaultMsg(statusMsg,  null);
      m_launch.setUseCompanion(false);
      m_launch.execute();
    }
    
    @Override
    public boolean engineReportedError ()
    {
      // A timeout always counts as an error. Otherwise only the "RETURNCODE_NONZERO" rule, matched
      // in any case, reports one: with it, exit value 2 is an error; without it, exit value 2
      // passes.
      if (m_launch.didProcessTimeOut())
      {
        return true;
      }
      boolean hadError = false;
      String errRule = getFlagValue("IndicatesError");
      int exitVal = m_launch.getExitValue();
      if (errRule.equalsIgnoreCase("RETURNCODE_NONZERO"))
      {
        hadError = exitVal != 0;
      }
      return hadError;
    }
    
    @Override
    public void cleanup()
    {
    }
    
    @Override
    public String buildErrorMessage()
    {
      // A timeout gives the localised timeout message; otherwise stderr text is returned when
      // present, else "not converted", which is also the result when init never ran.
      String errMsg = "not converted";
      if ((m_launch != null) && (m_launch.didProcessTimeOut()))
      {
        return LocaleResources.localizeMessage("!csRenditionCreateFileTimeoutError", m_context);
      }    
      
      
      String stderr = m_launch != null ? m_launch.getStdErrText() : null;
      if (stderr != null)
      {
        errMsg = stderr;
      }    
      
      return errMsg;    
    }

  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 117268 $";
  }    
}
