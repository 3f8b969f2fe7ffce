package de.wellavel.wallaby.android_lib.core;

import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

/**
 * Contract for modules that the ModuleManager sends messages to. messageKeys lets each module add
 * the message names it handles.
 */
public interface IMessageModule {
    /**
     * This method is used to append the own message keys of this module.
     *
     * @param messageKeys Contains all message keys of current active modules.
     * @return the updated or same internal keys.
     */
    public Set<String> messageKeys(Set<String> messageKeys);

    /**
     * Receives an event sent through the ModuleManager.
     *
     * @param name The name of the event.
     * @param data The event data.
     */
    public void message(final String name, final JsonData data);
}
