// Stand-in for the se.renvanix snitch library, written from its callers here.
package se.renvanix.noc.snitch.identity;

import java.util.Map;

/**
 * Who sends the log events: its attributes go with every event.
 */
public interface SnitchIdentity {
    Map<String, String> getAdditionalAttributes();
}
