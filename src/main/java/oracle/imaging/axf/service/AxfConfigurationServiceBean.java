/*
 * The configuration service bean: reads the framework's configuration tables (axf-schema.sql) from
 * the database the system property axf.database names (default an H2 file database under
 * ./axf-data that other processes may open as well), creating the tables where they are missing.
 * Rows read are kept until clearDbCache.
 */
package oracle.imaging.axf.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.ejb.Local;
import javax.ejb.Stateless;

import oracle.imaging.axf.data.beans.AxfActionMenu;
import oracle.imaging.axf.data.beans.AxfActions;
import oracle.imaging.axf.data.beans.AxfEnumItems;
import oracle.imaging.axf.data.beans.AxfEnumTypes;
import oracle.imaging.axf.data.beans.AxfMetadataAttributes;
import oracle.imaging.axf.data.beans.AxfMetadataBlocks;
import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.data.beans.AxfSolutionParameters;
import oracle.imaging.axf.data.beans.AxfSolutionParametersPK;
import oracle.imaging.axf.data.beans.AxfSolutions;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;

@Local(AxfConfigurationServiceLocal.class)
@Stateless(name = "AxfConfigurationService", mappedName = "ejb/AxfConfigurationService")
public class AxfConfigurationServiceBean implements AxfConfigurationServiceLocal
{
  private static final Map<String, List<String[]>> cache = new ConcurrentHashMap<String, List<String[]>>();
  private static String schemaCreated;

  /** Creates the configuration tables where they are missing, so that they can be filled. */
  @PostConstruct
  public void createTables() throws SQLException
  {
    getConnection().close();
  }

  public AxfSolutions queryAxfSolutionsFindBySolutionNamespace(String solutionNamespace)
  {
    for (String[] row : query("SELECT SOLUTION_NAMESPACE, SOLUTION_CONTEXT FROM AXF_SOLUTIONS WHERE SOLUTION_NAMESPACE = ?",
                              solutionNamespace))
    {
      AxfSolutions solution = new AxfSolutions();
      solution.setSolutionNamespace(row[0]);
      solution.setSolutionContext(row[1]);
      return solution;
    }
    return null;
  }

  public AxfSolutionAttributes queryAxfSolutionAttributesByNamespaceKeyName(String solutionNamespace, String parameterKey)
  {
    for (String[] row : query("SELECT PARAMETER_VALUE FROM AXF_SOLUTION_ATTRIBUTES WHERE SOLUTION_NAMESPACE = ? AND PARAMETER_KEY = ?",
                              solutionNamespace, parameterKey))
    {
      AxfSolutionAttributes attribute = new AxfSolutionAttributes();
      attribute.setSolutionNamespace(solutionNamespace);
      attribute.setParameterKey(parameterKey);
      attribute.setParameterValue(row[0]);
      return attribute;
    }
    return null;
  }

  public AxfSolutionParameters getSolutionParameter(AxfSolutionParametersPK key)
  {
    for (String[] row : query("SELECT PARAMETER_VALUE FROM AXF_SOLUTION_PARAMETERS WHERE SOLUTION_NAMESPACE = ? AND COMMAND_NAMESPACE = ? AND CONFIGURATION_NAMESPACE = ? AND PARAMETER_KEY = ?",
                              key.getSolutionNamespace(), key.getCommandNamespace(), key.getConfigurationNamespace(),
                              key.getParameterKey()))
    {
      return new AxfSolutionParameters(key, row[0]);
    }
    return null;
  }

  public List<AxfSolutionParameters> getSolutionParameters(String solutionNamespace, String commandNamespace)
  {
    List<AxfSolutionParameters> parameters = new ArrayList<AxfSolutionParameters>();
    for (String[] row : query("SELECT CONFIGURATION_NAMESPACE, PARAMETER_KEY, PARAMETER_VALUE FROM AXF_SOLUTION_PARAMETERS WHERE SOLUTION_NAMESPACE = ? AND COMMAND_NAMESPACE = ? ORDER BY CONFIGURATION_NAMESPACE, PARAMETER_KEY",
                              solutionNamespace, commandNamespace))
    {
      parameters.add(new AxfSolutionParameters(new AxfSolutionParametersPK(commandNamespace, row[0], row[1],
                                                                           solutionNamespace), row[2]));
    }
    return parameters;
  }

  public AxfXPathAttributes getXPathAttribute(String attributeKey)
  {
    for (String[] row : query("SELECT XPATH FROM AXF_XPATH_ATTRIBUTES WHERE ATTRIBUTE_KEY = ?", attributeKey))
    {
      AxfXPathAttributes attribute = new AxfXPathAttributes();
      attribute.setAttributeKey(attributeKey);
      attribute.setXpath(row[0]);
      return attribute;
    }
    return null;
  }

  public List<AxfActionMenu> getActionMenusByTaskflowIdAndMenuType(String solutionNamespace, String taskflowId, String menuType)
  {
    List<AxfActionMenu> menus = new ArrayList<AxfActionMenu>();
    for (String[] row : query("SELECT MENU_ID, DISPLAY_TEXT FROM AXF_ACTION_MENU WHERE SOLUTION_NAMESPACE = ? AND TASKFLOW_ID = ? AND MENU_TYPE = ? ORDER BY DISPLAY_ORDER",
                              solutionNamespace, taskflowId, menuType))
    {
      AxfActionMenu menu = new AxfActionMenu();
      menu.setMenuId(Long.valueOf(row[0]));
      menu.setDisplayText(row[1]);
      List<AxfActions> actions = new ArrayList<AxfActions>();
      for (String[] action : query("SELECT ACTION_ID FROM AXF_ACTIONS WHERE MENU_ID = ? ORDER BY DISPLAY_ORDER", menu.getMenuId()))
      {
        actions.add(getAxfActionById(Long.valueOf(action[0])));
      }
      menu.setAxfActionsList(actions);
      menus.add(menu);
    }
    return menus;
  }

  public AxfActions getAxfActionById(Long actionId)
  {
    for (String[] row : query("SELECT DISPLAY_TEXT, COMMAND_NAMESPACE, USE_POPUP FROM AXF_ACTIONS WHERE ACTION_ID = ?", actionId))
    {
      AxfActions action = new AxfActions();
      action.setActionId(actionId);
      action.setDisplayText(row[0]);
      action.setCommandNamespace(row[1]);
      action.setUsePopup(row[2]);
      return action;
    }
    return null;
  }

  public List<AxfMetadataBlocks> getMetadataBlocksBySolutionNamespaceAndTaskFlowAndLocation(String solutionNamespace,
                                                                                            String taskflowId, String location)
  {
    List<AxfMetadataBlocks> blocks = new ArrayList<AxfMetadataBlocks>();
    for (String[] row : query("SELECT BLOCK_ID, LABEL, DISPLAY_ORDER, METADATA_STYLE FROM AXF_METADATA_BLOCKS WHERE SOLUTION_NAMESPACE = ? AND TASKFLOW_ID = ? AND BLOCK_LOCATION = ? ORDER BY DISPLAY_ORDER",
                              solutionNamespace, taskflowId, location))
    {
      AxfMetadataBlocks block = new AxfMetadataBlocks();
      block.setBlockId(Long.valueOf(row[0]));
      block.setLabel(row[1]);
      block.setDisplayOrder(row[2] == null ? 0L : Long.valueOf(row[2]));
      block.setMetadataStyle(row[3]);
      List<AxfMetadataAttributes> attributes = new ArrayList<AxfMetadataAttributes>();
      for (String[] a : query("SELECT ATTRIBUTE_KEY, LABEL, DATA_TYPE, DISPLAY_ORDER, IS_XPATH FROM AXF_METADATA_ATTRIBUTES WHERE BLOCK_ID = ? ORDER BY DISPLAY_ORDER",
                              block.getBlockId()))
      {
        AxfMetadataAttributes attribute = new AxfMetadataAttributes();
        attribute.setAttributeKey(a[0]);
        attribute.setLabel(a[1]);
        attribute.setDataType(a[2]);
        attribute.setDisplayOrder(a[3] == null ? 0L : Long.valueOf(a[3]));
        attribute.setIsXpath(a[4]);
        attributes.add(attribute);
      }
      block.setAxfMetadataAttributesList(attributes);
      blocks.add(block);
    }
    return blocks;
  }

  public AxfEnumTypes getEnumeratedListOfValues(String enumKey)
  {
    if (query("SELECT ENUM_KEY FROM AXF_ENUM_TYPES WHERE ENUM_KEY = ?", enumKey).isEmpty())
    {
      return null;
    }
    List<AxfEnumItems> items = new ArrayList<AxfEnumItems>();
    for (String[] row : query("SELECT ATTRIBUTE_KEY, DISPLAY_LABEL FROM AXF_ENUM_ITEMS WHERE ENUM_KEY = ? ORDER BY DISPLAY_ORDER", enumKey))
    {
      items.add(new AxfEnumItems(row[0], row[1]));
    }
    return new AxfEnumTypes(items);
  }

  public void clearDbCache()
  {
    cache.clear();
  }

  /** The rows of a query with its parameters, each column as text. */
  static List<String[]> query(String sql, Object... args)
  {
    StringBuilder key = new StringBuilder(sql);
    for (Object arg : args)
    {
      key.append('\u0000').append(arg);
    }
    List<String[]> rows = cache.get(key.toString());
    if (rows != null)
    {
      return rows;
    }
    rows = new ArrayList<String[]>();
    try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++)
      {
        statement.setObject(i + 1, args[i]);
      }
      try (ResultSet rs = statement.executeQuery())
      {
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          String[] row = new String[columns];
          for (int i = 0; i < columns; i++)
          {
            row[i] = rs.getString(i + 1);
          }
          rows.add(row);
        }
      }
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
    cache.put(key.toString(), rows);
    return rows;
  }

  /** A connection to the configuration database, its tables created at the first one. */
  public static Connection getConnection() throws SQLException
  {
    String url = System.getProperty("axf.database", "jdbc:h2:file:./axf-data/axf;AUTO_SERVER=TRUE");
    Connection connection = DriverManager.getConnection(url, "sa", "");
    synchronized (AxfConfigurationServiceBean.class)
    {
      if (!url.equals(schemaCreated))
      {
        try (InputStream in = AxfConfigurationServiceBean.class.getResourceAsStream("/oracle/imaging/axf/axf-schema.sql");
             Statement statement = connection.createStatement())
        {
          for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
          {
            if (sql.trim().length() > 0)
            {
              statement.execute(sql);
            }
          }
        }
        catch (IOException e)
        {
          throw new SQLException(e);
        }
        schemaCreated = url;
      }
    }
    return connection;
  }
}
