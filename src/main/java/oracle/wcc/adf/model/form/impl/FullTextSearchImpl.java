/* The full-text search item of a search form: its text searched in the documents' text. */
package oracle.wcc.adf.model.form.impl;

import oracle.wcc.adf.model.util.StringUtils;

public final class FullTextSearchImpl extends ItemImpl
{
  private String m_Value;

  FullTextSearchImpl(FormImpl form, int order, String value)
  {
    super(form, order, ITEM_NAME_FULLTEXTSEARCH, null);
    m_Value = value;
  }

  public String getValue()
  {
    return m_Value;
  }

  public void setValue(String value)
  {
    m_Value = value;
  }

  @Override
  JsonItemImpl toJson()
  {
    return new JsonItemImpl(m_Value, null, null);
  }

  @Override
  String getUqlExpression()
  {
    String text = StringUtils.trimAndNormalizeEmptyToNull(m_Value);
    return text == null ? null : "<ftx>" + text + "</ftx>";
  }
}
