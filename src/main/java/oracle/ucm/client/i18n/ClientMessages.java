/*
 * Factories of the client tools' messages: each pairs a key of the ClientResources bundle with the
 * values of its placeholders, and is turned into text by LocalizedMessageWrapper when shown.
 */
package oracle.ucm.client.i18n;

import oracle.ucm.dbconfig.i18n.LocalizedMessageWrapper;

/**
 * Each factory builds a new LocalizedMessageWrapper on every call from the shared bundle name and
 * a fixed key. When the message has placeholders, the factory also passes its arguments, packed in
 * order into an Object array. Factories without arguments use the two-argument constructor. Each
 * key is the factory's method name in upper case. The caller chooses the rendering: the tools log
 * toString and put toExceptionString into the exceptions they throw.
 */
public class ClientMessages {

    /**
     * The bundle base name passed to every factory, so renaming the bundle means changing only
     * this constant.
     */
    public static final String CLIENT_RESOURCES = "oracle.ucm.client.i18n.ClientResources";

    public static LocalizedMessageWrapper ucmclient_connection_test_response() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CONNECTION_TEST_RESPONSE");
    }

    public static LocalizedMessageWrapper ucmclient_connection_test_successful() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CONNECTION_TEST_SUCCESSFUL");
    }

    public static LocalizedMessageWrapper ucmclient_connection_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CONNECTION_USAGE");
    }

    /**
     * Logged by the search tool in verbose mode, just before the request itself is logged.
     */
    public static LocalizedMessageWrapper ucmclient_content_server_request_payload() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CONTENT_SERVER_REQUEST_PAYLOAD");
    }

    /**
     * Logged by the upload tool in verbose mode, just before the response binder is dumped.
     */
    public static LocalizedMessageWrapper ucmclient_content_server_response_payload() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CONTENT_SERVER_RESPONSE_PAYLOAD");
    }

    public static LocalizedMessageWrapper ucmclient_content_server_unavailable_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CONTENT_SERVER_UNAVAILABLE_ERROR");
    }

    /**
     * Takes two values, passed in the order given.
     */
    public static LocalizedMessageWrapper ucmclient_custom_metadata_added_to_request_payload(Object arg0, Object arg1) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_CUSTOM_METADATA_ADDED_TO_REQUEST_PAYLOAD", new Object[] {arg0, arg1});
    }

    public static LocalizedMessageWrapper ucmclient_download_output_file(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_OUTPUT_FILE", new Object[] {arg0});
    }

    public static LocalizedMessageWrapper ucmclient_download_reported_size(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_REPORTED_SIZE", new Object[] {arg0});
    }

    public static LocalizedMessageWrapper ucmclient_download_response_not_a_stream_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_RESPONSE_NOT_A_STREAM_ERROR");
    }

    public static LocalizedMessageWrapper ucmclient_download_response_null_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_RESPONSE_NULL_ERROR");
    }

    public static LocalizedMessageWrapper ucmclient_download_stats(Object arg0, Object arg1) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_STATS", new Object[] {arg0, arg1});
    }

    public static LocalizedMessageWrapper ucmclient_download_successful() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_SUCCESSFUL");
    }

    public static LocalizedMessageWrapper ucmclient_download_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_DOWNLOAD_USAGE");
    }

    public static LocalizedMessageWrapper ucmclient_generic_service_completed() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_GENERIC_SERVICE_COMPLETED");
    }

    public static LocalizedMessageWrapper ucmclient_generic_service_response_null_error(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_GENERIC_SERVICE_RESPONSE_NULL_ERROR", new Object[] {arg0});
    }

    public static LocalizedMessageWrapper ucmclient_generic_service_stats(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_GENERIC_SERVICE_STATS", new Object[] {arg0});
    }

    public static LocalizedMessageWrapper ucmclient_generic_service_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_GENERIC_SERVICE_USAGE");
    }

    /**
     * Takes two values, passed in the order given.
     */
    public static LocalizedMessageWrapper ucmclient_invalid_option_value_error(Object arg0, Object arg1) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_INVALID_OPTION_VALUE_ERROR", new Object[] {arg0, arg1});
    }

    public static LocalizedMessageWrapper ucmclient_invalid_response_error(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_INVALID_RESPONSE_ERROR", new Object[] {arg0});
    }

    public static LocalizedMessageWrapper ucmclient_log_file_write_error(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_LOG_FILE_WRITE_ERROR", new Object[] {arg0});
    }

    public static LocalizedMessageWrapper ucmclient_performing_connection_test() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PERFORMING_CONNECTION_TEST");
    }

    public static LocalizedMessageWrapper ucmclient_performing_download() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PERFORMING_DOWNLOAD");
    }

    public static LocalizedMessageWrapper ucmclient_performing_generic_service_call(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PERFORMING_GENERIC_SERVICE_CALL", new Object[] {arg0});
    }

    /**
     * Logged by the search tool before it sends the request, unless the tool is silent or quiet.
     */
    public static LocalizedMessageWrapper ucmclient_performing_search() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PERFORMING_SEARCH");
    }

    /**
     * Logged with the document's dID before each UPDATE_DOCINFO request.
     */
    public static LocalizedMessageWrapper ucmclient_performing_storagemigration(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PERFORMING_STORAGEMIGRATION", new Object[] {arg0});
    }

    /**
     * Logged before each check-in, unless the tool is silent or quiet.
     */
    public static LocalizedMessageWrapper ucmclient_performing_upload() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PERFORMING_UPLOAD");
    }

    public static LocalizedMessageWrapper ucmclient_program_options_supplied() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_PROGRAM_OPTIONS_SUPPLIED");
    }

    /**
     * Receives the name of the missing option, such as dDocType, dSecurityGroup or storageRule,
     * and is thrown through toExceptionString.
     */
    public static LocalizedMessageWrapper ucmclient_required_option_error(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_REQUIRED_OPTION_ERROR", new Object[] {arg0});
    }

    /**
     * Logged after the search response passes the error check, unless the tool is silent.
     */
    public static LocalizedMessageWrapper ucmclient_search_completed() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_SEARCH_COMPLETED");
    }

    public static LocalizedMessageWrapper ucmclient_search_response_not_a_binder_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_SEARCH_RESPONSE_NOT_A_BINDER_ERROR");
    }

    /**
     * Thrown by the search tool when sendRequest returns null.
     */
    public static LocalizedMessageWrapper ucmclient_search_response_null_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_SEARCH_RESPONSE_NULL_ERROR");
    }

    public static LocalizedMessageWrapper ucmclient_search_resultcounts(Object arg0, Object arg1) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_SEARCH_RESULTCOUNTS", new Object[] {arg0, arg1});
    }

    public static LocalizedMessageWrapper ucmclient_search_stats(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_SEARCH_STATS", new Object[] {arg0});
    }

    /**
     * Returned by SearchTool.getUsage; StorageTool overrides that method with its own usage
     * message.
     */
    public static LocalizedMessageWrapper ucmclient_search_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_SEARCH_USAGE");
    }

    /**
     * Returned by StorageTool.getUsage.
     */
    public static LocalizedMessageWrapper ucmclient_storage_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGE_USAGE");
    }

    /**
     * Receives the dID of a document that is not yet on the target rule.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_candidate(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_CANDIDATE", new Object[] {arg0});
    }

    /**
     * Called with the processed, candidate and skipped counts, in that order.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_dryrun_result(Object arg0, Object arg1, Object arg2) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_DRYRUN_RESULT", new Object[] {arg0, arg1, arg2});
    }

    /**
     * Receives the dID; the caller appends the exception message after the rendered text.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_failed(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_FAILED", new Object[] {arg0});
    }

    /**
     * Receives the rule name once the rule is found among the server's rules.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_goodrule(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_GOODRULE", new Object[] {arg0});
    }

    /**
     * Receives the rule name when no StorageRules entry matches it; it is thrown before any
     * search.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_invalidrule(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_INVALIDRULE", new Object[] {arg0});
    }

    /**
     * Thrown when UPDATE_DOCINFO returns null; the migration loop catches it and counts the
     * document as failed.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_response_null_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_RESPONSE_NULL_ERROR");
    }

    /**
     * Called with the processed, failed, migrated and skipped counts, in that order. This differs
     * from the order of the array that StorageTool returns.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_result(Object arg0, Object arg1, Object arg2, Object arg3) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_RESULT", new Object[] {arg0, arg1, arg2, arg3});
    }

    /**
     * Logged just before StorageTool calls the inherited search.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_searching() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_SEARCHING");
    }

    /**
     * StorageTool passes the same result count for both values.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_searchresultcounts_batchdetails(Object arg0, Object arg1) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_SEARCHRESULTCOUNTS_BATCHDETAILS", new Object[] {arg0, arg1});
    }

    /**
     * Receives the dID of a row already on the target rule.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_skipped(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_SKIPPED", new Object[] {arg0});
    }

    /**
     * Receives the dID and the elapsed time in whole seconds.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_stats(Object arg0, Object arg1) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_STATS", new Object[] {arg0, arg1});
    }

    /**
     * Logged after each update that passes the response error check.
     */
    public static LocalizedMessageWrapper ucmclient_storagemigration_successful() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_STORAGEMIGRATION_SUCCESSFUL");
    }

    public static LocalizedMessageWrapper ucmclient_unexpected_user_error(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_UNEXPECTED_USER_ERROR", new Object[] {arg0});
    }

    /**
     * Receives the directory option value.
     */
    public static LocalizedMessageWrapper ucmclient_upload_no_files_in_local_directory_warning(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_UPLOAD_NO_FILES_IN_LOCAL_DIRECTORY_WARNING", new Object[] {arg0});
    }

    /**
     * Thrown when sendRequest returns null for a check-in; run catches it and records null for
     * that file.
     */
    public static LocalizedMessageWrapper ucmclient_upload_response_null_error() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_UPLOAD_RESPONSE_NULL_ERROR");
    }

    /**
     * Receives the seconds already rounded to two decimals, e.g. 1.23.
     */
    public static LocalizedMessageWrapper ucmclient_upload_stats(Object arg0) {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_UPLOAD_STATS", new Object[] {arg0});
    }

    /**
     * Logged only when no file failed, and also after an empty directory.
     */
    public static LocalizedMessageWrapper ucmclient_upload_successful() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_UPLOAD_SUCCESSFUL");
    }

    /**
     * Returned by UploadTool.getUsage.
     */
    public static LocalizedMessageWrapper ucmclient_upload_usage() {
        return new LocalizedMessageWrapper(CLIENT_RESOURCES, "UCMCLIENT_UPLOAD_USAGE");
    }
}
