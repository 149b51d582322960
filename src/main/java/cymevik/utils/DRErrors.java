/*
 * Integer result codes for conversions and connections. LogUtils.logResults treats any code of
 * zero or above as informational and any negative code as an error.
 */
package cymevik.utils;

/**
 * Error codes
 */
public class DRErrors
{
    public static final int CONVERSION_FORCE_INCOMPLETE = 5;
    public static final int CONVERSION_SECONDARY_SUCCESS = 2;
    public static final int CONVERSION_GEN_SUCCESS = 1;
    public static final int CONVERSION_NO_CODE = 0;
    public static final int CONVERSION_GEN_FAILURE = -1;
    public static final int CONVERSION_FORCE_PASSTHRU = -2;
    public static final int CONVERSION_FORCE_FAILURE = -3;
    public static final int CONVERSION_SECONDARY_FAILURE = -4;
    public static final int CONVERSION_ERROR_CONTINUE = -10;
    /**
     * Connection codes reuse the values -1 and -2 of CONVERSION_GEN_FAILURE and
     * CONVERSION_FORCE_PASSTHRU, so a bare number only has meaning in its context.
     */
    public static final int CONNECTION_ERROR_WITH_SERVER = -1;
    public static final int CONNECTION_ERROR_SAVING_DATA = -2;
  /**
   * These lie well below the other codes, so they cannot be confused with a conversion outcome.
   */
  public static final int CONVERSION_RESULTS_NOT_SET = -99;
  public static final int CONVERSION_RESULTS_SHUTDOWN = -98;

    public static Object idcVersionInfo(Object o)
    {
        return idcVersion;
    }

    private static final String idcVersion = "releaseInfo=dev,releaseRevision=$Rev: 80909 $";   
}
