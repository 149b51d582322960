/* Stand-in of the application framework (ADF): a query: its criteria and how the search form shows it. */
package oracle.adf.view.rich.model;

import java.util.Map;

public abstract class QueryDescriptor
{
  public enum QueryMode { BASIC, ADVANCED }

  public abstract void addCriterion(String name);

  public abstract void changeMode(QueryMode mode);

  public abstract ConjunctionCriterion getConjunctionCriterion();

  public abstract String getName();

  public abstract Map<String, Object> getUIHints();

  public abstract void removeCriterion(Criterion criterion);

  public abstract AttributeCriterion getCurrentCriterion();

  public abstract void setCurrentCriterion(AttributeCriterion criterion);
}
