// Stand-in of Paper 1.21.1's org.bukkit.command.CommandException (only what TelbeZa calls); not the real API.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CommandException(String msg) {
        super(msg);
    }
}
