/*
 * Stand-in for the FreeWheel ad SDK's IEvent (not served by any registry): an event's type and
 * its data keyed by the IConstants INFO_KEY_ values.
 */
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

public interface IEvent {
	String getType();

	HashMap<String, Object> getData();
}
