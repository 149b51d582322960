/*
 * Runs an external command on its own thread, waits for it to exit and records the outcome as an
 * SccExportStatusCode, which callers read through getStatusCode once the thread has finished.
 */
package renreno;

import java.io.IOException;

public class SccExportThread extends Thread {
    private String[] execParams = null;
    /**
     * Stays SCCERR_UNKNOWN until run has finished, so reading it earlier returns this default.
     */
    private SccExportStatusCode statusCode = SccExportStatusCode.SCCERR_UNKNOWN;

    public SccExportThread(String[] p_execParams) {
        execParams = p_execParams;
    }

    public void run() {
        Process exportProc = null;
        try {
            exportProc = new ProcessBuilder(execParams).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            exportProc.waitFor();
        } catch( IOException ex ) {
            statusCode = SccExportStatusCode.SCCERR_JAVA_IO_ERROR;
            return;
        } catch( InterruptedException ex ) {
            // Only waitFor throws this, so exec has already succeeded and the child process is
            // killed rather than left running.
            exportProc.destroy();
            statusCode = SccExportStatusCode.SCCERR_JAVA_INTERRUPTED;
            return;
        }

        // Built from the child's exit code.
        statusCode = new SccExportStatusCode( exportProc.exitValue() );
    }

    public SccExportStatusCode getStatusCode() { return statusCode; }

    public static Object idcVersionInfo(Object param)
    {
        String retval = "";

        retval += "releaseInfo=dev";

        retval += ",releaseRevision=$Rev: 88053 $";

        return retval;
    }
}
