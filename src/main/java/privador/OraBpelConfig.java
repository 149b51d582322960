/*
 * Holds one named process configuration as a DataBinder. Local values carry connection and process
 * settings, and result sets carry the payload mapping. The change checks compare the stored values
 * with a newly submitted binder. The payload methods clear or replace the result sets, with
 * replacePayloadInfo clearing before copying.
 */
package privador;

import zendatra.common.StringUtils;
import zendatra.data.DataBinder;

public class OraBpelConfig
{
  protected String m_name = null;

  protected String m_type = null;

  protected long m_lastLoadedTs = -2L;

  protected DataBinder m_data = null;

  public static final String CONFIG_ID = "obConfigID";

  /**
   * Column names for payload mapping tables.
   */
  public static final String[] PAYLOAD_TABLE_COLUMNS = { "name", "type", "minOccurs", "maxOccurs", "mapping", "namespace" };

  public static final String COMPLEX_TYPE_PREFIX = "ComplexType_";

  public OraBpelConfig(String name)
  {
    this.m_name = name;
    this.m_data = new DataBinder();
  }

  /**
   * Both missing counts as unchanged; missing on one side only counts as changed. For example, old
   * process "A" and new process null returns true through equals.
   */
  public boolean hasProcessOrOperationChanged(DataBinder newData)
  {
    String oldProcess = getDataValue("obProcess");
    String oldOperation = getDataValue("obOperation");
    String newProcess = newData.getLocal("obProcess");
    String newOperation = newData.getLocal("obOperation");
    if ((oldProcess != null) && (!oldProcess.equals(newProcess)))
    {
      return true;
    }
    if ((oldProcess == null) && (newProcess != null))
    {
      return true;
    }

    if ((oldOperation != null) && (!oldOperation.equals(newOperation)))
    {
      return true;
    }
    if ((oldOperation == null) && (newOperation != null))
    {
      return true;
    }
    return false;
  }

  public boolean hasProfileChanged(DataBinder newData)
  {
    String oldProfile = getDataValue("obProfileID");
    String newProfile = newData.getLocal("obProfileID");
    // A change is reported only when an old profile exists. Old null with new "P1" returns false,
    // while old "P1" with new null returns true.
    if ((oldProfile != null) && (!oldProfile.equals(newProfile)))
    {
      return true;
    }
    return false;
  }

  public boolean hasWebserviceInvokeChanged(DataBinder newData)
  {
    String oldIsWeb = getDataValue("obIsWeb");
    String newIsWeb = newData.getLocal("obIsWeb");
    // Missing values read as false, so a missing flag and a false flag compare as equal. Only a
    // real switch of the boolean reports a change.
    boolean oldIsWebBool = StringUtils.convertToBool(oldIsWeb, false);
    boolean newIsWebBool = StringUtils.convertToBool(newIsWeb, false);
    if (oldIsWebBool == newIsWebBool)
    {
      return false;
    }
    return true;
  }

  public boolean hasPayloadInfo()
  {
    return StringUtils.convertToBool(this.m_data.getLocal("hasPayloadMapping"), false);
  }

  public void clearPayloadInfo()
  {
    // This removes every result set in the binder, not just the payload ones, along with the
    // mapping flag.
    this.m_data.clearResultSets();
    this.m_data.removeLocal("hasPayloadMapping");
  }

  public void setPayloadInfo(DataBinder payloadBinder)
  {
    // Only result-set state is copied here; the hasPayloadMapping local is not set by this method.
    this.m_data.copyResultSetStateShallow(payloadBinder);
  }

  public void replacePayloadInfo(DataBinder binder)
  {
    // Clearing first keeps stale result sets from the previous mapping from surviving the copy.
    clearPayloadInfo();
    setPayloadInfo(binder);
  }

  public String getDomain()
  {
    return this.m_data.getLocal("obDomain");
  }

  public String getSecurityPrincipal()
  {
    return this.m_data.getLocal("obSecurityPrincipal");
  }

  public String getSecurityCsfKey()
  {
    return this.m_data.getLocal("obSecurityCsfKey");
  }

  public String getSecurityCredentials()
  {
    return this.m_data.getLocal("obSecurityCredentials");
  }

  public String getInitialContextFactory()
  {
    return this.m_data.getLocal("obInitialContextFactory");
  }

  public String getProviderUrl()
  {
    return this.m_data.getLocal("obProviderUrl");
  }

  public void setData(DataBinder binder)
  {
    // This replaces the whole binder, so every getter and check afterwards reads from the new one.
    this.m_data = binder;
  }

  public DataBinder getData()
  {
    return this.m_data;
  }

  public String getDataValue(String key)
  {
    return this.m_data.getLocal(key);
  }

  public void setDataValue(String key, String value)
  {
    this.m_data.putLocal(key, value);
  }

  public static Object idcVersionInfo(Object m)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120970 $";
  }
}
