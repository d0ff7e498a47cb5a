/*
 * Runs text_xml.Main end to end in a temporary directory holding slp1_roman.xml, a texts.xml
 * catalogue and an input text. It then checks the exit code, the generated XML and the log. A
 * second run in the same directory swaps in a catalogue naming a missing input.
 */
package text_xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   // runs the program in dir as its users do; returns its exit code
   int run(File dir) throws Exception
   {
      // The child JVM uses the test's own java binary and classpath so it can load Main; stdout
      // and stderr both land in log.txt.
      String java = System.getProperty("java.home") + "/bin/java";
      Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "text_xml.Main", "in", "out")
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
      return p.waitFor();
   }

   void write(File f, String text) throws Exception
   {
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   public void convertsTexts() throws Exception
   {
      File dir = tmp.getRoot();
      // This path is resolved against the test's working directory, so the test must run from the
      // module folder.
      Path roman = new File("../transcoders/slp1_roman.xml").toPath();
      Files.copy(roman, new File(dir, "slp1_roman.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
      write(new File(dir, "texts.xml"), "<texts><text name=\"t.txt\"><section display=\"Book\" value=\"B\"/>"
            + "<section display=\"Verse\" value=\"V\"/></text></texts>");
      // The input has a heading before the first marker, continuation lines starting with "  : ",
      // and one empty continuation.
      write(new File(dir, "in/t.txt"), "heading\nB[1] V[1]: rAmaH & sItA\nB[1] V[2]: agnim\n  : sItA: ca\n  : \nB[2] V[1]: kfzRaH\n");
      assertEquals(0, run(dir));
      String xml = new String(Files.readAllBytes(new File(dir, "out/t.xml").toPath()), StandardCharsets.UTF_8);
      // Book numbers become section values, verse n joins book and verse (1.2), continuation lines
      // append with newlines, and & is escaped.
      assertTrue(xml, xml.contains("<text name=\"t.txt\">\n  <section display=\"Book\" value=\"1\">\n"
            + "    <verse display=\"Verse\" n=\"1.1\">rāmaḥ &amp; sītā</verse>\n"
            + "    <verse display=\"Verse\" n=\"1.2\">agnim\nsītā: ca\n</verse>\n  </section>\n"
            + "  <section display=\"Book\" value=\"2\">\n    <verse display=\"Verse\" n=\"2.1\">kṛṣṇaḥ</verse>\n  </section>\n</text>"));

      // No in/gone.txt exists, so Main must fail and name the file in its log.
      write(new File(dir, "texts.xml"), "<texts><text name=\"gone.txt\"><section display=\"Verse\" value=\"V\"/></text></texts>");
      assertNotEquals(0, run(dir));
      String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8);
      assertTrue(log, log.contains("gone.txt"));
   }
}
