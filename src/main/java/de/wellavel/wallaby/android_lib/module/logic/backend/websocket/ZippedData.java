/*
 * Converts JsonData to zlib-deflated UTF-8 bytes and back with Deflater and Inflater, and packs
 * files into or unpacks them from zip archives with streams. The inflate and zip methods catch
 * their failures, log them and return null or false instead of throwing. The class only has static
 * methods and a private constructor.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend.websocket;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

/**
 * Deflated (zlib) JSON for the binary protocol, and zip archives of files.
 */
public final class ZippedData {

    private ZippedData() {
    }

    public static byte[] deflate(JsonData data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Each deflate call fills at most one 8192-byte buffer, so output is gathered in a loop;
        // for example, 20000 compressed bytes take three calls.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Returns null when the bytes are no deflated UTF-8 text.
     */
    public static String inflateToString(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Truncated input makes inflate return 0 with needsInput true while finished stays
                // false; without this check the loop would never end. needsDictionary covers data
                // that needs a preset dictionary, which is never supplied.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    Logging.error("Incomplete deflated data.");
                    return null;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            Logging.error("Invalid deflated data: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early returns, to free the inflater's native
            // memory.
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static JsonData inflateToJsonData(byte[] data) {
        String json = inflateToString(data);
        if (json == null) {
            return null;
        }
        try {
            // Malformed JSON gives null just like bad compressed data, so callers cannot tell the
            // two apart.
            return new JsonData(json);
        } catch (JSONException e) {
            Logging.error("Invalid json: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the files, each under its own name, into the zip archive.
     */
    public static boolean deflateZipFile(File zip, File[] files) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Only the file name is stored, so two files with the same name from different
                // folders make ZipOutputStream throw a duplicate-entry ZipException, an
                // IOException, and the method returns false.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
            // On failure the partly written archive is left on disk.
            return true;
        } catch (IOException e) {
            Logging.error("Could not zip files: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unpacks the zip archive into the folder, keeping the archive's paths.
     */
    public static boolean inflateZipFile(File zip, String folder) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // The entry name is resolved under folder, so a name such as a/b.txt lands in the
                // subfolder a.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created here because archives need not contain directory entries; if
                // mkdirs fails, the FileOutputStream below throws and the IOException ends the
                // unpacking with false.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // copy takes only this entry's bytes and the next getNextEntry call continues.
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            Logging.error("Could not unzip file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes neither stream; the callers own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
