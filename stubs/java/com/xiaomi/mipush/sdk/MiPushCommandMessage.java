// Stand-in for the Xiaomi push SDK's command result
// (com.xiaomi.mipush.sdk.MiPushCommandMessage), which no registry here serves: the command
// ("register" …), its result code (0 = success) and its arguments (for "register", the token
// first).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private final String command;
    private final long resultCode;
    private final List<String> commandArguments;

    public MiPushCommandMessage(String command, long resultCode, List<String> commandArguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.commandArguments = commandArguments;
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
