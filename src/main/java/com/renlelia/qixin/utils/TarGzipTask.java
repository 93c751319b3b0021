package com.renlelia.qixin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a folder into a .tar.gz (ustar format); the entries are named "<folder name>/<path>".
 */
public class TarGzipTask {

    private static final int BLOCK = 512;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File mSrcDir;

    private final File mDestFile;

    public TarGzipTask(File srcDir, File destTarGz) {
        mSrcDir = srcDir;
        mDestFile = destTarGz;
    }

    public void pack() throws IOException {
        if (!mSrcDir.isDirectory()) {
            throw new IOException("not a folder: " + mSrcDir);
        }
        OutputStream out = new GZIPOutputStream(new FileOutputStream(mDestFile));
        try {
            addEntry(out, mSrcDir, mSrcDir.getName());
            out.write(new byte[BLOCK * 2]);
        } finally {
            out.close();
        }
    }

    private void addEntry(OutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            writeHeader(out, name + "/", 0, file.lastModified(), '5');
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    addEntry(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        long size = file.length();
        writeHeader(out, name, size, file.lastModified(), '0');
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            long left = size;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
            if (left > 0) {
                throw new IOException("file shrank while packing: " + file);
            }
        } finally {
            in.close();
        }
        int pad = (int) (size % BLOCK);
        if (pad != 0) {
            out.write(new byte[BLOCK - pad]);
        }
    }

    private static void writeHeader(OutputStream out, String name, long size, long mtime, char type)
            throws IOException {
        byte[] h = new byte[BLOCK];
        byte[] nameBytes = name.getBytes(UTF8);
        if (nameBytes.length <= 100) {
            System.arraycopy(nameBytes, 0, h, 0, nameBytes.length);
        } else {
            // ustar: the part before a '/' goes into the 155-byte prefix field
            int cut = name.lastIndexOf('/', name.length() - 2);
            byte[] prefix = cut > 0 ? name.substring(0, cut).getBytes(UTF8) : new byte[0];
            byte[] rest = name.substring(cut + 1).getBytes(UTF8);
            if (cut <= 0 || prefix.length > 155 || rest.length > 100) {
                throw new IOException("name too long for tar: " + name);
            }
            System.arraycopy(rest, 0, h, 0, rest.length);
            System.arraycopy(prefix, 0, h, 345, prefix.length);
        }
        octal(h, 100, 8, type == '5' ? 0755 : 0644);
        octal(h, 108, 8, 0);
        octal(h, 116, 8, 0);
        octal(h, 124, 12, size);
        octal(h, 136, 12, mtime / 1000);
        Arrays.fill(h, 148, 156, (byte) ' ');
        h[156] = (byte) type;
        System.arraycopy("ustar\u000000".getBytes(UTF8), 0, h, 257, 8);
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        octal(h, 148, 7, sum);
        out.write(h);
    }

    /** Writes value as zero-padded octal digits followed by a NUL into len bytes at off. */
    private static void octal(byte[] h, int off, int len, long value) {
        String s = Long.toOctalString(value);
        int digits = len - 1;
        while (s.length() < digits) {
            s = "0" + s;
        }
        System.arraycopy(s.getBytes(UTF8), 0, h, off, digits);
        h[off + digits] = 0;
    }
}
