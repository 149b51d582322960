/*
 * Searches a Content Server through the generic web service with GET_SEARCH_RESULTS. The query is
 * the QueryText option, or is built from the dID, dDocName, dDocTitle, dDocType and
 * dSecurityGroup options (with their operator suffixes) through SearchUtils. run prints one line a
 * result (dID, dDocName, dDocTitle) and returns the rows as field maps; with neither a query nor
 * criteria, or with ping, it only tests the connection and returns null.
 */
package oracle.ucm.idcws.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.client.utils.GenericUtils;
import oracle.ucm.idcws.client.utils.SearchUtils;
import oracle.ucm.idcws.generic.obj.Field;
import oracle.ucm.idcws.generic.obj.Generic;
import oracle.ucm.idcws.generic.obj.ResultSet;
import oracle.ucm.idcws.generic.obj.Row;

/**
 * main sets the tool up and calls run. It exits 0 whenever run returns normally, connection test
 * included, and 1 on an exception. run first settles the query text, then either pings or builds a
 * GET_SEARCH_RESULTS request. It sends that request, checks the response for errors and flattens
 * the matching rows into maps. StorageTool extends this class and calls run for its candidate
 * list, so the option names and map keys read here are shared with it.
 */
public class SearchTool extends AbstractTool {
    private static final String TOOL = "Oracle WebCenter Content Document Search Utility";
    private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/idcws/client/SearchTool.properties";
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "SearchTool.properties";

    public static void main(String[] args) {
        SearchTool tool = new SearchTool();
        int status = 1;
        try {
            if (tool.setup(args)) {
                return;
            }
            tool.run();
            // Any normal return gives 0, including a connection test and an empty result list.
            status = 0;
        } catch (Exception e) {
            tool.log("Error - " + e.getMessage());
            if (!tool.isSilent() && !tool.isQuiet()) {
                tool.log(e);
            }
        } finally {
            tool.logout();
            tool.closeLog();
        }
        System.exit(status);
    }

    public List<Map<String, String>> run() throws Exception {
        ProgramOptionsProcessor op = getOptionsProcessor();
        String queryText = ClientUtils.getStringIfPostTrimNonEmpty(op.get("QueryText"));
        // An explicit QueryText wins, and the field criteria below are then not read.
        if (queryText == null) {
            StringBuilder query = new StringBuilder();
            // Criteria are appended in this fixed order. dID goes through the date/number helper;
            // the other fields go through the string helper.
            SearchUtils.processDateNumberQueryParam(op, query, "dID");
            SearchUtils.processStringQueryParam(op, query, "dDocName");
            SearchUtils.processStringQueryParam(op, query, "dDocTitle");
            SearchUtils.processStringQueryParam(op, query, "dDocType");
            SearchUtils.processStringQueryParam(op, query, "dSecurityGroup");
            // An empty builder means no criterion was given, which leads to the connection test
            // below.
            queryText = query.length() == 0 ? null : query.toString();
        }
        // The ping check comes after the query is built, so criteria alone are enough to start a
        // search.
        if (ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true) || queryText == null) {
            ping();
            return null;
        }
        Generic request = createServiceRequest("GET_SEARCH_RESULTS");
        GenericUtils.addRequestProperty(request, "QueryText", queryText);
        GenericUtils.addRequestProperty(request, "SearchQueryFormat", "UNIVERSAL");
        // StartRow defaults to 1 and ResultCount to 20, so without these options only the first 20
        // hits are requested.
        GenericUtils.addRequestProperty(request, "StartRow", String.valueOf(ClientUtils.getPositiveIntValue(op.get("StartRow"), 1)));
        GenericUtils.addRequestProperty(request, "ResultCount", String.valueOf(ClientUtils.getPositiveIntValue(op.get("ResultCount"), 20)));
        // Each sort option is sent only when it is non-blank.
        for (String sort : new String[] {"SortField", "SortOrder"}) {
            String value = ClientUtils.getStringIfPostTrimNonEmpty(op.get(sort));
            if (value != null) {
                GenericUtils.addRequestProperty(request, sort, value);
            }
        }
        for (Map.Entry<String, String> entry : getCustomMetadataIfPresent(op).entrySet()) {
            GenericUtils.addRequestProperty(request, entry.getKey(), entry.getValue());
        }
        if (isVerbose()) {
            log(ClientMessages.ucmclient_content_server_request_payload().toString());
            log(request);
        }
        if (!isSilent() && !isQuiet()) {
            log(ClientMessages.ucmclient_performing_search().toString());
        }
        Generic response = sendRequest(request);
        if (response == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_search_response_null_error().toExceptionString());
        }
        // A null response has already been turned into an exception above, so this check always
        // gets a response.
        GenericUtils.throwOnResponseError(response);
        if (!isSilent()) {
            log(ClientMessages.ucmclient_search_completed().toString());
        }
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        // Only result sets named SearchResults are read; any other result set in the response is
        // skipped.
        for (ResultSet rs : response.getService().getDocument().getResultSet()) {
            if (!"SearchResults".equals(rs.getName())) {
                continue;
            }
            for (Row row : rs.getRow()) {
                Map<String, String> result = new HashMap<String, String>();
                for (Field f : row.getField()) {
                    // Because this is a HashMap, a field name repeated within one row keeps only
                    // its last value.
                    result.put(f.getName(), f.getValue());
                }
                results.add(result);
                if (!isSilent()) {
                    // dID is left-padded to 8 characters and dDocName right-padded to 22, so the
                    // three columns line up.
                    log(ClientUtils.leftPad(result.get("dID"), 8) + " " + ClientUtils.rightPad(result.get("dDocName"), 22)
                        + " " + result.get("dDocTitle"));
                }
            }
        }
        return results;
    }

    @Override
    protected String getToolClassAndRevision() {
        // The unqualified call reads this class's static idcVersionInfo, which hides the base
        // class's; the qualified one reads the parent's.
        String revision = ClientUtils.getRevision(idcVersionInfo(null));
        return "SearchTool [r" + revision + "]/[p" + ClientUtils.getRevision(AbstractTool.idcVersionInfo(null)) + "]";
    }

    @Override
    protected String getUsage() {
        return ClientMessages.ucmclient_search_usage().toString();
    }

    @Override
    protected String getToolHeader() {
        return TOOL;
    }

    @Override
    protected String getToolRestrictionsOptionsResource() {
        return TOOL_RESTRICTIONS_OPTIONS_RESOURCE;
    }

    @Override
    protected String getToolDefaultOptionsResource() {
        return TOOL_DEFAULT_OPTIONS_RESOURCE;
    }

    /**
     * The argument is ignored; every call returns the same fixed string.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
    }
}
