/*
 * Holds a single RenroviaBlePlugin reference that is fixed at construction.
 */
package app.renrovia;

public final class PluginHolder {
    public final RenroviaBlePlugin plugin;

    public PluginHolder(RenroviaBlePlugin plugin) {
        this.plugin = plugin;
    }
}
