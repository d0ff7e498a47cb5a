package org.torneren;

import java.io.Serializable;

/**
 * Where a line stands in a manuscript: the image and the box on it.
 */
public class Annotation
        implements Serializable {
   public String image;
   public int x1;
   public int y1;
   public int x2;
   public int y2;
}
