/*
 * Checks transcoding through WebServices, TransformMap, FSM and SubjectClassifications against the
 * transcoder XML files in DIR. The ris lambda opens those files and counts each call in opened.
 * transformMapReadsOnce uses that count to show that TransformMaps sharing one Hashtable of FSM
 * arrays read a conversion's files only once. matchRules builds small FSMs from inline XML to fix
 * how maps and their match rules are chosen.
 */
package org.torneren.webservice;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.torneren.FSM;
import org.torneren.ResourceInputStream;
import org.torneren.SubjectClassifications;

public class WebServicesTest
{
   /**
    * This path is resolved against the working directory, so the tests expect a transcoders folder
    * beside the module folder.
    */
   static final String DIR = "../transcoders";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * JUnit makes a new instance for each test method, so every test starts counting from zero.
    */
   int opened = 0;

   // reads the shipped transcoder files, counting each time it is asked
   ResourceInputStream ris = (source, target) ->
   {
      opened++;
      String[] names = FSM.createFileNames(DIR, source, target);
      // The array is one slot longer than names, and that last slot is left null.
      InputStream[] iss = new InputStream[names.length + 1];
      try
      {
         for (int i = 0; i < names.length; i++)
            iss[i] = new FileInputStream(names[i]);
      }
      catch (Exception ex)
      {
         // A missing transcoder file surfaces as a RuntimeException that wraps the
         // FileNotFoundException.
         throw new RuntimeException(ex);
      }
      return iss;
   };

   @Test
   public void transcodesThroughFiles() throws Exception
   {
      assertEquals("rāmaḥ agnim kṛṣṇaḥ, 12.", WebServices.transformString("rAmaH agnim kfzRaH, 12.", "slp1", "roman", DIR));
      assertEquals("रामः अग्निम् कृष्णः, 12.", WebServices.transformString("rAmaH agnim kfzRaH, 12.", "slp1", "deva", DIR));
      // With the same source and target the text, including the danda sign, comes back unchanged.
      assertEquals("aiSvarya |", WebServices.transformString("aiSvarya |", "slp1", "slp1", DIR));
      try
      {
         // There is no slp1_tamil.xml, so the failure must name that file in its message.
         WebServices.transformString("a", "slp1", "tamil", DIR);
         fail();
      }
      catch (Exception ex)
      {
         assertTrue(ex.getMessage(), ex.getMessage().contains("slp1_tamil.xml"));
      }
   }

   @Test
   public void transformMapReadsOnce() throws Exception
   {
      Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
      TransformMap tm = new TransformMap("*:slp1->roman", ris, fsmh);
      assertEquals("kṛṣṇa", WebServices.transformString("kfzRa", tm));
      // This is the same conversion under another prefix, so it must reuse the FSMs cached under
      // "slp1->roman" instead of opening the files again.
      new TransformMap("arial:slp1->roman", ris, fsmh);
      assertEquals(1, opened);
      assertEquals(1, fsmh.get("slp1->roman").length);
      assertEquals("kfzRa", WebServices.transformString("kfzRa", new TransformMap("*:slp1->slp1", ris, fsmh)));
      try
      {
         // A spec without the "prefix:source->target" shape is rejected, and the message quotes
         // it.
         new TransformMap("slp1 to roman", ris, fsmh);
         fail();
      }
      catch (Exception ex)
      {
         assertTrue(ex.getMessage().contains("slp1 to roman"));
      }
   }

   FSM fsm(String body) throws Exception
   {
      // Every test FSM gets a class c with the keys k and kh, so match rules can refer to c.
      String xml = "<fsm><class name='c'>k kh</class>" + body + "</fsm>";
      return new FSM(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
   }

   @Test
   public void matchRules() throws Exception
   {
      // the longest in wins; a map whose match fails gives way to the next map of that in; the
      // shorter key k of a class is still seen at the end (start) of the text
      FSM f = fsm("<map in='a' out='1'><match x='y'>c</match></map><map in='a' out='2'/><map in='kh' out='X'/>"
            + "<map in='b' out='4'><match dir='before' x='n'>c</match></map>"
            + "<map in='e' out='5'><match x='y|eol'>c</match></map>");
      // Trace: a before kh gives 1 and kh gives X; a before b fails its match and falls to the
      // second map, giving 2. That b gives 4, while the b after k in "kb" stays b. The final a
      // before the lone k at the end gives 1.
      assertEquals("1X24 e kb 1k", f.transform("akhab e kb ak"));
      // An e at the very end takes the eol alternative and gives 5, while the e between spaces in
      // the line above stays e.
      assertEquals("k5", f.transform("ke"));
      try
      {
         // A match that names an unknown class fails when the FSM is built, and the error names
         // that class.
         fsm("<map in='a' out='1'><match x='y'>nothing</match></map>");
         fail();
      }
      catch (Exception ex)
      {
         assertTrue(ex.getMessage().contains("nothing"));
      }
   }

   @Test
   public void subjectClassifications() throws Exception
   {
      File f = tmp.newFile("taxonomy.xml");
      Files.write(f.toPath(), ("<taxonomy><category xml:id=\"c1\"><catDesc>Epic: <foreign xml:lang=\"sa-Latn-x-SLP1\">rAmAyaRa</foreign>"
            + "</catDesc></category><category xml:id=\"c2\"><catDesc xml:lang=\"sa-Latn-x-SLP1\">[k]Avya</catDesc></category><category xml:id=\"c3\"><catDesc xml:lang=\"sa-Latn-x-SLP1\">kAvya "
            + "<foreign xml:lang=\"en\">Kathasaritsagara</foreign></catDesc></category></taxonomy>").getBytes(StandardCharsets.UTF_8));
      Hashtable<String, String> h = new SubjectClassifications(f, new Hashtable<String, FSM[]>(), ris).getClassifications();
      assertEquals("Epic: rāmāyaṇa", h.get("c1"));
      assertEquals("kāvya", h.get("c2"));
      // Only the SLP1-tagged text is transcoded. An English foreign inside an SLP1 catDesc is kept
      // as written, and the brackets around k in c2 are dropped.
      assertEquals("kāvya Kathasaritsagara", h.get("c3"));
   }
}
