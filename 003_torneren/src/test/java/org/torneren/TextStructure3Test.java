/*
 * Fixes the plain text of TextStructure.toString: one line per manuscript with its id, name and
 * prefix count, then one line per text line with its number, its start-end span and its annotation
 * count in brackets.
 */
package org.torneren;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class TextStructure3Test {
   @Test
   public void listsManuscriptsAndLines() {
      TextStructure ts=new TextStructure();
      ManuscriptInfo mi=new ManuscriptInfo("7","A");
      mi.prefixes.add("p");
      ts.manuscriptDirectories.add(mi);
      LineInfo li=new LineInfo();
      li.lineno=3;
      li.start=10;
      li.end=20;
      li.annotations.add(null);
      ts.lineInfo=new ArrayList<>();
      ts.lineInfo.add(li);
      assertEquals("7. A has 1 prefixes\n3. 10-20 [1]\n",ts.toString());
   }
}
