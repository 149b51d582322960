/*
 * Acts as a filter hook that, when the cached filter parameter is the string initSubjects and the
 * ContentManagement feature level check passes, registers a ZoneFieldsCallback bound to the
 * current workspace under the subject name zoneFields. Every path returns 0.
 */
package dratato;

import dratato.server.ZoneFieldsCallback;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;

public class DBSearchFilters implements FilterImplementor
{
  public DBSearchFilters()
  {
  }

  public int doFilter( Workspace workspace, DataBinder binder,
                       ExecutionContext context )
    throws DataException, ServiceException
  {
    String filterName = null;
    Object obj = context.getCachedObject( "filterParameter" );
    // A missing or non-String parameter returns 0 without registering anything.
    if( obj == null || !(obj instanceof String) )
    {
      return 0;
    }
    filterName = (String)obj;

    //register the zone fields subject callback when subjects are initialized
    if( filterName.equals( "initSubjects" ) &&
        Features.checkLevel( "ContentManagement", null ) )
    {
      SubjectCallbackAdapter callback = new ZoneFieldsCallback();
      // The workspace is set before registration, so the callback already holds it once the
      // subject manager has it.
      callback.setWorkspace( workspace );
      SubjectManager.registerCallback( "zoneFields", callback );
    }
    return 0;
  }

  public static Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 115362 $";
  }

}
