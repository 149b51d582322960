/*
 * Writes the name and type of each field in the SDATA section table to the verbose trace. This
 * only happens when the filter is invoked with the beforeOracleTextSectionsCreationFilter
 * parameter and verbose tracing is on. doFilter calls init before reading the inherited parameter
 * and context fields, then dispatches on the parameter. Every path returns 0, so the filter never
 * stops the surrounding execution.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;

import java.util.HashMap;
import java.util.Map;

/**
 * A filter component to dump sdata sections to an output trace file for
 * verbose/debugging info.
 */
public class OtsFilter extends Filter
{
  /** os specific line separator */
  final static String LINE_SEP = System.getProperty("line.separator");
  
  /**
   * Runs the filter on the provided workspace.
   * 
   * @param ws
   *        the workspace to use.
   * @param dataBinder
   *        the data binder.
   * @param cxt
   *        the application specific context.
   * @return 0 to continue with execution.
   * @throws DataException
   * @throws ServiceException
   */
  @Override
  public int doFilter(Workspace ws, DataBinder dataBinder, ExecutionContext cxt) throws DataException,
      ServiceException
  {
    // Runs first because the checks below read the inherited parameter and context fields.
    init(ws, dataBinder, cxt);

    // A filter invoked without a parameter does nothing and lets execution continue.
    if (parameter == null)
      return 0;

    if (parameter.equals("beforeOracleTextSectionsCreationFilter"))
      return dumpSdataSections();
    
    // An unrecognised parameter is only traced and still returns 0, so it never halts execution.
    IpmRepositoryUtils.trace("IpmRepositoryOtsFilter called with unknown parameter  " + parameter);
    return 0;
  }
  
  /**
   * dumps the indexable sections to the trace log if verbose
   * 
   * @return 0 to continue with execution
   */
  private int dumpSdataSections()
  {
    // The whole dump, including the cache lookup, is skipped unless verbose tracing is on.
    if (SystemUtils.m_verbose)
    {
      HashMap[][] sections;

      // get the sections from the context object
      sections = (HashMap[][]) context.getCachedObject("IndexableSections");
      // No cached IndexableSections object means there is nothing to log.
      if (sections == null)
        return 0;

      // Index 0 of the first dimension selects the SDATA row, and only the first map in that row
      // is walked.
      int SDATA = 0;
      StringBuilder sb = new StringBuilder("SDATA sections");
      sb.append(LINE_SEP);
      
      // for each entry of the SDATA section
        // get the FieldInfo object
        // get the FieldInfo m_name and m_type
        // log the m_name and m_type
        for(Object obj:sections[SDATA][0].entrySet())
        {
          // Each map value is cast to FieldInfo, and the map keys are ignored.
          FieldInfo fi = (FieldInfo)((Map.Entry)obj).getValue();
          sb.append(fi.m_name);
          // Maps the numeric FieldInfo type to a readable label; any value outside 1 to 11, such
          // as 12, is logged as " Unknown12".
          switch(fi.m_type)
          {
          case 1: sb.append(" Boolean"); break;
          case 2: sb.append(" Char"); break;
          case 3: sb.append(" Int"); break;
          case 4: sb.append(" Float"); break;
          case 5: sb.append(" Date"); break;
          case 6: sb.append(" String"); break;
          case 7: sb.append(" Binary"); break;
          case 8: sb.append(" Memo"); break;
          case 9: sb.append(" Blob"); break;
          case 10: sb.append(" Clob"); break;
          case 11: sb.append(" Decimal"); break;
          default:
            sb.append(" Unknown" + fi.m_type);
          }
          sb.append(LINE_SEP);
        }
      // A single trace call emits the whole list: an "SDATA sections" header, then one field per
      // line.
      IpmRepositoryUtils.traceVerbose(sb.toString());
    }
    
    return 0;
  }
  
  /** IDC function exposing version info to the idoc script */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
