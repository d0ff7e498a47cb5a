package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One line of a text: its number, its span, and one annotation per manuscript (null where that
 * manuscript lacks the line).
 */
public class LineInfo
        implements Serializable {
   public int lineno;
   public int start;
   public int end;
   public ArrayList<Annotation> annotations=
          new ArrayList<>();
}
