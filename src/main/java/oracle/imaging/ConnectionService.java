/*
 * Creates, changes, lists and reads the connections to repositories and workflow servers.
 */
package oracle.imaging;

import java.util.List;

import javax.jws.WebService;

/**
 * Each method is published as a web service operation.
 */
@WebService
public interface ConnectionService
{
  /**
   * Returns the new connection's NameId; ValidationException may come as well as ImagingException.
   */
  NameId createConnection(Connection connection) throws ImagingException, ValidationException;

  /**
   * The section set names which sections of the connection the call acts on.
   */
  void modifyConnection(Connection connection, Connection.SectionSet sectionSet) throws ImagingException, ValidationException;

  List<NameId> listConnections(Connection.Ability ability) throws ImagingException;

  List<Connection> getConnections(List<NameId> connNameIds, Connection.SectionSet sectionSet) throws ImagingException;

  Connection getConnection(NameId connNameId, Connection.SectionSet sectionSet) throws ImagingException;

  void deleteConnection(NameId connNameId) throws ImagingException;
}
