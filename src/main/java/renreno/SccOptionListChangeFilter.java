/*
 * Rebuilds the option list values from the current document types whenever the filter runs. It
 * first requires the shared SccDataBinder binder and otherwise fails with a localized
 * ServiceException. Next it reads every DocTypes name and every OptionsList key and option into
 * in-memory result sets. Then it passes both sets to SccDataBinder.resynchOptionLists.
 */
package renreno;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

/**
 * SccOptionListChangeFilter
 * <p/>
 * Used to synchronize the OptionList values with the DocTypes table.
 */
public class SccOptionListChangeFilter implements FilterImplementor
{
    /** Workspace used for database operations */
    protected Workspace m_workspace = null;

	protected static int m_n = 0;

    /**
     * DoFilter: Entry point of filter activity.
     * The binder and execution context are not used.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
        // The workspace is kept on the instance before any query runs.
        m_workspace = ws;

        DataBinder sccBinder = SccDataBinder.getSccBinder();
        if( sccBinder == null )
        {
            throw new ServiceException( LocaleResources.localizeMessage("!csSccErrCantFindOrCreateSccDataBinder", null ) );
        }

        // get the list of DocTypes
        String sqlDocType = "SELECT dDocType FROM DocTypes ORDER BY dDocType";
        // Ordered by key and then by option, so all entries for one key are adjacent in the copy.
        String sqlOptionList = "SELECT dKey, dOption FROM OptionsList ORDER BY dKey, dOption";
        ResultSet rsDocTypeTemp = ws.createResultSetSQL( sqlDocType );
        DataResultSet drsDocType = new DataResultSet();
        // Rows are copied into a DataResultSet so they can be handed to the resynch step as a
        // standalone set.
        drsDocType.copy( rsDocTypeTemp );

        // get all OptionList keys and values
        ResultSet rsOptionListTemp = ws.createResultSetSQL( sqlOptionList );
        DataResultSet drsOptionList = new DataResultSet();
        drsOptionList.copy( rsOptionListTemp );

        // synchronize the OptionList values to the actual list of DocTypes
        SccDataBinder.resynchOptionLists( drsDocType, drsOptionList );

        // Returns 0 whenever no exception is thrown.
        return 0;
    }

    public static Object idcVersionInfo(Object param)
    {
        String retval = "";

        retval += "releaseInfo=dev";

        retval += ",releaseRevision=$Rev: 88053 $";

        return retval;
    }

}
