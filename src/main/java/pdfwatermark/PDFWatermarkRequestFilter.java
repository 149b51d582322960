/*
 * At the preProcessRequest hook, marks requests for managed PDF files in the web layout as proxied
 * and adds a pdfwForceDynRequest header to them. doFilter reads the hook name from the context's
 * cached filterParameter and returns 0 whatever it does. onPreProcessRequest takes the servlet
 * request context and its active data from the same context, then checks the URI against the web
 * root, a .pdf suffix and a /groups/ segment before changing anything; any failed check returns
 * with no side effects.
 */
package pdfwatermark;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.FilterImplementor;

import java.util.ArrayList;
import java.util.List;

/**
* This filter intercepts certain web requests
* and converts simple GetFile requests into dynamic
* conversion requests that can result in branding.
*/
public class PDFWatermarkRequestFilter implements FilterImplementor
{
  /**
  * Simple constructor
  */
  public PDFWatermarkRequestFilter()
  {
    //intentionally blank
  } // End of default constructor  

  /**
  * If any of the parameter requested is recognized,
  * then serve that request.
  */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // A null context carries neither the hook name nor the request, so there is nothing to act on.
    if (cxt == null)
    {
      return 0;  // nobody cares about our problems
    }
    
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    // An absent or non-string parameter is ignored; only preProcessRequest leads to any work.
    if (paramObj == null || !(paramObj instanceof String))
    {
      return 0;  // we don't care..outta here
    }

    param = (String)paramObj;
    
    if(param.equals("preProcessRequest"))
      onPreProcessRequest(cxt);

    return 0;
  } // End of doFilter
  
  /**
  * Marks web requests for managed PDF content so that they are
  * proxied and flagged for dynamic watermarking.
  */
  protected void onPreProcessRequest(ExecutionContext cxt)
    throws ServiceException
  {
    trace(false, "onPreProcessRequest","Function entry ...");

    CalvoNorRequestContext rctx 
      = (CalvoNorRequestContext)cxt.getCachedObject("CalvoNorRequestContext");
    if (rctx == null)
    {
      trace(false, "onPreProcessRequest", "Got NULL CalvoNor RequestContext");
      return;
    } // drop out

    trace(false, "onPreProcessRequest", "Get ServletActiveLocalData ...");
    ServletActiveLocalData rld = rctx.getActiveData();
    if (rld == null)
    {
      trace(false, "onPreProcessRequest", "NULL ServletActiveLocalData");
      return;
    } // drop out
    
    // Checks run in order: web root prefix, .pdf suffix, then /groups/ anywhere in the path, e.g.
    // a web root path ending groups/public/a.pdf passes all three.
    String url = rld.m_lowerCaseDecodedUri;
    trace(false, "onPreProcessRequest", "Got lowerCaseUri = " + url);
    if (url == null || !url.startsWith(DocumentPathBuilder.getRelativeWebRoot()))
    {
      trace(false, "onPreProcessRequest", "Url is NULL or not in weblayout - disregard");
      return;
    } // Not a web layout reference, disregard
      
    if (!url.endsWith(".pdf"))
    {
      trace(false, "onPreProcessRequest", "Requested object not PDF - disregard");
      return; // We only touch PDF
    }
    
    if (url.indexOf("/groups/") == -1)
    {
      trace(false, "onPreProcessRequest", "Requested object not managed content - disregard");
      // Not managed content..leave it alone
      return;
    }

    //-------------------------------------------------------------------------
    // If we get here then this request is a web reference to managed
    // pdf content.
    //-------------------------------------------------------------------------
    
    trace(false, "onPreProcessRequest", "Watermark candidate - brand the request");
    
    trace(false, "onPreProcessRequest", "Set rld.m_isProxiedPath = true");
    // Both this flag and the header below stay on rld for the rest of this request's handling.
    rld.m_isProxiedPath = true;
    
    List ah = rld.m_additionalHeaders;
    
    // The list is created only when missing, so headers already queued are kept.
    if (ah == null)
    {
      trace(false, "onPreProcessRequest", 
            "ServletActiveLocalData.m_additionalHeaders is NULL - Init to ArrayList");
            
      rld.m_additionalHeaders = new ArrayList();
    } // Create if needed
    
    trace(false, "onPreProcessRequest", "Add PDFW Flag to header");
    
    // Each header is a two-element name and value array.
    rld.m_additionalHeaders.add(new String[]{"pdfwForceDynRequest", "1"});

    trace(false, "onPreProcessRequest", "Request Branded.");
    
  } // End of onPreProcessRequest

  /**
  * @param o - ignored
  * @return The string containing version information
  */
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 88009 $";
  }

  /**
  * Standardized debug tracing.
  * param boolean force - when true write to trace and System.out.println
  * param String caller - calling method name without ( )
  * param String msg - The actual trace line.
  */
  protected void trace(boolean force, String caller, String msg)
  {
    // Messages go to the pdfwatermark trace section prefixed with class and method, e.g.
    // "pdfwatermark.PDFWatermarkRequestFilter.onPreProcessRequest( ) - ...".
    String origin = this.getClass().getName() + "." + caller + "( )";
    String fullMsg = origin + " - " + msg;
    
    Report.trace("pdfwatermark", fullMsg, null);
    
    if(force) System.out.println(fullMsg);
  } // End of trace method
  
  /**
  * Calls full trace signature without force.
  * @param String caller - calling method name.
  * @param String msg - The actual trace text.
  */
  protected void trace(String caller, String msg)
  {
    trace(false, caller, msg);
  } // End of no-force trace method  
  
} // End of PDFWatermarkRequestFilter class
