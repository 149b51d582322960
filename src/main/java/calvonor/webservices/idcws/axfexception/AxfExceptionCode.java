/*
 * Error codes that AxfException receives and AxfExceptionMessages uses as bundle keys; all carry
 * the "TCM-91" prefix that AxfException treats as an admin error.
 */
package calvonor.webservices.idcws.axfexception;

public interface AxfExceptionCode
{
    public static final String CMD_PARAMETER_INVALID = "TCM-91019";
    public static final String UNSUPPORTED_ENCODING = "TCM-91020";
    public static final String NOT_AXF_ADMIN_USER="TCM-91022";
    public static final String INVALID_CONTENTSERVER_USER="TCM-91021";
    public static final String ERROR_ACCESSING_CREDENTIALS="TCM-91023";

    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 141159 $";
}
