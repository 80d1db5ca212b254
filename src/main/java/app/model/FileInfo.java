/*
 * Plain mutable record with no logic; its fields start at zero or null until set.
 */
package app.model;

/** One recording of the device's file list. */
public final class FileInfo {
    public int sn;
    public String name;
    public int size;
    public int scene;
    public long startTime;
    public long endTime;
    public int frameSize;
}
