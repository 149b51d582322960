package oracle.wcc.adf.vc;

import java.io.Serializable;

/** The alias field of a security form's access list; the aliases are picked through its list-of-values bean. */
public class AliasHelper implements Serializable
{
}
