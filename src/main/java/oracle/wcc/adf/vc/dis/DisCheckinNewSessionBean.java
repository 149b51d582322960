package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The desktop integration's check-in forms kept for the session (bean wccDisCheckinNewSessionBean):
 * a batch of files checked in together keeps each validated form under a number, so the next
 * file's form starts from its values; the batch's forms go when it ends.
 */
public class DisCheckinNewSessionBean implements Serializable
{
  private final Map<Integer, Map<Integer, Form>> m_RetainedForms = new HashMap<Integer, Map<Integer, Form>>();

  public static DisCheckinNewSessionBean getCurrentInstance()
  {
    return (DisCheckinNewSessionBean) JsfUtils.resolveExpression("#{wccDisCheckinNewSessionBean}");
  }

  /** Keeps the form in the batch; returns its number there. */
  public synchronized int addRetainedForm(int batchId, Form form)
  {
    Map<Integer, Form> forms = m_RetainedForms.get(batchId);
    if (forms == null)
    {
      forms = new HashMap<Integer, Form>();
      m_RetainedForms.put(batchId, forms);
    }
    final int formId = forms.size() + 1;
    forms.put(formId, form);
    return formId;
  }

  public synchronized void removeRetainedForms(int batchId)
  {
    m_RetainedForms.remove(batchId);
  }

  /** The field values of the form kept, or null when the batch has no such form. */
  public synchronized Map<String, Serializable> getRetainedFormValues(int batchId, int formId)
  {
    final Map<Integer, Form> forms = m_RetainedForms.get(batchId);
    final Form form = (forms == null) ? null : forms.get(formId);
    if (form == null)
    {
      return null;
    }
    final Revision values = new Revision();
    form.updateRevision(values);
    return new HashMap<String, Serializable>(values.getProperties());
  }
}
