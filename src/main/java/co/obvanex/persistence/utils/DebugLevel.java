/*
 * Fixed set of debug levels, distinct instances compared by identity.
 */
package co.obvanex.persistence.utils;

public class DebugLevel    {
    private DebugLevel() { }
    public static DebugLevel OFF = new DebugLevel();
    public static DebugLevel ON = new DebugLevel();
    public static DebugLevel VERBOSE = new DebugLevel();
}
