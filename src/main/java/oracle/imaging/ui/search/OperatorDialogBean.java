/*
 * The operator dialog of a search parameter's definition: the operators the field allows, whether
 * the caller picks from several, those selected (the first is the default) and the text shown for
 * the operator otherwise.
 */
package oracle.imaging.ui.search;

import java.io.Serializable;
import java.util.List;

import javax.faces.model.SelectItem;

import oracle.adf.view.rich.component.rich.layout.RichPanelFormLayout;
import oracle.imaging.Search.Operator;

public class OperatorDialogBean implements Serializable {
    /**
     * Fixed serialization id, so Java does not derive one from the class's members when instances
     * are serialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Choices offered by the dialog's operator control, as JSF select items, each with a value and
     * a label.
     */
    private List<SelectItem> possibleOperators;
    private boolean picklistEnabled;
    /**
     * Holds Operator values themselves, not SelectItems; the setter stores the caller's list as
     * given, so later changes to that list show here.
     */
    private List<Operator> selectedOperators;
    private String operatorText;
    /**
     * A component binding, transient, so it is not serialized with the bean and is null after
     * deserialization.
     */
    private transient RichPanelFormLayout dialoguePanelFormLayout;

    public List<SelectItem> getPossibleOperators() {
        return possibleOperators;
    }

    public void setPossibleOperators(List<SelectItem> possibleOperators) {
        this.possibleOperators = possibleOperators;
    }

    public boolean isPicklistEnabled() {
        return picklistEnabled;
    }

    public void setPicklistEnabled(boolean picklistEnabled) {
        this.picklistEnabled = picklistEnabled;
    }

    public List<Operator> getSelectedOperators() {
        return selectedOperators;
    }

    public void setSelectedOperators(List<Operator> selectedOperators) {
        this.selectedOperators = selectedOperators;
    }

    /**
     * Plain text, unlike the operator lists above; nothing here derives it from selectedOperators,
     * so the caller keeps the two in step.
     */
    public String getOperatorText() {
        return operatorText;
    }

    public void setOperatorText(String operatorText) {
        this.operatorText = operatorText;
    }

    public RichPanelFormLayout getDialoguePanelFormLayout() {
        return dialoguePanelFormLayout;
    }

    public void setDialoguePanelFormLayout(RichPanelFormLayout dialoguePanelFormLayout) {
        this.dialoguePanelFormLayout = dialoguePanelFormLayout;
    }
}
