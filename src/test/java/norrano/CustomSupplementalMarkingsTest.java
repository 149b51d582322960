/*
 * Checks that custom supplemental markings narrow a schema view's values to the user's own.
 * config.cfg turns UseCustomSupplementalMarkings on before the host starts, and a user metadata
 * field holds jdoe's markings. ADD_CUSTOM_SUPPLEMENTAL_FIELD maps the document field to that user
 * field, and the view uses norrano.CustomSecuritySimpleFilter as its security implementor.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.host.Host;

/** A view of supplemental markings keeps the values of the user's field that the document field maps to. */
class CustomSupplementalMarkingsTest
{
  @TempDir
  File dir;

  static DataBinder run(String service, String... pairs)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aUserSeesOnlyTheMarkingsOfTheMappedUserField() throws Exception
  {
    new File(dir, "config").mkdirs();
    // The config file is written before Host.start so the host starts with the setting on.
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "UseCustomSupplementalMarkings=1\n");
    Host.start(dir);
    run("UPDATE_USER_META", "umdName", "uSupplementalMarkings", "umdType", "Text", "umdCaption", "Markings");
    // The user metadata table is applied before ADD_USER gives jdoe the comma-separated value
    // NOFORN,ORCON.
    run("UPDATE_USER_META_TABLE");
    run("ADD_USER", "dName", "jdoe", "uSupplementalMarkings", "NOFORN,ORCON");
    run("ADD_CUSTOM_SUPPLEMENTAL_FIELD", "DocMetaField", "DocMeta.xSupplementalMarkings", "UserMetaField", "uSupplementalMarkings");
    run("ADD_SCHEMA_VIEW", "schViewName", "Supplemental", "schInternalColumn", "dOption", "schSecurityImplementor",
      "norrano.CustomSecuritySimpleFilter");
    DataBinder b = new DataBinder();
    b.putLocal("schViewName", "Supplemental");
    DataResultSet values = new DataResultSet(new String[] {"dOption"});
    // The view gets three values; PROPIN is not among jdoe's markings.
    for (String marking : new String[] {"NOFORN", "ORCON", "PROPIN"})
    {
      values.addRow(new java.util.Vector<>(java.util.List.of(marking)));
    }
    b.addResultSet("Supplemental", values);
    Host.runService("EDIT_SCHEMA_VIEW_VALUES", b);

    // The request names the document field, and its mapping to the user field is what leaves only
    // NOFORN and ORCON in that order.
    ResultSet seen = run("GET_SCHEMA_VIEW_VALUES", "schViewName", "Supplemental", "dUser", "jdoe", "dName",
      "xSupplementalMarkings").getResultSet("Supplemental");
    assertTrue(seen.first());
    assertEquals("NOFORN", seen.getStringValue(0));
    assertTrue(seen.next());
    assertEquals("ORCON", seen.getStringValue(0));
    assertFalse(seen.next());
  }
}
