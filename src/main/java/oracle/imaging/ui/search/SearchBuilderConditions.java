/*
 * Holds the ordered, editable rows of search conditions for one application in a search builder,
 * flattened from a Search.Node expression tree and later rebuilt into one. The constructor walks
 * the tree recursively, turning each leaf into a row and giving each parenthesized subtree's
 * brackets to its leftmost and rightmost leaves. The table selection in selectedRowKeys drives
 * delete, move up/down and the button-state queries, and every change tells the parent bean to
 * refresh. The list is never left empty and usually ends with a blank row to type into; validity
 * checks look at parenthesis balance and missing conjunctions before buildSearchTree passes the
 * rows to SearchTreeBuilder.
 */
package oracle.imaging.ui.search;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchValue;

import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

/**
 * Java bean for search builder conditions.
 */
public class SearchBuilderConditions {
  private SearchBuilderBean parent;
  private Search search;
  private Application application;
  /**
   * Rows in display order; a row's index is also its row key in selectedRowKeys, so any reordering
   * must move the selection with it.
   */
  private ArrayList<SearchBuilderCondition> conditions = new ArrayList<SearchBuilderCondition>();
  /**
   * getSelectedCondition casts these keys to Integer and treats them as indexes into conditions.
   */
  private RowKeySet selectedRowKeys = new RowKeySetImpl();

  public SearchBuilderConditions(SearchBuilderBean parent, Search search, Search.ApplicationExpression searchAppTree,
                                 Application application) {
    this.parent = parent;
    this.search = search;
    this.application = application;

    Search.Node searchTree = searchAppTree.getSearchTree();
    if (searchTree != null) {
      // A root marked to always show parentheses puts one open paren on its leftmost leaf and one
      // close paren on its rightmost leaf.
      int parenCount = searchTree.getAlwaysDisplayParentheses() ?  1 : 0;
      loadFromSearchTree(searchTree, null, parenCount, parenCount );
    }

    // create empty condition so that user can just work with the existing empty row
    if (conditions.size() == 0) {
      conditions.add(new SearchBuilderCondition(this, search, application, new Search.Condition()));
    }

  }


  /**
   * Depth-first, left before right, so leaves are appended in reading order. A leaf's operator
   * becomes its row's conjunction: a left child gets its parent node's operator, and a right child
   * gets the operator passed to the parent. Example: (A AND B) OR C with the AND node
   * parenthesized. A gets AND with left paren 1. B gets OR with right paren 1. C gets null. The
   * rows read "(A AND", "B) OR", "C".
   */
  private void loadFromSearchTree(Search.Node searchTree, Search.Operator operator,
                                  int leftParenCount, int rightParenCount) {

    if (searchTree.isLeaf()) {
      conditions.add(new SearchBuilderCondition(this, search, application, (Search.Condition)searchTree,
                                                leftParenCount, rightParenCount, operator));
      return;
    }

    Search.Node leftNode =  searchTree.getLeftOperand();
    if(leftNode != null) {
      // The parent's left parenthesis count will be added to the leftmost node condition.
      // The parent's right parenthesis count will be added to the rightmost node condition.
      int leftNodeLeftParenCount = leftParenCount;
      int leftNodeRightParenCount = 0;
      if (leftNode.getAlwaysDisplayParentheses()) {
        leftNodeLeftParenCount++;
        leftNodeRightParenCount = 1;
      }
      loadFromSearchTree(leftNode, searchTree.getSearchOperator(), leftNodeLeftParenCount, leftNodeRightParenCount);
    }

    Search.Node rightNode =  searchTree.getRightOperand();
    if(rightNode != null) {
      int rightNodeLeftParenCount = 0;
      int rightNodeRightParenCount = rightParenCount;
      if (rightNode.getAlwaysDisplayParentheses()) {
        rightNodeLeftParenCount = 1;
        rightNodeRightParenCount ++;
      }
      // Note: the parent's left parentheses count is added to the left child.
      //
      // If the parent has parentheses for the left subtree, it is already attached to the left subtree
      // and not needed to be counted in the right subtree.
      loadFromSearchTree(rightNode, operator, rightNodeLeftParenCount, rightNodeRightParenCount );
    }
  }

  Application getApplication() { return application; }

  public ArrayList<SearchBuilderCondition> getConditions() {
    return conditions;
  }

  public RowKeySet getSelectedRowKeys() {
    return selectedRowKeys;
  }

  public void setSelectedRowKeys(RowKeySet selectedRowKeys) {
    this.selectedRowKeys = selectedRowKeys;
  }

  public void setConditions(ArrayList<SearchBuilderCondition> conditions) {
    this.conditions = conditions;
  }

  /**
   * Only the first selected key is used. A key outside the list, such as 3 with three rows, gives
   * null instead of throwing.
   */
  public SearchBuilderCondition getSelectedCondition() {
    if (selectedRowKeys == null || selectedRowKeys.getSize() == 0) {
      return null;
    }

    int rowNum = (Integer) selectedRowKeys.iterator().next();
    if (rowNum < 0 || (rowNum > conditions.size() - 1)) {
      return  null;
    }

    return conditions.get(rowNum);


  }


  /**
   * Returns null when the first row is not valid; only that row is checked before all rows are fed
   * in order to SearchTreeBuilder.
   */
  public Search.Node buildSearchTree() {
    Search.Node searchTree = null;

    if (hasValidConditions()) {
      SearchTreeBuilder searchTreeBuilder = new SearchTreeBuilder();
      searchTree = searchTreeBuilder.buildSearchTree(new SearchConditionItr(conditions.iterator()));
    }
    return searchTree;
  }

  /*
   * Returns a list of Application objects for the applications which are selected in the parent.
   */
  public ArrayList<Application> getSelectedApplications() {
    return parent.getSelectedApplications();
  }

  /*
   * Dummy setter that does nothing.
   */
  public void setParameterList(ArrayList<SelectItem> parameterList) {

  }

  /**
   * Appends a blank row only when the given row is currently last, so editing the last row always
   * leaves an empty one below it; a row not in the list gives index -1, which matches only an
   * empty list.
   */
  public void addEmptyCondition(SearchBuilderCondition condition) {
    if (conditions.indexOf(condition) == (conditions.size() - 1)) {
      conditions.add(new SearchBuilderCondition(this, search, application, new Search.Condition()));
    }
  }


  /**
   * Acts only on the dialog's ok outcome and when a row is selected; after removal the parent
   * drops parameters no longer used and the conditions area is refreshed.
   */
  public void deleteSelectedCondition(DialogEvent event) {


    if (event.getOutcome() != DialogEvent.Outcome.ok) {
      return ;
    }

    SearchBuilderCondition selectedCondition = getSelectedCondition();
    if (selectedCondition == null) {
     return ;
    }

    deleteCondition(conditions.indexOf(selectedCondition));
    parent.removeUnusedParameters();
    updateConditionPGL();
  }

  /**
   * The index must be in range, or remove throws. Deleting the only row puts a blank row in its
   * place, so the list never becomes empty. Deleting the last row clears the conjunction of the
   * new last row, since nothing follows it. Example: with three rows, deleting index 2 leaves size
   * 2, equal to the index, so row 1 loses its conjunction.
   */
  private void deleteCondition(int indexOfCondition) {

    conditions.remove(indexOfCondition);

    if (conditions.size() == 0) {
      conditions.add(new SearchBuilderCondition(this, search, application, new Search.Condition()));
    } else if (indexOfCondition == conditions.size()) {
      SearchBuilderCondition previousCondition = conditions.get(conditions.size() - 1);
      // Clear conjunction of previous condition ... no item selected
      previousCondition.setConjunction(null);
    }
  }

  public void moveUp() {
    swapConditions(-1);
  }

  public void moveDown() {
    swapConditions(1);
  }

  /*
   * Swaps the selected condition with the condition above or below that condition
   * based on the offset parameter
   *
   * offset > 0  means move selected condition down
   * offset < 0  means move selected condition up
   *
   */
  private void swapConditions(int offset) {
    SearchBuilderCondition selectedCondition = getSelectedCondition();
    // Invalid rows, such as the trailing blank one, cannot be moved.
    if (selectedCondition == null || !selectedCondition.isValid()) {
      return;
    }

    int currentIndex = conditions.indexOf(selectedCondition);
    int swapIndex = currentIndex + offset;
    // A target outside the list is ignored; for example, moving row 0 up gives swapIndex -1.
    if (0 <= swapIndex && swapIndex < conditions.size()) {
     SearchBuilderCondition currentCondition = conditions.get(currentIndex);
     SearchBuilderCondition swapCondition = conditions.get(swapIndex);
     conditions.set(currentIndex, swapCondition);
     conditions.set(swapIndex, currentCondition);
     // The selection follows the moved row to its new index.
     selectedRowKeys.clear();
     selectedRowKeys.add(swapIndex);


     // The rows trade places, then their paren counts and conjunctions are swapped back, so
     // brackets and operators stay with the position and only the comparisons move. Example: "(A
     // AND", "B) OR" with B moved up becomes "(B AND", "A) OR".
     int  currentCloseParenCount = currentCondition.getCloseParen();
     int  currentOpenParenCount = currentCondition.getOpenParen();
     Search.Operator currentConjunction =  currentCondition.getConjunction();

     currentCondition.setCloseParen(swapCondition.getCloseParen());
     currentCondition.setOpenParen(swapCondition.getOpenParen());
     currentCondition.setConjunction(swapCondition.getConjunction());

     swapCondition.setCloseParen(currentCloseParenCount);
     swapCondition.setOpenParen(currentOpenParenCount);
     swapCondition.setConjunction(currentConjunction);


     updateConditionPGL();
    }
  }

  /**
   * True when a row other than the last has a null conjunction; a single row is never flagged.
   * Example: conjunctions AND, null, null give true, because the null on row 1 has a row after it.
   */
  public boolean isConjunctionEmpty() {
    boolean isEmpty = false;
    if (conditions.size() > 1) {
      boolean emptyFound = false;
      for (SearchBuilderCondition condition : conditions) {
        if (emptyFound) {
          isEmpty = true;
          break;
        } else {
          emptyFound = (condition.getConjunction() == null);
        }
      }
    }

    return isEmpty;

  }

  /**
   * Needs at least one row, which the constructor and deleteCondition keep. A valid last row just
   * loses its conjunction. An invalid last row, usually the blank one, is deleted through
   * deleteCondition, which clears the new last row's conjunction or puts back a blank row if it
   * was alone.
   */
  public void cleanUp() {

    int lastConditionIndex = conditions.size() - 1;
    SearchBuilderCondition lastCondition = conditions.get(lastConditionIndex);

    if (lastCondition.isValid()) {
      // This should have been empty, so delete its conjunction
      lastCondition.setConjunction(null);

    } else {
      deleteCondition(lastConditionIndex);

    }

  }

  public boolean isConditionSelected() {
    return (getSelectedCondition() != null);
  }

  public String getApplicationTitle() {
    // The localized label is followed by a space and the application name.
    return parent.getResourceStrings().getSearchString("SEARCH_CONDITIONS_APPLICATION") + " "
        + application.getName();
  }


  public String getApplicationName() {

    return application.getName();
  }

  protected void removeUnusedParameters() {
    parent.removeUnusedParameters();
  }

  /**
   * Makes a parameter through the parent's parameter bean, typed from the condition's field. It
   * gets a unique name derived from baseParameterName and uses the base name unchanged as its
   * prompt. Its default operator is the condition's operator, and it is offered the field's
   * picklist.
   */
  Search.ParameterDefinition createNewParameter(Search.Condition condition, String baseParameterName) {

  ParameterDefinitionBean newParameterBean =
    parent.getSearchBuilderParameters().createNewParameter( getDefaultSearchValueType(condition), condition.getProperty());

  newParameterBean.setParameterName(parent.getSearchBuilderParameters().getUniqueName(baseParameterName));
  newParameterBean.setPrompt(baseParameterName);
  newParameterBean.getParameterDefinition().setDefaultOperator(condition.getSearchOperator());
  newParameterBean.setAvailablePicklistField(application, getFieldDefinition(condition));

  return newParameterBean.getParameterDefinition();

  }

  SearchValue.Type getDefaultSearchValueType(Search.Condition condition) {
    FieldType fieldType = getFieldType(condition);

    // Only number, decimal, date and datetime fields keep their own value type; every other field
    // type becomes TEXT.
    switch(fieldType) {
      case NUMBER :
        return SearchValue.Type.NUMBER;
      case DECIMAL:
        return SearchValue.Type.DECIMAL;
      case DATE:
        return SearchValue.Type.DATE;
      case DATETIME:
        return SearchValue.Type.DATETIME;
      default:
        return SearchValue.Type.TEXT;
    }
  }

  FieldType getFieldType(Search.Condition condition) {
    // The application's field definition wins; without one, the condition's property decides:
    // CREATE_DATE is DATETIME, BATCHID is NUMBER, anything else is TEXT.
    Application.FieldDefinition fieldDef = getFieldDefinition(condition);
    if (fieldDef != null) {
      return fieldDef.getType();
    } else if (condition.getProperty() != null) {
      switch(condition.getProperty()) {
        case CREATE_DATE:
          return FieldType.DATETIME;
        case BATCHID:
          return FieldType.NUMBER;
        default:
          return FieldType.TEXT;
      }
    } else {
      return FieldType.TEXT;
    }

  }

  Search.ParameterDefinition getParameterDefinition(Search.Condition condition) {
    String parameterName = condition.getParameterName();
    // A missing or empty name means the condition has no parameter.
    if (parameterName == null || parameterName.isEmpty() ) {
      return null;
    }
    List<Search.ParameterDefinition> parameterDefinitions = search.getParameterDefinitions();
    for (Search.ParameterDefinition searchParameterDef : parameterDefinitions) {
      // Names are compared ignoring case, and the first match is returned.
      if (parameterName.equalsIgnoreCase(searchParameterDef.getName())) {
        return searchParameterDef;
      }

    }

    return null;

  }

  Application.FieldDefinition getFieldDefinition(Search.Condition condition) {
    NameId fieldId = condition.getFieldDefinition() ;
    if (fieldId != null) {
      return getFieldDefinition(fieldId.getId());

    }
    return null;
  }

  Application.FieldDefinition getFieldDefinition(long fieldId) {
    // Linear scan by id; null when no definition has that id.
    for (Application.FieldDefinition nextFieldDef : application.getFieldDefinitions()) {
       if (fieldId == nextFieldDef.getId()) {
         return nextFieldDef;
       }
    }
    return null;
  }


  public boolean isUpButtonDisabled() {
    SearchBuilderCondition selectedCondition = getSelectedCondition();
    if (selectedCondition == null) {
      return true;
    }

    int indexOfCondition = conditions.indexOf(selectedCondition);
    // Disabled for an invalid row and for the first row; the size check also catches index -1.
    if (!selectedCondition.isValid() || indexOfCondition <= 0 || !(conditions.size() > indexOfCondition)) {
      return true;
    }
    return false;

  }

  public boolean isDownButtonDisabled() {

    SearchBuilderCondition selectedCondition = getSelectedCondition();
    if (selectedCondition == null) {
      return true;
    }

    int indexOfCondition = conditions.indexOf(selectedCondition);

    // Disabled for an invalid row and for the last row, since no row follows it.
    if (!selectedCondition.isValid() || indexOfCondition < 0 || !(conditions.size() > (indexOfCondition + 1))) {
      return true;
    }

    // Example: three rows with a blank last row and row 1 selected; 3 - 2 equals 1 and the last
    // row is invalid, so moving down is disabled.
    if (conditions.size() - 2 == indexOfCondition ) {
      // this could be the one before the new empty condition...
      return ! conditions.get(conditions.size() -1).isValid();
    }

    return false;
  }

  public boolean isDeleteButtonDisabled() {
    return (getSelectedCondition() == null);
  }

  // dummy setter that does nothing.
  public void setDeleteButtonDisabled(boolean deleteButtonDisabled) {

  }

  public SearchBuilderBean getParent() {
    return parent;
  }

  /*
   * Determines if the condition list is invalid
   *
   * Invalid means that the parenthesis are NOT balanced and/or
   * not all conjunctions are selected.
   */
  public boolean isInvalid() {
    return (isUnbalanced() || isConjunctionEmpty());
  }

  /*
   * Determines if the parenthesis in the condition list are unbalanced
   */

  public boolean isUnbalanced() {
    // Counts over valid rows only: open parens add and close parens subtract. When the count goes
    // below zero, that row is flagged and checking stops at once. Rows passed before that point
    // have their flags cleared, but later rows keep their old flags. Example: "(A", "B))" gives 1,
    // then -1 at B, so B is flagged.
    int parenCount = 0;
    SearchBuilderCondition lastCondition = null;

    for(SearchBuilderCondition condition : conditions) {
      if (condition.isValid()) {
         lastCondition = condition;
         parenCount += condition.getOpenParen();
         parenCount -= condition.getCloseParen();
         if (parenCount < 0) {
            condition.setUnbalanced(true);
            return true;
         } else {
           condition.setUnbalanced(false);
         }
      }
    }
    // A count other than zero after all rows means some parens were never closed, and the last
    // valid row carries the flag.
    if (parenCount != 0) {
      // One unbalanced condition is enough to mark the list as unbalanced
      if (lastCondition != null) {
        lastCondition.setUnbalanced(true);
      }
      return true;
    }
    return false;
  }



   private boolean hasValidConditions() {
      // Only the first row's validity is checked, which is the same test buildSearchTree relies
      // on.
      return (conditions.size() > 0 && conditions.get(0).isValid());
   }


  /**
   * The parent re-renders the conditions area after a delete or a move.
   */
  void updateConditionPGL() {
    parent.updateConditionsPGL();
  }


}
