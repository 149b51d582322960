/*
 * Compiles a search's condition tree over one application into a repository's query: each
 * condition with its parameter's definition and the caller's argument (by lower-case parameter
 * name) and the application's item for its field; each conjunction joins its two sides. A
 * condition on a field the application's repository has no item for adds nothing.
 */
package oracle.imaging.search.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;

public abstract class SearchCompiler
{
  public abstract CompiledSearch compileSearchExpressions(PersistedSearch search, List<SearchArgument> searchArguments,
                                                          Application app, Search.ApplicationExpression applicationTree)
    throws ImagingException;

  protected abstract Object compileCondition(Search.Condition condition, Search.ParameterDefinition parameterDef,
                                             SearchArgument argument, NameId repoAppId,
                                             PersistedSearch.RepositoryApplicationItem repAppItem) throws ImagingException;

  protected abstract Object join(Object leftExpression, Search.Operator operator, Object rightExpression);

  protected Object compileSearchTree(Search.Node searchNode, Map<String, Search.ParameterDefinition> parameterDefMap,
                                     Map<String, SearchArgument> argumentMap, NameId appId,
                                     HashMap<String, PersistedSearch.RepositoryApplicationItem> fieldMap) throws ImagingException
  {
    if (searchNode == null)
    {
      return null;
    }
    if (searchNode.isLeaf())
    {
      Search.Condition condition = (Search.Condition) searchNode;
      NameId field = condition.getFieldDefinition();
      PersistedSearch.RepositoryApplicationItem item =
        (field == null || fieldMap == null) ? null : fieldMap.get(Long.toString(field.getId()));
      if (!condition.isProperty() && item == null)
      {
        return null;
      }
      String parameter = (condition.getParameterName() == null) ? null : condition.getParameterName().toLowerCase();
      return compileCondition(condition, parameterDefMap.get(parameter), argumentMap.get(parameter), appId, item);
    }
    return join(compileSearchTree(searchNode.getLeftOperand(), parameterDefMap, argumentMap, appId, fieldMap),
      ((Search.Conjunction) searchNode).getOperator(),
      compileSearchTree(searchNode.getRightOperand(), parameterDefMap, argumentMap, appId, fieldMap));
  }
}
