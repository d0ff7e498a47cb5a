package org.torneren;

import java.util.ArrayList;

/**
 * A text described in the text description file, with its sections in document order.
 */
public class DocumentInfo
{
   public String name;
   public ArrayList<SectionInfo> sections = new ArrayList<SectionInfo>();

   public DocumentInfo(String name)
   {
      this.name = name;
   }
}
