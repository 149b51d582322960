/*
 * When the IsMultiSortEnabled environment flag is on, this filter adjusts shared search
 * configuration at two hooks, chosen by the filterParameter value cached in the execution context.
 * At extraAfterConfigInit it rewrites every SortSpec cell of the shared SearchQueryDefinition
 * table so that each row first sets msEngineName and then calls one of the multi-sort script
 * functions. At SearchFieldDesignMap it publishes a TextSdataFields environment value that always
 * includes DrillDown. The script functions later read msEngineName and TextSdataFields when they
 * build the sort string.
 */
package commonutils.multisort;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

/**
 * Multi-Sort-Based Filters.
 * <p>
 * When multi-sort is enabled, this filter modifies some configuration data:<br>
 * <ol>
 * <li> After config init, regenerate the SortSpec field in the SearchQueryDefinition table
 * so that a different script function is used depending on the search engine type.
 * <li> The search field DrillDown is added to the list of extra sdata fields.
 * </ol>
 */
public class MSFilters implements FilterImplementor
{
    /**
     * Every path returns CONTINUE, so problems are only reported and the filter chain is never
     * stopped.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException {

        boolean isMultiSort = SharedObjects.getEnvValueAsBoolean("IsMultiSortEnabled",false);
        if (!isMultiSort)
            return CONTINUE;

        if (cxt == null)
        {
            IdcMessage msg = new IdcMessage("csFilterNoContext");
            Report.error("commonutilities.multisort", null, msg);
            return CONTINUE;
        }

        // The parameter names the hook that invoked the filter; a missing or non-String value is
        // reported and nothing is changed.
        Object paramObj = cxt.getCachedObject("filterParameter");
        if ((paramObj == null) || !(paramObj instanceof String))
        {
            IdcMessage msg = new IdcMessage("csFilterNoParam");
            Report.error("commonutilities.multisort", null, msg);
        } else
        {
            String param = (String)paramObj;

            if (param.equals("extraAfterConfigInit"))
            {
                updateSortSpec();
            } else if (param.equals("SearchFieldDesignMap"))
            {
                // The list is read from OTSSortFields but stored as TextSdataFields; for example,
                // "dDocTitle" becomes "dDocTitle,DrillDown", and an unset value becomes just
                // "DrillDown".
                String sDataFields = SharedObjects.getEnvironmentValue("OTSSortFields");
                if (sDataFields == null)
                    sDataFields = "";

                if (!sDataFields.contains("DrillDown"))
                {
                    if ((sDataFields!=null) && (sDataFields.length()>0))
                        sDataFields += ",";
                    sDataFields += "DrillDown";
                }
                SharedObjects.putEnvironmentValue("TextSdataFields", sDataFields);
            }
        }
        return CONTINUE;
    }

/**
 * Updates the SortSpec column in SearchQueryDefinition table by including
 * the msEngineName local variable setting. The local variable is checked
 * in the script function so that the correct SortSpec string is returned
 * based on the search engine specified.
 */
    public void updateSortSpec() throws DataException
    {
        DataResultSet drset = SharedObjects.getTable("SearchQueryDefinition");
        if (drset == null)
            return;

        // Throws if the table has no SortSpec column, before any row is changed.
        int index = ResultSetUtils.getIndexMustExist(drset,"SortSpec");

        drset.first();
        while (drset.isRowPresent())
        {
            String sortSpec = "<$msGetSortSpec()$>"; // VERITY, ORACLETEXT, ELASTICSEARCH, OPENSEARCH
            String orderBySortSpec = "<$msGetOrderBySortSpec()$>"; // all other engines
            // Any existing SortSpec text is replaced, not extended. A row whose SearchEngineName
            // is "ORACLETEXTSEARCH" matches the ORACLETEXT prefix and gets
            // <$msEngineName="ORACLETEXTSEARCH"$><$msGetSortSpec()$>. Any other name gets the
            // msGetOrderBySortSpec call instead, which adds ORDER BY.
            String engineName = ResultSetUtils.getValue(drset,"SearchEngineName");
            if (engineName.startsWith("VERITY") || engineName.startsWith("ORACLETEXT") 
                || engineName.startsWith("ELASTICSEARCH") || engineName.startsWith("OPENSEARCH") ) {
                sortSpec = "<$msEngineName=\"" + engineName + "\"$>" + sortSpec;
                drset.setCurrentValue(index, sortSpec);
            } else {
                orderBySortSpec= "<$msEngineName=\"" + engineName + "\"$>" + orderBySortSpec;
                drset.setCurrentValue(index, orderBySortSpec);
            }
            drset.next();
        }
        // Stores the edited result set back under the same shared table name.
        SharedObjects.putTable("SearchQueryDefinition",drset);
    }

    /** Returns version information about this file. */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 171582 $";
    }
}
