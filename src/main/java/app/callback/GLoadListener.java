package app.callback;

/**
 * Marker for the receiver of GLoad readings; the sources cast it to FlightController.
 */
public interface GLoadListener {
}
