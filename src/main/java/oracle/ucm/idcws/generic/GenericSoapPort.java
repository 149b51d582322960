/*
 * Common parent interface of both port types, holding only a version constant.
 */
package oracle.ucm.idcws.generic;

public interface GenericSoapPort {
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 135292 $";
}
