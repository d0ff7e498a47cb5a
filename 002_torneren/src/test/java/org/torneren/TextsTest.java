/*
 * Covers Config parsing, the JSON form of ManuscriptInfo, and how TextStructure groups each
 * manuscript's lines into runs of images. text() builds a fixture of two manuscripts and four
 * lines, which the last two tests use both for index.json files and for toString.
 */
package org.torneren;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextsTest {
   @Rule
   public TemporaryFolder tmp=new TemporaryFolder();
   @Test
   public void configReadsFields() throws Exception {
      File f=tmp.newFile("config.xml");
      Files.writeString(f.toPath(),"<config><dataDirectory> data </dataDirectory>"
              +"<masterCatalog>m.xml</masterCatalog><imagesLayout>lay/</imagesLayout>"
              +"<images><cropped>c/</cropped></images></config>");
      Config c=new Config(f.getPath());
      // The spaces around " data " are trimmed and a trailing slash is added, giving "data/".
      assertEquals("data/",c.dataDirectory);
      assertEquals("c/",c.imagesCropped);
      assertEquals("m.xml",c.masterCatalog);
      assertEquals("lay/",c.imagesLayout);
      // A setting absent from the XML is left null.
      assertNull(c.htmlDirectory);
      String s=c.toString();
      assertTrue(s.startsWith("config.dataDirectory=data/\nconfig.masterCatalog=m.xml\n"));
      // Nested elements are flattened into dotted keys, one "config.name=value" line each.
      assertTrue(s.contains("\nconfig.images.cropped=c/\n"));
   }
   static ManuscriptInfo ms(String dir,String... prefixes) {
      ManuscriptInfo mi=new ManuscriptInfo("1",dir);
      mi.prefixes.addAll(List.of(prefixes));
      return mi;
   }
   static boolean same(String json,String expected) {
      // similar compares the two objects by content, ignoring key order.
      return new JSONObject(json).similar(new JSONObject(expected));
   }
   @Test
   public void manuscriptJson() {
      assertTrue(same(ms("A","p").toString(),"{name:A,prefix:p}"));
      // One prefix is written as "prefix", several as a "prefixes" array, and none gives neither
      // key.
      assertTrue(same(ms("A","p","q").toString(),"{name:A,prefixes:[p,q]}"));
      assertTrue(same(ms("A").toString(),"{name:A}"));
   }
   /** Manuscript A has lines on images a,a,b,a; B lacks lines 0 and 3 and has x on 1 and 2. */
   static TextStructure text() {
      TextStructure ts=new TextStructure();
      ts.manuscriptDirectories.addAll(List.of(ms("A","p","q"),ms("B")));
      ts.lineInfo=new ArrayList<>();
      // Each row is a line and each column a manuscript, A then B; a null means that manuscript
      // lacks the line.
      String[][] images={{"a",null},{"a","x"},{"b","x"},{"a",null}};
      for(String[] row : images) {
         LineInfo li=new LineInfo();
         for(String image : row) {
            Annotation a=null;
            if(image != null) {
               a=new Annotation();
               a.image=image;
            }
            li.annotations.add(a);
         }
         ts.lineInfo.add(li);
      }
      return ts;
   }
   @Test
   public void imageIndicesMergeRepeats() throws Exception {
      // Writes one index.json under root/t/<name> for each manuscript. Consecutive repeats merge,
      // so a,a,b,a gives [a,b,a], and B's null gaps give just [x]. Only A's first prefix is kept,
      // and B has the empty prefix.
      text().createImageIndices(tmp.getRoot().getPath(),"t");
      assertTrue(same(IOAssistance.readEntireFile(tmp.getRoot()+"/t/A/index.json"),
              "{manuscript:{name:A,prefix:p},images:[a,b,a]}"));
      assertTrue(same(IOAssistance.readEntireFile(tmp.getRoot()+"/t/B/index.json"),
              "{manuscript:{name:B,prefix:''},images:[x]}"));
   }
   @Test
   public void textStructureListsRuns() {
      assertTrue(same("{"+text()+"}","{manuscripts:["
              +"{name:A,prefix:p,images:[{name:a,start:0,end:1},{name:b,start:2,end:2},"
              +"{name:a,start:3,end:3}]},{name:B,prefix:'',images:[{name:x,start:1,end:2}]}]}"));
      TextStructure ts=text();
      // An annotation whose image is null is dropped like a missing one, so the last run of a
      // disappears.
      ts.lineInfo.get(3).annotations.get(0).image=null;
      assertTrue(same("{"+ts+"}","{manuscripts:[{name:A,prefix:p,images:[{name:a,start:0,end:1},"
              +"{name:b,start:2,end:2}]},{name:B,prefix:'',images:[{name:x,start:1,end:2}]}]}"));
   }
}
