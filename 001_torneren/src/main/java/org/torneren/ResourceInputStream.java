package org.torneren;

import java.io.InputStream;

/**
 * Hands out the transcoder files that carry a text from source to target, as FSM.createFileNames
 * names them. A file that cannot be opened may be left null.
 */
public interface ResourceInputStream
{
   public InputStream[] getInputStreams(String source, String target);
}
