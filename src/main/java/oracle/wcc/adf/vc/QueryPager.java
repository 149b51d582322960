package oracle.wcc.adf.vc;

import java.io.Serializable;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.wcc.adf.model.AbstractQuery;

/**
 * Pages through the results of a listing's query: the page size among the choices offered, the
 * page shown (the query's item offset); each page change runs the query and tells its listener.
 */
public class QueryPager implements Serializable
{
  /** Told when the query ran for a new page, with the component that asked for it. */
  public interface QueryExecutedListener extends Serializable
  {
    void queryExecuted(UIComponent component);
  }

  private AbstractQuery m_Query;
  private QueryExecutedListener m_QueryExecutedListener;
  private int[] m_ItemsPerPageChoices;

  public AbstractQuery getQuery()
  {
    return m_Query;
  }

  public void setQuery(AbstractQuery query)
  {
    m_Query = query;
  }

  public void setQueryExecutedListener(QueryExecutedListener listener)
  {
    m_QueryExecutedListener = listener;
  }

  public int[] getItemsPerPageChoices()
  {
    return m_ItemsPerPageChoices;
  }

  public void setItemsPerPageChoices(int[] choices)
  {
    m_ItemsPerPageChoices = choices;
  }

  /** The page shown, counted from 1. */
  public int getCurrentPage()
  {
    return m_Query.getItemOffset() / Math.max(1, m_Query.getMaxItemCount()) + 1;
  }

  /** Shows the page of the event's component attribute "page", counted from 1. */
  public void goToPage(ActionEvent actionEvent)
  {
    final int page = Integer.parseInt(String.valueOf(actionEvent.getComponent().getAttributes().get("page")));
    m_Query.setItemOffset((page - 1) * m_Query.getMaxItemCount());
    m_Query.executeQuery();
    if (m_QueryExecutedListener != null)
    {
      m_QueryExecutedListener.queryExecuted(actionEvent.getComponent());
    }
  }
}
