/*
 * Reads the "texts/text" nodes of texts.xml and passes each one, with an input and an output
 * directory, to a CardonaFile. That CardonaFile is given a shared FSM table and this class as its
 * resource source, and getInputStreams supplies it with file streams.
 */
package text_xml;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.torneren.CardonaFile;
import org.torneren.FSM;
import org.torneren.ResourceInputStream;
import org.torneren.XML;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Main implements ResourceInputStream
{
    static Hashtable<String,FSM[]> fsmTable=new Hashtable<String,FSM[]>();
    /**
     * A Main instance serves as the ResourceInputStream that the converter is given.
     */
    static ResourceInputStream resourceStream=new Main();
    
    public static void main(String[] args) throws Exception
    {
        CardonaFile cardonaFile=new CardonaFile(fsmTable,resourceStream);
        
        XML doc=new XML("texts.xml");
        NodeList nodelist=doc.getNodeList("texts/text");
        for(int i=0,len=nodelist.getLength();i<len;i++){
            Node textnode=nodelist.item(i);
            // Both directories default to "." and are taken from the first two arguments, so every
            // text node uses the same pair.
            String indir=".";
            String outdir=".";
            if(args.length>0)
                indir=args[0];
            if(args.length>1)
                outdir=args[1];
            cardonaFile.convertToXml(indir,outdir,textnode);            
        }
    }
    public InputStream[] getInputStreams(String sourceEncoding,String targetEncoding)
    {
        String[] fileNames=FSM.createFileNames("",sourceEncoding,targetEncoding);
        InputStream[] iss=new InputStream[fileNames.length];
        // Because i++ runs before the stream is opened, slot i always matches fileNames[i], even
        // when opening fails.
        int i=0;
        for(String name:fileNames){
            // Prefixing "." makes each name a path relative to the working directory.
            String fileName=String.format(".%s",name);
            try{
                iss[i++]=new FileInputStream(fileName);
            }catch(Exception ex){
                // a file that cannot be opened leaves a null entry
            }
        }
        return iss;
    }
}
