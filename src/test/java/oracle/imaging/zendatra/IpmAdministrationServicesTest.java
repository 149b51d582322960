/*
 * Runs the imaging component's administration services through the host, each test on a new host
 * in a temporary directory with the profile trigger field added first. Requests are built with
 * IpmRepositoryServicesTest's request helper, so a null user is the administrator. Application
 * definitions are marshalled by JAXB to one file and passed by path as ApplicationData. Success is
 * checked by ok, which expects no StatusCode, while refusals are read from IpmStatusCode. The
 * tests cover an application's life from creation to deletion, agents in the imaging role, copying
 * and moving a document between applications, and reconciliation statistics.
 */
package oracle.imaging.zendatra;

import static oracle.imaging.zendatra.IpmRepositoryServicesTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.SecurityMember;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;

/** The imaging component's application, agent, document and reconciliation administration, run through the host. */
class IpmAdministrationServicesTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
    // the profiles' trigger field, an option list, which the server's administrator makes
    Host.runService("ADD_METADEF", request(null, "dName", "xIdcProfile", "dType", "Text", "dIsOptionList", "1",
      "dOptionListKey", "ProfileList", "dOptionListType", "choice"));
  }

  /** The application's definition as the imaging server sends it (ApplicationData), the group clerks with every right. */
  private String applicationFile() throws Exception
  {
    return applicationFile(new SecurityMember("clerks", SecurityMember.Type.GROUP));
  }

  private String applicationFile(SecurityMember member) throws Exception
  {
    // The definition holds one NUMBER field, Amount with id 1, and one document security entry for
    // the member with its flag set to true.
    Application app = new Application("Receipts");
    Application.FieldDefinition amount = new Application.FieldDefinition();
    amount.setId(1);
    amount.setName("Amount");
    amount.setType(FieldType.NUMBER);
    app.getFieldDefinitions().add(amount);
    app.getDocumentSecurity().add(new Application.DocumentSecurity(member, true));
    // Every call writes the same app.xml, so a returned path only holds its definition until the
    // next call.
    File file = new File(dir, "app.xml");
    javax.xml.bind.JAXBContext.newInstance(Application.class).createMarshaller().marshal(app, file);
    return file.getPath();
  }

  private static void ok(DataBinder binder)
  {
    // A missing StatusCode means success, and StatusMessage becomes the failure message.
    assertNull(binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
  }

  @Test
  void anApplicationIsCreatedWithItsGroupFieldsAndRightsLoadedAndDeleted() throws Exception
  {
    DataBinder created = Host.runService("IPM_CREATE_APPLICATION", request(null, "ApplicationData:path", applicationFile(), "ipmImagingAppId", "7"));
    ok(created);
    // The first application created gets ipmAppId 1 and the security group IPMSYS_APP_1.
    assertEquals("1", created.getLocal("ipmAppId"));
    assertEquals("IPMSYS_APP_1", created.getLocal("IpmSecurityGroupAppDocuments"));
    assertEquals("1", Host.runService("IPM_CHECK_APPLICATION_EXISTS", request(null, "ipmAppId", "1")).getLocal("ipmAppExists"));

    DataBinder loaded = Host.runService("IPM_LOAD_APPLICATION_DATA", request(null, "ipmAppId", "1"));
    assertEquals("Receipts", loaded.getLocal("ipmAppName"));
    // The imaging application id given at creation, 7, is stored and loaded back apart from
    // ipmAppId.
    assertEquals("7", loaded.getLocal("ipmImagingAppId"));
    ResultSet fields = loaded.getResultSet("IpmAppFields");
    // first() moves to the first row before its values are read.
    fields.first();
    assertEquals("Amount", fields.getStringValueByName("IpmAppFieldName"));
    ResultSet security = loaded.getResultSet("IpmDocumentSecurity");
    security.first();
    assertEquals("clerks", security.getStringValueByName("group"));
    // The security entry's true flag loads as write "1" for the group clerks.
    assertEquals("1", security.getStringValueByName("write"));
    ok(Host.runService("IPM_UPDATE_APPLICATION", request(null, "ApplicationData:path", applicationFile(), "ipmAppId", "1")));
    // a group taken off the list, a user put on it, loses its rights on the application's documents
    ok(Host.runService("IPM_UPDATE_APPLICATION", request(null, "ApplicationData:path",
      applicationFile(new SecurityMember("dave", SecurityMember.Type.USER)), "ipmAppId", "1")));
    // After the update, the clerks role keeps its RoleDefinition row for IPMSYS_APP_1 but with
    // privilege 0.
    assertEquals("0", Host.getWorkspace().createResultSetSQL("SELECT dPrivilege FROM RoleDefinition WHERE dRoleName = 'clerks' "
      + "AND dGroupName = 'IPMSYS_APP_1'").getStringValue(0));
    // A non-administrator who tries to create an application is refused with -991.
    assertEquals("-991", Host.runService("IPM_CREATE_APPLICATION", request("dave", "ApplicationData:path", applicationFile()))
      .getLocal("IpmStatusCode"));

    ok(Host.runService("IPM_DELETE_APPLICATION", request(null, "ipmAppId", "1")));
    assertEquals("0", Host.runService("IPM_CHECK_APPLICATION_EXISTS", request(null, "ipmAppId", "1")).getLocal("ipmAppExists"));
    // Updating a deleted application fails, and the failure is read from StatusMessageKey as
    // csIpmAppDoesNotExist.
    assertTrue(Host.runService("IPM_UPDATE_APPLICATION", request(null, "ApplicationData:path", applicationFile(), "ipmAppId", "1"))
      .getLocal("StatusMessageKey").contains("csIpmAppDoesNotExist"));
  }

  @Test
  void agentsJoinAndLeaveTheImagingRoleOnce() throws Exception
  {
    ok(Host.runService("IPM_ADD_AGENT_TO_IMAGING_ROLE", request(null, "dUserName", "agent1", "dFullName", "Agent")));
    // Adding agent1 puts it in the IPM_GET_IMAGING_AGENTS list.
    assertEquals("agent1", Host.runService("IPM_GET_IMAGING_AGENTS", request(null)).getResultSet("IpmAgents").getStringValueByName("dUserName"));
    // A second add of the same agent answers -994, adding the system service user answers -992,
    // and deleting an agent no longer in the role answers -993.
    assertEquals("-994", Host.runService("IPM_ADD_AGENT_TO_IMAGING_ROLE", request(null, "dUserName", "agent1")).getLocal("IpmStatusCode"));
    assertEquals("-992", Host.runService("IPM_ADD_AGENT_TO_IMAGING_ROLE", request(null, "dUserName", "IPM_SystemServiceUser"))
      .getLocal("IpmStatusCode"));
    ok(Host.runService("IPM_DELETE_AGENT_FROM_IMAGING_ROLE", request(null, "dUserName", "agent1")));
    assertTrue(Host.runService("IPM_GET_IMAGING_AGENTS", request(null)).getResultSet("IpmAgents").isEmpty());
    assertEquals("-993", Host.runService("IPM_DELETE_AGENT_FROM_IMAGING_ROLE", request(null, "dUserName", "agent1")).getLocal("IpmStatusCode"));
  }

  @Test
  void aDocumentIsCopiedAndMovedToAnotherApplication() throws Exception
  {
    String app = applicationFile();
    // Both applications come from the same file; created in this order they get ipmAppId 1 and 2,
    // with the groups IPMSYS_APP_1 and IPMSYS_APP_2.
    ok(Host.runService("IPM_CREATE_APPLICATION", request(null, "ApplicationData:path", app, "ipmImagingAppId", "1")));
    ok(Host.runService("IPM_CREATE_APPLICATION", request(null, "ApplicationData:path", app, "ipmImagingAppId", "2")));
    File scan = new File(dir, "scan.txt");
    Files.writeString(scan.toPath(), "scan");
    // No dDocName is given, so the name is read back from the checkin's answer.
    DataBinder checkin = Host.runService("CHECKIN_UNIVERSAL", request(null, "dDocTitle", "Scan", "dDocType", "IpmDocument",
      "dSecurityGroup", "IPMSYS_APP_1", "primaryFile", "scan.txt", "primaryFile:path", scan.getPath()));
    String name = checkin.getLocal("dDocName");

    // The copy's own dDocName comes back in the answer and is used to look the copy up.
    DataBinder copy = Host.runService("IPM_COPY_DOCUMENT", request(null, "dDocName", name, "ipmAppId", "2"));
    ok(copy);
    ResultSet copied = Host.runService("IPM_DOC_INFO_SIMPLE_BY_NAME", request(null, "dDocName", copy.getLocal("dDocName"))).getResultSet("DOC_INFO");
    assertEquals("IPMSYS_APP_2", copied.getStringValueByName("dSecurityGroup"));
    // The copy takes on the target application's group and xIpmAppId.
    assertEquals("2", copied.getStringValueByName("xIpmAppId"));

    // The move keeps the original's name but changes its group.
    ok(Host.runService("IPM_MOVE_DOCUMENT", request(null, "dDocName", name, "ipmAppId", "2")));
    assertEquals("IPMSYS_APP_2", Host.runService("IPM_DOC_INFO_SIMPLE_BY_NAME", request(null, "dDocName", name))
      .getResultSet("DOC_INFO").getStringValueByName("dSecurityGroup"));
    ResultSet history = Host.runService("IPM_DOCUMENT_HISTORY", request(null, "dDocName", name)).getResultSet("DOC_HISTORY");
    // The history row read records the move, with its target application id, as Move:2.
    assertEquals("Move:2", history.getStringValueByName("ipmAction"));
  }

  @Test
  void reconciliationAddsABatchsEventsToItsStatisticsWithItsLatestStatus() throws Exception
  {
    // An event row and an audit row for batch B1 are inserted straight into the tables that the
    // aggregation reads.
    Host.getWorkspace().executeSQL("INSERT INTO IPMRECONEVENTS VALUES ('B1', 0, 1, 2, NULL, TIMESTAMP '2026-01-01 10:00:00', 3, 2, 1, 0, 0, 0, 0, 0, 0, 0)");
    Host.getWorkspace().executeSQL("INSERT INTO IPMRECONAUDIT VALUES ('B1', 0, 1, 2, 'BATCH_COMMITTED', TIMESTAMP '2026-01-01 10:00:00', 0)");
    ok(Host.runService("IPM_PERFORM_AGGREGATION", request(null)));
    ResultSet stats = Host.getWorkspace().createResultSetSQL("SELECT IPMSTATUS, IPMDOCCOUNT, IPMDOCSFAILED FROM IPMRECONSTATS WHERE IPMBATCHID = 'B1'");
    // The statistics take their status from the audit row and the document and failure counts, 3
    // and 1, from the event row.
    assertEquals("BATCH_COMMITTED", stats.getStringValue(0));
    assertEquals("3", stats.getStringValue(1));
    assertEquals("1", stats.getStringValue(2));
    // a batch's statistics are its own row, not those of its filings
    Host.getWorkspace().executeSQL("INSERT INTO IPMRECONSTATS (IPMBATCHID, IPMFILINGID, IPMSTATUS) VALUES ('B1', 5, 'FILING_DONE')");
    ResultSet batches = Host.runService("IPM_BATCH_STATS", request(null)).getResultSet("IPM_BATCH_STATS");
    assertEquals("B1", batches.getStringValueByName("IPMBATCHID"));
    assertEquals("BATCH_COMMITTED", batches.getStringValueByName("IPMSTATUS"));
    // Aggregation is refused to a non-administrator with -991.
    assertEquals("-991", Host.runService("IPM_PERFORM_AGGREGATION", request("dave")).getLocal("IpmStatusCode"));
  }
}
