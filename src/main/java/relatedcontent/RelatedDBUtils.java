/*
 * The database work of the related content component's install and updates: its tables
 * (RelatedLinkTypes, RelatedLinks), its system link types, the links of the records component
 * it replaces (RmaLinks: dID, dLinkedID; taken over) and the columns later versions added.
 */
package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;

public class RelatedDBUtils
{
  /** The system link types: name and check-in description. */
  public static final String[][] SYSTEM_TYPES = {{"Supersedes", "Supersedes the linked item"},
    {"CrossReference", "Refers to the linked item"}, {"SupportingContent", "Supports the linked item"}};

  /** The links of the records component, when it left some, kept aside in RmaLinksExport. */
  public static void exportRmaLinkTables(Workspace ws, IdcExtendedLoader loader) throws DataException
  {
    if (loader.doesDBTableExist("RmaLinks") && !loader.doesDBTableExist("RmaLinksExport"))
    {
      ws.executeSQL("CREATE TABLE RmaLinksExport AS SELECT * FROM RmaLinks");
    }
  }

  public static void createRelatedContentTables(Workspace ws, IdcExtendedLoader loader) throws DataException
  {
    ws.executeSQL("CREATE TABLE IF NOT EXISTS RelatedLinkTypes (dLinkTypeID INT PRIMARY KEY, dLinkTypeName VARCHAR(100),"
      + " dIsSystemType CHAR(1))");
    ws.executeSQL("CREATE TABLE IF NOT EXISTS RelatedLinks (dLinkID INT AUTO_INCREMENT PRIMARY KEY, dLinkTypeID INT,"
      + " dID INT, dLinkedID VARCHAR(30), dSource VARCHAR(50), dIsDestParent CHAR(1), dIsReciprocal CHAR(1))");
  }

  /** The records component's links become links of the type CrossReference. */
  public static void importRmaLinkTables(Workspace ws) throws DataException
  {
    if (zendatra.data.WorkspaceUtils.doesTableExist(ws, "RmaLinksExport", null))
    {
      ws.executeSQL("INSERT INTO RelatedLinks (dLinkTypeID, dID, dLinkedID, dSource, dIsDestParent, dIsReciprocal)"
        + " SELECT 2, dID, dLinkedID, 'CS', '0', '1' FROM RmaLinksExport");
      ws.executeSQL("DROP TABLE RmaLinksExport");
    }
  }

  public static void addSystemRelatedTypes(Workspace ws) throws DataException
  {
    for (int i = 0; i < SYSTEM_TYPES.length; i++)
    {
      ws.executeSQL("MERGE INTO RelatedLinkTypes (dLinkTypeID, dLinkTypeName, dIsSystemType) KEY (dLinkTypeID) VALUES ("
        + (i + 1) + ", '" + SYSTEM_TYPES[i][0] + "', '1')");
    }
  }

  /** The number of links of each revision, the metadata field xNumLinked. */
  public static void addNumberLinkedField(Workspace ws, IdcExtendedLoader loader) throws DataException
  {
    ws.executeSQL("ALTER TABLE DocMeta ADD COLUMN IF NOT EXISTS xNumLinked INT DEFAULT 0");
  }

  /** Linked content IDs of up to 100 characters. */
  public static void alterDocNameFields(Workspace ws) throws DataException
  {
    ws.executeSQL("ALTER TABLE RelatedLinks ALTER COLUMN dLinkedID VARCHAR(100)");
  }

  public static void addDocRevisionIdField(Workspace ws, IdcExtendedLoader loader) throws DataException
  {
    ws.executeSQL("ALTER TABLE RelatedLinks ADD COLUMN IF NOT EXISTS dRevisionID INT");
  }

  public static void addLastModifiedDate(Workspace ws, ExecutionContext cxt) throws DataException
  {
    ws.executeSQL("ALTER TABLE RelatedLinks ADD COLUMN IF NOT EXISTS dLastModifiedDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
  }

  public static void addLinkTypeCheckinDesc(Workspace ws, IdcExtendedLoader loader) throws DataException
  {
    ws.executeSQL("ALTER TABLE RelatedLinkTypes ADD COLUMN IF NOT EXISTS dLinkTypeCheckinDesc VARCHAR(255)");
  }

  public static void updateSystemRelatedTypesCheckinDesc(Workspace ws) throws DataException
  {
    for (int i = 0; i < SYSTEM_TYPES.length; i++)
    {
      ws.executeSQL("UPDATE RelatedLinkTypes SET dLinkTypeCheckinDesc='" + SYSTEM_TYPES[i][1]
        + "' WHERE dLinkTypeID=" + (i + 1));
    }
  }

  /** A custom type without a check-in description is described by its name. */
  public static void updateCustomRelatedTypesCheckinDesc(Workspace ws) throws DataException
  {
    ws.executeSQL("UPDATE RelatedLinkTypes SET dLinkTypeCheckinDesc=dLinkTypeName WHERE dLinkTypeCheckinDesc IS NULL");
  }
}
