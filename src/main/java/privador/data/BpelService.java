/*
 * Pairs a service name with its WSDL URL as public fields set by the constructor.
 */
package privador.data;

public class BpelService {

	public String m_name = null;
	public String m_wsdlURL = null;

	public BpelService(String name, String wsdl) {
		m_name = name;
		m_wsdlURL = wsdl;
	}
    public static Object idcVersionInfo(Object ignored)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 76220 $";
    }
}
