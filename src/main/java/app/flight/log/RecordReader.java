package app.flight.log;

import app.ballistics.TelemetryRecord;
import app.math.KeyBlobs;
import app.math.VarioUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPInputStream;

/**
 * Class to read records from a gzip-compressed text flight log and
 * compute its signature digest; used for log conversion.
 */
public class RecordReader {
    public final String path;
    public final long estimatedSize;
    public final String fileName; // same as path minus everything up to the final '/'
    public BufferedReader reader;

    /* For parsing FDR records */
    public String[] headerFields = null;

    /* contextual information such as pilot ID */
    public FlightHeader metadata = null;

    /* status */
    public boolean opened = false;

    /* signing information */
    public byte[] eofSignature = null;
    public Signature verifier = null;

    /**
     * Initialize with the path to the compressed flight data file.
     */
    public RecordReader(String filePath) {
        path = filePath;
        File file = new File(filePath);
        estimatedSize = (long) (file.length() * 13.0);
        fileName = file.getName();
    }

    /**
     * Get a conversion size estimate.
     * We assume that the uncompressed file is 13 times as big as the byte count reported by the OS.
     * Once we have opened the file, we can use the reported "length" value instead.
     *
     * @return estimated number of bytes to be converted
     */
    public synchronized long estimateTotal() {
        if (metadata != null && metadata.length >= 0) {
            return metadata.length;
        } else {
            return estimatedSize;
        }
    }

    /**
     * Open a file for reading and prepare to parse.
     *
     * @param computeDigest true if we should compute a digest of the text
     * @throws IOException        if the file operation failed
     * @throws SignatureException if updating the digest failed
     */
    public synchronized void open(boolean computeDigest) throws IOException, SignatureException {

        if (opened) return;
        if (path == null) {
            throw new IOException("Input file path null");
        }
        if (path.isEmpty()) {
            throw new IOException("Input file path not set");
        }

        /* open and parse header */
        FileInputStream fileStream = new FileInputStream(path);
        GZIPInputStream inStream;
        try {
            inStream = new GZIPInputStream(fileStream);
        } catch (IOException e) {
            fileStream.close();
            throw e;
        }
        reader = new BufferedReader(new InputStreamReader(inStream));
        metadata = new FlightHeader();

        String l;
        eofSignature = null;
        verifier = null;

        /* set up signature verifier */
        if (computeDigest) {
            try {
                Signature sig = Signature.getInstance("DSA");
                X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(KeyBlobs.keyBlobB);
                KeyFactory pubKeyFactory = KeyFactory.getInstance("DSA");

                PublicKey pubKey = pubKeyFactory.generatePublic(pubKeySpec);
                sig.initVerify(pubKey);
                verifier = sig;
            } catch (Exception e) {
                verifier = null;
            }
        }

        /* decode the header for text translation */
        try {
            while (true) {
                l = reader.readLine();
                if (l == null) {
                    throw new IOException("Invalid or empty input file");
                }
                if (l.startsWith("#")) {
                    /* header line */
                    metadata.parseLine(l);
                    if (!l.startsWith("#LEN ") && verifier != null) {
                        l += "\n";
                        verifier.update(l.getBytes());
                    }
                } else if (l.startsWith("timeMs")) {
                    /* field header line */
                    headerFields = TelemetryRecord.pipePattern.split(l);
                    break;
                } else {
                    throw new IOException("Bad file format");
                }
            }
        } catch (IOException | SignatureException | RuntimeException e) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            reader = null;
            throw e;
        }

        opened = true;
    }

    /**
     * Close the file and free resources.
     */
    public synchronized void close() {
        if (!opened) return;

        try {
            opened = false;
            reader.close();
        } catch (IOException ignored) {
        }
        reader = null;
    }

    /**
     * Get the file's metadata; available only after a successful open.
     *
     * @return parsed header structure
     */
    public synchronized FlightHeader getMetadata() {
        return metadata;
    }

    /**
     * Fill a sample object with the content of the next line.
     *
     * @param t   Telemetry record to fill
     * @return length of the record line, or 0 if no record was read
     * @throws IOException if reading failed
     */
    public synchronized int readRecord(TelemetryRecord t) throws IOException, SignatureException {
        if (!opened) return 0;

        String l = reader.readLine();
        if (l == null) return 0;
        if (l.isEmpty()) return 0;

        if (l.startsWith("#") || eofSignature != null) {
            /* we've hit a comment or signature line; keep the signature if present */
            if (l.startsWith("#EOF ")) {
                eofSignature = VarioUtils.hexToBytes(l.substring(5));
            }
            return 0;
        }

        /* decode the sample record */
        String[] fields = TelemetryRecord.pipePattern.split(l);
        t.load(headerFields, fields);
        if (verifier != null) {
            verifier.update(t.toBytes());
        }

        return l.length();
    }
}
