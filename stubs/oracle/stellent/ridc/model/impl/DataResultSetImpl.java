/* Stand-in of the remote client library of the content server: the client's own result set. */
package oracle.stellent.ridc.model.impl;

import oracle.stellent.ridc.model.DataResultSet;

public class DataResultSetImpl extends DataResultSet
{
}
