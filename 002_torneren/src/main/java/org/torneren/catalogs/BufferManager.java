package org.torneren.catalogs;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.torneren.Regex;
import org.torneren.StackEntry;

/**
 * Collects template values per attribute and turns them into text. Values are queued in the shared
 * output list and written out by printBuffers, or written at once by fireTrigger in triggered
 * mode.
 */
public class BufferManager {
    /**
     * Shared by all managers, so a value stored by a "setvar" line stays visible to every later
     * template until it is overwritten.
     */
    static public Hashtable<String, String> variables = new Hashtable<String, String>();
    /**
     * Counts generateText calls since the last printBuffers, which resets it to 0.
     */
    static public int bufferCount = 0;

    private int numberOfBuffers;
    private boolean triggeredOnly = false;
    private Hashtable<String, Boolean> isConstant;
    private Hashtable<String, ArrayList<TaggedValue>> buffers = new Hashtable<String, ArrayList<TaggedValue>>();
    ArrayList<MacroLineInfo> lines;
    Hashtable<String, ArrayList<FormatInfo>> formats;
    ArrayList<FormatInfo> formatsGeneral;
    Hashtable<String, ArrayList<FormatInfo>> formatsValue;
    /**
     * Must be assigned before printBuffers reaches a second value for an attribute, because
     * isMergingAllowed iterates it.
     */
    static public ArrayList<Regex> mergeCandidates;

    private BufferedWriter out;

    private ScriptEngineManager manager = null;
    private ScriptEngine engine = null;

    private boolean bufferAdded = false;
    private int currentIndex = 0;

    /**
     * Shared by all instances, in the order addBuffer was called. printBuffers drains it and then
     * clears it.
     */
    private static ArrayList<TaggedBuffer> output = new ArrayList<TaggedBuffer>();

    static public int debugCount = 0;


    public BufferManager(BufferedWriter out, int numberOfBuffers, Hashtable<String, ArrayList<FormatInfo>> formats, 
            ArrayList<FormatInfo> formatsGeneral, Hashtable<String, ArrayList<FormatInfo>> formatsValue) {
        this.out = out;
        this.numberOfBuffers = numberOfBuffers;
        this.formats = formats;
        this.formatsGeneral = formatsGeneral;
        this.formatsValue = formatsValue;
    }

    /**
     *  1. Find the first entry that is not tagged as processed.
     *
     *  2. Look for other entries that use the same BufferManager instance, and define
     *      - the attribute name,
     *      - the index into the values, and
     *      - the path field and line number to which the instance pertains.
     *
     *  3. If we get another entry with the same BufferManager, and the same attribute name,
     *      then
     *  3.a   if its path matches the current one and its line number is the current one +1,
     *            then merge its value into the current one and tag it processed;
     *          if the path differs, break.
     *
     *  4. Generate text and tag processed.
     */
    public static void printBuffers() throws Exception {
        int len = output.size();

        Hashtable<String, TaggedValue> tvs = new Hashtable<String, TaggedValue>();

        for (int i=0; i<len; i++) {
            debugCount++;
            if (debugCount == 9) debugCount = 9;
            TaggedBuffer working = null;
            tvs.clear();

            TaggedValue tvLast = null;

            for (int j=i; j<len; j++) {
                TaggedBuffer tb = output.get(j);

                if (tb.processed) continue;

                // The first unprocessed entry fixes the manager for this pass. Entries of other
                // managers are skipped here and picked up by a later outer iteration.
                if (working == null) working = tb;
                else if (working.bm != tb.bm) continue;

                String attributeName = tb.name;
                int idx = tb.index;

                // A second value for an attribute ends collection for this text. Only the entries
                // that directly follow may still be merged into the first value.
                if (tvs.get(attributeName) != null) {
                    // There is already one buffer for this attribute
                    tvLast = tvs.get(attributeName);
                    for (int k=j; k<len; k++) {
                        TaggedBuffer tb2 = output.get(k);
                        // Merging stops at the first entry of another manager or at one already
                        // consumed. Entries of other attributes are passed over.
                        if (tb2.bm != working.bm) break;
                        if (tb2.processed) break;
                        if (!tb2.name.equals(attributeName)) continue;
                        TaggedValue tvNext = working.bm.buffers.get(attributeName).get(tb2.index);

                        if (!tvNext.path.equals(tvLast.path)) break;
                        boolean allowMerge = isMergingAllowed(tvNext.path);

                        // Merges only when the path matches a merge pattern and the line numbers
                        // are consecutive. For example, "A" on line 10 and "B" on line 11 become
                        // "A and B". Unmerged entries stay unprocessed for a later pass.
                        if (allowMerge && tvNext.lineNumber == tvLast.lineNumber + 1) {
                            TaggedValue temp = tvs.get(attributeName);
                            temp.value += " and ";
                            temp.value += tvNext.value;
                            tb2.processed = true;
                            tvLast = tvNext;
                        }
                    }
                    break;
                } else {
                    // tvLast is set again to the repeated attribute's value before merging, so the
                    // line-number adjacency check compares against that attribute only.
                    tvs.put(attributeName, working.bm.buffers.get(attributeName).get(idx));
                    tvLast = tb.bm.buffers.get(attributeName).get(tb.index);
                    tb.processed = true;
                }
            }

            // working stays null once every remaining entry is processed, so no text is generated.
            if (working != null) {
                working.bm.generateText(tvs);
            }

        }
        for (TaggedBuffer tb : output) {
            // bufferAdded makes sure each manager is cleared once, even when it owns many entries.
            // Constants survive the clear.
            if (tb.bm.bufferAdded) tb.bm.clearBuffers();
        }
        output.clear();
        bufferCount = 0;
    }

    /**
     * Returns true if any pattern matches anywhere within the path, not necessarily the whole
     * path.
     */
    static public boolean isMergingAllowed(String path) {
        for (Regex re : mergeCandidates) {
            re.reset(path);
            if (re.find()) {
                return true;
            }
        }
        return false;
    }

    public void setTriggeredOnly(boolean triggered) {
        this.triggeredOnly = triggered;
    }

    public void setLines(ArrayList<MacroLineInfo> lines) {
        this.lines = lines;
    }

    public void setOutput(BufferedWriter out) {
        this.out = out;
    }

    /**
     * Constants are kept by clearBuffers. Adding the same name again appends another value.
     */
    public void addConstant(String name, String value) {
        ArrayList<TaggedValue> tvList = buffers.get(name);
        if (tvList == null) {
            tvList = new ArrayList<TaggedValue>();
            buffers.put(name, tvList);
        }
        tvList.add(new TaggedValue(value));
        if (isConstant == null) {
            isConstant = new Hashtable<String, Boolean>();
        }
        isConstant.put(name, Boolean.TRUE);
    }

    public void addBuffer(String path, ArrayList<StackEntry> teiPath, String key, String name, String value) throws Exception {
        bufferAdded = true;

        // Apply formatting to value based on the 'formats' configuration items
        value = formatValue(teiPath, key, value);

        ArrayList<TaggedValue> tvList = buffers.get(name);
        if (tvList == null) {
            tvList = new ArrayList<TaggedValue>();
            buffers.put(name, tvList);
        }
        // The line number comes from the last stack entry, so teiPath must not be empty. The list
        // index recorded below stays valid until clearBuffers.
        tvList.add(new TaggedValue(path, value, teiPath.get(teiPath.size()-1).lineNumber));

        output.add(new TaggedBuffer(this, name, tvList.size()-1));
    }

    public void fireTrigger() throws Exception {
        if (triggeredOnly) {
            // Every expected buffer name must have a list, and constants count toward
            // numberOfBuffers.
            if (buffers.size() == numberOfBuffers) {
                generateText();
            } else {
                throw new Exception("fireTrigger called but some buffers are empty");
            }
        } else {
            throw new Exception("fireTrigger called but no triggers defined");
        }
    }

    private void clearBuffers() {
        Enumeration<String> keys = buffers.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (isConstant == null || isConstant.get(key) == null) buffers.remove(key);
        }
        // Non-constant lists are dropped, so the next value starts a fresh list at index 0.
        currentIndex = 0;
        bufferAdded = false;
    }


    private String formatValue(ArrayList<StackEntry> teiPath, String key, String value) {
        if (formats != null) {
            ArrayList<FormatInfo> fis = null;
            // Drops leading dot-separated segments until a format matches. For example, "a.b.c"
            // tries "a.b.c", then "b.c", then "c". The shortened key is what the formatters
            // receive.
            do {
                fis = formats.get(key);
                if (fis != null) break;
                int idx = key.indexOf(".");
                if (idx == -1) break;
                key = key.substring(idx + 1);
            } while (true);
            if (fis != null) {
                for (FormatInfo fi : fis) {
                    value = fi.format(teiPath, key, value);
                }
            }
        }
        // General formats run on every value after the key-specific ones, even when formats is
        // null.
        for (FormatInfo fi : formatsGeneral) {
            value = fi.format(teiPath, key, value);
        }
        return value;
    }
    public boolean hasText() { return bufferAdded; }

    /**
     * Collect one value from each buffer and then process them all.
     *
     * @throws Exception
     */
    public void generateText() throws Exception {
        Hashtable<String, TaggedValue> tvs = new Hashtable<String, TaggedValue>();
        Enumeration<String> keys = buffers.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            ArrayList<TaggedValue> tv = buffers.get(key);
            // Each buffer must hold exactly one value. An empty list also throws.
            if (tv.size() == 1) {
                tvs.put(key, tv.get(0));
            } else {
                throw new Exception("Trigger has too many values");
            }
        }
        generateText(tvs);
    }


    /**
     * Process the respective template by substituting the attribute names with values from the
     * buffers.
     *
     * @param tvs       A collection of values to be applied to the template.
     */
    public void generateText(Hashtable<String, TaggedValue> tvs) throws Exception {
        bufferCount++;
        String value = null;
        StringBuilder sb = new StringBuilder();
        for (MacroLineInfo mli : lines) {
            // A line with "exists" is emitted only when that attribute has a value in tvs.
            if (mli.exists != null) {
                if (tvs.get(mli.exists) == null) continue;
            }
            if (mli.elementName.equals("include")) {
                value = invokeFunction(mli);
            } else if (mli.attribute == null) {
                if (mli.varname == null) {
                    value = mli.value;
                } else {
                    if (mli.elementName.equals("setvar")) {
                        // A "setvar" line emits nothing and only stores into the shared variables.
                        variables.put(mli.varname, mli.value);
                        continue;
                    }
                    value = variables.get(mli.varname);
                    // An unset variable yields an empty string.
                    if (value == null) value = "";
                }
            } else {
                TaggedValue tv = tvs.get(mli.attribute);
                value = "";
                if (tv != null) {
                    value = tv.value;
                } else {
                    // Falls back to the first buffered value when tvs has none for this attribute,
                    // else to an empty string.
                    ArrayList<TaggedValue> tvList = buffers.get(mli.attribute);
                    if (tvList != null && tvList.size() > 0) {
                        value = tvList.get(0).value;
                    }
                }
            }
            ArrayList<FormatInfo> fis = formatsValue.get(mli.elementName);
            if (fis != null) {
                for (FormatInfo fi : fis) {
                    // The lookup key is the value computed above, as mapped by any earlier map.
                    String mappedValue = fi.maps.get(value);
                    if (mappedValue != null) {
                        value = mappedValue;
                    }
                }
            }
            sb.append(value);
        }
        // The text is written in one piece only after every line is built.
        if (out != null) {
            out.write(sb.toString());
        } else {
            throw new Exception("BufferManager does not have a BufferedWriter object.");
        }
    }


    /**
     * Invoke the Javascript function of a macro line. The arguments for the
     * function are also available in the macro line.
     *
     * @param mli       Info on a macro line: Javascript function and arguments.
     * @return          The value returned by the function invocation.
     * @throws Exception
     */
    private String invokeFunction(MacroLineInfo mli) throws Exception {
        String value = "";
        FunctionInfo fi = mli.function;
        // The engine is created once per manager. Bindings persist across calls, so names put
        // earlier stay visible to later scripts.
        if (manager == null) {
            manager = new ScriptEngineManager();
            engine = manager.getEngineByName("JavaScript");
        }
        for (ArgumentInfo ai : mli.arguments) {
            value = ai.value;
            if (ai.isAttribute) {
                ArrayList<TaggedValue> tvList = buffers.getOrDefault(ai.value, new ArrayList<TaggedValue>());
                // One value is bound as a String, several (or none) as an ArrayList of Strings.
                if (tvList.size() == 1) {
                    engine.put(ai.name, tvList.get(0).value);
                } else {
                    ArrayList<String> values = new ArrayList<String>();
                    for (TaggedValue tv : tvList) {
                        values.add(tv.value);
                    }
                    engine.put(ai.name, values);
                }
            } else {
                engine.put(ai.name, value);
            }
        }

        // The script's result is cast to String, so the function body must evaluate to a string.
        value = (String) engine.eval(fi.body);

        return value;
    }


    /**
     * One buffered value with its location. Constants have a null path and line number -1.
     */
    public class TaggedValue {

        String path;
        int lineNumber;
        String value;

        TaggedValue(String value) {
            this(null, value, -1);
        }

        TaggedValue(String path, String value, int lineNumber) {
            this.path = path;
            this.value = value;
            this.lineNumber = lineNumber;
        }
    }


    /**
     * Refers to a value by attribute name and index into the manager's list. processed marks
     * entries already consumed by printBuffers.
     */
    class TaggedBuffer {

        BufferManager bm;
        String name;
        int index;
        boolean processed;

        TaggedBuffer(BufferManager bm, String name, int index) {
            this.bm = bm;
            this.name = name;
            this.index = index;
            this.processed = false;
        }
    }
}
