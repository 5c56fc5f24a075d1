// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package net.java.ao;

/** An AO row: an interface of getter/setter pairs, each pair one column; ID is the key. */
public interface Entity {
    int getID();

    /** Writes the values set since loading to the row. */
    void save();
}
