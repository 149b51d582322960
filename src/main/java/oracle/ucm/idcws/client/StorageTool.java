/*
 * Moves documents to a target storage rule of the Content Server's file store, through the generic
 * web service. run checks that the rule (storageRule option, of the file store named by
 * providerName, DefaultFileStore by default) is on the server, searches the candidate documents
 * with the search tool's options (all revisions unless allDocs=false), and skips those already on
 * the rule. With dryRun (the default) it only reports the candidates; otherwise it sets each
 * candidate's xStorageRule with UPDATE_DOCINFO, stopping at the first failure when
 * abortOnFirstFailure is set. run returns the counts: processed, candidates or migrated, failed,
 * skipped.
 */
package oracle.ucm.idcws.client;

import java.util.List;
import java.util.Map;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.client.utils.GenericUtils;
import oracle.ucm.idcws.generic.obj.Generic;

/**
 * migrate runs in three stages. It confirms the target rule through FS_GET_STORAGE_RULE, reuses
 * the inherited run for the candidate list, then walks the rows and either counts or updates each
 * one. It shares state with run only through the options processor, where the default QueryText is
 * put before run reads it. Because run requests a single page, one call handles at most
 * ResultCount rows, 20 by default. main reads the failed count at index 2 for the exit status.
 */
public class StorageTool extends SearchTool {
    private static final String TOOL = "Oracle WebCenter Content Storage Migration Utility";
    private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/idcws/client/StorageTool.properties";
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "StorageTool.properties";

    public static void main(String[] args) {
        StorageTool tool = new StorageTool();
        int status = 1;
        try {
            if (tool.setup(args)) {
                return;
            }
            int[] counts = tool.migrate();
            // A connection test (null) or a pass with no failures exits 0. A dry run never counts
            // failures, so it always exits 0 once migrate returns.
            status = (counts == null || counts[2] == 0) ? 0 : 1;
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

    /** Processed, candidates (dry run) or migrated, failed and skipped documents; null after a ping. */
    public int[] migrate() throws Exception {
        ProgramOptionsProcessor op = getOptionsProcessor();
        // The ping check comes first, so a connection test needs no storageRule.
        if (ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true)) {
            ping();
            return null;
        }
        String rule = ClientUtils.getStringIfPostTrimNonEmpty(op.get("storageRule", "xStorageRuleTarget"));
        if (rule == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("storageRule").toExceptionString());
        }
        // dryRun defaults to true, so documents are updated only when it is set to false
        // explicitly. abortOnFirstFailure and reindex default to false.
        boolean dryRun = ClientUtils.getBooleanValue(op.get("dryRun"), true, true);
        boolean abort = ClientUtils.getBooleanValue(op.get("abortOnFirstFailure"), false, true);
        boolean reindex = ClientUtils.getBooleanValue(op.get("reindex"), false, true);

        Generic request = createServiceRequest("FS_GET_STORAGE_RULE");
        // A missing or blank providerName falls back to DefaultFileStore; a given name is sent
        // trimmed.
        GenericUtils.addRequestProperty(request, "pName", ClientUtils.getStringIfPostTrimNonEmpty(op.get("providerName")) == null
            ? "DefaultFileStore" : op.get("providerName").trim());
        Generic rules = sendRequest(request);
        GenericUtils.throwOnResponseError(rules);
        boolean found = false;
        // Data objects are read by index until the first null, each one fetched twice. The scan
        // continues after a match, and the match uses String.equals, so it is exact and
        // case-sensitive.
        for (int i = 0; GenericUtils.getDataObject(rules, "StorageRules", i) != null; i++) {
            found |= rule.equals(GenericUtils.getDataObject(rules, "StorageRules", i).get("StorageRule"));
        }
        // An unknown rule throws before any search, so no document is touched.
        if (!found) {
            throw new IllegalStateException(ClientMessages.ucmclient_storagemigration_invalidrule(rule).toExceptionString());
        }
        log(ClientMessages.ucmclient_storagemigration_goodrule(rule).toString());

        // The default query is put into the options before run reads them, so run sends a search
        // instead of falling back to a connection test.
        if (op.get("QueryText") == null) {
            // every document is a candidate unless a query or criteria narrow them
            op.put("QueryText", "dDocName <substring> ``");
        }
        log(ClientMessages.ucmclient_storagemigration_searching().toString());
        List<Map<String, String>> results = run();
        log(ClientMessages.ucmclient_storagemigration_searchresultcounts_batchdetails(results.size(), results.size()).toString());
        int processed = 0, done = 0, failed = 0, skipped = 0;
        for (Map<String, String> result : results) {
            processed++;
            // Rows already on the target rule are counted as skipped and are never sent.
            if (rule.equals(result.get("xStorageRule"))) {
                skipped++;
                log(ClientMessages.ucmclient_storagemigration_skipped(result.get("dID")).toString());
                continue;
            }
            log(ClientMessages.ucmclient_storagemigration_candidate(result.get("dID")).toString());
            // In a dry run each candidate is counted in done, so done then means candidates, not
            // migrated documents.
            if (dryRun) {
                done++;
                continue;
            }
            // The clock starts per document, before its update request is built.
            long initial = System.currentTimeMillis();
            try {
                Generic update = createServiceRequest("UPDATE_DOCINFO");
                GenericUtils.addRequestProperty(update, "dID", result.get("dID"));
                GenericUtils.addRequestProperty(update, "dDocName", result.get("dDocName"));
                GenericUtils.addRequestProperty(update, "xStorageRule", rule);
                // reindex is sent as the text true or false.
                GenericUtils.addRequestProperty(update, "reindex", String.valueOf(reindex));
                log(ClientMessages.ucmclient_performing_storagemigration(result.get("dID")).toString());
                Generic response = sendRequest(update);
                if (response == null) {
                    throw new IllegalStateException(ClientMessages.ucmclient_storagemigration_response_null_error().toExceptionString());
                }
                GenericUtils.throwOnResponseError(response);
                done++;
                log(ClientMessages.ucmclient_storagemigration_successful().toString());
                if (isVerbose()) {
                    // Elapsed time is in whole seconds by integer division, so 2500 ms reports 2.
                    log(ClientMessages.ucmclient_storagemigration_stats(result.get("dID"),
                        (System.currentTimeMillis() - initial) / 1000).toString());
                }
            } catch (Exception e) {
                // processed was already incremented for this row, so the failed row is included.
                // With abort set, the rows after it are neither processed nor counted.
                failed++;
                log(ClientMessages.ucmclient_storagemigration_failed(result.get("dID")).toString() + " " + e.getMessage());
                if (abort) {
                    break;
                }
            }
        }
        // The two result messages take the counters in different orders: a dry run gets processed,
        // done, skipped, and a real run gets processed, failed, done, skipped.
        log(dryRun ? ClientMessages.ucmclient_storagemigration_dryrun_result(processed, done, skipped).toString()
            : ClientMessages.ucmclient_storagemigration_result(processed, failed, done, skipped).toString());
        // The array order is processed, done, failed, skipped; main relies on index 2 holding the
        // failures.
        return new int[] {processed, done, failed, skipped};
    }

    @Override
    protected String getToolClassAndRevision() {
        // The unqualified call reads StorageTool's own static idcVersionInfo; the qualified one
        // reads the base class's.
        String revision = ClientUtils.getRevision(idcVersionInfo(null));
        return "StorageTool [r" + revision + "]/[p" + ClientUtils.getRevision(AbstractTool.idcVersionInfo(null)) + "]";
    }

    @Override
    protected String getUsage() {
        return ClientMessages.ucmclient_storage_usage().toString();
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

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
    }
}
