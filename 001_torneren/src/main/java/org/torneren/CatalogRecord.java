/*
 * Describes one catalogued manuscript. The constructor takes a sequence number from the catalog
 * name and a leaf count from the foliation, and counts the TIFF files in the item's directory.
 * Pages and the root directory are set afterwards, and getPage needs both to build a page path.
 * Records sort by sequence number and render either as an XML element or as an aligned text line.
 */
package org.torneren;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class CatalogRecord implements Comparator
{
   public int seqno;
   public String directoryName;
   public String catalogName;
   public String title;
   public String subtitle;
   public String foliation;
   public ArrayList<String> textType = new ArrayList<String>();
   public int numLeaves;
   public int numManuscriptFiles;
   public ArrayList<PageInfo> pages;
   /**
    * Holds the message of the last exception caught in getPage.
    */
   String error = null;
   String manuscriptRootDirectory;
   
   public CatalogRecord()
   {
   }
   public CatalogRecord(String catalogName, String foliation, String title, String subtitle, String textType, File f)
   {
      String s = null;
      // The digits after "Item " become seqno, so "Item 42" gives 42; without a match,
      // directoryName stays null and seqno stays 0.
      Regex re = new Regex(catalogName, "Item (\\d+)");
      if (re.find())
      {
         s = re.getGroup(1);
         // Drops the first three characters of the absolute path.
         directoryName = f.getAbsolutePath().substring(3);
         if (!f.isDirectory())
            System.out.println("error");
         numManuscriptFiles = 0;
         File[] dirfiles = f.listFiles();
         // listFiles returns null when f is not a readable directory, so the count then stays 0.
         for (File file : dirfiles == null ? new File[0] : dirfiles)
         {
            String fileName = file.getName();
            // The test is case-insensitive, so names such as "p1.TIF" or "p1.tiff" count; hidden
            // names starting with '.' are skipped.
            if (fileName.toLowerCase().contains(".tif") && fileName.charAt(0) != '.')
               numManuscriptFiles++;
         }
         // Throws NumberFormatException if the digits exceed int range.
         seqno = Integer.parseInt(s);
      }
      else
         System.out.format("%s has wrong format", catalogName);

      // The first digits after an opening parenthesis are the leaf count, so "ff. 1-20 (40)" gives
      // 40; otherwise numLeaves stays 0.
      re = new Regex(foliation, "\\((\\d+)");
      if (re.find())
         numLeaves = Integer.parseInt(re.getGroup(1));

      this.catalogName = catalogName;
      this.foliation = foliation;
      this.title = title;
      this.subtitle = subtitle;
      this.textType.add(textType);
   }
   
   public void setManuscriptRootDirectory(String manuscriptRootDirectory)
   {
      this.manuscriptRootDirectory = manuscriptRootDirectory;
   }

   public ArrayList<PageInfo> getPages() throws Exception
   {
      return pages;
   }
   
   public void setPages(ArrayList<PageInfo> pages)
   {
      this.pages = pages;
   }
   
   /**
    * This is going to return a fully qualified path of the page.
    */
   public String getPage(int n)
   {
      try
      {
         // Any exception, such as pages still null or n out of range, is stored in error and null
         // is returned.
         return String.format("%s/%s/%s", manuscriptRootDirectory, directoryName, pages.get(n).filename);
      }
      catch (Exception ex)
      {
         error = ex.getMessage();
         return null;
      }
   }
   
   public int compare(Object o1, Object o2)
   {
     CatalogRecord cr1 = (CatalogRecord)o1;
     CatalogRecord cr2 = (CatalogRecord)o2;
     return cr1.seqno - cr2.seqno;
   }
   
   public String toXML()
   {
      String template = "<manuscript id='%d'>\n\t<directoryName>%s</directoryName>\n\t<textType>%s</textType>\n\t<catalogName>%s</catalogName>\n\t<numLeaves>%d</numLeaves>\n\t<numFiles>%d</numFiles>\n\t<title>%s</title>\n\t<subtitle>%s</subtitle>\n</manuscript>\n";
      return String.format(template, seqno, XML.escape(directoryName), XML.escape(textType), XML.escape(catalogName), numLeaves, numManuscriptFiles, XML.escape(title), XML.escape(subtitle));
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();

      // Records whose catalog name lacked "Item n" have no directory and show as "!" plus the
      // catalog name.
      if (directoryName != null)
         sb.append(directoryName);
      else
         sb.append(String.format("!%s", catalogName));

      // Appends what TextFormatter.toCol returns for column 35, and below for columns 50 and 65,
      // so the fields line up.
      sb.append(TextFormatter.toCol(sb, 35));
      sb.append("#leaves: ");
      sb.append(Integer.toString(numLeaves));
      sb.append(TextFormatter.toCol(sb, 50));
      sb.append("files: ");
      sb.append(Integer.toString(numManuscriptFiles));
      sb.append(TextFormatter.toCol(sb, 65));
      sb.append(String.format("%s (%s)", title, subtitle));
      return sb.toString();
   }
}
