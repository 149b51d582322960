/*
 * Runs the content categorizer end to end through host services on an empty install in a temporary
 * directory. Each test writes its config, schema and document files, starts the host over the
 * directory, and then sets the categorizer's tables through the GET_SET_SCC_BINDER admin service.
 * The tables are option lists, rulesets, field properties, the file type map, engines and category
 * rules. The test then runs the metadata services and checks the fields they return. The tables
 * must be set after Host.start and before the metadata service runs, because every test starts its
 * own host.
 */
package renreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

class ContentCategorizerTest
{
  /**
   * JUnit gives each test a new empty directory, and the tests use it as the host's install root,
   * so no state carries over between tests.
   */
  @TempDir
  File dir;

  /**
   * Takes the varargs as alternating key and value, so run("X", "a", "1", "b", "2") puts a=1 and
   * b=2 as locals. An odd count makes values[i + 1] throw ArrayIndexOutOfBoundsException.
   */
  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  /**
   * Cuts the flat values into rows of columns.length each. With three columns and six values, the
   * rows are values 0–2 and 3–5. A count that is not a multiple of the column count makes subList
   * throw IndexOutOfBoundsException on the last partial row.
   */
  static DataResultSet rows(String[] columns, String... values)
  {
    DataResultSet drs = new DataResultSet(columns);
    for (int i = 0; i < values.length; i += columns.length)
    {
      // subList is only a view of the array list, and the Vector constructor copies it, so each
      // row owns its own storage.
      drs.addRow(new Vector<>(Arrays.asList(values).subList(i, i + columns.length)));
    }
    return drs;
  }

  /** Sets a table of the categorizer's binder through the admin service. */
  DataBinder set(String function, DataResultSet drs, String... values)
  {
    DataBinder b = new DataBinder();
    b.putLocal("SCC_ADMIN_FUNCTIONCODE", function);
    // SCC_DRSNAME names the result set added on the next line, so the two "Input" strings must
    // stay equal.
    b.putLocal("SCC_DRSNAME", "Input");
    b.addResultSet("Input", drs);
    // Extra pairs, such as the option list or ruleset name, go in as locals beside the table.
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService("GET_SET_SCC_BINDER", b);
  }

  /**
   * Files.writeString writes UTF-8 and throws if the parent directory is missing, which is why the
   * tests create bin and lib directories before writing into them.
   */
  File write(String name, String text) throws Exception
  {
    File f = new File(dir, name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  @Test
  void theStartupCopiesTheSetupAndAFileIsCategorizedOnTheExportersText() throws Exception
  {
    // The bin directory must exist before write puts zendatra.cfg in it.
    new File(dir, "bin").mkdirs();
    write("bin/zendatra.cfg", "IdcProductName=idc\n");
    File exporter = new File(dir, "lib/contentaccess/exporter");
    exporter.getParentFile().mkdirs();
    // The exporter is a shell script that relaunches this JVM on exportengine.XmlExporter with the
    // test class path, passing all its arguments through. The host then finds a real program at
    // lib/contentaccess/exporter.
    Files.writeString(exporter.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
      + System.getProperty("java.class.path") + "' exportengine.XmlExporter \"$@\"\n");
    // Without the execute bit the script could not be launched as a program.
    exporter.setExecutable(true);
    // the exporter's schemas name its namespaces: the start gives the stylesheets those
    write("lib/contentaccess/SearchML3.xsd", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:x:sml\"/>");
    write("lib/contentaccess/flexiondoc.xsd", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:x:fld\"/>");
    // The start must come after the bin and lib files are written, because the copies checked
    // below are made from them.
    Host.start(dir);
    for (String f : new String[] {"sx.cfg", "xx.cfg", "searchml_to_scc.xsl", "flexiondoc_to_scc.xsl", "zendatra.cfg"})
    {
      assertTrue(new File(dir, "data/renreno/" + f).isFile(), f);
    }
    // The copied config keeps the product line from bin/zendatra.cfg.
    assertTrue(Files.readString(new File(dir, "data/renreno/zendatra.cfg").toPath()).contains("IdcProductName=idc"));
    // Each stylesheet is expected to carry the target namespace of its matching schema, searchml
    // from SearchML3.xsd and flexiondoc from flexiondoc.xsd.
    assertTrue(Files.readString(new File(dir, "data/renreno/searchml_to_scc.xsl").toPath()).contains("urn:x:sml"));
    assertTrue(Files.readString(new File(dir, "data/renreno/flexiondoc_to_scc.xsl").toPath()).contains("urn:x:fld"));

    File memo = write("memo.txt", "Quarterly budget review. Second sentence.\n\nCosts fall.\n");
    // A check-in of a plain text file. primaryFile:path points the service at the file on disk,
    // and the test expects the title to be only the first sentence of the first paragraph.
    DataBinder b = run("SCC_COMPUTE_METADATA_CHECKIN", "primaryFile", "memo.txt", "primaryFile:path", memo.getPath());
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"), b.getLocal("StatusMessage"));
    assertEquals("Quarterly budget review.", b.getLocal("dDocTitle"));
    // The service is expected to leave no sccDocumentFilepath in the binder it returns.
    assertNull(b.getLocal("sccDocumentFilepath"));

    // The Flexiondoc converter is expected to give the same title as the default path.
    b = run("SCC_COMPUTE_METADATA_CHECKIN", "primaryFile", "memo.txt", "primaryFile:path", memo.getPath(),
      "sccXMLConverter", "Flexiondoc");
    assertEquals("Quarterly budget review.", b.getLocal("dDocTitle"));
    // a metadata-only extraction: no paragraph, so no title
    b = run("SCC_COMPUTE_METADATA_CHECKIN", "primaryFile", "memo.txt", "primaryFile:path", memo.getPath(),
      "sccXMLConverter", "Flexiondoc", "SCC_EXTRACT_METADATA_ONLY_FLAG", "true");
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"), b.getLocal("StatusMessage"));
    assertNull(b.getLocal("dDocTitle"));
  }

  @Test
  void theAdminsOptionListAndRulesetChooseTheDocumentTypeAndFollowTheServersOptionLists() throws Exception
  {
    Host.start(dir);
    // Adds Memo as a document type, so the Memo category names an existing type, unlike the Gone
    // category.
    run("ADD_DOCTYPE", "dDocType", "Memo", "dDescription", "Memo", "dGif", "memo.gif");
    // Four keyword rows for $DocType. Memo has a weighted keyword and a $$NEAR$$ pair, Document
    // has one keyword, and Gone matches no document type.
    DataBinder b = set("SCC_SETOPTIONLIST", rows(new String[] {"category", "keyword", "weight"},
      "Memo", "budget", "2", "Memo", "quarter $$NEAR$$ costs", "1", "Document", "report", "1", "Gone", "x", "1"),
      "SCC_OPTIONLISTNAME", "$DocType");
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"), b.getLocal("StatusMessage"));
    set("SCC_SETRULESET", rows(new String[] {"fieldName", "order", "ruleName", "ruleKey", "count", "flags"},
      "dDocTitle", "1", "TEXT_REMAINDER", "subject:", "1", "0",
      "dDocType", "1", "OPTION_LIST", "$DocType", "2", "0"), "SCC_RULESETNAME", "Default");
    set("SCC_SETFIELDPROPS", rows(SccDataBinder.DS_FIELDPROPERTIES, "dDocTitle", "false", "false", "",
      "dDocType", "true", "false", ""));

    File doc = write("note.xml", "<doc><p>Subject: Budget of the quarter</p><p>The budget grows; the quarter's costs fall."
      + " A report follows.</p></doc>");
    // The binder arrives with dDocType Document, and the test expects Memo, whose keywords occur
    // more often and weigh more in this text, to replace it.
    b = run("SCC_COMPUTE_METADATA", "sccDocumentFilepath", doc.getPath(), "dDocType", "Document");
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"), b.getLocal("StatusMessage"));
    // The "subject:" key matches "Subject:" in the text, and only the remainder after the key
    // becomes the title.
    assertEquals("Budget of the quarter", b.getLocal("dDocTitle"));
    assertEquals("Memo", b.getLocal("dDocType"));

    // Right after the set, all four keywords are listed, including the Gone row.
    b = run("INIT_OPTION_LIST", "SCC_ADMIN_FUNCTIONCODE", "SCC_GETOPTIONLIST", "SCC_OPTIONLISTNAME", "$DocType");
    DataResultSet keywords = (DataResultSet) b.getResultSet("SccOptionList");
    assertEquals(4, keywords.getNumRows());

    // a new start takes the server's option lists: the category no document type has goes
    Host.start(dir);
    b = run("INIT_OPTION_LIST", "SCC_ADMIN_FUNCTIONCODE", "SCC_GETOPTIONLIST", "SCC_OPTIONLISTNAME", "$DocType");
    keywords = (DataResultSet) b.getResultSet("SccOptionList");
    // Three rows remain once the Gone row is dropped.
    assertEquals(3, keywords.getNumRows());
    assertNull(keywords.findRow(0, "Gone"));
    // a new server has no library index: the query trees are listed all the same
    b = run("GET_SET_SCC_BINDER", "SCC_ADMIN_FUNCTIONCODE", "SCC_GETQUERYTREES");
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"), b.getLocal("StatusMessage"));
  }

  @Test
  void eachRuleTakesItsValueFromTheDocumentsNodesAndABadRuleOrAnIgnoredTypeStopsTheService() throws Exception
  {
    Host.start(dir);
    // Column list shared by both rulesets set in this test.
    String[] rules = {"fieldName", "order", "ruleName", "ruleKey", "count", "flags"};
    set("SCC_SETRULESET", rows(rules,
      "dDocAccount", "1", "TEXT_REMAINDER", "account:", "1", "0",
      "dDocAuthor", "1", "TEXT_NEXT", "from:", "1", "0",
      "dDocTitle", "1", "TAG_TEXT", "subject", "1", "0",
      "dDocTitle", "2", "FIRST_PARAGRAPH", "p", "100", "0"), "SCC_RULESETNAME", "Default");
    set("SCC_SETFIELDPROPS", rows(SccDataBinder.DS_FIELDPROPERTIES, "dDocAccount", "false", "false", "",
      "dDocAuthor", "false", "false", "", "dDocTitle", "false", "false", ""));
    // The from paragraph is followed by a name with a run of spaces. The account line has text
    // after its key, and the last paragraph is the only long one.
    File doc = write("plan.xml", "<doc><p>From:</p><p>Alice   Smith</p><p>Account: ACC-7 north</p>"
      + "<p>The plan of the year for all of the northern offices.</p></doc>");
    DataBinder b = run("SCC_COMPUTE_METADATA", "sccDocumentFilepath", doc.getPath());
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"), b.getLocal("StatusMessage"));
    // TEXT_REMAINDER takes the rest of the node after "account:", trimmed.
    assertEquals("ACC-7 north", b.getLocal("dDocAccount"));
    // TEXT_NEXT takes the next paragraph's text, with its run of spaces collapsed to one.
    assertEquals("Alice Smith", b.getLocal("dDocAuthor"));
    // There is no subject tag, so the order-2 FIRST_PARAGRAPH rule supplies the title, and the
    // test expects the long last paragraph rather than the short earlier ones.
    assertEquals("The plan of the year for all of the northern offices.", b.getLocal("dDocTitle"));
    // a field's default is its own: the author, whose rule finds nothing, gets none
    set("SCC_SETFIELDPROPS", rows(SccDataBinder.DS_FIELDPROPERTIES, "dDocAccount", "false", "true", "ACC-0",
      "dDocAuthor", "false", "false", "", "dDocTitle", "false", "false", ""));
    // The account field now has the default ACC-0, but the rule finds ACC-9 in this file and that
    // value is returned.
    b = run("SCC_COMPUTE_METADATA", "sccDocumentFilepath", write("memo.xml", "<doc><p>Account: ACC-9</p></doc>").getPath());
    assertEquals("ACC-9", b.getLocal("dDocAccount"));
    assertNull(b.getLocal("dDocAuthor"));

    set("SCC_SETRULESET", rows(rules, "dDocTitle", "1", "OPTION_LIST", "NoSuchList", "1", "0"), "SCC_RULESETNAME", "Default");
    b = run("SCC_COMPUTE_METADATA", "sccDocumentFilepath", doc.getPath());
    // The unknown list fails the service with StatusCode -1 and a message naming the list.
    assertEquals("-1", b.getLocal("StatusCode"));
    assertTrue(b.getLocal("StatusMessage").contains("NoSuchList"), b.getLocal("StatusMessage"));

    set("SCC_SETFILETYPEMAP", rows(new String[] {"filetype", "rulesetName", "xmlConverter", "xsltStylesheet",
      "maxFilesize", "ignoreFlag"}, "xml", "Default", "None", "", "0", "true"));
    // With ignoreFlag true for xml, the ignore status is returned instead of the bad-list error.
    b = run("SCC_COMPUTE_METADATA", "sccDocumentFilepath", doc.getPath());
    assertEquals("SCC_IGNORE_FLAG_SET", b.getLocal("SCC_STATUS"));
  }

  @Test
  void aCategoryRulesQueryTreeNeedsItsCacheAndTheLibrarysLink() throws Exception
  {
    new File(dir, "data/pages").mkdirs();
    // The pages index gets a LinkList result set with no rows, written before the start reads the
    // pages directory.
    write("data/pages/index.hda", "@Properties LocalData\nPageName=index\n@end\n@ResultSet LinkList\n4\nLinkType\nLinkData\n"
      + "LinkTitle\nLinkDescription\n@end\n");
    Host.start(dir);
    set("SCC_SETCATEGORIZERENGINE", rows(new String[] {"engineName", "ruleClass", "ruleSetup", "extractorClass", "extractorConfig"},
      "Eng1", "renreno.SccRuleCategory", "", "renreno.SccTaxonomyExtractorGenericXML", ""));
    set("SCC_SETRULESET", rows(new String[] {"fieldName", "order", "ruleName", "ruleKey", "count", "flags"},
      "dDocAccount", "1", "CATEGORY", "Eng1/Topics", "1", "0"), "SCC_RULESETNAME", "Default");
    set("SCC_SETCATEGORYRULES", rows(new String[] {"fieldName", "ruleKey", "showInSearchResults", "lastModified"},
      "dDocAccount", "Eng1/Topics", "true", "TIMESTAMP_NEEDED"));

    // The CATEGORY rule's Eng1/Topics key yields exactly one query tree row.
    DataBinder b = run("GET_SET_SCC_BINDER", "SCC_ADMIN_FUNCTIONCODE", "SCC_GETQUERYTREES");
    DataResultSet trees = (DataResultSet) b.getResultSet("SccQueryTrees");
    assertEquals(1, trees.getNumRows(), b.getLocal("StatusMessage"));
    // Each rebuild reason in needsRebuild is followed by a space, so two reasons give a trailing
    // space.
    assertEquals("YES: no_cache no_link ", trees.getStringValueByName("needsRebuild"));
    assertEquals("build", trees.getStringValueByName("taxonomyCacheAction"));

    // the library's link to the tree, without building its cache
    b = set("SCC_BUILDQUERYTREE", rows(SccDefs.QUERY_TREES_COLUMNS,
      "dDocAccount", "Eng1", "Topics", "Topics", "The topics", "true", "", "", "", "No"));
    // The build request is expected to succeed without building the cache.
    assertEquals("SCC_OK", b.getLocal("SCC_STATUS"));
    b = run("GET_SET_SCC_BINDER", "SCC_ADMIN_FUNCTIONCODE", "SCC_GETQUERYTREES");
    trees = (DataResultSet) b.getResultSet("SccQueryTrees");
    trees.first();
    // Once the link exists, only no_cache remains as a reason.
    assertEquals("YES: no_cache ", trees.getStringValueByName("needsRebuild"));
    assertEquals("The topics", trees.getStringValueByName("taxonomyDescription"));
  }
}
