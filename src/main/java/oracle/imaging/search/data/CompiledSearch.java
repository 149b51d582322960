/*
 * A search compiled for one application of one repository: run, it gives the documents found
 * with the values of the search's result columns.
 */
package oracle.imaging.search.data;

import oracle.imaging.ImagingException;
import oracle.imaging.Search;

public abstract class CompiledSearch
{
  public abstract Search.ResultSet execute() throws ImagingException;
}
