/*
 * Stand-in of the host server core's desktop toolkit: a view of documents: a table of the rows its
 * refresher gives (the view's columns of them), laid out on the helper's panel. Its filters are
 * where clauses (filterData); this view offers none of its own.
 */
package zendatra.shared.gui;

import java.awt.GridBagConstraints;
import java.util.Vector;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.gui.ContainerHelper;
import zendatra.shared.DocumentLocalizedProfile;

public class DocView
{
  protected ContainerHelper m_helper;
  protected RefreshView m_refresher;
  protected DocumentLocalizedProfile m_profile;
  protected ViewData m_viewData;
  protected Vector<String> m_filterData = new Vector<>();
  protected DocList m_list = new DocList();

  public DocView(ContainerHelper helper, RefreshView refresher, DocumentLocalizedProfile profile)
  {
    m_helper = helper;
    m_refresher = refresher;
    m_profile = profile;
  }

  public void initUI(ViewData viewData)
  {
    m_viewData = viewData;
    m_list.getSelectionModel().setSelectionMode(viewData.m_isMultipleMode
      ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    m_list.getSelectionModel().addListSelectionListener(e -> m_refresher.checkSelection());
    m_helper.m_gridHelper.m_gc.fill = GridBagConstraints.BOTH;
    m_helper.m_gridHelper.m_gc.weightx = 1;
    m_helper.m_gridHelper.m_gc.weighty = 1;
    m_helper.addLastComponentInRow(m_helper.m_mainPanel, new JScrollPane(m_list));
  }

  public ViewData getViewData()
  {
    return m_viewData;
  }

  public DocList getList()
  {
    return m_list;
  }

  /** The filters' where clauses, each kept. */
  public String buildSQL(Vector filterData)
  {
    return String.join(" AND ", (Vector<String>) filterData);
  }

  /** Lists the rows the refresher gives now. */
  public void refreshView() throws ServiceException
  {
    m_list.setResultSet(m_refresher.refresh(m_viewData.m_viewName, m_filterData, null).getResultSet(m_viewData.m_viewName));
  }

  /** The table of the view's rows. */
  public class DocList extends JTable
  {
    protected DataResultSet m_rows = new DataResultSet();

    void setResultSet(ResultSet rset)
    {
      m_rows = new DataResultSet();
      m_rows.copy(rset);
      Vector<Integer> columns = new Vector<>();
      for (String name : m_viewData.m_columns)
      {
        if (m_rows.getFieldIndex(name) >= 0)
        {
          columns.add(m_rows.getFieldIndex(name));
        }
      }
      setModel(new AbstractTableModel()
      {
        public int getRowCount()
        {
          return m_rows.getNumRows();
        }

        public int getColumnCount()
        {
          return columns.size();
        }

        public String getColumnName(int col)
        {
          return m_rows.getFieldName(columns.get(col));
        }

        public Object getValueAt(int row, int col)
        {
          return m_rows.getRowValues(row).get(columns.get(col));
        }
      });
    }

    public DataResultSet getResultSet()
    {
      return m_rows;
    }

    public DataResultSet getSelectedAsResultSet()
    {
      String[] fields = new String[m_rows.getNumFields()];
      for (int i = 0; i < fields.length; i++)
      {
        fields[i] = m_rows.getFieldName(i);
      }
      DataResultSet selected = new DataResultSet(fields);
      for (int row : getSelectedRows())
      {
        selected.addRow(new Vector(m_rows.getRowValues(row)));
      }
      return selected;
    }
  }
}
