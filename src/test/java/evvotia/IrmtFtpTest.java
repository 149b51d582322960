/*
 * Checks the off-site FTP connection test and the scheduled FTP batch against an embedded FTP
 * server on loopback. Each test starts the host, sets an encryption key and starts the server with
 * one user whose home is a temporary folder. It then saves the FTP settings, puts a transfer file
 * in the local data/evvotia/OffSite/toplus folder and a history file in the server's fromplus
 * folder, fires IrmtFtpProcessBatch, and checks that each file reached the other side. The server
 * is stopped in a finally block.
 */
package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class IrmtFtpTest
{
  @TempDir
  File dir;

  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  /** The off-site company's FTP server, on loopback at FTP's port (the transfers name its host alone). */
  FtpServer ftpServer(File home) throws Exception
  {
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(21);
    factory.addListener("default", listener.createListener());
    // A single user with write permission, whose home folder is the root of the uploaded and
    // downloaded paths.
    BaseUser user = new BaseUser();
    user.setName("irmt");
    user.setPassword("secret");
    user.setHomeDirectory(home.getPath());
    user.setAuthorities(List.of(new WritePermission()));
    factory.getUserManager().save(user);
    FtpServer server = factory.createServer();
    server.start();
    return server;
  }

  @Test
  void theTransferFilesGoToTheOffSiteFtpServer() throws Exception
  {
    Host.start(dir);
    // the saved FTP password is kept encrypted with the records component's key
    zendatra.shared.SharedObjects.putEnvironmentValue("RmaEncryptionKey", "test key");
    File home = new File(dir, "ftp");
    new File(home, "toplus").mkdirs();
    FtpServer server = ftpServer(home);
    try
    {
      // The password goes in the parameter named ftp. A working login is reported in
      // serviceStatusMessage, not in StatusMessage.
      assertEquals("csFTPConnectionWorking", run("TEST_IRMT_FTP_CONNECTION", "ftpProtocol", "ftp", "ftpAddress", "127.0.0.1",
        "ftpUser", "irmt", "ftp", "secret").getLocal("serviceStatusMessage"));
      // The saved password is given as dIrmtFtpPd, and a null StatusCode means the save succeeded.
      DataBinder saved = run("SAVE_IRMT_ENVIRONMENT_CONFIG", "dIrmtFtpProtocol", "ftp", "dIrmtFtpAddress", "127.0.0.1",
        "dIrmtFtpUser", "irmt", "dIrmtFtpPd", "secret");
      assertNull(saved.getLocal("StatusCode"), saved.getLocal("StatusMessage"));
      File toplus = new File(dir, "data/evvotia/OffSite/toplus");
      toplus.mkdirs();
      // The transfer file waits in the local toplus folder, and the history file waits in the
      // server's fromplus folder.
      Files.writeString(new File(toplus, "batch1.txt").toPath(), "BOX7");
      new File(home, "fromplus").mkdirs();
      Files.writeString(new File(home, "fromplus/history1.txt").toPath(), "BOX7 RECEIVED");
      // the scheduler's off-site FTP batch: the transfer files go up, the company's history files come down
      zendatra.shared.SharedObjects.putEnvironmentValue("PcmEnableIRMT", "1");
      // Names the remote folder the history files are downloaded from.
      zendatra.shared.SharedObjects.putEnvironmentValue("IrmtFtpDownloadDir", "fromplus");
      Host.fireScheduledEvent("IrmtFtpProcessBatch");
      // The upload lands in toplus under the FTP home, and the download lands in the local
      // fromplus folder.
      assertEquals("BOX7", Files.readString(new File(home, "toplus/batch1.txt").toPath()));
      assertEquals("BOX7 RECEIVED", Files.readString(new File(dir, "data/evvotia/OffSite/fromplus/history1.txt").toPath()));
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  void theHistoryFilesComeFromTheirDefaultFolderAndAWrongPasswordIsReported() throws Exception
  {
    Host.start(dir);
    zendatra.shared.SharedObjects.putEnvironmentValue("RmaEncryptionKey", "test key");
    File home = new File(dir, "ftp");
    new File(home, "toplus").mkdirs();
    new File(home, "fromplus").mkdirs();
    FtpServer server = ftpServer(home);
    try
    {
      // A wrong password is reported as wwIrmtFTPConnectionRefused.
      assertEquals("wwIrmtFTPConnectionRefused", run("TEST_IRMT_FTP_CONNECTION", "ftpProtocol", "ftp",
        "ftpAddress", "127.0.0.1", "ftpUser", "irmt", "ftp", "guess").getLocal("serviceStatusMessage"));
      run("SAVE_IRMT_ENVIRONMENT_CONFIG", "dIrmtFtpProtocol", "ftp", "dIrmtFtpAddress", "127.0.0.1",
        "dIrmtFtpUser", "irmt", "dIrmtFtpPd", "secret");
      File toplus = new File(dir, "data/evvotia/OffSite/toplus");
      toplus.mkdirs();
      Files.writeString(new File(toplus, "batch1.txt").toPath(), "BOX7");
      Files.writeString(new File(home, "fromplus/history1.txt").toPath(), "BOX7 RECEIVED");
      // Unlike the test above, no download folder is set here before the batch runs.
      zendatra.shared.SharedObjects.putEnvironmentValue("PcmEnableIRMT", "1");
      Host.fireScheduledEvent("IrmtFtpProcessBatch");
      // the files sent stay on the server; the history files come down from fromplus
      assertEquals("BOX7", Files.readString(new File(home, "toplus/batch1.txt").toPath()));
      assertEquals("BOX7 RECEIVED", Files.readString(new File(dir, "data/evvotia/OffSite/fromplus/history1.txt").toPath()));
    }
    finally
    {
      server.stop();
    }
  }
}
