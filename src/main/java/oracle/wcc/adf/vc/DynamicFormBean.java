package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.Item;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.resource.DynamicFormBundle;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * A metadata form on a page (check-in, properties, search, workflow): the form shown, the EL
 * expression under which the page reaches this bean, the values the form had when it was set (a
 * reset puts them back), the check that each required field shown has a value, and the content
 * server's check of the revision the form fills.
 */
public class DynamicFormBean implements Serializable
{
  private Form m_Form;
  private String m_DynamicFormBeanExpression;
  private final Map<String, Serializable> m_InitialValues = new HashMap<String, Serializable>();

  public Form getForm()
  {
    return m_Form;
  }

  public void setForm(Form form)
  {
    m_Form = form;
    m_InitialValues.clear();
    if (form != null)
    {
      for (Item item : form.getItems())
      {
        if (item instanceof Field)
        {
          m_InitialValues.put(((Field) item).getName(), ((Field) item).getValue());
        }
      }
    }
  }

  public String getDynamicFormBeanExpression()
  {
    return m_DynamicFormBeanExpression;
  }

  public void setDynamicFormBeanExpression(String expression)
  {
    m_DynamicFormBeanExpression = expression;
  }

  /** Puts back the values the form had when it was set. */
  public void reset()
  {
    if (m_Form != null)
    {
      for (Item item : m_Form.getItems())
      {
        if (item instanceof Field && m_InitialValues.containsKey(((Field) item).getName()))
        {
          ((Field) item).setValue(m_InitialValues.get(((Field) item).getName()));
        }
      }
    }
  }

  /** Whether each required field shown has a value; an error message names each one that has not. */
  public boolean validateForm()
  {
    boolean valid = true;
    for (Item item : m_Form.getItems())
    {
      if (item instanceof Field)
      {
        final Field field = (Field) item;
        final Serializable value = field.getValue();
        if (field.isRequired() && !field.isHidden() && (value == null || StringUtils.isNullOrEmpty(value.toString())))
        {
          JsfUtils.addFacesErrorMessageForComponent(null, DynamicFormBundle.class, "REQUIRED_FIELD_MISSING", field.getName());
          valid = false;
        }
      }
    }
    return valid;
  }

  /** The content server's check of the revision the form filled, with the additional parameters given. */
  public DocumentManager.Validation validateRevision(Revision revision, boolean newDocument,
                                                    Map<String, String> additionalParameters)
  {
    return DocumentManager.getInstance().validate(revision, newDocument, JsfUtils.isIosPlatform(), additionalParameters);
  }
}
