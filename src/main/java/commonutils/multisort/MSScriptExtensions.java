/*
 * Registers two script functions that turn the request's SortField and SortOrder locals into a
 * sort clause. evaluateFunction maps each function's table entry to getSortSpec. getSortSpec pairs
 * fields with orders and drops invalid entries; for the ORACLETEXTSEARCH engine it also prefixes
 * some field names with "sd", using the shared DocMetaDefinition table and the TextSdataFields
 * environment value. The engine name comes from the msEngineName local, which the SortSpec scripts
 * written by MSFilters set before calling these functions.
 */
package commonutils.multisort;

import zendatra.common.ExecutionContext;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/**
 * Multi-Sort-Based Script Extensions.
 * <p>
 * This class builds the <code>SortSpec</code> string from the <code>SortField</code> and
 * <code>SortOrder</code> values, based on the search engine and the fields in
 * <code>DocMetaDefinition</code>.
 * <p>
 * This class function table adds two functions:<br>
 * <ol>
 * <li> <code>msGetSortSpec</code> returns the comma-separated sort fields and orders.
 * <li> <code>msGetOrderBySortSpec</code> returns the same string prefixed with <code>ORDER BY</code>.
 * </ol>
 */
public class MSScriptExtensions extends ScriptExtensionsAdaptor
{
    public MSScriptExtensions()
    {
        m_functionTable = new String[] {
            "msGetSortSpec",
            "msGetOrderBySortSpec"
        };
        // Each row belongs to the function name at the same position. The first entry selects the
        // case in evaluateFunction, and the last entry is passed to computeReturnObject to shape
        // the returned value.
        m_functionDefinitionTable = new int[][] {
            {0, 0, -1, -1, 0},
            {1, 0, -1, -1, 0}
        };
    }

    @Override
    public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException
    {
        int[] config = (int[])info.m_entry;
        int nargs = args.length - 1;
        DataBinder binder = ScriptExtensionUtils.getBinder(cxt);
        boolean bResult = false;
        int iResult = 0;
        double dResult = 0;
        Object oResult = null;
        // Only oResult is set by the two cases; the other result variables keep their defaults. An
        // unknown index returns true without writing anything into args.
        switch (config[0])
        {
        case 0:
            try {
                oResult = getSortSpec(binder, false);
            } catch (DataException e) {
                throw new ServiceException(e);
            }
            break;
        case 1:
            try {
                oResult = getSortSpec(binder, true);
            } catch (DataException e) {
                throw new ServiceException(e);
            }
            break;
        default:
            return true;
        }
        args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4],
                bResult, iResult, dResult, oResult);
        return true;
    }

/**
 * Return the <code>SortSpec</code> string based on the list of fields in the
 * <code>SortField</code> field and the order in the <code>SortOrder</code> field.
 *
 * @param binder object containing the fields that can be used to derive the necessary string.
 * @param isOrderByClause <code>true</code> if the string to be returned must include
 * <code>ORDER BY</code> at the beginning.
 * @return string of comma-separated sort fields and their respective order directions.
 */
    public String getSortSpec(DataBinder binder, boolean isOrderByClause) throws DataException
    {
        // Example: SortField "dInDate,xComments,dDocTitle" with SortOrder "DESC,ASC" gives only
        // two pairs, because the shorter list decides. With engine ORACLETEXTSEARCH and xComments
        // typed other than date or int, the result is "dInDate DESC, sdxComments ASC", preceded by
        // "ORDER BY " when isOrderByClause is true.
        String sortSpec = "";
        if (isOrderByClause)
            sortSpec += "ORDER BY ";

        boolean isOracleTextSearch = false;
        String engineName = binder.getLocal("msEngineName");

        // The comparison ignores case; any other engine name leaves field names unchanged.
        if (engineName.equalsIgnoreCase("ORACLETEXTSEARCH"))
            isOracleTextSearch = true;

        DataResultSet docMetaSet = SharedObjects.getTable("DocMetaDefinition");

        int nameIndex = ResultSetUtils.getIndexMustExist(docMetaSet,"dName");
        int typeIndex = ResultSetUtils.getIndexMustExist(docMetaSet,"dType");

        String sortField = binder.getLocal("SortField");
        String sortOrder = binder.getLocal("SortOrder");
        Vector fieldList = StringUtils.parseArrayEx(sortField,',','^',true);
        int numFields = fieldList.size();

        Vector orderList = StringUtils.parseArrayEx(sortOrder,',','^',true);
        int numOrders = orderList.size();
        // Entries beyond the length of the shorter list are ignored.
        if (numOrders < numFields)
            numFields = numOrders;
        String textSdataFields = SharedObjects.getEnvironmentValue("TextSdataFields");
        if (textSdataFields == null)
            textSdataFields = "";

        for (int i=0;i<numFields;++i)
        {
            String field = (String)fieldList.elementAt(i);
            String order = (String)orderList.elementAt(i);

            // Fields containing characters other than letters, digits, underscore or period are
            // skipped rather than rejected, and so are orders other than ASC or DESC in any case.
            if (!isSortFieldName(field))
                continue;
            if (!order.equalsIgnoreCase("ASC") && !order.equalsIgnoreCase("DESC"))
                continue;

            if (isOracleTextSearch)
            {
                // Custom x-prefixed fields get the sd prefix unless DocMetaDefinition types them
                // as date, int or integer; a field not found in that table is dropped.
                if (field.startsWith("x"))
                {
                    if (docMetaSet.findRow(nameIndex,field) == null)
                        continue;

                    // findRow leaves the set positioned on the matching row, so this reads that
                    // field's type.
                    String type = docMetaSet.getStringValue(typeIndex);

                    if (!type.equalsIgnoreCase("date") && !type.equalsIgnoreCase("int") && !type.equalsIgnoreCase("integer"))
                        field = "sd" + field;
                } else
                {
                    // Other fields get the sd prefix when their name occurs within
                    // TextSdataFields, or when they are dDocName, dDocTitle or dDocAuthor.
                    if (textSdataFields.indexOf(field)>-1)
                        field = "sd" + field;
                    else
                    if (field.equals("dDocName") || field.equals("dDocTitle") || field.equals("dDocAuthor"))
                        field = "sd" + field;
                }
            }
            if (sortSpec.length() > 0 && !sortSpec.equals("ORDER BY "))
                sortSpec += ", ";
            sortSpec += field + " " + order;
        }

        if (sortSpec.equals("ORDER BY "))
            sortSpec = "";
        return sortSpec;
    }

    /**
     * Only non-empty names made of letters, digits, underscores and periods pass; "dDocTitle"
     * passes, while "dDocTitle desc" fails on the space.
     */
    private static boolean isSortFieldName(String field)
    {
        if (field == null || field.length() == 0)
            return false;
        for (int i = 0; i < field.length(); ++i)
        {
            char c = field.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
                return false;
        }
        return true;
    }

    /** Returns version information about this file. */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98450 $";
    }
}
