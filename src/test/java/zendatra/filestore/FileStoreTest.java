/*
 * Exercises the file store provider. The tests cover descriptor paths for vault and web
 * renditions, storing bytes on disk or in the FileStorage table, the path filters that each
 * compute one path field, and write-once locking. They also cover partitions, file cache cleanup,
 * moving a file between storage rules, and counting the primary store. Most tests set
 * FileStoreUseProvider, in the environment or in config.cfg, before the store is built. revision
 * builds a fixed revision binder in which only the rendition varies. filter runs one path
 * algorithm through a context that carries the store, a field row, the parameters and an empty map
 * that receives the output.
 */
package zendatra.filestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.host.Host;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

class FileStoreTest
{
  @TempDir
  File dir;

  /**
   * The revision has dID 12, type Contract, account Fin/Tax, extension pdf, release state N and
   * label 2, which produce the paths checked below.
   */
  static DataBinder revision(String rendition)
  {
    DataBinder b = new DataBinder();
    String[][] values = {{"dID", "12"}, {"dDocName", "Doc1"}, {"dDocType", "Contract"}, {"dSecurityGroup", "Public"},
      {"dDocAccount", "Fin/Tax"}, {"dExtension", "pdf"}, {"dWebExtension", "pdf"}, {"dReleaseState", "N"},
      {"dRevLabel", "2"}, {"RenditionId", rendition}};
    for (String[] v : values)
    {
      b.putLocal(v[0], v[1]);
    }
    return b;
  }

  @Test
  void defaultFileStoreBuildsPathsThroughThePathFiltersAndStoresFiles() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("FileStoreUseProvider", "1");
    JaldeTro fs = JaldeTroLoader.initFileStore(Host.createContext(new DataBinder()));
    String root = dir.getAbsolutePath();
    IdcFileDescriptor vault = fs.createDescriptor(revision("primaryFile"), null, Host.createContext(new DataBinder()));
    // Traced: the vault root, then the type Contract, then the account Fin/Tax split and
    // lower-cased into @fin/@tax, then dID 12 and the extension, giving
    // vault/Contract/@fin/@tax/12.pdf.
    assertEquals(root + "/vault/Contract/@fin/@tax/12.pdf", vault.getProperty("path"));
    IdcFileDescriptor web = fs.createDescriptor(revision("webViewableFile"), null, Host.createContext(new DataBinder()));
    // The web path inserts groups/Public/documents and names the file by dDocName and label joined
    // with a tilde, Doc1~2.pdf. The label is present because dReleaseState is N.
    assertEquals(root + "/weblayout/groups/Public/documents/Contract/@fin/@tax/Doc1~2.pdf", web.getProperty("path"));

    File source = new File(dir, "in.pdf");
    Files.writeString(source.toPath(), "%PDF");
    // An empty argument map stores the file with no extra options, and the copy is expected at the
    // descriptor's path.
    fs.storeFromLocalFile(vault, source, new HashMap(), Host.createContext(new DataBinder()));
    assertEquals("%PDF", Files.readString(new File(vault.getProperty("path")).toPath()));
    // start-up added the file store's metadata fields and its database tables
    assertTrue(zendatra.shared.MetaFieldUtils.hasDocMetaDef("xStorageRule"));
    assertTrue(Host.getWorkspace().hasTable("FileCache"));
    assertTrue(new File(dir, "data/filestore/config/fsconfig.hda").isFile());
  }

  /**
   * Each call builds a new context and a new file store. The algorithm name is appended to
   * JaldeTro.evaluateMetadataExpression to pick the filter, and the output is read back from the
   * map cached as LocalProperties. Passing null values sets FileParameters to null, and in that
   * case the algorithm is expected to name the fields it depends on instead of computing a value.
   */
  static Map filter(String algorithm, Properties row, Map values) throws Exception
  {
    ExecutionContext cxt = Host.createContext(new DataBinder());
    cxt.setCachedObject("FileSystemFileStore", JaldeTroLoader.initFileStore(cxt));
    cxt.setCachedObject("FieldProperties", row);
    cxt.setCachedObject("FileParameters", values == null ? null : new MapParameters(values));
    Map local = new HashMap();
    cxt.setCachedObject("LocalProperties", local);
    cxt.setCachedObject("AlgorithmName", algorithm);
    PluginFilters.filter("JaldeTro.evaluateMetadataExpression" + algorithm, null, null, cxt);
    return local;
  }

  /**
   * FieldName is the output key in the returned map. ArgumentFields and Arguments reach the
   * algorithm as given, and the empty string is used where none are needed.
   */
  static Properties row(String field, String args, String arguments)
  {
    Properties p = new Properties();
    p.put("FieldName", field);
    p.put("ArgumentFields", args);
    p.put("Arguments", arguments);
    return p;
  }

  @Test
  void eachPathFilterComputesItsFieldOrNamesWhatItNeeds() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("FileStoreUseProvider", "1");
    Map v = new HashMap();
    v.put("dDocAccount", "");
    v.put("RenditionId", "primaryFile");
    v.put("RenditionId.path", "primaryFile");
    v.put("dExtension", "");
    v.put("dReleaseState", "Y");
    v.put("dDocName", "Doc1");
    // without values a filter names the fields it depends on
    assertEquals("dDocAccount", filter("documentAccount", row("AccountDir", "", ""), null).get("AccountDir"));
    // With an empty dDocAccount there is no account directory, so the field comes out empty.
    assertEquals("", filter("documentAccount", row("AccountDir", "dDocAccount", ""), v).get("AccountDir"));
    // dExtension is empty, so no separator is produced.
    assertEquals("", filter("extensionSeparator", row("Sep", "", ""), v).get("Sep"));
    // a released revision gets no revision label; others get ~label
    assertEquals("", filter("revisionLabel", row("Rev", "", ""), v).get("Rev"));
    // With state N and label B the field becomes ~b, the label lower-cased behind a tilde.
    v.put("dReleaseState", "N");
    v.put("dRevLabel", "B");
    assertEquals("~b", filter("revisionLabel", row("Rev", "", ""), v).get("Rev"));
    assertEquals("dRevisionID", filter("revisionLabel3", row("Rev", "", ""), null).get("Rev"));
    // The Arguments script is evaluated with dDocName Doc1, giving Doc1-x.
    assertEquals("Doc1-x", filter("idocscript", row("Script", "dDocName", "<$dDocName$>-x"), v).get("Script"));
    // The rendition id names flag T. The AdditionalRenditions table set below maps T to jpg, so
    // the specifier is expected to be @t and a second output, dWebExtension, to be jpg.
    v.put("RenditionId", "rendition:T");
    DataResultSet renditions = new DataResultSet(new String[] {"renFlag", "renExtension"});
    renditions.addRow(new java.util.Vector<>(java.util.List.of("T", "jpg")));
    zendatra.shared.AdditionalRenditions table = new zendatra.shared.AdditionalRenditions();
    table.copy(renditions);
    SharedObjects.putTable("AdditionalRenditions", table);
    Map spec = filter("renditionSpecifier", row("Spec", "", ""), v);
    assertEquals("@t", spec.get("Spec"));
    assertEquals("jpg", spec.get("dWebExtension"));
    assertEquals("xPartitionId", filter("partitionRoot", row("Root", "", ""), null).get("Root"));
    // Once values are supplied but hold no xPartitionId, no Root key is written at all, which
    // differs from writing an empty value.
    assertFalse(filter("partitionRoot", row("Root", "", ""), v).containsKey("Root"));
  }

  @Test
  void wormRuleLocksTheFinishedRevisionsVaultFileUntilItsRetentionEnds() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("FileStoreUseProvider", "1");
    SharedObjects.putEnvironmentValue("IsVaultFileSystemWorm", "1");
    BaseFileStore fs = (BaseFileStore) JaldeTroLoader.initFileStore(Host.createContext(new DataBinder()));
    DataResultSet worm = (DataResultSet) fs.getProviderData().getResultSet("StorageRulesWormOption");
    worm.first();
    // The WORM option row of the provider data is edited in memory to turn WORM and retention on
    // for a retention period of one year.
    worm.setCurrentValue(worm.getFieldIndex("StorageArchiverWormEnabled"), "1");
    worm.setCurrentValue(worm.getFieldIndex("StorageRetention"), "1");
    worm.setCurrentValue(worm.getFieldIndex("StorageRetentionPeriodYear"), "1");
    DataBinder b = revision("primaryFile");
    // The descriptor only yields the vault path, so the test writes the file there itself before
    // firing revisionIsFinished.
    File vault = new File(fs.createDescriptor(b, null, Host.createContext(b)).getProperty("path"));
    vault.getParentFile().mkdirs();
    Files.writeString(vault.toPath(), "x");
    Host.fireFilter("revisionIsFinished", b, null);
    assertFalse(Files.getPosixFilePermissions(vault.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
    // 300L × 24 × 3600 × 1000 is 25,920,000,000 ms, about 300 days, which is beyond the int range
    // and so needs the long literal. A one-year retention must push the modification time past now
    // plus that margin.
    assertTrue(vault.lastModified() > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
  }

  @Test
  void aCheckInUnderAWormRuleLocksItsVaultFile() throws Exception
  {
    new File(dir, "config").mkdirs();
    // WormFileSystemPaths lists the vault directory as a write-once volume, which is what permits
    // the WORM rule edited below.
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "FileStoreUseProvider=true\n"
      + "IsVaultFileSystemWorm=true\nWormFileSystemPaths=" + new File(dir, "vault").getPath() + "\n");
    Host.start(dir);
    // the rule's vault lies on the write-once volume, so WORM may be turned on for it
    DataBinder rule = new DataBinder();
    // With this vault pattern a file lands at vault/Contract/<dID>.txt, which is the path read
    // after the check-in.
    String[][] values = {{"pName", "DefaultFileStore"}, {"StorageRule", "worm"}, {"StorageType", "FileStorage"},
      {"vault", "$VaultDir$$dDocType$/$dID$$ExtensionSeparator$$dExtension$"}, {"StorageArchiverWormEnabled", "1"}};
    for (String[] v : values)
    {
      rule.putLocal(v[0], v[1]);
    }
    // A null StatusMessageKey means the edit was accepted.
    assertEquals(null, Host.runService("EDIT_STORAGE_RULE", rule).getLocal("StatusMessageKey"));
    File source = new File(dir, "a.txt");
    Files.writeString(source.toPath(), "kept");
    DataBinder b = new DataBinder();
    String[][] doc = {{"dDocTitle", "W"}, {"dDocType", "Contract"}, {"dSecurityGroup", "Public"},
      {"xStorageRule", "worm"}, {"primaryFile", "a.txt"}, {"primaryFile:path", source.getPath()}};
    for (String[] v : doc)
    {
      b.putLocal(v[0], v[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", b);
    // the check-in's postAddFiles filter marks the stored file read-only
    File vault = new File(dir, "vault/Contract/" + b.getLocal("dID") + ".txt");
    assertEquals("kept", Files.readString(vault.toPath()));
    assertFalse(Files.getPosixFilePermissions(vault.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
    // a vault under a listed volume is on it, the root included; one beside it is not
    for (String[] volume : new String[][] {{"/", null, "root"}, {dir.getPath() + "/vaul", "!csVaultPathIsNotWorm", "beside"}})
    {
      // Each row holds a volume, the expected status key and a rule name. The root "/" contains
      // every path, so the rule is accepted. dir/vaul shares a string prefix with dir/vault but is
      // not its parent, so the rule is refused with !csVaultPathIsNotWorm.
      SharedObjects.putEnvironmentValue("WormFileSystemPaths", volume[0]);
      rule.putLocal("StorageRule", volume[2]);
      assertEquals(volume[1], Host.runService("EDIT_STORAGE_RULE", rule).getLocal("StatusMessageKey"));
    }
  }

  @Test
  void partitionsAreAddedListedAndRefusedWhenIncomplete() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    b.putLocal("PartitionName", "p1");
    b.putLocal("PartitionRoot", new File(dir, "p1").getPath());
    b.putLocal("IsActive", "1");
    Host.runService("ADD_OR_EDIT_PARTITION", b);
    // The first request lacks CapacityCheckInterval and is refused with a key naming that field.
    // The second request supplies it along with SlackBytes and DuplicationMethods, and it
    // succeeds.
    assertEquals("!csFsPartitionFieldWithoutValue,CapacityCheckInterval", b.getLocal("StatusMessageKey"));
    b = new DataBinder();
    String[][] values = {{"PartitionName", "p1"}, {"PartitionRoot", new File(dir, "p1").getPath()}, {"IsActive", "1"},
      {"CapacityCheckInterval", "10"}, {"SlackBytes", "0"}, {"DuplicationMethods", "copy"}};
    for (String[] v : values)
    {
      b.putLocal(v[0], v[1]);
    }
    Host.runService("ADD_OR_EDIT_PARTITION", b);
    assertEquals(null, b.getLocal("StatusMessageKey"));
    DataBinder list = Host.runService("GET_PARTITION_LIST", new DataBinder());
    DataResultSet partitions = (DataResultSet) list.getResultSet("PartitionList");
    assertEquals("p1", partitions.getRowValues(0).get(0));
  }

  @Test
  void databaseRuleKeepsTheFileInTheFileStorageTable() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("FileStoreUseProvider", "1");
    JaldeTro fs = JaldeTroLoader.initFileStore(Host.createContext(new DataBinder()));
    DataBinder b = revision("primaryFile");
    // The database rule keeps the bytes in the FileStorage table, so nothing is expected at the
    // descriptor's path.
    b.putLocal("xStorageRule", "database");
    ExecutionContext cxt = Host.createContext(b);
    IdcFileDescriptor desc = fs.createDescriptor(b, null, cxt);
    File source = new File(dir, "in.txt");
    Files.writeString(source.toPath(), "stored in the database");
    Map args = new HashMap();
    args.put("isNew", "1");
    fs.storeFromLocalFile(desc, source, args, cxt);
    assertFalse(new File(desc.getProperty("path")).exists());
    // "stored in the database" is 22 characters, so 22 bytes, which is the dFileSize expected for
    // the row of dID 12.
    assertEquals("22", Host.getWorkspace().createResultSetSQL("SELECT dFileSize FROM FileStorage WHERE dID=12")
      .getStringValue(0));
    try (java.io.InputStream in = fs.getInputStream(desc, null))
    {
      assertEquals("stored in the database", new String(in.readAllBytes()));
    }
    // the database's LOB space: the stored bytes are in use; the free space is the database file's
    DataBinder space = Host.runService("GET_LOB_SPACE", new DataBinder());
    // Row 1, column 1 of LobSegmentInfo is expected to report the same 22 bytes as in use.
    assertEquals("22", ((DataResultSet) space.getResultSet("LobSegmentInfo")).getRowValues(1).get(1));
    assertEquals("QfreeSpaceInLOB,QfreeSpaceInLobTablespace", space.getLocal("SpaceQueriesEvaluated"));
  }
  @Test
  void fileCacheCleanUpDuringIndexingDeletesTheCachedCopiesOfDatabaseFiles() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(),
      "FileStoreUseProvider=true\nFsCleanUpCacheDuringIndexing=true\n");
    Host.start(dir);
    File source = new File(dir, "a.txt");
    Files.writeString(source.toPath(), "cached");
    DataBinder b = new DataBinder();
    String[][] values = {{"dDocName", "C1"}, {"dDocTitle", "C1"}, {"dDocType", "Contract"}, {"dSecurityGroup", "Public"},
      {"xStorageRule", "database"}, {"primaryFile", "a.txt"}, {"primaryFile:path", source.getPath()}};
    for (String[] v : values)
    {
      b.putLocal(v[0], v[1]);
    }
    Host.runService("CHECKIN_UNIVERSAL", b);
    // the download's local copy of a file kept in the database is listed in FileCache
    DataBinder get = new DataBinder();
    get.putLocal("dDocName", "C1");
    // Downloading a file kept in the database writes a local copy, and the path of that copy is
    // returned in DownloadFilePath.
    File cached = new File(Host.runService("GET_FILE", get).getLocal("DownloadFilePath"));
    assertEquals("cached", Files.readString(cached.toPath()));
    // a cache row whose revision has no document row is dropped too
    Host.getWorkspace().executeSQL("INSERT INTO FileCache (dID, dRenditionId, dFileSize) VALUES (99, 'primaryFile', 1)");
    // With FsCleanUpCacheDuringIndexing set, this step is expected to delete the real cached copy
    // and also the orphan row for dID 99, leaving FileCache with 0 rows.
    Host.fireFilter("postCleanupStep", new DataBinder(), null);
    assertFalse(cached.exists());
    assertEquals("0", Host.getWorkspace().createResultSetSQL("SELECT COUNT(*) FROM FileCache").getStringValue(0));
  }
  @Test
  void aNewStorageRuleMovesTheRevisionsFileOutOfTheDatabase() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "FileStoreUseProvider=true\n");
    Host.start(dir);
    File source = new File(dir, "a.txt");
    Files.writeString(source.toPath(), "moved");
    DataBinder b = new DataBinder();
    String[][] values = {{"dDocName", "M1"}, {"dDocTitle", "M1"}, {"dDocType", "Contract"}, {"dSecurityGroup", "Public"},
      {"xStorageRule", "database"}, {"primaryFile", "a.txt"}, {"primaryFile:path", source.getPath()}};
    for (String[] v : values)
    {
      b.putLocal(v[0], v[1]);
    }
    String dID = Host.runService("CHECKIN_UNIVERSAL", b).getLocal("dID");
    DataBinder update = new DataBinder();
    update.putLocal("dID", dID);
    update.putLocal("dDocName", "M1");
    // Switching xStorageRule from database to default is expected to write the file into the vault
    // and remove its FileStorage row, so the count drops to 0.
    update.putLocal("xStorageRule", "default");
    Host.runService("UPDATE_DOCINFO", update);
    assertEquals(null, update.getLocal("StatusMessageKey"));
    assertEquals("moved", Files.readString(new File(dir, "vault/Contract/" + dID + ".txt").toPath()));
    assertEquals("0", Host.getWorkspace().createResultSetSQL("SELECT COUNT(*) FROM FileStorage").getStringValue(0));
  }
  @Test
  void savingThePrimaryFileStoreCountsItOnceBesideAnotherFileStore() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("FileStoreUseProvider", "1");
    BaseFileStore fs = (BaseFileStore) JaldeTroLoader.initFileStore(Host.createContext(new DataBinder()));
    DataBinder other = new DataBinder();
    other.putLocal("pName", "ArchiveStore");
    other.putLocal("pType", "FileStore");
    Host.runService("ADD_EDIT_PROVIDER", other);
    DataBinder b = new DataBinder();
    String[][] values = {{"pType", "FileStore"}, {"ProviderName", "DefaultFileStore"}, {"IsPrimaryFileStore", "1"},
      {"IsEnabled", "1"}};
    for (String[] v : values)
    {
      b.putLocal(v[0], v[1]);
    }
    zendatra.server.Service cxt = Host.createContext(b);
    // Empty new provider data, with the current data as the old data, lets createProviderData
    // judge the edit against the saved store.
    cxt.setCachedObject("ProviderData", new DataBinder());
    // Success here is the absence of an exception. With ArchiveStore added as a second store, the
    // edited DefaultFileStore must be counted once as primary, not twice.
    cxt.setCachedObject("OldProviderData", fs.getProviderData());
    // no csFsMultiplePrimary: the edited store alone is primary
    Host.fireFilter("createProviderData", b, cxt);
  }
}
