package org.cyvetra.qii.lib;

/**
 * Base class for IRCEventListener implementations.
 */
public abstract class IRCEventAdapter implements IRCEventListener {
}
