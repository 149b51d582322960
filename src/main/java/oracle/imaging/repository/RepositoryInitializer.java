/*
 * Looks at the repository a connection names before it is stored: what kind it is, and whether it
 * is set up for imaging. A content server repository (type UCM) is taken as set up when its
 * server answers at the connection's machine and port (a stored one's first secondary); its imaging component's names of the
 * system fields, document types and groups (IPM_GET_SYSTEM_DATA) join the connection's details.
 */
package oracle.imaging.repository;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.repository.ucm.UcmRequest;
import oracle.imaging.repository.ucm.UcmResponse;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.imaging.session.SessionData;

public class RepositoryInitializer
{
  private final Connection connection;

  protected RepositoryInitializer(Connection connection)
  {
    this.connection = connection;
  }

  public static RepositoryInitializer getInstance(Connection connection, SessionData sessionData)
  {
    return new RepositoryInitializer(connection);
  }

  public RepositoryDetail.TYPE getRepositoryType()
  {
    String type = connection.getDetails().get("repository.type");
    return "UCM".equalsIgnoreCase(type) ? RepositoryDetail.TYPE.UCM11G : null;
  }

  public boolean isRepositoryConfigured()
  {
    String machine = connection.getDetails().get("repository.machine");
    String port = connection.getDetails().get("repository.port");
    String pool = connection.getDetails().get("repository.secondaries");
    if (machine == null && pool != null)
    {
      // a stored connection keeps its machine in the pool of secondaries
      oracle.imaging.common.MachinePort first = oracle.imaging.common.MachinePort.parseMachines(oracle.imaging.common.MachinePort.Type.SECONDARY, pool).get(0);
      machine = first.getMachineName();
      port = first.getPort();
    }
    if (machine == null || port == null)
    {
      return false;
    }
    try (Socket socket = new Socket())
    {
      socket.connect(new InetSocketAddress(machine, Integer.parseInt(port)), 5000);
    }
    catch (IOException | NumberFormatException e)
    {
      return false;
    }
    try
    {
      UcmRequest request = UcmRequest.createRequestForAdmin(connection.getDetails(), "IPM_GET_SYSTEM_DATA");
      request.setTimeout(5000);
      UcmResponse system = request.makeServiceCall();
      Connection.Details details = connection.getDetails();
      DataResultSet fields = system.getDataResultSet("IpmRepository_SystemFields");
      for (DataObject field : fields == null ? new java.util.ArrayList<DataObject>() : fields.getRows())
      {
        details.putIfAbsent("system." + field.get("ipmInternalId"), field.get("dName"));
      }
      String[][] names = {
        {"doctype.application", "IpmApplicationDocType"}, {"doctype.suptcontent", "IpmSupportingDocType"},
        {"doctype.annotation", "IpmAnnotationDocType"}, {"group.annotation", "IpmSecurityGroupAnnotations"},
        {"group.suptcontent", "IpmSecGrpSupporting"}, {"system.profileTrigger", "profile.trigger"}
      };
      for (String[] name : names)
      {
        if (system.getLocalDataValue(name[1]) != null)
        {
          details.putIfAbsent(name[0], system.getLocalDataValue(name[1]));
        }
      }
    }
    catch (ImagingException | oracle.stellent.ridc.protocol.ServiceException e)
    {
      // a server without the imaging component: the names stay the connection's own
    }
    return true;
  }
}
