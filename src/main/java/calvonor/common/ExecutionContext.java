/* The context a web-tier task runs in: the server core's execution context. */
package calvonor.common;

public interface ExecutionContext extends zendatra.common.ExecutionContext
{
}
