/*
 * Ends the PDF optimizer's process should the server stop while it runs; finished() takes the
 * hook away once the process is done.
 */
package pdfwatermark;

public class PdfwOptimizerShutdownHook extends Thread
{
	protected Process m_process;

	public PdfwOptimizerShutdownHook( Process process )
	{
		m_process = process;
	}

	public void run()
	{
		m_process.destroy();
	}

	public void finished()
	{
		try
		{
			Runtime.getRuntime().removeShutdownHook( this );
		}
		catch ( IllegalStateException ignore )
		{
			// the server is stopping: the hook runs
		}
	}
}
