/* Stand-in of the host server core: query parameters that can hold objects as well as strings. */
package zendatra.data;

public interface ParameterObjects extends Parameters
{
  Object getObject(String name);

  void setObject(String name, Object value);
}
