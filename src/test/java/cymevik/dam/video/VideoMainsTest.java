/*
 * Runs the video rendition drivers as separate Java processes and checks what they print. Each
 * test writes its input files into a fresh temporary directory, which is also the child's working
 * directory. It then starts a driver's main class through run and searches the merged output. The
 * watched-folder tests place a key-frame job XML and numbered JPEG files under the folder the
 * driver reads. The media-information tests write a definitions file and pass its path as the only
 * argument.
 */
package cymevik.dam.video;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test drivers of the video renditions, run as they are. */
class VideoMainsTest
{
  @TempDir
  File dir;

  /**
   * Starts main with the current JVM on the test's own class path and returns everything it
   * printed. The exit code is not checked, so a failure shows only as missing text, and the whole
   * output serves as the assertion message.
   */
  String run(String main, String... args) throws Exception
  {
    // The four fixed slots are java, -cp, the class path and the main class; the arguments are
    // copied in after them, from index 4.
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = main;
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Standard error is merged, so a driver's stack trace ends up in the returned text.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // The output is read to its end before waiting, so a driver that prints more than the pipe
    // holds cannot block.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  static void write(File f, String text) throws Exception
  {
    // The parent folders are made first because the results folder is several levels deep.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** The watched-folder job reads the results its driver names: key frames every capture interval. */
  @Test
  void watchedJobReadsKeyFramesOfItsResults() throws Exception
  {
    // This relative path is resolved inside the temporary directory, where the child also runs.
    File results = new File(dir, "D:/VirtualBox VMs/shared/DAM/WMV/test");
    write(new File(results, "20150705-s-1-14_kf.xml"),
      "<job><rendition><RenditionName>KeyFrames</RenditionName><CaptureInterval>00:00:05</CaptureInterval></rendition></job>");
    write(new File(results, "20150705-s-1-14_1.jpg"), "");
    write(new File(results, "20150705-s-1-14_2.jpg"), "");
    String out = run("cymevik.dam.video.WatchedVideoJob");
    assertTrue(out.contains("1--- keyframe1 --- 20150705-s-1-14_1.jpg"), out);
    // Rows count from 1. With an interval of 00:00:05, the second row's time is 5000, one 5-second
    // interval in milliseconds.
    assertTrue(out.contains("2--- keyframe2 --- 5000"), out);
  }

  /** A key frame row names the manifest rendition of its file, whose suffix need not be its position. */
  @Test
  void watchedJobKeyFramesNameTheirManifestRenditions() throws Exception
  {
    File results = new File(dir, "D:/VirtualBox VMs/shared/DAM/WMV/test");
    write(new File(results, "20150705-s-1-14_kf.xml"),
      "<job><rendition><RenditionName>KeyFrames</RenditionName><CaptureInterval>00:00:05</CaptureInterval></rendition></job>");
    write(new File(results, "20150705-s-1-14_0.jpg"), "");
    write(new File(results, "20150705-s-1-14_1.jpg"), "");
    String out = run("cymevik.dam.video.WatchedVideoJob");
    // Here the files end in _0 and _1, so row 1 names keyframe0 and row 2 names keyframe1, while
    // the times still follow the row: 0, then 5000.
    assertTrue(out.contains("1--- keyframe0 --- 20150705-s-1-14_0.jpg"), out);
    assertTrue(out.contains("1--- keyframe0 --- 0"), out);
    assertTrue(out.contains("2--- keyframe1 --- 5000"), out);
  }

  /** The media information tool's XML output gives the rendition parameters of the node map. */
  @Test
  void mediaInfoOutputGivesRenditionParameters() throws Exception
  {
    File info = new File(dir, "info.xml");
    write(info, "<Mediainfo><File><track><Width>640</Width><Height>360</Height></track></File></Mediainfo>");
    File defs = new File(dir, "renditions.hda");
    // The tool is /bin/cat and the debug parameter names the info file, so the XML the helper
    // reads is that file's own. The two-column node map pairs each key with an XML element: width
    // with Width, height with Height.
    write(defs, "@Properties LocalData\nMediaRenditionInfoPath=/bin/cat\nMediaRenditionInfoParametersDebug="
      + info.getPath() + "\nMediaRenditionInfoNodeMap=Map\n@end\n@ResultSet Map\n2\nmediaInfoKey\nmediaXmlNodeName\n"
      + "width\nWidth\nheight\nHeight\n@end\n");
    String out = run("cymevik.dam.video.MediaRenditionParamHelper", defs.getPath());
    assertTrue(out.contains("did cli run: true; results: width=640,height=360"), out);
  }

  /** A value the parser hands over in pieces, as around an entity reference, is kept whole. */
  @Test
  void mediaInfoValueWithAnEntityIsKeptWhole() throws Exception
  {
    File info = new File(dir, "info.xml");
    write(info, "<Mediainfo><File><track><Title>Tom &amp; Jerry</Title></track></File></Mediainfo>");
    File defs = new File(dir, "renditions.hda");
    write(defs, "@Properties LocalData\nMediaRenditionInfoPath=/bin/cat\nMediaRenditionInfoParametersDebug="
      + info.getPath() + "\nMediaRenditionInfoNodeMap=Map\n@end\n@ResultSet Map\n2\nmediaInfoKey\nmediaXmlNodeName\n"
      + "title\nTitle\n@end\n");
    String out = run("cymevik.dam.video.MediaRenditionParamHelper", defs.getPath());
    // The &amp; entity comes back as one & inside a single value, not as only the part after the
    // entity.
    assertTrue(out.contains("did cli run: true; results: title=Tom & Jerry"), out);
  }
}
