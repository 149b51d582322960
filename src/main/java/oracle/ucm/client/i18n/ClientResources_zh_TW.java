/*
 * Supplies the client's message table for the zh_TW locale. ListResourceBundle calls getContents
 * to get the key/value pairs, and callers look messages up by their UCMCLIENT_ keys. Values are
 * MessageFormat patterns: the caller fills the {n} placeholders in position order, and the
 * {n,number} ones are formatted as locale numbers. idcVersionInfo is a separate static hook that
 * returns a fixed release string.
 */
package oracle.ucm.client.i18n;

import java.util.ListResourceBundle;

/**
 * ResourceBundle finds this class by name for the zh_TW locale, so the class-name suffix must
 * match the locale it serves. The lookup also relies on the implicit public no-argument
 * constructor.
 */
public class ClientResources_zh_TW extends ListResourceBundle
{
    /**
     * Returns the shared static array itself, not a copy. ListResourceBundle reads it once, on the
     * first key lookup, and builds its own map, so later changes to the array are not seen by a
     * bundle that is already loaded.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Ignores its argument and always returns the same comma-separated key=value text, with the
     * revision held between the $Rev: and $ markers.
     */
    public static Object idcVersionInfo(Object module)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";
    }

    /**
     * Each row is a {key, message} pair. ListResourceBundle throws NullPointerException for a null
     * key or value, and when a key repeats, the later row replaces the earlier one. {0}, {1} and
     * {2} take the caller's arguments by position, so UCMCLIENT_OPTION_TRANSFORMED needs three
     * arguments. {0,number} in the *_STATS entries takes a numeric argument; for example, 1234
     * prints with locale grouping as 1,234. The trailing comma after the last row is legal Java.
     */
    static final Object[][] contents =
    {
        {"UCMCLIENT_PROGRAM_OPTIONS_SUPPLIED",
            "\u63d0\u4f9b\u7684\u7a0b\u5f0f\u9078\u9805:"},

        {"UCMCLIENT_INVALID_OPTION_ERROR",
            "\u7121\u6548\u7684\u7a0b\u5f0f\u9078\u9805 \"{0}\"."},

        {"UCMCLIENT_INVALID_OPTION_VALUE_ERROR",
            "\u63d0\u4f9b\u7d66\u7a0b\u5f0f\u9078\u9805 \"{0}\" \u7684\u503c \"{1}\" \u7121\u6548."},

        {"UCMCLIENT_REQUIRED_OPTION_ERROR",
            "\u5fc5\u9808\u63d0\u4f9b\u7a0b\u5f0f\u9078\u9805 \"{0}\"."},

        {"UCMCLIENT_DEFAULTING_VALUE_FOR_OPTION",
            "\u672a\u8a2d\u5b9a \"{0}\" \u9078\u9805; \u5c07\u9078\u9805\u9810\u8a2d\u70ba \"{1}\"."},

        {"UCMCLIENT_OPTION_TRANSFORMED",
            "\"{0}\" \u9078\u9805\u5df2\u5f9e \"{1}\" \u8f49\u63db\u70ba \"{2}\"."},

        {"UCMCLIENT_FILE_READ_ERROR",
            "\u7121\u6cd5\u8b80\u53d6\u6a94\u6848 \"{0}\"."},

        {"UCMCLIENT_FILE_WRITE_ERROR",
            "\u7121\u6cd5\u5beb\u5165\u6a94\u6848 \"{0}\"."},

        {"UCMCLIENT_LOG_FILE_WRITE_ERROR",
            "\u7121\u6cd5\u5beb\u5165\u65e5\u8a8c\u6a94 \"{0}\"."},

        {"UCMCLIENT_PASSWORD_FILE_READ_ERROR",
            "\u7121\u6cd5\u8b80\u53d6\u5bc6\u78bc\u6a94\u6848 \"{0}\"."},

        {"UCMCLIENT_PERFORMING_CONNECTION_TEST",
            "\u6b63\u5728\u57f7\u884c\u9023\u7dda\u6e2c\u8a66 (PING_SERVER) ..."},

        {"UCMCLIENT_CONNECTION_TEST_RESPONSE",
            "\u9023\u7dda\u6e2c\u8a66 (PING_SERVER) \u56de\u61c9 ..."},

        {"UCMCLIENT_CONNECTION_TEST_SUCCESSFUL",
            "\u9023\u7dda\u6e2c\u8a66\u6210\u529f."},

        {"UCMCLIENT_UNEXPECTED_USER_ERROR",
            "\u9023\u7dda\u6e2c\u8a66\u610f\u5916\u50b3\u56de\u4f7f\u7528\u8005 \"{0}\"."},

        {"UCMCLIENT_CONTENT_SERVER_UNAVAILABLE_ERROR",
            "\u7121\u6cd5\u9023\u7dda Oracle WebCenter Content Server \u6216\u7121\u6cd5\u4f7f\u7528."},

        {"UCMCLIENT_PERFORMING_DOWNLOAD",
            "\u6b63\u5728\u57f7\u884c\u4e0b\u8f09 (GET_FILE) ..."},

        {"UCMCLIENT_DOWNLOAD_RESPONSE_NULL_ERROR",
            "\u4e0b\u8f09 (GET_FILE) \u56de\u61c9\u70ba NULL."},

        {"UCMCLIENT_DOWNLOAD_RESPONSE_NOT_A_STREAM_ERROR",
            "Content Server \u5df2\u56de\u61c9\u4e0b\u8f09 (GET_FILE) \u8981\u6c42, \u4f46\u767c\u751f\u932f\u8aa4\u7684\u6709\u6548\u8ca0\u8f09 (Payload)."},

        {"UCMCLIENT_DOWNLOAD_REPORTED_SIZE",
            "... \u6a94\u6848\u4e0b\u8f09\u5831\u544a\u7684\u5927\u5c0f: {0,number} \u500b\u4f4d\u5143\u7d44"},

        {"UCMCLIENT_DOWNLOAD_STATS",
            "... \u6a94\u6848\u4e0b\u8f09\u6642\u9593\u5171\u8a08 {0,number} \u79d2, \u5171\u8b80\u53d6 {1,number} \u500b\u4f4d\u5143\u7d44."},

        {"UCMCLIENT_DOWNLOAD_SUCCESSFUL",
            "\u4e0b\u8f09\u6210\u529f."},

        {"UCMCLIENT_PERFORMING_UPLOAD",
            "\u6b63\u5728\u57f7\u884c\u4e0a\u50b3 (CHECKIN_UNIVERSAL) ..."},

        {"UCMCLIENT_UPLOAD_RESPONSE_NULL_ERROR",
            "\u4e0a\u50b3 (CHECKIN_UNIVERSAL) \u56de\u61c9\u70ba NULL."},

        {"UCMCLIENT_UPLOAD_RESPONSE_NOT_A_BINDER_ERROR",
            "\u7121\u6cd5\u8655\u7406\u4e0a\u50b3 (CHECKIN_UNIVERSAL) \u8981\u6c42\u56de\u61c9."},

        {"UCMCLIENT_UPLOAD_STATS",
            "... \u6a94\u6848\u4e0a\u50b3\u6642\u9593\u5171\u8a08 {0,number} \u79d2."},

        {"UCMCLIENT_UPLOAD_SUCCESSFUL",
            "\u4e0a\u50b3\u6210\u529f."},

        {"UCMCLIENT_PERFORMING_CHECKOUT",
            "\u6b63\u5728\u57f7\u884c\u53d6\u51fa (CHECKOUT_BY_NAME) ..."},

        {"UCMCLIENT_CHECKOUT_RESPONSE_NULL_ERROR",
            "\u53d6\u51fa (CHECKOUT_BY_NAME) \u56de\u61c9\u70ba NULL."},

        {"UCMCLIENT_CHECKOUT_RESPONSE_NOT_A_BINDER_ERROR",
            "\u7121\u6cd5\u8655\u7406\u53d6\u51fa (CHECKOUT_BY_NAME) \u8981\u6c42\u56de\u61c9."},

        {"UCMCLIENT_CHECKOUT_IGNORE_STATUS22",
            "... \u6b63\u5ffd\u7565\u53d6\u51fa\u72c0\u614b\u4ee3\u78bc -22."},

        {"UCMCLIENT_CHECKOUT_STATS",
            "... \u53d6\u51fa\u6642\u9593\u5171\u8a08 {0,number} \u79d2."},

        {"UCMCLIENT_CHECKOUT_SUCCESSFUL",
            "\u53d6\u51fa\u6210\u529f."},

        {"UCMCLIENT_PERFORMING_SEARCH",
            "\u6b63\u5728\u57f7\u884c\u641c\u5c0b (GET_SEARCH_RESULTS) ..."},

        {"UCMCLIENT_SEARCH_RESPONSE_NULL_ERROR",
            "\u641c\u5c0b (GET_SEARCH_RESULTS) \u56de\u61c9\u70ba NULL."},

        {"UCMCLIENT_SEARCH_RESPONSE_NOT_A_BINDER_ERROR",
            "\u7121\u6cd5\u8655\u7406\u641c\u5c0b (GET_SEARCH_RESULTS) \u8981\u6c42\u56de\u61c9."},

        {"UCMCLIENT_SEARCH_STATS",
            "... \u641c\u5c0b\u6642\u9593\u5171\u8a08 {0,number} \u79d2\u9418."},

        {"UCMCLIENT_SEARCH_COMPLETED",
            "\u641c\u5c0b\u5b8c\u7562."},

        {"UCMCLIENT_CONTENT_SERVER_REQUEST_PAYLOAD",
            "Content Server \u8981\u6c42\u6709\u6548\u8ca0\u8f09 (Payload):"},

        {"UCMCLIENT_CONTENT_SERVER_RESPONSE_PAYLOAD",
            "Content Server \u56de\u61c9\u6709\u6548\u8ca0\u8f09 (Payload):"},

        {"UCMCLIENT_CUSTOM_METADATA_ADDED_TO_REQUEST_PAYLOAD",
            "\u81ea\u8a02\u63cf\u8ff0\u8cc7\u6599\u96c6: \"{0}\"=\"{1}\"."},
    };
}
