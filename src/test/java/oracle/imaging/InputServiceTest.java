/*
 * Tests the input service as weblogic against a freshly seeded system. setUp stores Invoices with
 * a required Vendor field and an optional Amount field, then deploys the input agent. The input
 * helper builds a Control Input Source input that names the application and fields by name only.
 * The tests expect those names resolved to ids on create and the input to start offline. They go
 * on to take it online, delete it, and check that bad mappings and a bad priority are refused with
 * their codes.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.inputagent.InputAgentBean;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InputServiceTest
{
  /**
   * JUnit Jupiter makes a new test instance per method by default, so each test gets its own
   * session and service.
   */
  private final SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
  private final InputServiceImpl service = new InputServiceImpl(admin);
  private NameId app;

  @BeforeEach
  void setUp() throws Exception
  {
    SystemManager.clear();
    DefinitionManager.clear();
    SystemManager.seedSystemSecurity(admin);
    Application invoices = new Application("Invoices");
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    invoices.getFieldDefinitions().add(field(1, "Vendor", true));
    invoices.getFieldDefinitions().add(field(2, "Amount", false));
    app = new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);
    weblogic.Server.deploy(new InputAgentBean());
  }

  private static Application.FieldDefinition field(long id, String name, boolean required)
  {
    Application.FieldDefinition f = new Application.FieldDefinition();
    f.setId(id);
    f.setName(name);
    f.setType(FieldType.TEXT);
    f.setLength(40);
    f.setRequired(required);
    return f;
  }

  /**
   * Takes section and field-name pairs; the application is named in lower case, and create
   * resolves it and the fields, as the first test checks.
   */
  private Input input(String name, String... sectionToField)
  {
    Input input = new Input(name);
    input.setProperties(new Input.Properties());
    input.setSourceProperties(new Input.SourceProperties());
    input.getSourceProperties().setInputSource("Control Input Source");
    input.setMappings(new Input.Mappings());
    input.getMappings().setApplication(new NameId("invoices"));
    for (int i = 0; i < sectionToField.length; i += 2)
    {
      input.getMappings().getPrimaryMappings().add(new Input.FieldMap(sectionToField[i], new NameId(sectionToField[i + 1])));
    }
    input.getSecurity().add(new Definition.Security(admin.getUser(), true));
    return input;
  }

  @Test
  void inputIsCreatedMappedToTheApplicationTakenOnlineAndDeleted() throws Exception
  {
    NameId id = service.createInput(input("Scans", "1", "Vendor", "2", "Amount"));
    Input stored = service.getInput(id, Input.SectionSet.of(Input.SectionFlag.MAPPINGS, Input.SectionFlag.PROPERTIES));
    assertEquals(app, stored.getMappings().getApplication());
    assertEquals(new NameId(1, "Vendor"), stored.getMappings().getPrimaryMappings().get(0).getApplicationField());
    // A newly created input is offline until its state is changed.
    assertFalse(stored.getProperties().isOnline());

    // Turning the ONLINE flag on makes the input the only one getOnlineInputs returns.
    service.modifyState(id, new Input.StateUpdate(Input.StateFlag.ONLINE, true));
    List<Input> online = service.getOnlineInputs();
    assertEquals(1, online.size());
    assertEquals("Scans", online.get(0).getName());

    service.deleteInput(id);
    // After deletion, no input is listed as viewable.
    assertTrue(service.listInputs(Input.Ability.VIEW).isEmpty());
  }

  @Test
  void mappingsMustReachTheApplicationsFieldsAndItsRequiredOnes()
  {
    List<String> codes = new ArrayList<String>();
    for (ValidationError e : assertThrows(ValidationException.class,
      () -> service.createInput(input("Bad", "1", "Total"))).getValidationErrors())
    {
      codes.add(e.getCode());
    }
    assertEquals(java.util.Arrays.asList("VM-08008", "VM-08017"), codes);
    // A valid input is created first, so the refusal with TCM-04055 comes from the priority value
    // 12.
    assertEquals("TCM-04055", assertThrows(ImagingException.class,
      () -> service.modifyState(service.createInput(input("Scans", "1", "Vendor")), new Input.StateUpdate(Input.StateFlag.PRIORITY, 12)))
      .getExceptionCode());
  }
}
