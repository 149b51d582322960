/*
 * Stand-in of the server's taxonomies component (Taxonomies), which is not among the sources: a
 * taxonomy (dTaxonomyGUID, dTaxonomyName, dTaxonomyDescription) holds a tree of categories
 * (dCategoryGUID, dCategoryName, dCategoryDescription, dParentCategoryGUID, none at the top) and is
 * mapped to security groups (dSecurityGroup, one the server has). Anyone reads them; only an
 * administrator changes them. Services: TAXONOMY_ADD, _INFO, _EDIT, _DELETE (with its categories and
 * mappings), TAXONOMIES_LIST; CATEGORY_ADD, _INFO, _EDIT, _DELETE (one without subcategories),
 * _COPY (the category alone, under dParentCategoryGUID of the same taxonomy, or at its top),
 * CATEGORIES_LIST; TAXONOMY_SECURITY_GROUPS, TAXONOMY_ADD_SECURITY_GROUP, _REMOVE_SECURITY_GROUP;
 * SECURITY_GROUP_TAXONOMIES (those mapped to dSecurityGroup).
 * A document (dDocName) has categories: DOC_CATEGORIES lists them (DocumentCategories: taxonomy
 * and category) to one who may read its latest revision; DOC_CATEGORY_ADD and DOC_CATEGORY_REMOVE
 * (dCategoryGUID) change them for one who may write it.
 */
package zendatra.taxonomies;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;

public class TaxonomiesHandler extends ServiceHandler
{
  static final String H = "zendatra.taxonomies.TaxonomiesHandler";

  public static final String REGISTRATION = String.join("\n",
    "@ResultSet Tables", "2", "name", "createSql",
    "Taxonomies", "CREATE TABLE Taxonomies (dTaxonomyGUID VARCHAR(50) PRIMARY KEY, dTaxonomyName VARCHAR(100),"
      + " dTaxonomyDescription VARCHAR(255), dCreator VARCHAR(50), dCreateDate TIMESTAMP)",
    "TaxonomyCategories", "CREATE TABLE TaxonomyCategories (dCategoryGUID VARCHAR(50) PRIMARY KEY, dTaxonomyGUID VARCHAR(50),"
      + " dParentCategoryGUID VARCHAR(50), dCategoryName VARCHAR(100), dCategoryDescription VARCHAR(255))",
    "TaxonomySecurityGroups", "CREATE TABLE TaxonomySecurityGroups (dTaxonomyGUID VARCHAR(50), dSecurityGroup VARCHAR(50))",
    "DocumentCategories", "CREATE TABLE DocumentCategories (dDocName VARCHAR(100), dCategoryGUID VARCHAR(50))",
    "@end",
    "@ResultSet Queries", "3", "name", "queryStr", "parameters",
    "Itaxonomy", "INSERT INTO Taxonomies VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)",
    "dTaxonomyGUID,dTaxonomyName,dTaxonomyDescription,dUser",
    "Qtaxonomy", "SELECT * FROM Taxonomies WHERE dTaxonomyGUID = ?", "dTaxonomyGUID",
    "Qtaxonomies", "SELECT * FROM Taxonomies ORDER BY dTaxonomyName", "",
    "Utaxonomy", "UPDATE Taxonomies SET dTaxonomyName = ?, dTaxonomyDescription = ? WHERE dTaxonomyGUID = ?",
    "dTaxonomyName,dTaxonomyDescription,dTaxonomyGUID",
    "DtaxonomyCategories", "DELETE FROM TaxonomyCategories WHERE dTaxonomyGUID = ?", "dTaxonomyGUID",
    "DtaxonomyGroups", "DELETE FROM TaxonomySecurityGroups WHERE dTaxonomyGUID = ?", "dTaxonomyGUID",
    "Dtaxonomy", "DELETE FROM Taxonomies WHERE dTaxonomyGUID = ?", "dTaxonomyGUID",
    "Icategory", "INSERT INTO TaxonomyCategories VALUES (?, ?, NULLIF(?, ''), ?, ?)",
    "dCategoryGUID,dTaxonomyGUID,dParentCategoryGUID,dCategoryName,dCategoryDescription",
    "Qcategory", "SELECT * FROM TaxonomyCategories WHERE dCategoryGUID = ? AND dTaxonomyGUID = ?", "dCategoryGUID,dTaxonomyGUID",
    "Qcategories", "SELECT * FROM TaxonomyCategories WHERE dTaxonomyGUID = ? ORDER BY dCategoryName", "dTaxonomyGUID",
    "QcategoryChildren", "SELECT * FROM TaxonomyCategories WHERE dParentCategoryGUID = ?", "dCategoryGUID",
    "Ucategory", "UPDATE TaxonomyCategories SET dCategoryName = ?, dCategoryDescription = ? WHERE dCategoryGUID = ?",
    "dCategoryName,dCategoryDescription,dCategoryGUID",
    "Dcategory", "DELETE FROM TaxonomyCategories WHERE dCategoryGUID = ?", "dCategoryGUID",
    "QtaxonomyGroups", "SELECT * FROM TaxonomySecurityGroups WHERE dTaxonomyGUID = ? ORDER BY dSecurityGroup", "dTaxonomyGUID",
    "DtaxonomyGroup", "DELETE FROM TaxonomySecurityGroups WHERE dTaxonomyGUID = ? AND dSecurityGroup = ?",
    "dTaxonomyGUID,dSecurityGroup",
    "ItaxonomyGroup", "INSERT INTO TaxonomySecurityGroups VALUES (?, ?)", "dTaxonomyGUID,dSecurityGroup",
    "QsecurityGroup", "SELECT dGroupName FROM SecurityGroups WHERE dGroupName = ?", "dSecurityGroup",
    "QgroupTaxonomies", "SELECT t.* FROM Taxonomies t JOIN TaxonomySecurityGroups g ON t.dTaxonomyGUID = g.dTaxonomyGUID"
      + " WHERE g.dSecurityGroup = ? ORDER BY t.dTaxonomyName", "dSecurityGroup",
    "QtaxonomyDoc", "SELECT * FROM Revisions WHERE dDocName = ? ORDER BY dID DESC LIMIT 1", "dDocName",
    "QcategoryByGUID", "SELECT * FROM TaxonomyCategories WHERE dCategoryGUID = ?", "dCategoryGUID",
    "QdocCategories", "SELECT t.dTaxonomyGUID, t.dTaxonomyName, c.dCategoryGUID, c.dCategoryName FROM DocumentCategories d"
      + " JOIN TaxonomyCategories c ON d.dCategoryGUID = c.dCategoryGUID JOIN Taxonomies t ON c.dTaxonomyGUID = t.dTaxonomyGUID"
      + " WHERE d.dDocName = ? ORDER BY t.dTaxonomyName, c.dCategoryName", "dDocName",
    "IdocCategory", "INSERT INTO DocumentCategories VALUES (?, ?)", "dDocName,dCategoryGUID",
    "DdocCategory", "DELETE FROM DocumentCategories WHERE dDocName = ? AND dCategoryGUID = ?", "dDocName,dCategoryGUID",
    "@end",
    "@ResultSet Services", "3", "name", "class", "handlers",
    "TAXONOMY_ADD", "", H, "TAXONOMY_INFO", "", H, "TAXONOMY_EDIT", "", H, "TAXONOMY_DELETE", "", H, "TAXONOMIES_LIST", "", H,
    "CATEGORY_ADD", "", H, "CATEGORY_INFO", "", H, "CATEGORY_EDIT", "", H, "CATEGORY_DELETE", "", H, "CATEGORY_COPY", "", H,
    "CATEGORIES_LIST", "", H, "TAXONOMY_SECURITY_GROUPS", "", H, "TAXONOMY_ADD_SECURITY_GROUP", "", H,
    "TAXONOMY_REMOVE_SECURITY_GROUP", "", H, "DOC_CATEGORIES", "", H, "DOC_CATEGORY_ADD", "", H, "DOC_CATEGORY_REMOVE", "", H,
    "SECURITY_GROUP_TAXONOMIES", "", H,
    "@end",
    "@ResultSet ServiceActions", "5", "service", "type", "function", "rsName", "params",
    "TAXONOMY_ADD", "code", "addTaxonomy", "", "",
    "TAXONOMY_INFO", "code", "loadTaxonomy", "", "",
    "TAXONOMY_EDIT", "code", "editTaxonomy", "", "",
    "TAXONOMY_DELETE", "code", "deleteTaxonomy", "", "",
    "TAXONOMIES_LIST", "select", "Qtaxonomies", "Taxonomies", "",
    "CATEGORY_ADD", "code", "addCategory", "", "",
    "CATEGORY_INFO", "code", "loadCategory", "", "",
    "CATEGORY_EDIT", "code", "editCategory", "", "",
    "CATEGORY_DELETE", "code", "deleteCategory", "", "",
    "CATEGORY_COPY", "code", "copyCategory", "", "",
    "CATEGORIES_LIST", "code", "loadTaxonomy", "", "",
    "CATEGORIES_LIST", "select", "Qcategories", "Categories", "",
    "TAXONOMY_SECURITY_GROUPS", "code", "loadTaxonomy", "", "",
    "TAXONOMY_SECURITY_GROUPS", "select", "QtaxonomyGroups", "SecurityGroups", "",
    "TAXONOMY_ADD_SECURITY_GROUP", "code", "addGroup", "", "",
    "TAXONOMY_REMOVE_SECURITY_GROUP", "code", "removeGroup", "", "",
    "SECURITY_GROUP_TAXONOMIES", "select", "QgroupTaxonomies", "Taxonomies", "",
    "DOC_CATEGORIES", "code", "readDoc", "", "",
    "DOC_CATEGORIES", "select", "QdocCategories", "DocumentCategories", "",
    "DOC_CATEGORY_ADD", "code", "addDocCategory", "", "",
    "DOC_CATEGORY_REMOVE", "code", "removeDocCategory", "", "",
    "@end", "");

  /** The row of the query as the result set name, or the error that it is missing (-16). */
  DataResultSet need(String query, String rsName, String key) throws DataException, ServiceException
  {
    DataResultSet rows = new DataResultSet();
    rows.copy(m_workspace.createResultSet(query, m_binder));
    if (!rows.first())
    {
      throw new ServiceException(-16, "!cs" + rsName + "NotFound," + m_binder.getLocal(key));
    }
    m_binder.addResultSet(rsName, rows);
    return rows;
  }

  /** Only an administrator changes taxonomies (-20 for others). */
  void checkAdmin() throws ServiceException
  {
    if (!zendatra.shared.SecurityUtils.isUserOfRole(m_service.getUserData(), "admin"))
    {
      throw new ServiceException(-20, "!csTaxonomyAdminOnly," + m_service.getUserData().m_name);
    }
  }

  /** The value given, else the row's own; a required one missing is an error. */
  void fill(DataResultSet row, String... fields) throws ServiceException
  {
    for (String field : fields)
    {
      String value = m_binder.getLocal(field);
      if (value == null || value.isEmpty())
      {
        if (row == null && field.endsWith("Name"))
        {
          throw new ServiceException("!csRequiredFieldMissing," + field);
        }
        m_binder.putLocal(field, row == null ? "" : row.getStringValueByName(field));
      }
    }
  }

  static String newGUID()
  {
    return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  public void loadTaxonomy() throws DataException, ServiceException
  {
    need("Qtaxonomy", "Taxonomy", "dTaxonomyGUID");
  }

  public void addTaxonomy() throws DataException, ServiceException
  {
    checkAdmin();
    fill(null, "dTaxonomyName", "dTaxonomyDescription");
    m_binder.putLocal("dTaxonomyGUID", newGUID());
    m_binder.putLocal("dUser", m_service.getUserData().m_name);
    m_workspace.execute("Itaxonomy", m_binder);
    loadTaxonomy();
  }

  public void editTaxonomy() throws DataException, ServiceException
  {
    checkAdmin();
    fill(need("Qtaxonomy", "Taxonomy", "dTaxonomyGUID"), "dTaxonomyName", "dTaxonomyDescription");
    m_workspace.execute("Utaxonomy", m_binder);
    loadTaxonomy();
  }

  public void deleteTaxonomy() throws DataException, ServiceException
  {
    checkAdmin();
    loadTaxonomy();
    for (String query : new String[] {"DtaxonomyCategories", "DtaxonomyGroups", "Dtaxonomy"})
    {
      m_workspace.execute(query, m_binder);
    }
  }

  public void loadCategory() throws DataException, ServiceException
  {
    loadTaxonomy();
    need("Qcategory", "Category", "dCategoryGUID");
  }

  /** A new category of the taxonomy, under dParentCategoryGUID (one of its categories) when given. */
  public void addCategory() throws DataException, ServiceException
  {
    checkAdmin();
    loadTaxonomy();
    fill(null, "dCategoryName", "dCategoryDescription", "dParentCategoryGUID");
    String parent = m_binder.getLocal("dParentCategoryGUID");
    if (!parent.isEmpty())
    {
      m_binder.putLocal("dCategoryGUID", parent);
      need("Qcategory", "Category", "dCategoryGUID");
    }
    m_binder.putLocal("dCategoryGUID", newGUID());
    m_workspace.execute("Icategory", m_binder);
    loadCategory();
  }

  public void editCategory() throws DataException, ServiceException
  {
    checkAdmin();
    loadTaxonomy();
    fill(need("Qcategory", "Category", "dCategoryGUID"), "dCategoryName", "dCategoryDescription");
    m_workspace.execute("Ucategory", m_binder);
    loadCategory();
  }

  public void deleteCategory() throws DataException, ServiceException
  {
    checkAdmin();
    loadCategory();
    if (m_workspace.createResultSet("QcategoryChildren", m_binder).first())
    {
      throw new ServiceException("!csCategoryHasSubcategories," + m_binder.getLocal("dCategoryGUID"));
    }
    m_workspace.execute("Dcategory", m_binder);
  }

  /** A copy of the category (its name unless dCategoryName is given), under dParentCategoryGUID or at the top. */
  public void copyCategory() throws DataException, ServiceException
  {
    checkAdmin();
    loadTaxonomy();
    DataResultSet category = need("Qcategory", "Category", "dCategoryGUID");
    fill(category, "dCategoryName", "dCategoryDescription");
    if (m_binder.getLocal("dParentCategoryGUID") == null)
    {
      m_binder.putLocal("dParentCategoryGUID", "");
    }
    addCategory();
  }

  public void addGroup() throws DataException, ServiceException
  {
    checkAdmin();
    loadTaxonomy();
    need("QsecurityGroup", "SecurityGroup", "dSecurityGroup");
    m_workspace.execute("DtaxonomyGroup", m_binder);
    m_workspace.execute("ItaxonomyGroup", m_binder);
  }

  public void removeGroup() throws DataException, ServiceException
  {
    checkAdmin();
    loadTaxonomy();
    m_workspace.execute("DtaxonomyGroup", m_binder);
  }

  /** The user must hold the privilege (1 read, 2 write) on the latest revision of dDocName. */
  void checkDoc(int priv) throws DataException, ServiceException
  {
    zendatra.data.ResultSet doc = m_workspace.createResultSet("QtaxonomyDoc", m_binder);
    if (!doc.first())
    {
      throw new ServiceException(-16, "!csUnableToGetRevInfo2," + m_binder.getLocal("dDocName"));
    }
    if (!m_service.checkAccess(m_binder, doc, priv))
    {
      throw new ServiceException(-18, "!csUserInsufficientAccess," + m_service.getUserData().m_name);
    }
  }

  public void readDoc() throws DataException, ServiceException
  {
    checkDoc(1);
  }

  public void addDocCategory() throws DataException, ServiceException
  {
    checkDoc(2);
    need("QcategoryByGUID", "Category", "dCategoryGUID");
    m_workspace.execute("DdocCategory", m_binder);
    m_workspace.execute("IdocCategory", m_binder);
  }

  public void removeDocCategory() throws DataException, ServiceException
  {
    checkDoc(2);
    m_workspace.execute("DdocCategory", m_binder);
  }
}
