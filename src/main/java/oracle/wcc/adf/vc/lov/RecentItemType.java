package oracle.wcc.adf.vc.lov;

/** The kinds of item a list-of-values picks, each with its own recently picked items. */
public enum RecentItemType
{
  ACCOUNT, USER, ROLE, ALIAS
}
