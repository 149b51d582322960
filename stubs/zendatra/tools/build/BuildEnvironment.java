/* Stand-in of the host server core: the settings of one build run (build directory, trace, release build or not). */
package zendatra.tools.build;

import java.io.File;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.util.GenericTracingCallback;

public class BuildEnvironment
{
  public File m_buildDir;
  public boolean m_isReleng;
  public boolean m_isVerbose;
  public int m_traceLevel = 6;
  public GenericTracingCallback m_trace = new GenericTracingCallback(this);
  public ExecutionContext m_context = new ExecutionContextAdaptor();
  public ClassLoader m_loader = BuildEnvironment.class.getClassLoader();
}
