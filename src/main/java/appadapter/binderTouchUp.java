/*
 * On search requests, turns the extra metadata field lists named in local data into URL query
 * fragments. doFilter checks that the context is a SearchService and calls doTouchup. doTouchup
 * walks the comma-separated names from AppAdapterExtraCheckinMetadata and then
 * AppAdapterExtraScanMetadata, looks up each name with an extra prefix and writes the non-empty
 * pairs into three local values. The filter always returns 0, whatever the outcome.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.SearchService;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;

import java.util.Vector;

/**
 * Gets the extra metadata that are passed in the call and
 * MetaData fields and creates a buffer that will be added
 * to the url
 */
public class binderTouchUp implements FilterImplementor
{
   public int doFilter(Workspace l_workspace, DataBinder l_binder,
                       ExecutionContext l_context)
                                         throws DataException,
                                                ServiceException
   {
      if(l_context == null)
      {
         return 0;
      }
        
      Service svc = (Service)l_context;
         
      // Any other kind of service leaves the binder unchanged.
      if(svc instanceof SearchService)
      {
         doTouchup(l_workspace, l_binder, l_context);
      }
   
      return 0;   
   }
   
   /**
    * Logic to modify localData content
    */
   private void doTouchup(Workspace l_workspace, DataBinder l_binder,
                          ExecutionContext l_context)
   {
      String appAdapterExtraMetadata = l_binder.getLocal("AppAdapterExtraCheckinMetadata");
      Vector params = StringUtils.parseArray(appAdapterExtraMetadata,',','^');
      StringBuffer extraParams = new StringBuffer();
      StringBuffer pageExtra = new StringBuffer();
      
      for(int i=0; i < params.size(); i++)
      {
         String param = (String)params.elementAt(i);
         // For field name A the value is read from extraA, and missing or empty values are left
         // out.
         String paramVal = l_binder.getAllowMissing("extra" + param);
         if(paramVal != null && paramVal.length() > 0)
         {
            paramVal = StringUtils.urlEncode(paramVal);
            extraParams.append("&" + param + "=" +  paramVal);
            // Example: the list "A,B" with extraA=1 and extraB empty gives "&A=1" here and
            // "&extraA=1" in pageExtra.
            pageExtra.append("&extra" + param + "=" + paramVal);
         }
      }
      l_binder.putLocal("AddAppAdapterExtraParams", extraParams.toString());
      
      appAdapterExtraMetadata = l_binder.getLocal("AppAdapterExtraScanMetadata");
      params = StringUtils.parseArray(appAdapterExtraMetadata,',','^');
      // Only extraParams is reset. pageExtra keeps the checkin pairs, so AppAdapterPageExtraParams
      // holds both lists' entries with their extra prefix.
      extraParams = new StringBuffer();
      
      for(int i=0; i < params.size(); i++)
      {
         String param = (String)params.elementAt(i);
         String paramVal = l_binder.getAllowMissing("extra" + param);
         if(paramVal != null && paramVal.length() > 0)
         {
            paramVal = StringUtils.urlEncode(paramVal);
            extraParams.append("&" + param + "=" +  paramVal);
            pageExtra.append("&extra" + param + "=" + paramVal);
         }
      }
      
      l_binder.putLocal("ScanAppAdapterExtraParams", extraParams.toString());
      l_binder.putLocal("AppAdapterPageExtraParams", pageExtra.toString());
   }
   
   /**
    * Returns a fixed release label and revision string, and the argument is unused.
    */
   public static Object idcVersionInfo(Object arg)
   {
      return "releaseInfo=dev,releaseRevision=$Rev: 93175 $";
   }
}
