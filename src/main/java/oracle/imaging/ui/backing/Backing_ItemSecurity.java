/*
 * The backing bean backing_ItemSecurity of the security editor's page: its table of members.
 */
package oracle.imaging.ui.backing;

import oracle.adf.view.rich.component.rich.data.RichTable;

public class Backing_ItemSecurity
{
    private RichTable membersTable;

    public RichTable getMembersTable()
    {
        return membersTable;
    }

    public void setMembersTable(RichTable membersTable)
    {
        this.membersTable = membersTable;
    }
}
