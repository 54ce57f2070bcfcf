/*
 * Plain mutable holder for a print job: its two lists start empty, name and settings start null,
 * and copies starts at 1.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;

public class PrintJob {
    public List<String> options;
    public List<NamedEntry> printers;
    public String name;
    public ItemGroup settings;
    public int copies;

    public PrintJob() {
        options = new ArrayList<>();
        printers = new ArrayList<>();
        name = null;
        settings = null;
        copies = 1;
    }
}
