/* Stand-in of the application framework (ADF): criteria joined by a conjunction. */
package oracle.adf.view.rich.model;

import java.util.List;

public abstract class ConjunctionCriterion extends Criterion
{
  public enum Conjunction { AND, OR, NONE }

  public abstract Conjunction getConjunction();

  public abstract List<Criterion> getCriterionList();

  public abstract Object getKey(Criterion criterion);

  public abstract Criterion getCriterion(Object key);

  public abstract void setConjunction(Conjunction conjunction);
}
