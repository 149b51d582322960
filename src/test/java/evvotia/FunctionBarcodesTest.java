/*
 * Checks custom function barcodes and the script function that turns a field format into a regular
 * expression. Barcodes are added and deleted through services and listed in PcmFunctionBarcodes.
 * Each test starts the host in a fresh temporary folder.
 */
package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

class FunctionBarcodesTest
{
  @TempDir
  File dir;

  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aCustomFunctionBarcodeIsAddedOnceInItsRange() throws Exception
  {
    Host.start(dir);
    run("ADD_FUNCTION_BARCODE", "dFunctionName", "Relocate", "dFunctionValue", "7001");
    DataResultSet codes = (DataResultSet) run("GET_FUNCTION_BARCODES_INFO").getResultSet("PcmFunctionBarcodes");
    // findRow searches column 1 for the value and leaves that row current, so the name read next
    // belongs to barcode 7001.
    assertNotNull(codes.findRow(1, "7001"));
    assertEquals("Relocate", codes.getStringValueByName("dFunctionName"));

    // 12 lies outside the range allowed for custom codes, and the message carries the value that
    // was tried.
    assertEquals("csFunctionBarcodeInvalidCode 12",
      run("ADD_FUNCTION_BARCODE", "dFunctionName", "Other", "dFunctionValue", "12").getLocal("StatusMessage"));
    // A second add with a value already in use is refused, whatever name it gives.
    assertEquals("csFunctionBarcodeAlreadyExists 7001",
      run("ADD_FUNCTION_BARCODE", "dFunctionName", "Again", "dFunctionValue", "7001").getLocal("StatusMessage"));
  }

  @Test
  void aDeletedCustomFunctionBarcodeIsNoLongerListed() throws Exception
  {
    Host.start(dir);
    run("ADD_FUNCTION_BARCODE", "dFunctionName", "Relocate", "dFunctionValue", "7001");
    assertNotNull(((DataResultSet) run("GET_FUNCTION_BARCODES_INFO").getResultSet("PcmFunctionBarcodes")).findRow(1, "7001"));
    run("DELETE_FUNCTION_BARCODE", "dFunctionValue", "7001");
    // After the delete, findRow finds no row and returns null.
    assertEquals(null, ((DataResultSet) run("GET_FUNCTION_BARCODES_INFO").getResultSet("PcmFunctionBarcodes")).findRow(1, "7001"));
  }

  @Test
  void aFieldFormatBecomesItsRegularExpression() throws Exception
  {
    Host.start(dir);
    // the start's initSubjects saves the barcode field formats that the forms read
    assertTrue(new File(dir, "data/fieldformattemplate/fieldFormatMeta.hda").isFile());
    // A becomes an alphanumeric class and N a digit, with each run counted into {n}, and a quoted
    // literal becomes a group. So AANNN"-"NN gives two alphanumerics, three digits, a hyphen group
    // and two digits.
    assertEquals("^[a-zA-Z0-9]{2}[0-9]{3}(-)[0-9]{2}$",
      Host.evalScript("convertFieldFormatToRegEx", java.util.List.of("AANNN\"-\"NN"), new DataBinder()));
  }

  @Test
  void aFieldFormatsDotAndItsSecondRepeatKeepTheirPlaces() throws Exception
  {
    Host.start(dir);
    // A quoted dot is escaped inside its group. U and L become upper- and lower-case letters, a
    // run such as LL is counted as {2}, and a parenthesised repeat keeps its * after the group.
    assertEquals("^[0-9]{2}(\\.)[0-9]{2}$",
      Host.evalScript("convertFieldFormatToRegEx", java.util.List.of("NN\".\"NN"), new DataBinder()));
    assertEquals("^[0-9]{1}([0-9]{1}[a-zA-Z0-9]{1})*[A-Z]{1}([a-z]{2})*$",
      Host.evalScript("convertFieldFormatToRegEx", java.util.List.of("N(NA)*U(LL)*"), new DataBinder()));
  }
}
