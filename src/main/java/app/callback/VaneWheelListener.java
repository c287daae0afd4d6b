package app.callback;

/**
 * Marker for the receiver of VaneWheel readings; the sources cast it to FlightController.
 */
public interface VaneWheelListener {
}
