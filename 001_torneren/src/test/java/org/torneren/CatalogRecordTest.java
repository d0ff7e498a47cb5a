/*
 * Tests CatalogRecord: numbers parsed from the catalog name and foliation, counting image files in
 * a folder, toString and toXML output, getPage paths, and sorting with the record used as a
 * comparator.
 */
package org.torneren;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogRecordTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Of the four files made here, the tests expect two to be counted: a.tif and b.TIFF. The hidden
    * file and the jpg are not counted.
    */
   CatalogRecord record(String catalogName, String foliation) throws Exception
   {
      File dir = tmp.newFolder();
      for (String name : new String[] { "a.tif", "b.TIFF", ".c.tif", "d.jpg" })
         new File(dir, name).createNewFile();
      return new CatalogRecord(catalogName, foliation, "Title", "Sub", "kavya", dir);
   }

   @Test
   public void record() throws Exception
   {
      // The sequence number comes from Item 12, the leaf count from (24 leaves).
      CatalogRecord cr = record("Item 12", "(24 leaves)");
      assertEquals(12, cr.seqno);
      assertEquals(24, cr.numLeaves);
      assertEquals(2, cr.numManuscriptFiles);
      String s = cr.toString();
      assertTrue(s.contains("#leaves: 24") && s.contains("files: 2"));
      assertTrue(s.endsWith("Title (Sub)"));
      String xml = cr.toXML();
      assertTrue(xml.startsWith("<manuscript id='12'>"));
      assertTrue(xml.contains("<textType>[kavya]</textType>") && xml.contains("<numFiles>2</numFiles>"));

      // getPage joins root, directory and file name; a missing page gives null
      assertNull(cr.getPage(0));
      cr.setManuscriptRootDirectory("root");
      cr.setPages(new ArrayList<PageInfo>(Arrays.asList(new PageInfo("p1.tif", "text"))));
      assertEquals("root/" + cr.directoryName + "/p1.tif", cr.getPage(0));
      assertNull(cr.getPage(1));
   }

   @Test
   public void missingFolderAndMarkup() throws Exception
   {
      // The folder does not exist, so zero files are counted; the title and subtitle are expected
      // escaped in the XML.
      CatalogRecord cr = new CatalogRecord("Item 5", "(3)", "Rama & Sita", "<b>sub</b>", "kavya", new File(tmp.getRoot(), "none"));
      assertEquals(5, cr.seqno);
      assertEquals(0, cr.numManuscriptFiles);
      assertTrue(cr.toXML().contains("<title>Rama &amp; Sita</title>\n\t<subtitle>&lt;b&gt;sub&lt;/b&gt;</subtitle>"));
   }

   @Test
   public void wrongNameAndSorting() throws Exception
   {
      // A name not of the Item form leaves directoryName null and seqno 0, and marks toString with
      // a leading "!"; a foliation with no number gives 0 leaves.
      CatalogRecord bad = record("Box 3", "no count");
      assertNull(bad.directoryName);
      assertEquals(0, bad.numLeaves);
      assertTrue(bad.toString().startsWith("!Box 3"));
      // The fields of toString sit at fixed columns, 35 and 50, whatever the name's length.
      assertEquals(35, bad.toString().indexOf("#leaves: 0"));
      assertEquals(50, bad.toString().indexOf("files: 0"));

      ArrayList<CatalogRecord> records = new ArrayList<CatalogRecord>(Arrays.asList(record("Item 9", "(1)"), record("Item 2", "(1)"), bad));
      // Sorting is by seqno ascending, so the record with seqno 0 comes first.
      records.sort(new CatalogRecord());
      assertEquals(0, records.get(0).seqno);
      assertEquals(2, records.get(1).seqno);
      assertEquals(9, records.get(2).seqno);
   }
}
