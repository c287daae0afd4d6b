/*
 * Six barometer status labels: absent, off and active for the built-in sensor, then the same three
 * for an external one.
 */
package app.sensor;

public class BaroLabels {

    public static final String[] labels = {
            "No baro",
            "Baro off",
            "Baro act",

            "No ext baro",
            "Ext baro off",
            "Ext baro act"
    };
}
