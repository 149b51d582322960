/*
 * Tests `SearchServiceImpl` acting as the administrator. Before each test, `setUp` clears the
 * stores, seeds the admin's system rights and stores an "Invoices" application with one text
 * field, "Vendor", of id 1. `search` builds a saved search over that field. The tests cover
 * storing, reading with field names resolved, listing, deleting, and the name and column-title
 * validation rules.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import oracle.imaging.common.DefinitionManager;
import oracle.imaging.search.SearchServiceImpl;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SearchServiceTest
{
  private final SessionData admin = new SessionData(Locale.US, new SecurityMember("weblogic", SecurityMember.Type.USER), false);
  /**
   * Created per test instance, but it uses static stores, which `setUp` resets.
   */
  private final SearchServiceImpl service = new SearchServiceImpl(admin);
  private NameId app;

  @BeforeEach
  void setUp() throws Exception
  {
    SystemManager.clear();
    DefinitionManager.clear();
    // Seeding must follow the clearing and precede storing the application, which needs the
    // admin's create right.
    SystemManager.seedSystemSecurity(admin);
    Application invoices = new Application("Invoices");
    invoices.getSecurity().add(new Definition.Security(admin.getUser(), true));
    Application.FieldDefinition vendor = new Application.FieldDefinition();
    vendor.setId(1);
    vendor.setName("Vendor");
    vendor.setType(FieldType.TEXT);
    invoices.getFieldDefinitions().add(vendor);
    // The id returned here is what `search` uses to point its column and expression at the
    // application.
    app = new DefinitionManager<Application>(Application.class).storeDefinition(invoices, null);
  }

  private Search search(String name, String columnTitle)
  {
    Search search = new Search(name);
    search.setProperties(new Search.Properties());
    Search.SelectedField field = new Search.SelectedField();
    field.setApplicationId(new NameId(app.getId()));
    // The selected field is given by numeric ids only; reading back is expected to fill in its
    // name.
    field.setFieldId(new NameId(1));
    Search.ResultColumn column = new Search.ResultColumn();
    column.setColumnTitle(columnTitle);
    column.getSelectedFields().add(field);
    search.getResultColumns().add(column);
    Search.Condition condition = new Search.Condition();
    // The condition refers to the field by name, not by id.
    condition.setFieldDefinition(new NameId("vendor"));
    condition.setSearchOperator(Search.Operator.EQUAL);
    search.getSearchExpressions().add(new Search.ApplicationExpression(new NameId(app.getId()), condition));
    search.getSecurity().add(new Definition.Security(admin.getUser(), true));
    return search;
  }

  @Test
  void searchIsStoredReadWithFieldNamesListedAndDeleted() throws Exception
  {
    NameId id = service.createSearch(search("Open invoices", "Vendor"));
    Search read = service.getSearch(id, Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS, Search.SectionFlag.EXPRESSIONS));
    // Reading the result-columns section resolves field id 1 to the name "Vendor".
    assertEquals("Vendor", read.getResultColumns().get(0).getSelectedFields().get(0).getFieldId().getName());
    assertEquals(Arrays.asList(id), service.listSearches(Search.Ability.VIEW));
    // The application in this setup has no repository set, and executing the saved search is
    // expected to fail with `TCM-99009`.
    assertEquals("TCM-99009", assertThrows(ImagingException.class,
      () -> service.executeSavedSearch(id, new ArrayList<SearchArgument>())).getExceptionCode());

    service.deleteSearch(id);
    assertTrue(service.listSearches(Search.Ability.VIEW).isEmpty());
  }

  @Test
  void searchesNeedTitledColumnsAndUniqueNames() throws Exception
  {
    // An empty column title is rejected with `VM-09006` before anything is stored.
    assertEquals("VM-09006", assertThrows(ValidationException.class, () -> service.createSearch(search("Untitled", "")))
      .getValidationErrors().get(0).getCode());
    service.createSearch(search("Open invoices", "Vendor"));
    // A name differing only in case from an existing search is a duplicate, `VM-07004`.
    assertEquals("VM-07004", assertThrows(ValidationException.class, () -> service.createSearch(search("open invoices", "Vendor")))
      .getValidationErrors().get(0).getCode());
  }
}
