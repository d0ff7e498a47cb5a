package org.torneren.catalogs;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Objects;

import org.torneren.StackEntry;

/**
 * Implements the definition of a template from the configuration file.
 */
public class RewriteExpression {

    public int lineNumber;
    public String attrName;
    public ArrayList<Component> components;
    public ArrayList<Buffer> buffers = null;

    public RewriteExpression(int lineNumber, String attrName) {
        this.components = new ArrayList<Component>();
        this.lineNumber = lineNumber;
        this.attrName = attrName;
    }


    /**
     * Look to see if the current location matches any of the templates, and add the value to
     * the buffers of each template whose qualifiers all hold.
     *
     * @param out       The writer that the buffer managers of matching templates write to.
     * @param rewriteExpressions
     *                  The array of all templates.
     * @param key       The key used to look up the formats for the value.
     * @param value     The value to be buffered.
     * @param stack     The current location path.
     * @throws Exception
     */
    public static void processExpressionBuffers(BufferedWriter out, ArrayList<RewriteExpression> rewriteExpressions,
            String key, String value, ArrayList<StackEntry> stack) throws Exception {
        if (rewriteExpressions != null) {
            StringBuilder path = new StringBuilder();
            for (RewriteExpression re : rewriteExpressions) {
                // The builder is reused for each template, so it is emptied first. It yields
                // element names joined by dots, e.g. "div.p.seg".
                path.setLength(0);
                int numComponents = re.components.size();
                boolean result = true;
                String delim = "";
                for (int i=0; i<numComponents; i++) {
                    Component component = re.components.get(i);
                    path.append(delim);
                    path.append(component.element);
                    delim = ".";
                    // A component without a qualifier always holds. Component i is evaluated
                    // against stack entry i; a qualified component deeper than the stack does not
                    // hold.
                    if (component.qualifier == null) continue;
                    result = i < stack.size() && ExpressionParser.evaluate(component.qualifier, stack.get(i));
                    if (result == false) break;
                }
                // A template is used only when all of its qualifiers hold.
                if (result == false) continue;
                // Every buffer's manager is pointed at this writer before receiving the value, so
                // later output goes there.
                for (Buffer buffer : re.buffers) {
                    buffer.bufferManager.setOutput(out);
                    buffer.bufferManager.addBuffer(path.toString(), stack, key, buffer.attribute, value);
                }
            }
        }
    }


    public void add(String element, String qualifier) {
        components.add(new Component(element, qualifier));
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RewriteExpression) {
            RewriteExpression re = (RewriteExpression) obj;
            int numComponents = components.size();
            if (re.components.size() != numComponents) return false;
            // attrName is compared only when this template has one.
            if (attrName != null && !attrName.equals(re.attrName)) return false;
            for (int i=0; i<numComponents; i++) {
                if (components.get(i).equals(re.components.get(i))) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash depends only on the component list.
        hash = 53 * hash + (this.components != null ? this.components.hashCode() : 0);
        return hash;
    }



    /**
     * One step of the template's dotted path, with an optional qualifier expression.
     */
    public class Component {
        public String element;
        public String qualifier;

       Component(String element, String qualifier) {
            this.element = element;
            this.qualifier = qualifier;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Component) {
                Component c = (Component) obj;
                return (Objects.equals(c.element, this.element) && Objects.equals(c.qualifier, this.qualifier));
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 47 * hash + (this.element != null ? this.element.hashCode() : 0);
            hash = 47 * hash + (this.qualifier != null ? this.qualifier.hashCode() : 0);
            return hash;
        }

    }

}
