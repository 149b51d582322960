/* Stand-in of the remote client library of the content server: the client's own row of values. */
package oracle.stellent.ridc.model.impl;

import oracle.stellent.ridc.model.DataObject;

public class DataObjectImpl extends DataObject
{
}
