/*
 * Evaluates an EL expression (#{...}) in the faces request of the thread.
 */
package oracle.imaging.ui.model.common;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.faces.context.FacesContext;

public class ExpressionLanguageEvaluator
{
  public Object evaluateExpressionToObject(String expression, Class<?> type)
  {
    ELContext context = FacesContext.getCurrentInstance().getELContext();
    return ExpressionFactory.newInstance().createValueExpression(context, expression, type).getValue(context);
  }
}
