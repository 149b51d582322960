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

  public String evaluateExpressionToString(String expression)
  {
    Object value = evaluateExpressionToObject(expression, Object.class);
    return value == null ? null : value.toString();
  }

  /** Calls the method the expression names with the arguments of those types; its result. */
  public Object evaluateExpressionMethodBinding(String expression, Class<?>[] argumentTypes, Object[] arguments)
  {
    ELContext context = FacesContext.getCurrentInstance().getELContext();
    return ExpressionFactory.newInstance()
      .createMethodExpression(context, expression, Object.class, argumentTypes == null ? new Class<?>[0] : argumentTypes)
      .invoke(context, arguments == null ? new Object[0] : arguments);
  }
}
