/* A group of fields of a form under a header, shown open or closed at first. */
package oracle.wcc.adf.model.form.impl;

import java.util.List;

import oracle.wcc.adf.model.form.Field;

public final class GroupImpl extends ItemImpl
{
  private final boolean m_IsInitiallyDisclosed;
  private final List<Field> m_Fields;

  GroupImpl(FormImpl form, int order, String label, boolean initiallyDisclosed, List<Field> fields)
  {
    super(form, order, null, label);
    m_IsInitiallyDisclosed = initiallyDisclosed;
    m_Fields = fields;
  }

  public boolean isInitiallyDisclosed()
  {
    return m_IsInitiallyDisclosed;
  }

  public List<Field> getFields()
  {
    return m_Fields;
  }

  @Override
  JsonItemImpl toJson()
  {
    return null;
  }

  @Override
  String getUqlExpression()
  {
    return null;
  }
}
