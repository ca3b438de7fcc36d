// Replacement of the mail engine's MIME header list, written for the app's header calls: ordered fields, names compared without case.
package com.fsck.k9.mail.internet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MimeHeader {
    private final List<String[]> fields = new ArrayList<String[]>();

    public String getFirst(String name) { String[] v = get(name); return v == null ? null : v[0]; }
    public String[] get(String name) {
        List<String> out = new ArrayList<String>();
        for (String[] f : fields) if (f[0].equalsIgnoreCase(name)) out.add(f[1]);
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }
    public void add(String name, String value) { fields.add(new String[] {name, value}); }
    /**
     * A null value removes the name's fields here; the real class ignores a null value and keeps
     * the header.
     */
    public void set(String name, String value) { remove(name); if (value != null) add(name, value); }
    public void remove(String name) { for (int i = fields.size() - 1; i >= 0; i--) if (fields.get(i)[0].equalsIgnoreCase(name)) fields.remove(i); }
    public Set<String> getNames() { Set<String> s = new LinkedHashSet<String>(); for (String[] f : fields) s.add(f[0]); return s; }
    public List<String[]> getFields() { return fields; }
}
