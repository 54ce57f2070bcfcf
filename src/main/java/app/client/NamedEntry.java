/*
 * Holds a name fixed at construction and a text value that starts empty.
 */
package app.client;

public final class NamedEntry {
    public final String name;
    public String value = "";

    public NamedEntry(String name, int pages, int width) {
        this.name = name;
    }
}
