/*
 * The header texts' values of a definition editor: the definition's name, and whether it is being
 * edited and whether it is new.
 */
package oracle.imaging.ui.backing.application;

import java.io.Serializable;

public class DisplayText implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String definitionName;
    private boolean editMode;
    private boolean newDefinition;

    public String getDefinitionName()
    {
        return definitionName;
    }

    public void setDefinitionName(String definitionName)
    {
        this.definitionName = definitionName;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    public boolean isNewDefinition()
    {
        return newDefinition;
    }

    public void setNewDefinition(boolean newDefinition)
    {
        this.newDefinition = newDefinition;
    }
}
