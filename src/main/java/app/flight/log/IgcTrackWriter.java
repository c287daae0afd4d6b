/*
 * Writes one flight as an IGC file through the RotatingWriter it extends, keeping an MD5 digest of
 * records so a signature can close the file. A session runs open, then a header method that
 * restarts the digest and sets headerWritten, then writeFix per sample, then writeSignature.
 * writeSignature appends G lines only while headerWritten is still set. writeFix keeps the last
 * position, satellite text, start event and ATS value between calls so each is written only when
 * new.
 */
package app.flight.log;

import app.ballistics.FlightSample;
import app.ballistics.TelemetryRecord;

import com.rennevik.totalvario.logger.MD5Digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class IgcTrackWriter extends RotatingWriter
/*
// Writes raw track data into a series of IGC files
*/
{

	/*
	// Internal fields
	 */

	public String baseName;
	public String folderName;
	public final IgcRecordBuilder recordBuilder;
	public boolean startWritten;
	public String lastSatellites;
	public long lastSatelliteTime;
	public float lastAtsValue;
	public double lastLatitude;
	public double lastLongitude;
	public long lastWrittenTime;
	public boolean headerWritten;

	/*
	// Constructor
	 */

	public IgcTrackWriter() {
		super(43200, 86400 * 35, 60);
		headerWritten = false;
		baseName = null;
		folderName = null;

		recordBuilder = new IgcRecordBuilder();

		lastSatelliteTime = 0;
		lastLatitude = Double.NaN;
		lastLongitude = Double.NaN;
		lastWrittenTime = 0;
		startWritten = false;
		lastSatellites = "";
		lastAtsValue = Float.NaN;
	}

	/*
	// Internal methods
	 */

	@Override
	public void writeRecord(final String record) throws Exception {

		// Returns without writing or digesting while open is false.
		if (! open) return;

		super.writeRecord(record);
		if (headerWritten) {	// only digest records past the header
			final char type = record.charAt(0);
			final char subType = record.charAt(1);
			// G lines are never digested; H lines are, except subtypes O and P; of the other types
			// only L lines are left out. So "HFPLTPILOT:" (subtype F) and a B line passed here go
			// in, a G line does not.
			boolean includeIntoIntegrityCheck =
				  (type != 'G')
				&&(
					(type != 'H') ?
						(type != 'L') :
						!((subType == 'O')||(subType == 'P'))
				)
			;

			if (includeIntoIntegrityCheck) MD5Digest.INSTANCE.append(record);   // don't include comment records starting with L
		}

	}

	public synchronized void writeFix(FlightSample s) throws Exception {

		if (s.gpsTimeSec <= 0) return;
		// A fix needs a positive GPS second strictly newer than the last written one, so repeated
		// or older seconds are dropped.
		if (s.gpsTimeSec <= lastWrittenTime) return; // Avoid duplicate points

		/* Remember the last valid position; invalid GPS stops signing */
		if (s.valid) {  // valid signals also enable capture of GPS positions
			lastLatitude = s.latitude;
			lastLongitude = s.longitude;
			if (!s.locValid) {
				// Once cleared, digesting and the final signature stay off until a header method
				// runs again.
				headerWritten = false;
			}
		}

		// Nothing is written until a valid sample has supplied a position; later invalid samples
		// reuse that last valid position.
		if (Double.isNaN(lastLatitude) || Double.isNaN(lastLongitude)) return;

		/* Capture number of satellites */
		if (s.valid && (s.timeMs - lastSatelliteTime >= 60000)) {
			// Checked at most once per 60 s of sample time, and an F line is written only when the
			// satellite text differs from the last one written.
			if (!lastSatellites.equals(s.satelliteInfo)) {
				write(String.format(Locale.US, "F%s%s%s", recordBuilder.timeFormat.format(s.timeMs), s.satelliteInfo, "\r\n"));
				lastSatellites = s.satelliteInfo;
			}
			lastSatelliteTime = s.timeMs;
		}

		/* Capture the first fix */
		if (s.valid && !startWritten && s.flying) {
			// Written once per open, at the first valid sample taken while flying.
			write(recordBuilder.eventRecord(s.timeMs, "STA", ""));
			startWritten = true;
		}

		/* Capture ATS events (in percent) */
		if (!Float.isNaN(s.qnh) && (Float.isNaN(lastAtsValue) || (s.qnh != lastAtsValue))) {
			// The value is qnh times 100, rounded: 1013.25 becomes "101325"; it is written again
			// only when qnh changes.
			write(recordBuilder.eventRecord(s.timeMs, "ATS", String.format(Locale.US, "%.0f", s.qnh * 100F)));
			lastAtsValue = s.qnh;
		}

		// The fix time comes from whole GPS seconds, while the F and E lines above use the
		// sample's millisecond time.
		write(recordBuilder.fixRecord(s.valid, s.gpsTimeSec * 1000, lastLatitude, lastLongitude, s.pressureAltitude, s.gpsAltitude, s.gpsAccuracy));

		lastWrittenTime = s.gpsTimeSec;

	}

	public synchronized void writeHeaders(TelemetryRecord startPoint, final String pilot, final String gliderId, final String gliderType) throws Exception {

		MD5Digest.INSTANCE.init();
		headerWritten = true;

		long time = startPoint.timeMs;
		writeRecord(recordBuilder.manufacturerRecord());
		writeRecord(recordBuilder.dateRecord(time));
		// Arguments go in unchanged, so String.format writes a null pilot, glider type or id as
		// the text "null"; writeHeadersWithDetails substitutes empty strings instead.
		writeRecord(recordBuilder.pilotRecord(pilot));
		writeRecord(recordBuilder.gliderTypeRecord(gliderType));
		writeRecord(recordBuilder.gliderIdRecord(gliderId));
		writeRecord(String.format(Locale.US, "HFDTM100GPSDATUM:WGS84%s", "\r\n"));
		writeRecord(recordBuilder.firmwareRecord(IgcRecordBuilder.androidVersion));
		writeRecord(recordBuilder.hardwareRecord(IgcRecordBuilder.deviceModel));
		writeRecord(recordBuilder.fileTypeRecord("Total Vario Beta"));
		writeRecord(recordBuilder.gpsReceiverRecord(""));
		writeRecord(recordBuilder.pressureSensorRecord(""));

	}

	public synchronized void writeHeadersWithDetails(
		TelemetryRecord startPoint
		, final String pilot
		, final String gliderId
		, final String gliderType
		, final String firmwareVersion
		, final String hardwareVersion
		, final String fileType
	) throws Exception {

		MD5Digest.INSTANCE.init();
		headerWritten = true;

		long time = startPoint.timeMs;
		writeRecord(recordBuilder.manufacturerRecord());
		writeRecord(recordBuilder.dateRecord(time));
		writeRecord(recordBuilder.pilotRecord(pilot == null? "" : pilot));
		writeRecord(recordBuilder.gliderTypeRecord(gliderType == null? "" : gliderType));
		writeRecord(recordBuilder.gliderIdRecord(gliderId == null? "" : gliderId));
		writeRecord(String.format(Locale.US, "HFDTM100GPSDATUM:WGS84%s", "\r\n"));
		writeRecord(recordBuilder.firmwareRecord(firmwareVersion == null? "" : firmwareVersion));
		writeRecord(recordBuilder.hardwareRecord(hardwareVersion == null? "" : hardwareVersion));
		writeRecord(recordBuilder.fileTypeRecord(fileType == null? "" : fileType));
		writeRecord(recordBuilder.gpsReceiverRecord(""));
		writeRecord(recordBuilder.pressureSensorRecord(""));

	}

	public synchronized String getFileName() { return baseName + ".igc"; }

	public synchronized void open(final File home, final long time, final String callsign, final String gliderId) throws FileNotFoundException {

		// Resets the state writeFix relies on, so the new file starts without a position,
		// satellite text, start event or ATS value.
		lastSatelliteTime = 0;
		lastLatitude = Double.NaN;
		lastLongitude = Double.NaN;
		lastWrittenTime = 0;
		startWritten = false;
		lastSatellites = "";
		lastAtsValue = Float.NaN;

		String[] folderAndFile = formatNames(time, callsign, gliderId);

		folderName = folderAndFile[0];
		baseName = folderAndFile[1];

		String fileName = baseName + ".igc";
		String tmpName = baseName + ".tmp";

		open(
			home.getAbsolutePath() + "/" + folderName
			, tmpName
			, fileName
		);

	}

	public synchronized void writeSignature() {

		try {
			if (headerWritten) {
				// The hex digest is lowercased and split into 16-character G lines by
				// securityRecord; any exception leaves the file unsigned.
				final String signatureStr = MD5Digest.INSTANCE.commit().toLowerCase(Locale.US);
				super.writeRecord(recordBuilder.securityRecord(signatureStr)); // Note: super because we don't want to include signature into signature
			}
		} catch(Exception ignored) {}

	}

}
