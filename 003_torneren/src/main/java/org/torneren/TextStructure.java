/*
 * Holds a serializable text layout of manuscript directories and per-line spans, which toString
 * prints as one row per manuscript, then one per line.
 */
package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

public class TextStructure implements Serializable {
    public ArrayList<ManuscriptInfo> manuscriptDirectories=new ArrayList<>();
    public ArrayList<LineInfo> lineInfo;    
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        for(ManuscriptInfo mi: manuscriptDirectories) {
            sb.append(String.format("%s. %s has %d prefixes\n", mi.id, mi.directoryName, mi.prefixes.size()));
        }
        for(LineInfo li: lineInfo) {
            // Prints line number, start-end and annotation count, e.g. "3. 10-42 [2]".
            sb.append(String.format("%d. %d-%d [%d]\n", li.lineno, li.start, li.end, li.annotations.size()));
        }
        return sb.toString();
    }
}
