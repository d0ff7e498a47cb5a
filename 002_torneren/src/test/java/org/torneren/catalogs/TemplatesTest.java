/*
 * Drives RewriteExpression.processExpressionBuffers and BufferManager through small TEI.title
 * templates, with output going to a BufferedWriter over sw. BufferManager's printBuffers and
 * mergeCandidates are static, so state carries across instances. drain calls printBuffers after
 * every test, and each test sets mergeCandidates itself where it matters. ExpressionParser
 * qualifiers are checked both directly and through templates whose qualifier decides whether a
 * value is buffered.
 */
package org.torneren.catalogs;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.torneren.Regex;
import org.torneren.StackEntry;

public class TemplatesTest {

    StringWriter sw = new StringWriter();
    BufferedWriter out = new BufferedWriter(sw);
    /**
     * formats holds maps keyed by element name and is applied to values as they are buffered.
     * formatsValue is keyed by the template line kind "value" and is applied when such a line
     * prints.
     */
    Hashtable<String, ArrayList<FormatInfo>> formats = new Hashtable<>(), formatsValue = new Hashtable<>();

    @After
    public void drain() throws Exception {
        BufferManager.printBuffers();
    }

    @SafeVarargs
    static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(List.of(items));
    }

    static StackEntry entry(String name, int line, String... attributes) {
        Hashtable<String, String> a = new Hashtable<>();
        // Attributes come as name/value pairs, so an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) a.put(attributes[i], attributes[i + 1]);
        return new StackEntry(name, a, line);
    }

    static MacroLineInfo line(String element, String attribute, String value, String varname) {
        MacroLineInfo mli = new MacroLineInfo(element);
        mli.attribute = attribute;
        mli.value = value;
        mli.varname = varname;
        return mli;
    }

    BufferManager manager(int numberOfBuffers, MacroLineInfo... lines) {
        BufferManager bm = new BufferManager(null, numberOfBuffers, formats, new ArrayList<>(), formatsValue);
        bm.setLines(list(lines));
        return bm;
    }

    /** Template TEI.title[qualifier] that buffers its value as "t". */
    static RewriteExpression template(BufferManager bm, String qualifier) {
        RewriteExpression re = new RewriteExpression(1, null);
        re.add("TEI", null);
        re.add("title", qualifier);
        re.buffers = list(new Buffer(bm, "t"));
        return re;
    }

    void process(RewriteExpression re, String value, int line) throws Exception {
        // The path always ends in a title element with type=main and n=2. Only line varies, and
        // the merge tests rely on it to separate successive values.
        RewriteExpression.processExpressionBuffers(out, list(re), "TEI.title", value,
                list(entry("TEI", 1), entry("title", line, "type", "main", "n", "2")));
    }

    @Test
    public void printBuffersWritesTemplateLines() throws Exception {
        FormatInfo language = new FormatInfo(), upper = new FormatInfo();
        language.maps.put("foo", "Foo");
        upper.maps.put("Foo", "FOO");
        formats.put("title", list(language));
        formatsValue.put("value", list(upper));
        MacroLineInfo include = line("include", null, null, null);
        include.function = new FunctionInfo("a + '/' + b");
        include.addArgument("a", "t", true);
        include.addArgument("b", "lit", false);
        BufferManager bm = manager(1, line("text", null, "Title: ", null), line("value", "t", null, null),
                line("setvar", null, "X", "v"), line("var", null, null, "v"), include);
        process(template(bm, "@type='main'"), "foo", 10);
        BufferManager.printBuffers();
        out.flush();
        assertEquals("Title: FOOXFoo/lit", sw.toString());
    }

    @Test
    public void consecutiveValuesMergeWhereAllowed() throws Exception {
        for (String allowed : new String[] {"title", "note"}) {
            BufferManager.mergeCandidates = list(new Regex("", allowed));
            RewriteExpression re = template(manager(1, line("value", "t", null, null), line("text", null, ";", null)), null);
            process(re, "A", 10);
            process(re, "B", 11);
            BufferManager.printBuffers();
        }
        out.flush();
        assertEquals("A and B;A;B;", sw.toString());
    }

    @Test
    public void mergePassesOverOtherAttributes() throws Exception {
        BufferManager.mergeCandidates = list(new Regex("", "title"));
        MacroLineInfo t = line("value", "t", null, null);
        t.exists = "t";
        BufferManager bm = manager(1, t, line("text", null, ";", null), line("value", "n", null, null));
        RewriteExpression title = template(bm, null), note = new RewriteExpression(1, null);
        note.add("note", null);
        note.buffers = list(new Buffer(bm, "n"));
        process(title, "A", 10);
        process(note, "x", 10);
        process(title, "B", 11);
        process(note, "y", 11);
        process(note, "z", 12);
        BufferManager.printBuffers();
        out.flush();
        // The title values still merge although note values buffered on the same lines lie between
        // them. The notes themselves stay separate.
        assertEquals("A and B;x;y;z", sw.toString());
    }

    @Test
    public void attributesWithoutValuesGiveNothing() throws Exception {
        MacroLineInfo include = line("include", null, null, null);
        include.function = new FunctionInfo("'' + n.size()");
        include.addArgument("n", "n", true);
        // Nothing is ever buffered under n, so its value line prints nothing and the include sees
        // an argument of size 0.
        process(template(manager(1, line("value", "t", null, null), line("value", "n", null, null), include), null), "A", 10);
        BufferManager.printBuffers();
        out.flush();
        assertEquals("A0", sw.toString());
    }

    @Test
    public void fireTriggerWritesAtOnce() throws Exception {
        BufferManager bm = manager(1, line("value", "t", null, null));
        for (boolean triggered : new boolean[] {false, true}) {
            bm.setTriggeredOnly(triggered);
            try {
                bm.fireTrigger();
                fail();
            } catch (Exception ex) {
                // With nothing buffered, fireTrigger fails with a message containing "no triggers"
                // when triggered-only is off, and "empty" when it is on.
                assertTrue(ex.getMessage().contains(triggered ? "empty" : "no triggers"));
            }
        }
        process(template(bm, null), "A", 10);
        // Once a value is buffered, fireTrigger writes it straight away without printBuffers.
        bm.fireTrigger();
        out.flush();
        assertEquals("A", sw.toString());
    }

    @Test
    public void qualifiers() throws Exception {
        StackEntry e = entry("title", 1, "type", "main", "n", "2");
        // "and" binds tighter than "or": the sixth qualifier holds through its first test alone.
        // "and" needs no space after it, as "@n and@type" shows.
        for (String q : new String[] {"@type='main'", "@type != 'sub'", "@n", "@x!='1'", "@x or @n=\"2\"",
                "@type='main' or @n and @x", "@n and@type='main'"}) {
            assertTrue(q, ExpressionParser.evaluate(q, e));
        }
        for (String q : new String[] {"@type='sub'", "@type!='main'", "@x", "@n and @x", "@x or @n and @x"}) {
            assertFalse(q, ExpressionParser.evaluate(q, e));
        }
        // The qualifiers that cannot be read are: an empty one, a missing @, an unclosed or absent
        // quote, two tests with no joiner, a trailing and, a "!" without "=", and an empty name.
        for (String q : new String[] {"", "type='main'", "@type='main", "@type=main", "@n @x", "@n and", "@n!", "@='1'"}) {
            try {
                ExpressionParser.evaluate(q, e);
                fail(q);
            } catch (Exception ex) {
                assertTrue(ex.getMessage().startsWith("Cannot read qualifier"));
            }
        }
        BufferManager bm = manager(1, line("value", "t", null, null));
        // When the qualifier is false, nothing is buffered.
        process(template(bm, "@type='sub'"), "A", 10);
        assertFalse(bm.hasText());
        RewriteExpression deeper = template(bm, null);
        // The template now has three components while the path has two entries, so it does not
        // match and buffers nothing.
        deeper.add("note", "@n");
        process(deeper, "A", 10);
        assertFalse(bm.hasText());
        try {
            // An unreadable qualifier throws before anything is buffered.
            process(template(bm, "@type=sub"), "A", 10);
            fail();
        } catch (Exception ex) {
            assertFalse(bm.hasText());
        }
    }

    @Test
    public void templatesBuiltAlikeAreEqual() {
        BufferManager bm = manager(1);
        // Templates built from the same components and qualifiers compare equal; changing one
        // qualifier makes them differ.
        assertEquals(template(bm, "@type='main'"), template(bm, "@type='main'"));
        assertNotEquals(template(bm, "@type='main'"), template(bm, "@type='sub'"));
    }
}
