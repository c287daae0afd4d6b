package app.callback;

/**
 * Marker for the receiver of Humidity readings; the sources cast it to FlightController.
 */
public interface HumidityListener {
}
