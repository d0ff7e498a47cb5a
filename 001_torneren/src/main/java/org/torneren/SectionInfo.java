package org.torneren;

/**
 * One section level of a text: its display name and the marker that precedes its value.
 */
public class SectionInfo
{
   public String display;
   public String value;
   public boolean accumulated;

   public SectionInfo(String display, String value, boolean accumulated)
   {
      this.display = display;
      this.value = value;
      this.accumulated = accumulated;
   }
}
