/*
 * Stand-in for the toolkit's calculator plugin failure (beldetia.marvin.plugin), which no
 * registry serves.
 */
package beldetia.marvin.plugin;

public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }
}
