package app.callback;

/**
 * Marker for the receiver of ExternalSensor readings; the sources cast it to FlightController.
 */
public interface ExternalSensorListener {
}
