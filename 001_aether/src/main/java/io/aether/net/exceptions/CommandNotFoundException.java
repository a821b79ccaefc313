/*
 * Runtime exception for an unknown command id, keeping the id as a field and in its message.
 */
package io.aether.net.exceptions;

public class CommandNotFoundException extends RuntimeException {
    private final int commandId;
    public CommandNotFoundException(int commandId) {
        super("Command not found: " + commandId);
        this.commandId = commandId;
    }
    public int getCommandId() {
        return commandId;
    }
}
