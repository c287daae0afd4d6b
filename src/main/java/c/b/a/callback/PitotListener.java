package c.b.a.callback;

/**
 * Receiver of the flight statistics snapshots (StatisticsActivity); FlightController casts it back.
 */
public interface PitotListener {
}
