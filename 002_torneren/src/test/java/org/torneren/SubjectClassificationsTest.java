/*
 * Builds SubjectClassifications from a Config whose utilities/transcoders entry points at the
 * shared transcoder folder. It then checks, for each category id, which parts of its catDesc are
 * transcoded: a foreign or catDesc tagged sa-Latn-x-SLP1 becomes roman, while text tagged en stays
 * as written.
 */
package org.torneren;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubjectClassificationsTest {
   @Rule
   public TemporaryFolder tmp=new TemporaryFolder();
   @Test
   public void transcodesSLP1Parts() throws Exception {
      File cf=tmp.newFile("config.xml");
      Files.writeString(cf.toPath(),"<config><utilities><transcoders>../transcoders</transcoders></utilities></config>");
      File f=tmp.newFile("taxonomy.xml");
      Files.writeString(f.toPath(),"<taxonomy><category xml:id=\"c1\"><catDesc>Epic: "
              +"<foreign xml:lang=\"sa-Latn-x-SLP1\">rAmAyaRa</foreign></catDesc></category>"
              +"<category xml:id=\"c2\"><catDesc xml:lang=\"en\">[k]avya</catDesc></category>"
              +"<category xml:id=\"c3\"><catDesc xml:lang=\"sa-Latn-x-SLP1\">kAvya "
              +"<foreign xml:lang=\"en\">Kathasaritsagara</foreign></catDesc></category></taxonomy>");
      Hashtable<String,String> h=
             new SubjectClassifications(f,new Config(cf.getPath())).getClassifications();
      assertEquals("Epic: rāmāyaṇa",h.get("c1"));
      // A catDesc tagged en keeps its text as written, square brackets included.
      assertEquals("[k]avya",h.get("c2"));
      assertEquals("kāvya Kathasaritsagara",h.get("c3"));
   }
}
