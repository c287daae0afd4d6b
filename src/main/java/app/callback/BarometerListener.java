package app.callback;

/**
 * Marker for the receiver of Barometer readings; the sources cast it to FlightController.
 */
public interface BarometerListener {
}
