/* An item of a form at its place (order), and the saved form of an item that a query keeps (JsonItemImpl). */
package oracle.wcc.adf.model.form.impl;

import java.io.Serializable;

import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.Item;

public abstract class ItemImpl implements Item
{
  /** The name of the full-text search item. */
  public static final String ITEM_NAME_FULLTEXTSEARCH = "$FullTextSearch$";

  /** The name under which a saved form keeps its profile's trigger value. */
  public static final String PSEUDO_ITEM_NAME_DPTRIGGERVALUE = "$dpTriggerValue$";

  /** An item's value, second value and operator, as a saved query keeps them. */
  public static final class JsonItemImpl implements Serializable
  {
    public String value;
    public String secondaryValue;
    public String operatorName;

    public JsonItemImpl(String value, String secondaryValue, String operatorName)
    {
      this.value = value;
      this.secondaryValue = secondaryValue;
      this.operatorName = operatorName;
    }
  }

  private final FormImpl m_Form;
  private final int m_Order;
  private final String m_Name;
  private final String m_Label;

  protected ItemImpl(FormImpl form, int order, String name, String label)
  {
    m_Form = form;
    m_Order = order;
    m_Name = name;
    m_Label = label;
  }

  public Form getForm()
  {
    return m_Form;
  }

  public int getOrder()
  {
    return m_Order;
  }

  public String getName()
  {
    return m_Name;
  }

  public String getLabel()
  {
    return m_Label;
  }

  /** The item as a saved query keeps it, or null when it keeps nothing. */
  abstract JsonItemImpl toJson();

  /** The item's condition in the search, or null for none. */
  abstract String getUqlExpression();
}
