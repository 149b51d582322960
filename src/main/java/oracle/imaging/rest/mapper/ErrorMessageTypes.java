/*
 * Constant problem-type values that the exception mappers in this package put in the type field of
 * an ErrorDetail, one for each HTTP status the mappers produce (400, 401, 403, 404, 409, 412, 500
 * and 503). Each mapper pairs one of these constants with the matching status code and a localized
 * title, so a constant here and the status set beside it must stay in step.
 */
package oracle.imaging.rest.mapper;

/**
 * Holder for error message type constants.
 *
 */
public final class ErrorMessageTypes {

    /**
     * The private constructor keeps this constant holder from being instantiated, and the final
     * class keeps it from being subclassed to get around that.
     */
    private ErrorMessageTypes() {
        super();
    }

    /**
     * URL to w3.org docs for 400 error response
     */
    public static final String BAD_REQUEST_TYPE = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.1";

    /**
     * URL to w3.org docs for 401 error response
     */
    public static final String UNAUTHORIZED_TYPE = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.2";

    /**
     * URL to w3.org docs for 403 error response
     */
    public static final String FORBIDDEN_TYPE = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.4";

    /**
     * URL to w3.org docs for 404 error response
     */
    public static final String NOT_FOUND_TYPE = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.5";

    /**
     * URL to w3.org docs for 409 error response
     */
    public static final String CONFLICT_TYPE = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.10";

    /**
     * URL to w3.org docs for 412 error response
     */
    public static final String PRECONDITION_FAILED_TYPE =
            "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.13";

    /**
     * URL to w3.org docs for 500 error response
     */
    public static final String INTERNAL_SERVER_ERROR_TYPE =
            "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.1";

    /**
     * URL to w3.org docs for 503 error response
     */
    public static final String SERVICE_UNAVAILABLE_TYPE =
            "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.4";
}
