/*
 * Starts the real web application once for the class and tests its servlets over HTTP. start()
 * builds a data folder with transcoders, marker images and the roman and slp1 forms of text T. It
 * serializes a matching TextStructure into T.bin, fills the placeholders of override-web.xml and
 * serves a copy of src/main/webapp from Jetty on a free local port. get reads each answer, error
 * pages included. openCount checks through /proc/self/fd that a servlet left no file open after
 * answering.
 */
package org.torneren.viewer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.torneren.Annotation;
import org.torneren.LineInfo;
import org.torneren.ManuscriptInfo;
import org.torneren.TextStructure;

/**
 * Runs the web application from its web.xml in an embedded Jetty, with the context parameters set
 * the way the start command sets them (src/main/jetty/override-web.xml), on a data folder and an
 * OCRPrep folder written here.
 */
public class ViewerTest
{
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();
   static Server server;
   static String base;
   /**
    * data holds the viewer's files, ocr is the OCRPrep folder, and webapp is the copy of the
    * application that OCRHelper writes its pages into.
    */
   static File data, ocr, webapp;

   @BeforeClass
   public static void start() throws Exception
   {
      data = tmp.newFolder("data");
      ocr = tmp.newFolder("ocr");
      webapp = tmp.newFolder("webapp");
      // OCRHelper writes its pages into the web application folder: run a copy of it
      copy(new File("src/main/webapp"), webapp);
      copy(new File("../transcoders"), new File(data, "transcoders"));
      // Each image file holds a short marker text, so a response can be matched to the file
      // served.
      write(new File(data, "mss/top.jpg"), "top");
      write(new File(data, "mss/sample/crop1.jpg"), "crop1");
      write(new File(data, "mss/msA/p_f2.jpg"), "A f2");
      write(new File(data, "mss/msB/f1.jpg"), "B f1");
      write(new File(data, "texts/T.roman"), "rāmaḥ agnim\nsītā vanam\ngacchati\n");
      write(new File(data, "texts/T.slp1"), "rAmaH agnim\nsItA vanam\ngacCati\n");
      TextStructure ts = new TextStructure();
      ManuscriptInfo a = new ManuscriptInfo("A", "msA");
      a.prefixes.add("x_");
      a.prefixes.add("p_");
      ts.manuscriptDirectories.add(a);
      ts.manuscriptDirectories.add(new ManuscriptInfo("B", "msB"));
      ts.lineInfo = new ArrayList<LineInfo>();
      String[][] images = {{"f1", "f1"}, {"f1", null}, {"f2", "f1"}};
      for (int i = 0; i < 3; i++)
      {
         LineInfo li = new LineInfo();
         li.lineno = i;
         for (String image : images[i])
         {
            Annotation an = null;
            if (image != null)
            {
               an = new Annotation();
               an.image = image;
               an.y1 = 10 * i;
            }
            li.annotations.add(an);
         }
         ts.lineInfo.add(li);
      }
      // T.bin is what getTextStructure reads back with ObjectInputStream, so it must be written
      // with ObjectOutputStream.
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(data, "texts/T.bin")));
      oos.writeObject(ts);
      oos.close();

      String override = new String(Files.readAllBytes(new File("src/main/jetty/override-web.xml").toPath()), UTF_8)
         .replace("${dataDirectory}", data.getPath() + "/").replace("${OCRPrep}", ocr.getPath());
      File overrideFile = tmp.newFile("override-web.xml");
      write(overrideFile, override);
      WebAppContext context = new WebAppContext(webapp.getPath(), "/ManuscriptViewer");
      context.setOverrideDescriptor(overrideFile.getPath());
      // Port 0 lets the system pick a free port, which is read back from the connector to build
      // base.
      server = new Server(new InetSocketAddress("127.0.0.1", 0));
      server.setHandler(context);
      server.start();
      base = String.format("http://127.0.0.1:%d/ManuscriptViewer/", ((ServerConnector)server.getConnectors()[0]).getLocalPort());
   }

   @AfterClass
   public static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   public void loadText() throws Exception
   {
      // The plus sign in the query decodes to a space.
      assertEquals("रामः अग्निम्", get("LoadText?transcode=rAmaH+agnim&srcEncoding=slp1&tgtEncoding=deva"));
      String noFile = get("LoadText?transcode=rAmaH&srcEncoding=slp1&tgtEncoding=xyz");
      // A missing transcoder is reported by file name, with no exception text in the page.
      assertTrue(noFile, noFile.contains("slp1_xyz.xml") && !noFile.contains("Exception"));
      // With test=1 the raw slp1 text is returned.
      assertEquals("rAmaH agnim\nsItA vanam\ngacCati\n", get("LoadText?test=1&text=T"));
      String page = get("LoadText?text=T");
      // The page is titled with the text name and wraps each roman line in a paragraph whose id is
      // the line index.
      assertTrue(page, page.contains("<title>T</title>") && page.contains("<p id='1'>sītā vanam</p>")
         && page.contains("<option value='msB'>msB</option>") && page.contains("[1,-1,1]"));
      assertEquals("Invalid text name", get("LoadText?test=1&text=../data/texts/T"));
      // Names that climb out of the texts folder are refused.
      assertEquals("Invalid text name", get("LoadText?text=../T"));
      // the message naming a missing file is escaped
      assertTrue(get("LoadText?text=a%26%3Cb%3E").contains("texts/a&amp;&lt;b&gt;.roman"));
   }

   @Test
   public void loadImage() throws Exception
   {
      assertEquals("top", get("LoadImage?name=top.jpg"));
      // The image file must be closed once the answer has been sent.
      assertEquals(0, openCount(new File(data, "mss/top.jpg")));
      assertEquals("crop1", get("LoadImage?type=cropped&file=sample.xml&image=crop1"));
      // A file not listed in config.xml is reported by name.
      assertEquals("other.xml not found in config.xml", get("LoadImage?type=cropped&file=other.xml&image=crop1"));
      // the first prefix whose file exists; msB has no prefixes, so its prefix is ""
      assertEquals("A f2", get("LoadImage?type=sita&text=T&manuscript=msA&line=2"));
      assertEquals("B f1", get("LoadImage?type=sita&text=T&manuscript=msB&line=0"));
      // the boxes of the lines on the image of line 2 in msB: lines 0 and 2, line 1 lacks it
      String folio = get("LoadImage?type=folio&text=T&manuscript=msB&line=2");
      assertEquals("[{\"id\":0, \"x1\":0, \"y1\":0, \"x2\":0, \"y2\":0}\n,{\"id\":2, \"x1\":0, \"y1\":20, \"x2\":0, \"y2\":0}]", folio);
      // Image names that climb out of mss are refused, whether given by name or as a cropped
      // image.
      assertEquals("Invalid image name", get("LoadImage?name=../texts/T.roman"));
      assertEquals("Invalid image name", get("LoadImage?type=cropped&file=sample.xml&image=../../texts/T"));
      assertTrue(get("LoadImage?type=sita&text=../T&manuscript=msA&line=0").contains("Invalid text name"));
      assertTrue(get("LoadImage?name=a%26%3Cb%3E.jpg").contains("mss/a&amp;&lt;b&gt;.jpg"));
      // The unknown file name is HTML-escaped in this message as well.
      assertEquals("a&amp;&lt;b&gt; not found in config.xml", get("LoadImage?type=cropped&file=a%26%3Cb%3E&image=crop1"));
   }

   @Test
   public void ocrHelper() throws Exception
   {
      // ms1 has k1 with its lines out of order, k2 with an incomplete line, and k3 with no split
      // files. ms2 has one image. ms3 has a condition containing an ampersand and a transcription
      // with a quote, a backslash and a line break.
      write(new File(webapp, "ocr.xml"), "<manuscripts>\n<manuscript catalog='ms1.xml'><images>\n"
         + "<image name='ms1/k1.jpg'><line n='2'>two</line><line n='1'>one</line></image>\n"
         + "<image name='ms1/k2.jpg'><line n='1'>alone</line><line n='2' incomplete='true'>part</line></image>\n"
         + "<image name='ms1/k3.jpg'><line n='1'>unsplit</line></image>\n"
         + "</images></manuscript>\n"
         + "<manuscript catalog='ms2.xml'><images><image name='ms2/m1.jpg'><line n='1'>first</line></image></images></manuscript>\n"
         + "<manuscript catalog='ms3.xml'><condition>a &amp; b</condition><images><image name='ms3/1r.jpg'>"
         + "<line n='1'>say \"x\" \\ y\nz</line></image></images></manuscript>\n"
         + "</manuscripts>\n");
      // Split images in the OCRPrep folder are named <image>_line<n>.jpg.
      for (String split : new String[] {"k1_line1", "k1_line2", "k2_line1", "m1_line1", "1r_line1"})
      {
         write(new File(ocr, split + ".jpg"), split);
      }
      // The file is removed so the request below can be seen to write it again.
      new File(ocr, "rebuildMappings.txt").delete();
      String main = get("OCRHelper");
      assertTrue(main, main.contains("href=\"manuscripts/ms1.html\">ms1</a>") && main.contains("href=\"manuscripts/ms2.html\">ms2</a>"));
      assertTrue(new File(ocr, "rebuildMappings.txt").exists());
      String page = read(new File(webapp, "manuscripts/ms1.html"));
      assertTrue(page.contains("No splits for k3") && page.contains("command=loadImage&image=k1_line2"));
      assertFalse(page.contains("command=loadImage&image=k3_line1"));
      // OCRHelper writes one mappings file per manuscript under OCRPrep/mappings.
      assertEquals("k1:1,0\nk2:0,1", read(new File(ocr, "mappings/ms1.txt")));
      assertEquals("m1:0", read(new File(ocr, "mappings/ms2.txt")));
      // a transcription's quote, backslash and line break are escaped in its script string
      String ms3 = read(new File(webapp, "manuscripts/ms3.html"));
      assertTrue(ms3, ms3.contains("text:\"say \\\"x\\\" \\\\ y\\nz\"}") && ms3.contains("<p>a &amp; b</p>") && !ms3.contains("var 1r"));

      assertEquals("k2_line1", get("OCRHelper?command=loadImage&image=k2_line1"));
      assertEquals("k1:1,0\nk2:0,1", get("OCRHelper?command=getState&manuscriptName=ms1"));
      // The state is sent with %0A as its line break and comes back through getState as saved.
      assertEquals("OK", get("OCRHelper?command=saveState&manuscriptName=ms1&state=k1:0,2%0Ak2:0,1"));
      assertEquals("k1:0,2\nk2:0,1", get("OCRHelper?command=getState&manuscriptName=ms1"));
      // Neither the served split nor the mappings file is left open.
      assertEquals(0, openCount(new File(ocr, "k2_line1.jpg")) + openCount(new File(ocr, "mappings/ms1.txt")));
      assertTrue(get("OCRHelper?command=getState&manuscriptName=../x").contains("Invalid manuscript name"));
      assertTrue(get("OCRHelper?command=saveState&manuscriptName=../x&state=1").contains("Invalid manuscript name"));
      assertTrue(get("OCRHelper?command=loadImage&image=../data/mss/top").contains("Invalid image name"));
      // The refused saveState must not have written a file outside the mappings folder.
      assertFalse(new File(tmp.getRoot(), "x.txt").exists());

      // a split named otherwise stops the build with its message
      write(new File(ocr, "bad.jpg"), "bad");
      new File(ocr, "rebuildMappings.txt").delete();
      String bad = get("OCRHelper");
      assertTrue(bad, bad.contains("Unexpected file name bad.jpg"));
   }

   @Test
   public void ocrPreprocessorSortsLines() throws Exception
   {
      File xml = tmp.newFile("pre.xml");
      write(xml, "<manuscripts><manuscript catalog='c.xml'><condition>worn</condition><images><image name='d/a.jpg'>"
         + "<line n='3'>three</line><line n='1' corrected='true'>one</line><line n='2' incomplete='true'>two</line>"
         + "</image></images></manuscript></manuscripts>");
      new OCRPreprocessor(xml.getPath()).parse();
      // The fixed-up copy sorts each image's lines by n, keeps their attributes and uses the exact
      // indentation spelled out here.
      assertEquals("<manuscripts>\n <manuscript catalog=\"c.xml\">\n  <condition>worn</condition>\n   <images>\n"
         + "    <image name=\"d/a.jpg\">\n     <line n=\"1\" corrected=\"true\">one</line>\n"
         + "     <line n=\"2\" incomplete=\"true\">two</line>\n     <line n=\"3\">three</line>\n    </image>\n"
         + "   </images>\n  </manuscript>\n</manuscripts>\n", read(new File(xml.getPath() + ".fixedup")));
   }

   @Test
   public void ocrPreprocessorEscapes() throws Exception
   {
      File xml = tmp.newFile("amp.xml");
      write(xml, "<manuscripts><manuscript catalog='a&amp;b.xml'><condition>x &lt; y</condition><images>"
         + "<image name='d/&quot;q&quot;.jpg'><line n='1'>r &amp; s &gt; t</line></image></images></manuscript></manuscripts>");
      new OCRPreprocessor(xml.getPath()).parse();
      String fixedup = read(new File(xml.getPath() + ".fixedup"));
      assertTrue(fixedup, fixedup.contains("<condition>x &lt; y</condition>"));
      // the fixed-up file reads back the same
      new OCRPreprocessor(xml.getPath() + ".fixedup").parse();
      // A second pass over the fixed-up file changes nothing.
      assertEquals(fixedup, read(new File(xml.getPath() + ".fixedup.fixedup")));
   }

   // how many of this process's file descriptors are open on f
   static int openCount(File f) throws Exception
   {
      int n = 0;
      // /proc/self/fd exists only on Linux. Elsewhere listFiles returns null and the count is 0.
      File[] fds = new File("/proc/self/fd").listFiles();
      for (File fd : fds == null ? new File[0] : fds)
      {
         // Canonical paths resolve each descriptor's link to the file it has open.
         if (fd.getCanonicalFile().equals(f.getCanonicalFile())) n++;
      }
      return n;
   }

   static String get(String query) throws Exception
   {
      HttpURLConnection c = (HttpURLConnection)new URL(base + query).openConnection();
      // Pages with an error status are read from the error stream, so their messages can be
      // asserted.
      InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
      return new String(is.readAllBytes(), UTF_8);
   }

   static String read(File f) throws Exception
   {
      return new String(Files.readAllBytes(f.toPath()), UTF_8);
   }

   static void write(File f, String s) throws Exception
   {
      // Parent folders are created first, so fixture paths can be nested at will.
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), s.getBytes(UTF_8));
   }

   static void copy(File from, File to) throws Exception
   {
      try (Stream<Path> paths = Files.walk(from.toPath()))
      {
         // Files.walk visits a directory before its contents, so each target folder exists before
         // its files are copied. Files.copy fails if a target file already exists.
         for (Path p : (Iterable<Path>)paths::iterator)
         {
            // The relative path is resolved as a string, so it joins onto the target tree whatever
            // file system it came from.
            Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
            if (Files.isDirectory(p)) target.toFile().mkdirs();
            else Files.copy(p, target);
         }
      }
   }
}
