package org.torneren.catalogs;

/**
 * One buffer of a template: the manager that collects its values and the attribute name they are
 * collected under.
 */
public class Buffer {

    public BufferManager bufferManager;
    public String attribute;

    public Buffer(BufferManager bufferManager, String attribute) {
        this.bufferManager = bufferManager;
        this.attribute = attribute;
    }
}
