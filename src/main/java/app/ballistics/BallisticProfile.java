/*
 * Fits a downward-opening sink-versus-speed parabola a·v² + b·v + c to two or three calibration
 * points, keeping the raw points and the derived coefficients as final fields. The two-point
 * constructor takes the first point as the vertex, while the three-point constructor solves the
 * full quadratic by Cramer's rule. The factories first scale inputs into metres per second, then
 * return null unless isValid accepts the curve. parse with toCsvLine, and readDataLine with
 * writeToFile, share one column order, so a written profile can be read back.
 */
package app.ballistics;

import app.math.VarioUtils;
import app.geometry.AngleMath;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a parabola fitted to speed/sink calibration points
 * (v0/s0, v1/s1 and optionally v2/s2) for a reference mass.
 */
public class BallisticProfile {
    /** Built-in reference profiles. */
    public final static BallisticProfile HG_US4 = createScaledPair("hg-us4", 37, -0.89d, 48, -1.02d, 76, -3.3d, 100d, 1f/3.6f, 1.0d, 1.0d);
    /**
     * Speeds here are in km/h and multiplied by 1/3.6, so 37 km/h becomes about 10.28 m/s, while
     * sinks are already in m/s. A constant is null if its scaled points fail isValid.
     */
    public final static BallisticProfile HG_US3 = createScaledPair("hg-us3", 37, -0.95d, 48, -1.15d, 73, -3.6d, 100d, 1f/3.6f, 1.0d, 1.0d);
    public final static BallisticProfile HG_US2 = createScaledPair("hg-us2", 30, -1.1d, 44, -1.52d, 58, -3.6d, 100d, 1f / 3.6f, 1.0d, 1.0d);
    public final static BallisticProfile PG_EN_D = createScaledPair("pg-en-d", 33, -1.1d, 41, -1.2d, 58, -2.3d, 100d, 1f / 3.6f, 1.0d, 1.0d);
    public final static BallisticProfile PG_EN_C = createScaledPair("pg-en-c", 33, -1.0d, 39, -1.2d, 56, -2.3d, 110d, 1f / 3.6f, 1.0d, 1.0d);
    public final static BallisticProfile PG_EN_B = createScaledPair("pg-en-b", 30, -1.1d, 37, -1.2d, 50, -2.3d, 100d, 1f / 3.6f, 1.0d, 1.0d);
    public final static BallisticProfile PG_EN_A = createScaledPair("pg-en-a", 29, -1.1d, 34, -1.3d, 44, -2.3d, 100d, 1f / 3.6f, 1.0d, 1.0d);
    public final static BallisticProfile PG_COMP = createScaledPair("pg-comp", 39, -1.0d, 45, -1.1d, 64, -2.3d, 100d, 1f/3.6f, 1.0d, 1.0d);

    // Profiles given in mph and ft/min; the results are not kept.
    static {
        // 0.44704 converts mph to m/s and 0.00508 converts ft/min to m/s, so 19 mph becomes about
        // 8.49 m/s and 215 ft/min about 1.09 m/s. With only two points, the first pair becomes the
        // vertex.
        createScaled("ww-falcon", 19.0d, 215.0d, 34.0d, 530.0d, 100d, 0.44704f, 0.00508f, 1.0d);
        createScaled("ww-ultra", 22.0d, 196.0d, 40.0d, 530.0d, 100d, 0.44704f, 0.00508f, 1.0d);
        createScaled("ww-sport2", 22.0d, 185.0d, 40.0d, 445.0d, 100d, 0.44704f, 0.00508f, 1.0d);
        createScaled("ww-fusion", 23.0d, 176.0d, 44.0d, 530.0d, 100d, 0.44704f, 0.00508f, 1.0d);
        createScaled("ww-talon", 24.0d, 176.0d, 47.0d, 530.0d, 100d, 0.44704f, 0.00508f, 1.0d);
    }

    /**
     * Attempts to create a profile from a CSV line.
     * Format: {name,v0_mps,s0_mps,v1_mps,s1_mps,mass_kg} or
     * {name,v0_mps,s0_mps,v1_mps,s1_mps,v2_mps,s2_mps,mass_kg}
     */
    public static BallisticProfile parse(String line) {
        BallisticProfile result = null;
        if (line == null) return result;

        // Only six or eight fields are accepted, matching the two- and three-point layouts. Any
        // other count, a non-numeric field or a failed isValid leaves the result null, while signs
        // in the text do not matter because the constructors take absolute values.
        ArrayList<String> sections = VarioUtils.splitQuoted(line, ',', '"');
        try {
            if (sections.size() == 8) {
                String name = sections.get(0).trim();
                double v0 = Double.parseDouble(sections.get(1).trim());
                double s0 = Double.parseDouble(sections.get(2).trim());
                double v1 = Double.parseDouble(sections.get(3).trim());
                double s1 = Double.parseDouble(sections.get(4).trim());
                double v2 = Double.parseDouble(sections.get(5).trim());
                double s2 = Double.parseDouble(sections.get(6).trim());
                double mass = Double.parseDouble(sections.get(7).trim());
                BallisticProfile profile = new BallisticProfile(name, v0, s0, v1, s1, v2, s2, mass);
                if (profile.isValid()) result = profile;
            } else if (sections.size() == 6) {
                String name = sections.get(0).trim();
                double v0 = Double.parseDouble(sections.get(1).trim());
                double s0 = Double.parseDouble(sections.get(2).trim());
                double v1 = Double.parseDouble(sections.get(3).trim());
                double s1 = Double.parseDouble(sections.get(4).trim());
                double mass = Double.parseDouble(sections.get(5).trim());
                BallisticProfile profile = new BallisticProfile(name, v0, s0, v1, s1, mass);
                if (profile.isValid()) result = profile;
            }
        } catch (NumberFormatException ignored) {}

        return result;
    }

    public final String name;
    public final double mass;
    /**
     * quadraticCoef, linearCoef and peakValue are a, b and c of sink = a·v² + b·v + c, so
     * peakValue is the curve's sink at zero speed. vertexX and offset are the speed and sink at
     * the vertex, where sink is least.
     */
    public final double quadraticCoef;
    public final double linearCoef;
    public final double offset;
    public final double peakValue;
    public final double vertexX;
    public final double v0;
    public final double s0;
    public final double v1;
    public final double s1;
    /**
     * v2 and s2 stay NaN for a two-point profile, which toCsvLine and writeToFile use to pick the
     * six-column layout.
     */
    public final double v2;
    public final double s2;

    /** Constructs a parabola fitted to the supplied calibration data. */
    public BallisticProfile(String name, double v0, double s0, double v1, double s1, double mass) {
        // Speeds and mass are stored positive, sink values negative
        v0 = Math.abs(v0);
        s0 = -Math.abs(s0);
        v1 = Math.abs(v1);
        s1 = -Math.abs(s1);
        mass = Math.abs(mass);

        this.v0 = v0;
        this.s0 = s0;
        this.v1 = v1;
        this.s1 = s1;
        this.mass = mass;
        this.name = name;

        // With (v0, s0) as vertex, a = (s1−s0)/(v1−v0)² puts (v1, s1) on the curve, and b = −2a·v0
        // and c = 0.25·b²/a + s0 = a·v0² + s0 expand a·(v−v0)² + s0. Example: (10, −1) and (20,
        // −2) give a = −0.01, b = 0.2, c = −2.
        vertexX = v0;
        offset = s0;
        quadraticCoef = (s1 - s0) / ((v1 - v0) * (v1 - v0));
        linearCoef = -2 * quadraticCoef * v0;
        peakValue = 0.25d * linearCoef * linearCoef / quadraticCoef + s0;
        this.v2 = Double.NaN;
        this.s2 = Double.NaN;
    }

    /** Builds a quadratic fit using three calibration anchors. */
    public BallisticProfile(String name, double v0, double s0, double v1, double s1, double v2, double s2, double mass) {
        // Speeds and mass are stored positive, sink values negative
        v0 = Math.abs(v0);
        s0 = -Math.abs(s0);
        v1 = Math.abs(v1);
        s1 = -Math.abs(s1);
        v2 = Math.abs(v2);
        s2 = -Math.abs(s2);
        mass = Math.abs(mass);

        this.v0 = v0;
        this.s0 = s0;
        this.v1 = v1;
        this.s1 = s1;
        this.v2 = v2;
        this.s2 = s2;
        this.mass = mass;
        this.name = name;

        // Compute fit using determinants for ax^2 + bx + c fit
        double v0Square = v0*v0;
        double v1Square = v1*v1;
        double v2Square = v2*v2;
        // d1 is the Vandermonde determinant, zero exactly when two speeds coincide; the other
        // matrices swap one column for the sinks, so d2/d1, d3/d1 and d4/d1 are a, b and c.
        double[][] rm1 = new double[][]{{v0Square, v0, 1}, {v1Square, v1, 1}, {v2Square, v2, 1}};
        double[][] rm2 = new double[][]{{s0, v0, 1}, {s1, v1, 1}, {s2, v2, 1}};
        double[][] rm3 = new double[][]{{v0Square, s0, 1}, {v1Square, s1, 1}, {v2Square, s2, 1}};
        double[][] rm4 = new double[][]{{v0Square, v0, s0}, {v1Square, v1, s1}, {v2Square, v2, s2}};

        double d1 = AngleMath.determinant3(rm1);
        double d2 = AngleMath.determinant3(rm2);
        double d3 = AngleMath.determinant3(rm3);
        double d4 = AngleMath.determinant3(rm4);
        // With no unique parabola every coefficient becomes NaN, and since comparisons with NaN
        // are false, isValid rejects the profile.
        if (Math.abs(d1) < 1E-12d) { vertexX = Double.NaN; offset = Double.NaN; quadraticCoef = Double.NaN; linearCoef = Double.NaN; peakValue = Double.NaN; }
        else {
            quadraticCoef = d2 / d1;
            linearCoef = d3 / d1;
            peakValue = d4 / d1;
            vertexX = -0.5d * linearCoef / quadraticCoef;
            offset = peakValue - (0.25d * linearCoef * linearCoef) / quadraticCoef;
        }
    }

    /** Returns an empty three-point profile with a mass of 100. */
    public static BallisticProfile createDefault() {
        // All speeds are zero, so d1 is zero and the result fails isValid.
        return new BallisticProfile("", 0d, 0d, 0d, 0d, 0d, 0d, 100d);
    }

    /** Builds a scaled two-anchor profile; scale factors convert units proportionally. */
    public static BallisticProfile createScaled(String name, double v0, double s0, double v1, double s1, double mass, double wsMult, double vMult, double mMult) {
        // wsMult scales speeds, vMult sinks and mMult the mass, all before the constructor forces
        // the signs.
        BallisticProfile result = new BallisticProfile(name, v0*wsMult, s0*vMult, v1*wsMult, s1*vMult, mass*mMult);
        return result.isValid() ? result : null;
    }

    /** Builds a scaled variant with three anchor values; scale factors convert units proportionally. */
    public static BallisticProfile createScaledPair(String name, double v0, double s0, double v1, double s1, double v2, double s2, double mass, double wsMult, double vMult, double mMult) {
        BallisticProfile result = new BallisticProfile(name, v0*wsMult, s0*vMult, v1*wsMult, s1*vMult, v2*wsMult, s2*vMult, mass*mMult);
        return result.isValid() ? result : null;
    }

    /** Returns the first data line of a profile CSV file, skipping the header line if present. */
    public static String readDataLine(File path) throws Exception {
        // At most one header line is skipped, recognised by the exact names writeToFile writes. An
        // empty or header-only file throws, and finally closes the reader on every path.
        BufferedReader br;
        String line;
        br = new BufferedReader(new FileReader(path));
        try {
            line = br.readLine();
            if (line == null) throw new Exception("File empty");

            // Skip the header line
            if (line.startsWith("name,v0_mps,s0_mps,v1_mps,s1_mps,mass_kg")
                    || line.startsWith("name,v0_mps,s0_mps,v1_mps,s1_mps,v2_mps,s2_mps,mass_kg")) {
                line = br.readLine();
                if (line == null) throw new Exception("File empty");
            }
            return line;
        } finally { br.close(); }
    }

    /** Generates a CSV line that represents this profile, suitable for exporting. */
    public String toCsvLine() {
        // The three-point layout needs both v2 and s2 set. The name is quoted, and columns follow
        // the order parse expects.
        if ((Double.isNaN(v2)) || (Double.isNaN(s2)))
                return '"' + name + '"' + ',' + v0 + ',' + s0 + ',' + v1 + ',' + s1 + ',' + mass;
        else return '"' + name + '"' + ',' + v0 + ',' + s0 + ',' + v1 + ',' + s1 + ',' + v2 + ',' + s2 + ',' + mass;
    }

    /** Returns true if the parabola is concave and yields physically sensible values. */
    public boolean isValid() {
        // Requires positive mass, a concave curve, and a vertex at positive speed with negative
        // sink.
        return (mass > 0d) && (quadraticCoef < 0d) && (vertexX > 0d) && (offset < 0d);
    }

    /**
     * Overwrites the file with one header and one data line, choosing the header by the same NaN
     * test as toCsvLine so the column counts agree.
     */
    public void writeToFile(File path) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(path, false));
        try {
            // Header
            if ((Double.isNaN(v2)) || (Double.isNaN(s2)))
                    bw.write("name,v0_mps,s0_mps,v1_mps,s1_mps,mass_kg\n");
            else bw.write("name,v0_mps,s0_mps,v1_mps,s1_mps,v2_mps,s2_mps,mass_kg\n");

            // Data
            bw.write(this.toCsvLine() + "\n");
        } finally { bw.close(); }
    }
}
