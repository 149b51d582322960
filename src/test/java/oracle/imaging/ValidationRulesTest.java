/*
 * Exercises validation rules: definition names checked by `ValidationServiceImpl`, UCM connection
 * details, field values checked against an application by `FieldValuesValidator`, and who may set
 * system rights through `SecurityServiceImpl`. Each failing case asserts the exact list of error
 * codes, in order, so both the set and the ordering of the errors are part of what is tested.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.imaging.session.SessionData;
import oracle.imaging.validation.FieldValuesValidator;
import oracle.imaging.validation.ValidationServiceImpl;
import oracle.imaging.validation.Validator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ValidationRulesTest
{
  private final ValidationServiceImpl service =
    new ValidationServiceImpl(new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false));

  /**
   * Runs a call that must throw a `ValidationException` and returns its error codes in the order
   * reported, so one assertion can check several errors.
   */
  private static List<String> codes(Executable call)
  {
    List<String> codes = new ArrayList<String>();
    for (ValidationError e : assertThrows(ValidationException.class, call).getValidationErrors())
    {
      codes.add(e.getCode());
    }
    return codes;
  }

  @Test
  void definitionNamesMustBeGivenOnOneLineAndShort() throws Exception
  {
    service.validateApplicationName("Invoices");
    assertEquals(Arrays.asList("VM-07002"), codes(() -> service.validateApplicationName(" ")));
    assertEquals(Arrays.asList("VM-07001"), codes(() -> service.validateInputName("a\tb")));
    // Builds a name of 81 'x' characters by replacing the NULs of a new char array; that length is
    // already over the limit.
    assertEquals(Arrays.asList("VM-07003"), codes(() -> service.validateApplicationName(new String(new char[81]).replace('\0', 'x'))));
  }

  @Test
  void repositoryConnectionsNeedMachineAndValidPort() throws Exception
  {
    Connection c = new Connection("Main");
    c.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    c.getDetails().put("repository.type", "UCM");
    c.getDetails().put("repository.port", "70000");
    // Two errors, missing machine first and then port 70000, which is above the TCP maximum of
    // 65535; both are reported in one exception.
    assertEquals(Arrays.asList("VM-10002", "VM-10004"), codes(() -> service.validateConnMappingUcm(c)));
    c.getDetails().put("repository.machine", "content.example");
    c.getDetails().put("repository.port", "4444");
    // With a machine and port 4444, the same connection passes.
    service.validateConnMappingUcm(c);
  }

  @Test
  void fieldValuesMustNameFieldsOnceAndFillRequiredOnesFromThePickList() throws Exception
  {
    Application app = new Application("Invoices");
    app.getFieldDefinitions().add(field(1, "Vendor", true, null));
    PickList states = new PickList();
    states.add(new TypedValue(FieldType.TEXT, "Open"));
    app.getFieldDefinitions().add(field(2, "State", false, states));
    FieldValuesValidator.Context context = new FieldValuesValidator.Context(true, app);

    Validator.validate(Arrays.asList(new Document.FieldValue("Vendor", "Acme"), new Document.FieldValue("State", "Open")),
      context, FieldValuesValidator.class);
    // An unknown field ("Amount"), a value outside the pick list ("Closed") and the missing
    // required "Vendor" yield three codes. The missing-required error comes last.
    assertEquals(Arrays.asList("VM-02001", "VM-02005", "VM-02003"), codes(() -> Validator.validate(
      Arrays.asList(new Document.FieldValue("Amount", "1"), new Document.FieldValue("State", "Closed")), context, FieldValuesValidator.class)));
    // "Vendor" and "vendor" count as the same field, so naming it twice gives `VM-02002`.
    assertEquals(Arrays.asList("VM-02002"), codes(() -> Validator.validate(
      Arrays.asList(new Document.FieldValue("Vendor", "A"), new Document.FieldValue("vendor", "B")), context, FieldValuesValidator.class)));
  }

  @Test
  void systemRightsAreGrantedByAdministratorsAndReachGroupMembers() throws Exception
  {
    oracle.imaging.system.SystemManager.clear();
    SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
    oracle.imaging.system.SystemManager.seedSystemSecurity(admin);
    SessionData clerk = new SessionData(Locale.US, new SecurityMember("jdoe", SecurityMember.Type.USER), false);
    // The clerk gets rights only through membership in the "clerks" group set on its session.
    clerk.setGroups(Arrays.asList(new SecurityMember("clerks", SecurityMember.Type.GROUP)));
    oracle.imaging.security.SecurityServiceImpl asClerk = new oracle.imaging.security.SecurityServiceImpl(clerk);
    // Starts from no permissions and turns on only create, so the group gains creation without
    // administration.
    SystemSecurity.Permissions create = new SystemSecurity.Permissions(false);
    create.setCreate(true);
    List<SystemSecurity> entries = Arrays.asList(new SystemSecurity(admin.getUser(), true),
      new SystemSecurity(new SecurityMember("clerks", SecurityMember.Type.GROUP), create));

    // The clerk may not set system security, and is refused with `TCM-06002`.
    assertEquals("TCM-06002", assertThrows(ImagingException.class,
      () -> asClerk.setSystemSecurity(SystemSecurity.SystemArea.INPUTS, entries)).getExceptionCode());
    new oracle.imaging.security.SecurityServiceImpl(admin).setSystemSecurity(SystemSecurity.SystemArea.INPUTS, entries);
    // After the administrator stores the entries, the clerk's permissions come from its group:
    // create is granted, administrator is not.
    assertEquals(true, asClerk.getSystemPermissions(SystemSecurity.SystemArea.INPUTS).getCreate());
    assertEquals(false, asClerk.getSystemPermissions(SystemSecurity.SystemArea.INPUTS).getAdministrator());
  }

  /**
   * Builds a text field of length 20 with the given id, name, required flag and optional pick
   * list.
   */
  private static Application.FieldDefinition field(long id, String name, boolean required, PickList pickList)
  {
    Application.FieldDefinition f = new Application.FieldDefinition();
    f.setId(id);
    f.setName(name);
    f.setType(FieldType.TEXT);
    f.setLength(20);
    f.setRequired(required);
    f.setPickList(pickList);
    return f;
  }
}
