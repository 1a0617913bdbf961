// Stand-in of Paper 1.21.1's org.bukkit.configuration.InvalidConfigurationException (only what TelbeZa calls); not the real API.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public InvalidConfigurationException(String msg) {
        super(msg);
    }
}
