/*
 * Writes text to a temporary file and, on close, either deletes it or commits it under a final
 * name. By default commit renames the file, and subclasses override commit. open() must come
 * first, because writeRecord ignores calls while closed. Each write is checked against a character
 * cap and a record cap. checkRollover counts records and, after every maxRecordsPerFile records
 * plus one, reopens the stream in append mode so buffered text reaches the file. formatNames
 * derives a folder and a base name from a time stamp and a template.
 */
package app.flight.log;

import app.math.VarioUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a text file through a temporary file with a size and a record limit;
 * on close the temporary file is committed under its final name.
 */
public class RotatingWriter {

    /* what I write to */
    public File tmpFile;
    public File finalFile;
    public OutputStreamWriter writer;

    /* things currently being written */
    public long bytesWritten = 0;
    public long recordCount = 0;
    /**
     * This counts records since the last reopen. Unlike recordCount, close does not reset it, but
     * open does.
     */
    private long recordsSinceRollover = 0;
    public boolean open = false;

    /* write limits */
    public long maxRecordsPerFile = 0;
    /**
     * maxBytes is compared with String.length(), so it limits characters and not encoded bytes.
     */
    public long maxBytes = 0;
    public long maxRecords = 0;

    /**
     * The argument order differs from the field order. SignedFdrWriter passes 216000 records,
     * 75600000 characters and a reopen every 300 records.
     */
    public RotatingWriter(long maxRecs, long maxBytes, long maxPerFile) {
        getClass().getSimpleName();
        maxRecordsPerFile = maxPerFile;
        maxRecords = maxRecs;
        this.maxBytes = maxBytes;
    }

    @SuppressWarnings("unused")
    public synchronized void write(String s) throws Exception {
        writeRecord(s);
        checkRollover();
    }

    /**
     * Flush and close errors are ignored. Any existing final file is deleted whether wipe is true
     * or false, and then the temp file is either deleted or committed.
     */
    public synchronized void close(boolean wipe) {
        if (!open) return;

        try {
            writer.flush();
        } catch (IOException ignore) {}
        try {
            writer.close();
        } catch (IOException ignore) {}
        writer = null;

        if (finalFile != null && finalFile.exists() && !finalFile.isDirectory()) {
            finalFile.delete();
        }
        if (wipe) {
            if (tmpFile != null && tmpFile.exists() && !tmpFile.isDirectory()) {
                tmpFile.delete();
            }
        } else {
            commit();
        }

        open = false;
        bytesWritten = 0;
        recordCount = 0;
    }

    /**
     * Do any final file operations after successful creation of the tmp file.
     *
     * @return true if the operation was successful
     */
    public boolean commit() {
        // can be subclassed to implement custom behavior
        if (tmpFile == null || finalFile == null) {
            return false;
        }
        // renameTo returns false on failure, and close ignores the result.
        return tmpFile.renameTo(finalFile);
    }

    /**
     * The result holds the folder name in element 0 and the base name in element 1. With #UTC both
     * use UTC and the stamp gets "UTC" appended. With #LOC or no tag both use local time.
     * String.replace substitutes every occurrence of the tag.
     */
    public String[] formatNames(long ts, String template, String format) {
        String[] ret = new String[2];
        try {
            SimpleDateFormat yearFmt = new SimpleDateFormat("yyyy", Locale.US);
            String localYear = yearFmt.format(ts);

            SimpleDateFormat timeFmt = new SimpleDateFormat(format, Locale.US);
            String localName = timeFmt.format(ts);

            yearFmt = new SimpleDateFormat("yyyy", Locale.US);
            yearFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String year = yearFmt.format(ts);
            timeFmt = new SimpleDateFormat(format, Locale.US);
            timeFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String baseName = timeFmt.format(ts);
            if (template.contains("#UTC")) {
                ret[0] = year;
                baseName = template.replace("#UTC", baseName + "UTC");
                ret[1] = baseName;
            } else if (template.contains("#LOC")) {
                ret[0] = localYear;
                String gmtOffset = VarioUtils.formatUtcOffset(ts);
                baseName = template.replace("#LOC", localName + gmtOffset);
                ret[1] = baseName;
            } else {
                ret[0] = localYear;
                ret[1] = localName + template;
            }
        } catch (IllegalArgumentException e) {
            /* bad format specifier: fall back to a fixed UTC name */
            SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US);
            // An invalid format pattern makes SimpleDateFormat throw IllegalArgumentException,
            // which lands here.
            timeFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat yearFmt = new SimpleDateFormat("yyyy", Locale.US);
            yearFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            ret[0] = yearFmt.format(ts);
            ret[1] = timeFmt.format(ts) + "UTC-TotalVario";
        }
        return ret;
    }

    /* flush to disk by reopening the writer every maxRecordsPerFile records */
    public void checkRollover() throws Exception {
        // Records are counted here and not in writeRecord, so the record limit in writeRecord sees
        // only earlier records.
        ++recordCount;
        ++recordsSinceRollover;
        // With maxRecordsPerFile 300 the reopen happens on the 301st record after the last one.
        if (recordsSinceRollover > maxRecordsPerFile) {
            reopen();
            recordsSinceRollover = 0;
        }
    }

    /**
     * If the writer is already open this does nothing. A stale temp file is deleted first. If the
     * file cannot be created, FileOutputStream throws FileNotFoundException and open stays false.
     */
    public synchronized void open(String dir, String partialFileName, String finalFileName) throws FileNotFoundException {
        if (open) return;

        File path = new File(dir);
        path.mkdirs();

        tmpFile = new File(path, partialFileName);
        if (tmpFile.exists() && !tmpFile.isDirectory()) {
            tmpFile.delete();
        }
        finalFile = new File(path, finalFileName);

        writer = new OutputStreamWriter(new FileOutputStream(tmpFile, false));

        open = true;
        recordCount = 0;
        recordsSinceRollover = 0;
        bytesWritten = 0;
    }

    public void reopen() throws Exception {
        if (open) {
            writer.flush();
            writer.close();
            // Append mode keeps everything already written to the temp file.
            writer = new OutputStreamWriter(new FileOutputStream(tmpFile, true));
        }
    }

    public void writeRecord(String s) throws Exception {
        if (!open) return;

        // The length is added before the check. A record that crosses the cap is counted but not
        // written, and the exception ends writing.
        bytesWritten += s.length();
        if (bytesWritten > maxBytes) throw new Exception("Size limit reached");
        if (recordCount > maxRecords) throw new Exception("Record limit reached");

        writer.append(s);
    }
}
