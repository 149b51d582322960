package oracle.imaging.axf;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
      s.execute("INSERT INTO AXF_SOLUTION_ATTRIBUTES VALUES ('AP_INVOICES', 'CONNECTION_PROVIDER', 'oracle.imaging.axf.servicemodules.bpel.sim.BpelWorkflowSimulator')");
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
    String cid = sessions.createConversation("AP_INVOICES");
    BPELFacade facade = new BPELFacade(cid, "jdoe");
    List<TaskInfo> tasks = facade.getTaskList(cid, null, null);
    assertEquals(5, tasks.size());
    assertEquals("3", tasks.get(3).getTaskAttributeValue("TASKNUMBER"));
    assertEquals("Test View", facade.getViews(cid, null).get("test_view_id"));
    assertEquals("T1", facade.getTaskDetail(cid, "T1").getTaskID());
    // the conversation keeps the task context the workflow service gave, naming its provider
    assertEquals("oracle.imaging.axf.servicemodules.bpel.sim.BpelWorkflowSimulator",
                 facade.getTaskContext(cid, "jdoe").getProperties().get("CONNECTION_PROVIDER"));
    assertEquals("TCM-91241", assertThrows(AxfException.class, () -> facade.addComment(cid, "T1", null)).getExceptionCode());
    assertEquals("TCM-91235", assertThrows(AxfException.class, () -> facade.getTaskDetail(cid, null)).getExceptionCode());

    String other = sessions.createConversation("NO_WORKFLOW");
    assertEquals("TCM-91010", assertThrows(AxfException.class, () -> new BPELFacade().getTaskList(other, null, null)).getExceptionCode());
    assertEquals("TCM-90001", assertThrows(AxfException.class, () -> new BPELFacade().getViews("gone", null)).getExceptionCode());
  }

  @Test
  void policyManagerListsDirectoryUsersSortedByName() throws Exception
  {
    System.setProperty("jps.users", "weblogic:Administrators;webadmin:ops;jcooper:ops");
    ((oracle.security.jps.service.idstore.IdentityStoreService) oracle.security.jps.JpsContextFactory.getContextFactory()
      .getContext().getServiceInstance(oracle.security.jps.service.idstore.IdentityStoreService.class)).refresh();
    oracle.imaging.security.opss.IdentityManager.reset();
    List<BpelUser> users = new BPELPolicyManager().findUsers("web*");
    assertEquals(2, users.size());
    assertEquals("webadmin", users.get(0).getUserName());
    assertEquals("weblogic", users.get(1).getRealmName());
    assertEquals("ops", new BPELPolicyManager().findGroups("op*").get(0).getUserName());
  }
}
