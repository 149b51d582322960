/* Stand-in of the remote client library of the content server: the default maker of the client's data objects. */
package oracle.stellent.ridc.model.impl;

import oracle.stellent.ridc.model.DataFactory;

public class DataFactoryImpl extends DataFactory
{
}
