package com.obvobex.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional observer of vehicle commands (set with MIBManager.setiCommand). commandSentMap holds the
 * CIDPU and the command last sent; responseMap the CIDPU, the command and the vehicle's response.
 */
@Deprecated
public interface ICommand {
    Map<String, String> commandSentMap = new HashMap<>();
    Map<String, String> responseMap = new HashMap<>();

    void onCommandSent(Map<String, String> commandSent);

    void onCommandSuccess(Map<String, String> response);

    void onCommandError(Map<String, String> response);
}
