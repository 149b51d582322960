/* Stand-in of the application framework (ADF): the data a drag carries, by its type. */
package oracle.adf.view.rich.datatransfer;

public interface Transferable
{
  <T> T getData(Class<T> type);
}
