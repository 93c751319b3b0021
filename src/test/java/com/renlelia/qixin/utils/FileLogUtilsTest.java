/*
 * Tests FileLogUtils.detectExpiredFile against real files in PathUtils.LOG_DIR under Robolectric.
 * The test empties that folder and writes a current log plus older archives, each with a set
 * modification time. It runs the cleanup once, then reads the folder back to see which files were
 * packed, kept or deleted.
 */
package com.renlelia.qixin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileLogUtilsTest {

    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Writes text as UTF-8 into LOG_DIR and sets the file's modification time age milliseconds in
     * the past, so ages can be tested without waiting.
     */
    private static File file(String name, String text, long age) throws Exception {
        File f = new File(PathUtils.LOG_DIR, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void yesterdaysLogIsPackedAndFilesOlderThanSevenDaysGo() throws Exception {
        File dir = new File(PathUtils.LOG_DIR);
        // Clears the folder first so leftovers from other runs can't change which archives exist;
        // LOG_DIR must already exist, since listFiles returns null otherwise.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        File current = file("log.txt", "old line\n", DAY + 1000);
        // The expected archive name takes its day from log.txt's backdated time, formatted as
        // yyyyMMdd in the default time zone.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(current.lastModified()));
        // At 8 days these files are past the seven-day limit the test name gives, while the 6-day
        // archive below is inside it and must survive.
        File oldGzip = file("log_20000101.gzip", "x", 8 * DAY);
        File oldCrash = file("crash-20000101_000000.txt", "x", 8 * DAY);
        File recentGzip = file("log_20000102.gzip", "x", 6 * DAY);

        FileLogUtils.detectExpiredFile();

        File packed = new File(dir, "log_" + day + ".gzip");
        // lines logged meanwhile start a new log.txt
        assertFalse(current.exists() && new String(Files.readAllBytes(current.toPath()), "UTF-8").contains("old line"));
        assertTrue(packed.exists());
        InputStream in = new GZIPInputStream(new FileInputStream(packed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Copies the decompressed bytes through a 256-byte buffer until read returns -1 at the end
        // of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        assertEquals("old line\n", out.toString("UTF-8"));
        assertFalse(oldGzip.exists());
        assertFalse(oldCrash.exists());
        assertTrue(recentGzip.exists());
    }
}
