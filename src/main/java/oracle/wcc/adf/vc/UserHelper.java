package oracle.wcc.adf.vc;

import java.io.Serializable;

/** The user field of a security form's access list; the users are picked through its list-of-values bean. */
public class UserHelper implements Serializable
{
}
