package app.flight.log;

import app.ballistics.TelemetryRecord;
import app.math.KeyBlobs;
import app.math.VarioUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Class to maintain a signed FDR file with a size limit and a final result file
 * name built from a time stamp and a name template.
 */
public class SignedFdrWriter extends RotatingWriter {

    public String baseName = null;
    public String folderName = null;

    /* digest management */
    public Signature signature = null;
    public boolean signingOk = true;

    public SignedFdrWriter() {
        super(216000, 75600000, 300);

        /* set up digital signature */
        try {
            Signature sig = Signature.getInstance("DSA");
            PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(KeyBlobs.keyBlobA);
            KeyFactory priKeyFactory = KeyFactory.getInstance("DSA");

            PrivateKey priKey = priKeyFactory.generatePrivate(priKeySpec);
            sig.initSign(priKey);
            signature = sig;
        } catch (Exception e) {
            signature = null;
            signingOk = false;
        }
    }

    /**
     * Hand the tmp file and the final file to a GzipCopyThread instead of renaming.
     *
     * @return true if signing was successful
     */
    @Override
    public boolean commit() {
        File inFile = tmpFile;
        File outFile = finalFile;
        new GzipCopyThread(inFile, outFile, false);

        return signingOk;
    }

    public synchronized void writeMetadata(FlightHeader m) throws Exception {
        String s = m.serialize();
        writeRecord(s);
        try {
            if (signingOk && signature != null) {
                signature.update(s.getBytes());
            }
        } catch (Exception e) {
            signingOk = false;
        }
    }

    public synchronized void writeRecord(TelemetryRecord t) throws Exception {
        if (!t.valid) signingOk = false;

        writeRecord(t.serialize());
        checkRollover();

        try {
            if (signingOk && signature != null) {
                signature.update(t.toBytes());
            }
        } catch (Exception e) {
            signingOk = false;
        }
    }

    /**
     * Create an output file.
     *
     * @param dest  path in which we write the FDR file
     * @param ts    UTC time in milliseconds
     * @param names name template combined with the date/time stamp to form a filename
     * @param fmt   format specifier for the date/time stamp
     */
    public synchronized void start(File dest, long ts, String names, String fmt) throws FileNotFoundException {
        signingOk = true;

        /*
         * If the template contains "#UTC" we replace that with the UTC time stamp followed by "UTC".
         * If it contains "#LOC" we replace that with the local time stamp followed by the local
         * time offset. If we don't see either, we append the template to the local time stamp.
         */
        String[] s = formatNames(ts, names, fmt);
        folderName = s[0];
        baseName = s[1];

        /* compute the file name */
        String fileName = baseName + ".fdr";
        String tmpFileName = baseName + ".tmp";

        /* open the tmp file; it is committed under the final name on close */
        open(dest.getAbsolutePath() + "/" + folderName, tmpFileName, fileName);
    }

    /**
     * Destroy the signature object, add a signature block
     *
     * @return false if an error was encountered while writing to the FDR file
     */
    public synchronized boolean finish() {
        try {
            writeRecord("#EOF ");

            if (signingOk && signature != null) {
                byte[] block = signature.sign();
                writeRecord(new String(VarioUtils.toHex(block)));
                writeRecord("\n");
            }

            signature = null;
        } catch (Exception e) {
            signingOk = false;
            signature = null;
        }

        return signingOk;
    }
}
