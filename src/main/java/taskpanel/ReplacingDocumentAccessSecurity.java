/*
 * Document access security whose four clause-field getters pass the parent's field name through
 * the owner's getReplacement, so that mapped names are swapped.
 */
package taskpanel;

import zendatra.server.DocumentAccessSecurity;

/**
 * Document access security whose clause fields are replaced through the owning
 * security implementor.
 */
class ReplacingDocumentAccessSecurity
	extends DocumentAccessSecurity
{
	/**
	 * Holds the mapping table; any name it does not map is returned unchanged.
	 */
	final ReplacingSecurityImplementor owner;

	ReplacingDocumentAccessSecurity(ReplacingSecurityImplementor owner)
	{
		super();
		this.owner = owner;
	}

	public String getSecurityGroupClauseField()
	{
		return owner.getReplacement(super.getSecurityGroupClauseField());
	}

	public String getDocAccountClauseField()
	{
		return owner.getReplacement(super.getDocAccountClauseField());
	}

	public String getClbraUserListClauseField()
	{
		return owner.getReplacement(super.getClbraUserListClauseField());
	}

	public String getClbraAliasListClauseField()
	{
		return owner.getReplacement(super.getClbraAliasListClauseField());
	}

}
