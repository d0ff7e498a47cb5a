/*
 * Pairs a page's file name with its text type; getPage builds paths from filename.
 */
package org.torneren;

public class PageInfo
{
   public String filename;
   public String textType;

   public PageInfo(String filename, String textType)
   {
      this.filename = filename;
      this.textType = textType;
   }
}
