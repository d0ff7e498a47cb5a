/*
 * Runs SegmentSignature end to end. Two texts are described in texts.xml, their input files are
 * written, and generateStructures is expected to produce an index and pages in slp1, deva and
 * roman. Transcoders are read from ../transcoders relative to the working folder, and a text not
 * described produces no output.
 */
package org.torneren;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentSignatureTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Writes the text as UTF-8 and returns its path.
    */
   String write(File dir, String name, String text) throws Exception
   {
      File f = new File(dir, name);
      Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return f.getPath();
   }

   @Test
   public void generateStructures() throws Exception
   {
      File in = tmp.newFolder("in");
      File out = tmp.newFolder("out");
      String texts = write(tmp.getRoot(), "texts.xml",
            "<texts><text name=\"t.txt\"><section display=\"Book\" value=\"B\"/><section display=\"Verse\" value=\"V\"/></text>"
            + "<text name=\"c.txt\"><section display=\"Verse\" value=\"V\"/></text></texts>");
      // The two lines starting "  : " carry on verses 1 and 2; the second is empty.
      write(in, "c.txt", "heading\nV[1]: rAmaH\n  : sItA: ca\nV[2]: agnim\n  : \n");
      write(in, "t.txt", "rAmAyaRa\nB[1] V[1]: rAmaH\nB[1] V[2]: agnim\nB[2] V[1]: kfzRaH\n");
      write(in, "other.txt", "not described\n");
      // When source equals target, createFileNames gives an empty array and [0] throws. The catch
      // returns {null}, which TransformMap skips, leaving no transcoder and the text unchanged.
      ResourceInputStream ris = (source, target) ->
      {
         try
         {
            return new InputStream[] { new FileInputStream(FSM.createFileNames("../transcoders", source, target)[0]) };
         }
         catch (Exception ex)
         {
            return new InputStream[] { null };
         }
      };
      // A fresh cache, so every transcoder is read from file.
      new SegmentSignature(texts, new Hashtable<String, FSM[]>(), ris).generateStructures(in.getPath(), out.getPath());

      String index = IOAssistance.readEntireFile(new File(out, "t.index").getPath());
      assertTrue(index.contains("var numLevels = 2;"));
      assertTrue(index.contains("var levelNames = ['Book', 'Verse'];"));
      assertTrue(index.contains("var bookGeometry ="));
      // Each verse is written as its dotted number, a space and its text.
      assertEquals("1.1 rAmaH\n1.2 agnim\n2.1 kfzRaH\n", IOAssistance.readEntireFile(new File(out, "t_page1.slp1").getPath()));
      assertEquals("1.1 रामः\n1.2 अग्निम्\n2.1 कृष्णः\n", IOAssistance.readEntireFile(new File(out, "t_page1.deva").getPath()));
      assertEquals("1.1 rāmaḥ\n1.2 agnim\n2.1 kṛṣṇaḥ\n", IOAssistance.readEntireFile(new File(out, "t_page1.roman").getPath()));
      // other.txt is not in texts.xml, so nothing is made for it.
      assertFalse(new File(out, "other.index").exists());
      // continuation lines keep all their text, each on its own line
      assertEquals("1 rAmaH\nsItA: ca\n2 agnim\n\n", IOAssistance.readEntireFile(new File(out, "c_page1.slp1").getPath()));
   }
}
