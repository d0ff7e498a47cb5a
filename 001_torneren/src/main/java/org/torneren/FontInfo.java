package org.torneren;

/**
 * One entry of an RTF font table.
 */
public class FontInfo
{
   public String fontNumber;
   public String fontName;
   public boolean used;

   public FontInfo(String fontNumber, String fontName, boolean used)
   {
      this.fontNumber = fontNumber;
      this.fontName = fontName;
      this.used = used;
   }
}
