package belveto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

/** The digital asset component: its install and the XMP placeholder fields. */
class BelveToTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    Host.start(dir);
  }

  static String enabled(DataBinder binder, String field)
  {
    ResultSet set = binder.getResultSet("XmpPlaceHolders");
    for (boolean more = set.first(); more; more = set.next())
    {
      if (field.equals(set.getStringValueByName("xmpfldname")))
      {
        return set.getStringValueByName("fldEnabled");
      }
    }
    return null;
  }

  @Test
  void installAddsTheRenditionSetFieldsWithTheirOptions()
  {
    assertTrue(MetaFieldUtils.hasDocMetaDef("xPackagedConversions"));
    assertTrue(SharedObjects.getOptList("xPackagedConversionsList").contains("BasicRenditions"));
    assertEquals("2", SharedObjects.getEnvironmentValue("NumAdditionalRenditions"));
  }

  @Test
  void placeholderFieldsAreAddedAndRemovedAsAsked()
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("City", "1");
    DataBinder out = Host.runService("UPDATE_XMP_FIELD_STATUS", binder);
    assertEquals("1", enabled(out, "City"));
    assertEquals("0", enabled(out, "Country"));
    assertTrue(MetaFieldUtils.hasDocMetaDef("xCity"));

    binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("City", "0");
    out = Host.runService("UPDATE_XMP_FIELD_STATUS", binder);
    assertEquals("0", enabled(out, "City"));
    assertFalse(MetaFieldUtils.hasDocMetaDef("xCity"));
  }
}
