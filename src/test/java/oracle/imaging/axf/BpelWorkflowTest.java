/*
 * Exercises the AXF BPEL workflow pieces without a web client. The facade is checked against a
 * conversation whose solution names a simulated workflow provider in its configuration rows. The
 * XPath helper reads invoice distribution lines from a namespaced payload and writes them back.
 * The policy manager is checked on users and groups from a directory set through a system
 * property. The server is started so the configuration service and session manager are available,
 * with this class's own in-memory database.
 */
package oracle.imaging.axf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfConfigurationServiceBean;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.BPELPolicyManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.BpelUser;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BpelWorkflowTest
{
  private static org.eclipse.jetty.server.Server server;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("axf.database", "jdbc:h2:mem:axfbpel;DB_CLOSE_DELAY=-1");
    server = weblogic.Server.startWebServices(0);
    try (Connection c = AxfConfigurationServiceBean.getConnection(); Statement s = c.createStatement())
    {
      // AP_INVOICES names the simulator as its workflow connection provider, which the facade
      // tests rely on.
      s.execute("INSERT INTO AXF_SOLUTION_ATTRIBUTES VALUES ('AP_INVOICES', 'CONNECTION_PROVIDER', 'oracle.imaging.axf.servicemodules.bpel.sim.BpelWorkflowSimulator')");
      // Maps the prefix solution to urn:invoice; the invoice XPath /solution:Invoice used below
      // relies on this prefix.
      s.execute("INSERT INTO AXF_SOLUTION_ATTRIBUTES VALUES ('AXF_XML_NAMESPACES', 'solution', 'urn:invoice')");
    }
    AxfServiceLocator.getConfigurationService().clearDbCache();
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  void facadeRunsTheSolutionsWorkflowServiceInTheConversation() throws Exception
  {
    AxfSessionManager sessions = AxfServiceLocator.getAxfSessionManager();
    // A conversation for AP_INVOICES, whose id the facade is given on construction and with each
    // call.
    String cid = sessions.createConversation("AP_INVOICES");
    BPELFacade facade = new BPELFacade(cid, "jdoe");
    List<TaskInfo> tasks = facade.getTaskList(cid, null, null);
    // The simulator lists five tasks, and the one at index 3 has TASKNUMBER 3.
    assertEquals(5, tasks.size());
    assertEquals("3", tasks.get(3).getTaskAttributeValue("TASKNUMBER"));
    assertEquals("Test View", facade.getViews(cid, null).get("test_view_id"));
    assertEquals("T1", facade.getTaskDetail(cid, "T1").getTaskID());
    // the conversation keeps the task context the workflow service gave, naming its provider
    assertEquals("oracle.imaging.axf.servicemodules.bpel.sim.BpelWorkflowSimulator",
                 facade.getTaskContext(cid, "jdoe").getProperties().get("CONNECTION_PROVIDER"));
    // a view's tasks are asked for with its id, which the conversation's inbox queries do not keep
    assertEquals(5, facade.getTaskListFromView(cid, "test_view_id", null).size());
    assertNull(facade.getTaskContext(cid, "jdoe").getProperties().get("VIEW_ID"));
    // A null comment and a null task id are refused with different codes.
    assertEquals("TCM-91241", assertThrows(AxfException.class, () -> facade.addComment(cid, "T1", null)).getExceptionCode());
    assertEquals("TCM-91235", assertThrows(AxfException.class, () -> facade.getTaskDetail(cid, null)).getExceptionCode());

    // NO_WORKFLOW has no CONNECTION_PROVIDER row, so its conversation has no workflow service.
    String other = sessions.createConversation("NO_WORKFLOW");
    assertEquals("TCM-91010", assertThrows(AxfException.class, () -> new BPELFacade().getTaskList(other, null, null)).getExceptionCode());
    // gone is not a conversation id the session manager knows.
    assertEquals("TCM-90001", assertThrows(AxfException.class, () -> new BPELFacade().getViews("gone", null)).getExceptionCode());
  }

  @Test
  void invoiceLinesAreReadFromAndWrittenBackToThePayload() throws Exception
  {
    // newDefaultNSInstance gives a namespace-aware parser, which the prefixed XPath needs to match
    // the s: elements of urn:invoice.
    org.w3c.dom.Element payload = javax.xml.parsers.DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
      .parse(new org.xml.sax.InputSource(new java.io.StringReader("<s:Invoice xmlns:s=\"urn:invoice\"><s:LineItems>"
        + "<s:lineItem><s:LINE_TYPE_LOOKUP_CODE>ITEM</s:LINE_TYPE_LOOKUP_CODE><s:AMOUNT>120.50</s:AMOUNT>"
        + "<s:DIST_CODE_CONCATENATED>01.7530</s:DIST_CODE_CONCATENATED><s:PROJECT_NAME>Roll-out</s:PROJECT_NAME></s:lineItem>"
        + "<s:lineItem><s:LINE_TYPE_LOOKUP_CODE>FREIGHT</s:LINE_TYPE_LOOKUP_CODE><s:AMOUNT>9</s:AMOUNT></s:lineItem></s:LineItems></s:Invoice>"))).getDocumentElement();
    oracle.imaging.axf.xml.XpathUtil xpu = new oracle.imaging.axf.xml.XpathUtil();
    xpu.setInvoiceSchemaXpath("/solution:Invoice");
    // One line per lineItem: the first carries type, amount, account code and project name, the
    // second only type and amount.
    List<oracle.imaging.axf.servicemodules.apps.ebs11.data.DistributionInfo> lines = xpu.getDistributionLines(payload);
    assertEquals(2, lines.size());
    assertEquals("ITEM", lines.get(0).getP_line_type_lookup_code());
    assertEquals(new java.math.BigDecimal("120.50"), lines.get(0).getP_amount());
    assertEquals("01.7530", lines.get(0).getAccountInfo().getP_dist_code_concatenated());
    assertEquals("Roll-out", lines.get(0).getProjectInfo().getP_project_name());

    // Dropping the first line and changing the second's amount, then writing the list back, must
    // leave the payload with one line of amount 10.
    lines.remove(0);
    lines.get(0).setP_amount(new java.math.BigDecimal("10"));
    xpu.updateDistributionLines(lines, payload);
    lines = xpu.getDistributionLines(payload);
    assertEquals(1, lines.size());
    assertEquals(new java.math.BigDecimal("10"), lines.get(0).getP_amount());
  }

  @Test
  void invoiceLinesWithoutTypeOrAmountAreKeptAndDatesKeepTheirHour() throws Exception
  {
    org.w3c.dom.Element payload = javax.xml.parsers.DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
      .parse(new org.xml.sax.InputSource(new java.io.StringReader("<s:Invoice xmlns:s=\"urn:invoice\"><s:LineItems>"
        + "<s:lineItem><s:AMOUNT/></s:lineItem><s:lineItem><s:LINE_TYPE_LOOKUP_CODE>ITEM</s:LINE_TYPE_LOOKUP_CODE></s:lineItem>"
        + "</s:LineItems></s:Invoice>"))).getDocumentElement();
    oracle.imaging.axf.xml.XpathUtil xpu = new oracle.imaging.axf.xml.XpathUtil();
    xpu.setInvoiceSchemaXpath("/solution:Invoice");
    // A line with an empty AMOUNT and a line without AMOUNT are both read, giving two lines.
    List<oracle.imaging.axf.servicemodules.apps.ebs11.data.DistributionInfo> lines = xpu.getDistributionLines(payload);
    assertEquals(2, lines.size());

    lines.get(1).getProjectInfo().setP_project_id(new java.math.BigDecimal("5"));
    // The expenditure date is written as an ISO date-time, so 14:30 stays in the payload as
    // 2024-03-01T14:30:00.
    lines.get(1).setP_expenditure_item_date(java.sql.Timestamp.valueOf("2024-03-01 14:30:00"));
    xpu.updateDistributionLines(lines, payload);
    assertEquals(2, xpu.getDistributionLines(payload).size());
    assertEquals("2024-03-01T14:30:00", payload.getElementsByTagNameNS("urn:invoice", "EXPENDITURE_ITEM_DATE").item(0).getTextContent());
  }

  @Test
  void invoiceLinesThatCannotBeReadOrWrittenFailTheCallInsteadOfComingBackCut() throws Exception
  {
    org.w3c.dom.Element payload = javax.xml.parsers.DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
      .parse(new org.xml.sax.InputSource(new java.io.StringReader("<s:Invoice xmlns:s=\"urn:invoice\"><s:LineItems>"
        + "<s:lineItem><s:AMOUNT>9</s:AMOUNT></s:lineItem><s:lineItem><s:AMOUNT>1,250.00</s:AMOUNT></s:lineItem>"
        + "</s:LineItems></s:Invoice>"))).getDocumentElement();
    oracle.imaging.axf.xml.XpathUtil xpu = new oracle.imaging.axf.xml.XpathUtil();
    xpu.setInvoiceSchemaXpath("/solution:Invoice");
    // The second line's amount 1,250.00 cannot be parsed as a number because of its comma, so the
    // whole read fails even though the first line is valid.
    assertThrows(NumberFormatException.class, () -> xpu.getDistributionLines(payload));
    // a payload the lines cannot be written into fails the update too
    org.w3c.dom.Element noLines = javax.xml.parsers.DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
      .parse(new org.xml.sax.InputSource(new java.io.StringReader("<s:Invoice xmlns:s=\"urn:invoice\"/>"))).getDocumentElement();
    // This payload has no LineItems element, and writing one line into it throws.
    assertThrows(NullPointerException.class, () -> xpu.updateDistributionLines(
      List.of(new oracle.imaging.axf.servicemodules.apps.ebs11.data.DistributionInfo()), noLines));
  }

  @Test
  void policyManagerListsDirectoryUsersSortedByName() throws Exception
  {
    // Directory users as user:group pairs separated by semicolons; refresh and reset make the
    // store and the identity manager read this value.
    System.setProperty("jps.users", "weblogic:Administrators;webadmin:ops;jcooper:ops");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    oracle.imaging.security.opss.IdentityManager.reset();
    // web* matches webadmin and weblogic but not jcooper, and sorting by name puts webadmin first.
    List<BpelUser> users = new BPELPolicyManager().findUsers("web*");
    assertEquals(2, users.size());
    assertEquals("webadmin", users.get(0).getUserName());
    assertEquals("weblogic", users.get(1).getRealmName());
    // op* finds the group ops, whose name is read through getUserName.
    assertEquals("ops", new BPELPolicyManager().findGroups("op*").get(0).getUserName());
  }
}
