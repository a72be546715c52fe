/*
 * Stand-in for the FreeWheel ad SDK's IEventListener (not served by any registry): called with
 * each event of the type it was registered for.
 */
package tv.freewheel.ad.interfaces;

public interface IEventListener {
	void run(IEvent event);
}
