/*
 * Resolves app storage locations from bit flags and offers reading, writing, deleting, moving,
 * copying and listing of files relative to those roots, plus Base64 encoding of paths. Every
 * path-based operation goes through load, which joins the root from obtainRootPath with a relative
 * path and can create parent folders or touch the file. One flags value picks the root, while a
 * second additionalFlags value carries TOUCH, CREATE_PATH, APPEND and OVERWRITE. initialize
 * creates the library folders and can copy the bundled assets into the private assets folder. IO
 * failures are caught, logged and turned into null or false returns.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Base64;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Module;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class FileHandler extends Module {

    /**
     * Two separate bit sets share these values. TOUCH (1), CREATE_PATH (2), APPEND (4) and
     * OVERWRITE (8) go in additionalFlags, while the root flags below go in flags, so equal
     * numbers never meet in one parameter.
     */
    public static final int TOUCH = 1;
    public static final int CREATE_PATH = TOUCH << 1;

    /**
     * Root flags are PRIVATES 1, CACHE 2, EXTERNAL 4, EXTERNAL_CACHE 8, ASSETS 16, WALLABY_LIB 32,
     * FILE_CACHE 64, FONTS 128 and LOGS 256. PRIVATES and CACHE reuse the values of TOUCH and
     * CREATE_PATH.
     */
    public static final int PRIVATES = TOUCH;
    public static final int CACHE = CREATE_PATH;

    public static final int EXTERNAL = CACHE << 1;
    public static final int EXTERNAL_CACHE = EXTERNAL << 1;

    /**
     * Shifted by two so it lands on 32, leaving 16 for ASSETS, which is declared after it. It is a
     * subfolder modifier: on its own it resolves to the private files folder plus __wallaby-lib.
     */
    public static final int WALLABY_LIB = EXTERNAL_CACHE << 2;
    public static final int ASSETS = EXTERNAL_CACHE << 1;

    public static final int FILE_CACHE = WALLABY_LIB << 1;

    public static final int FONTS = FILE_CACHE << 1;
    public static final int LOGS = FONTS << 1;

    /**
     * APPEND is 4 and OVERWRITE is 8, the same values as EXTERNAL and EXTERNAL_CACHE. They are
     * only read from additionalFlags.
     */
    public static final int APPEND = CACHE << 1;
    public static final int OVERWRITE = EXTERNAL << 1;

    private static final String ASSETS_FOLDER_NAME = "assets";
    private static final String FILE_CACHE_FOLDER_NAME = "fileCache";
    private static final String WALLABY_LIB_FOLDER_NAME = "__wallaby-lib";
    private static final String FONTS_FOLDER_NAME = "fonts";

    private Application application;

    private static final String LOGS_FOLDER = "logs";

    private static final String UTF_8 = "UTF-8";

    private static final char SLASH = '/';
    private static final char HASH = '#';
    private static final char POINT = '.';

    public FileHandler(Application application, ModuleManager moduleManager) {
        super(application, moduleManager);
        this.application = application;
    }

    /**
     * Creates the folders, then copies every bundled asset into the private ASSETS folder only
     * when hasSameAppVersionCode is false or hasProjectDebugMode is true; otherwise files copied
     * on an earlier start stay as they are. Files with the same name are replaced, since
     * copyAssets opens each target with a plain FileOutputStream.
     */
    public void initialize() {
        createFolder();
        if (!BaseApplication.hasSameAppVersionCode(application) || BaseApplication.hasProjectDebugMode(application)) {
            copyAssets("", obtainRootPath(ASSETS));
        }
    }

    /**
     * Makes filesDir/__wallaby-lib and cacheDir/__wallaby-lib, plus the assets, fileCache and logs
     * folders inside them. All five calls share one try, so the first failure skips the rest and
     * is only logged. The FONTS folder is not among them.
     */
    private void createFolder() {
        try {
            FileUtils.forceMkdir(new File(obtainRootPath(WALLABY_LIB | PRIVATES)));
            FileUtils.forceMkdir(new File(obtainRootPath(WALLABY_LIB | CACHE)));
            FileUtils.forceMkdir(new File(obtainRootPath(ASSETS)));
            FileUtils.forceMkdir(new File(obtainRootPath(FILE_CACHE)));
            FileUtils.forceMkdir(new File(obtainRootPath(LOGS)));
        } catch (IOException ex) {
            Logging.error("Could not create folder.");
        }
    }

    /**
     * Load file
     *
     * @param path  relative path to file from chosen root path
     * @param flags Possible values: PRIVATES, CACHE, EXTERNAL, EXTERNAL_CACHE, WALLABY_LIB, ASSETS, FILE_CACHE, FONTS and LOGS
     */
    public File load(String path, int flags) {
        return load(path, flags, 0);
    }

    /**
     * joinPath with directory true leaves a trailing separator, which java.io.File drops, so
     * "a/b.txt" under PRIVATES becomes the files folder plus a/b.txt. Returns null only when
     * CREATE_PATH is set and the parent folders cannot be made. A failed TOUCH is only logged and
     * the file is still returned, and nothing checks that the file exists.
     */
    public File load(String path, int flags, int additionalFlags) {
        String rootPath = obtainRootPath(flags);
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Load file: " + rootPath);
        }
        File file = new File(joinPath(true, rootPath, path));

        // Parents are made before TOUCH runs, so a CREATE_PATH | TOUCH call (3) can create a file
        // in a folder that did not exist yet.
        if ((additionalFlags & CREATE_PATH) == CREATE_PATH) {
            try {
                if (!file.getParentFile().exists()) {
                    FileUtils.forceMkdirParent(file);
                }
            } catch (IOException ex) {
                Logging.error("Could not create directories for file: " + path);
                return null;
            }
        }

        // FileUtils.touch creates an empty file if none exists, else updates its modification
        // time.
        if ((additionalFlags & TOUCH) == TOUCH) {
            try {
                FileUtils.touch(file);
            } catch (IOException ex) {
                Logging.error("Could not touch file" + path);
            }
        }

        return file;
    }

    public ByteBuffer readBytesBuffer(String path, int flags) {
        byte[] bytes = readBytes(path, flags);
        if (bytes == null) {
            return null;
        }
        // ByteBuffer.wrap shares the array instead of copying it, with position 0 and limit equal
        // to the file length.
        return ByteBuffer.wrap(bytes);
    }

    public ByteBuffer readBytesBuffer(String path, int flags, int additionalFlags) {
        byte[] bytes = readBytes(path, flags, additionalFlags);
        if (bytes == null) {
            return null;
        }
        return ByteBuffer.wrap(bytes);
    }

    public ByteBuffer readBytesBuffer(File file) {
        byte[] bytes = readBytes(file);
        if (bytes == null) {
            return null;
        }
        return ByteBuffer.wrap(bytes);
    }

    public byte[] readBytes(String path, int flags) {
        return readBytes(path, flags, 0);
    }

    /**
     * With TOUCH in additionalFlags, a missing file is created empty first, so the result is a
     * zero-length array instead of null.
     */
    public byte[] readBytes(String path, int flags, int additionalFlags) {
        File file = load(path, flags, additionalFlags);
        if (file == null || !file.exists()) {
            Logging.error("File does not exist. " + path);
            return null;
        }
        return readBytes(file);
    }

    public byte[] readBytes(File file) {
        if (!file.exists()) {
            Logging.error("File does not exist. " + file.toString());
            return null;
        }
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException ex) {
            Logging.error("Could not read file to byte array: " + file.toString());
            return null;
        }
    }

    public String readString(File file) {
        if (!file.exists()) {
            Logging.error("File does not exist. " + file.toString());
            return null;
        }
        try {
            return FileUtils.readFileToString(file, UTF_8);
        } catch (IOException ex) {
            Logging.error("Could not read file to byte array: " + file.toString());
            return null;
        }
    }

    public String readContent(String path, int flags) {
        return readContent(path, flags, 0);
    }

    /**
     * As with readBytes, TOUCH turns a missing file into an empty string rather than null.
     */
    public String readContent(String path, int flags, int additionalFlags) {
        File file = load(path, flags, additionalFlags);
        if (file == null || !file.exists()) {
            Logging.error("File does not exist: " + path);
            return null;
        }
        try {
            return FileUtils.readFileToString(file, UTF_8);
        } catch (IOException ex) {
            Logging.error("Could not read file content of file: " + path);
            return null;
        }
    }

    public boolean write(byte[] data, String path, int flags) {
        return write(data, path, flags, 0);
    }

    /**
     * The one additionalFlags value serves both steps: TOUCH and CREATE_PATH are handled in load,
     * APPEND and OVERWRITE in the write below. A null here means only that CREATE_PATH failed.
     */
    public boolean write(byte[] data, String path, int flags, int additionalFlags) {
        File file = load(path, flags, additionalFlags);
        if (file == null) {
            Logging.error("File does not exist: " + path);
            return false;
        }
        return write(data, file, additionalFlags);
    }

    public boolean write(byte[] data, File file, int additionalFlags) {
        try {
            // Without flags, the write truncates. OVERWRITE (8) deletes the file first; with
            // OVERWRITE | APPEND (12) the delete runs and the append then starts on an empty file,
            // so the result equals a plain overwrite.
            if ((additionalFlags & OVERWRITE) == OVERWRITE && file.exists()) {
                if (!file.delete()) {
                    Logging.error("Could not overwrite file.");
                    return false;
                }
            }
            if ((additionalFlags & APPEND) == APPEND) {
                FileUtils.writeByteArrayToFile(file, data, true);
            } else {
                FileUtils.writeByteArrayToFile(file, data, false);
            }
            return true;
        } catch (IOException ex) {
            Logging.error("Could not write byte array to file: " + file.toString());
            return false;
        }
    }

    public boolean write(String data, String path, int flags) {
        return write(data, path, flags, 0);
    }

    /**
     * Same flag handling as the byte[] overload, with the text encoded as UTF-8.
     */
    public boolean write(String data, String path, int flags, int additionalFlags) {
        File file = load(path, flags, additionalFlags);
        if (file == null) {
            Logging.error("File does not exist: " + path);
            return false;
        }

        try {
            if ((additionalFlags & OVERWRITE) == OVERWRITE && file.exists()) {
                if (!file.delete()) {
                    Logging.error("Could not overwrite file.");
                    return false;
                }
            }
            if ((additionalFlags & APPEND) == APPEND) {
                FileUtils.write(file, data, UTF_8, true);
            } else {
                FileUtils.write(file, data, UTF_8, false);
            }
            return true;
        } catch (IOException ex) {
            Logging.error("Could not write byte array to file: " + path);
            return false;
        }
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory. Returns false for a path that does not exist. Stops at the first child
     * that cannot be deleted, leaving earlier siblings already removed.
     */
    public boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (!deleteRecursively(child)) {
                    Logging.error("Could not delete file: " + child.getPath());
                    return false;
                }
            }
        }
        return file.delete();
    }

    public boolean delete(String path, int flags) {
        return delete(path, flags, 0);
    }

    /**
     * Uses File.delete directly, so a non-empty directory is not removed and false is returned;
     * deleteRecursively handles folders.
     */
    public boolean delete(String path, int flags, int additionalFlags) {
        File file = load(path, flags, additionalFlags);
        if (file == null || !file.exists()) {
            return false;
        }
        return file.delete();
    }

    public boolean move(File from, String to, int toFlags) {
        // Passes 0 as additional flags, so an existing destination is never removed first here.
        File file = load(to, toFlags);
        if (file == null) {
            return false;
        }
        return move(from, file, 0);
    }

    public boolean move(File from, String to, int toFlags, int additionalFlags) {
        File file = load(to, toFlags, additionalFlags);
        if (file == null) {
            return false;
        }
        return move(from, file, additionalFlags);
    }

    public boolean move(String from, int fromFlags, String to, int toFlags) {
        return move(from, fromFlags, to, toFlags, 0);
    }

    /**
     * The source is loaded without additionalFlags, so TOUCH and CREATE_PATH act only on the
     * destination.
     */
    public boolean move(String from, int fromFlags, String to, int toFlags, int additionalFlags) {
        File fromFile = load(from, fromFlags);
        File toFile = load(to, toFlags, additionalFlags);
        if (fromFile == null || toFile == null) {
            return false;
        }
        return move(fromFile, toFile, additionalFlags);
    }

    public boolean move(File from, File to, int additionalFlags) {
        // OVERWRITE removes the destination, file or folder, with all its content before the move.
        // Without it, FileUtils.moveFile and moveDirectory refuse an existing destination, and
        // that IOException is logged and returned as false.
        if ((additionalFlags & OVERWRITE) == OVERWRITE && to.exists()) {
            if (!deleteRecursively(to)) {
                Logging.error("Could not overwrite file.");
                return false;
            }
        }
        // The branch depends on the source type and on whether the destination is a directory,
        // since java.io.File drops a trailing slash. A file goes into an existing directory; a
        // directory is moved to the destination.
        if (from.isFile() && !to.isDirectory()) {
            try {
                FileUtils.moveFile(from, to);
                return true;
            } catch (IOException ex) {
                Logging.error("Could not move file: " + from.getPath() + " to: " + to.getPath());
                return false;
            }
        } else if (from.isFile() && to.isDirectory()) {
            try {
                // createDestDir is false because this branch is only reached when the destination
                // directory already exists. The file keeps its name, so moving a.txt into d yields
                // d/a.txt.
                FileUtils.moveFileToDirectory(from, to, false);
                return true;
            } catch (IOException ex) {
                Logging.error("Could not move file: " + from.getPath() + " to: " + to.getPath());
                return false;
            }
        } else if (from.isDirectory()) {
            try {
                FileUtils.moveDirectory(from, to);
                return true;
            } catch (IOException ex) {
                Logging.error("Could not move directory: " + from.getPath() + " to: " + to.getPath());
                return false;
            }
        }
        // Reached when the source is neither a file nor a directory, which includes a source that
        // does not exist.
        Logging.error("Could not move file " + "from: " + from.getPath() + " to: " + to.getPath() + ". Invalid file combination.");
        return false;
    }

    public boolean copy(File from, String to, int toFlags) {
        File file = load(to, toFlags);
        if (file == null) {
            return false;
        }
        return copy(from, file, 0);
    }

    public boolean copy(File from, String to, int toFlags, int additionalFlags) {
        File file = load(to, toFlags, additionalFlags);
        if (file == null) {
            return false;
        }
        return copy(from, file, additionalFlags);
    }

    public boolean copy(String from, int fromFlags, String to, int toFlags) {
        return copy(from, fromFlags, to, toFlags, 0);
    }

    public boolean copy(String from, int fromFlags, String to, int toFlags, int additionalFlags) {
        File fromFile = load(from, fromFlags);
        File toFile = load(to, toFlags, additionalFlags);
        if (fromFile == null || toFile == null) {
            return false;
        }
        return copy(fromFile, toFile, additionalFlags);
    }

    /**
     * Mirrors move, but without OVERWRITE, FileUtils.copyFile replaces an existing destination
     * file and copyDirectory merges into an existing folder. OVERWRITE therefore matters mostly
     * for folders, where it drops files that the source lacks.
     */
    public boolean copy(File from, File to, int additionalFlags) {
        if ((additionalFlags & OVERWRITE) == OVERWRITE && to.exists()) {
            if (!deleteRecursively(to)) {
                Logging.error("Could not overwrite file.");
                return false;
            }
        }
        if (from.isFile() && !to.isDirectory()) {
            try {
                FileUtils.copyFile(from, to);
                return true;
            } catch (IOException ex) {
                Logging.error("Could not copy file: " + from.getPath() + " to: " + to.getPath());
                return false;
            }
        } else if (from.isFile() && to.isDirectory()) {
            try {
                FileUtils.copyFileToDirectory(from, to, false);
                return true;
            } catch (IOException ex) {
                Logging.error("Could not copy file: " + from.getPath() + " to: " + to.getPath());
                return false;
            }
        } else if (from.isDirectory()) {
            try {
                FileUtils.copyDirectory(from, to);
                return true;
            } catch (IOException ex) {
                Logging.error("Could not copy directory: " + from.getPath() + " to: " + to.getPath());
                return false;
            }
        }
        Logging.error("Could not copy file " + "from: " + from.getPath() + " to: " + to.getPath() + ". Invalid file combination.");
        return false;
    }

    /**
     * Returns the entry names of a directory, not full paths. A file yields a one-element array
     * holding the relative path as passed in, e.g. "a/b.txt". A missing path yields null because
     * it is neither directory nor file.
     */
    public String[] list(String path, int flags) {
        File file = load(path, flags);
        if (file == null) {
            return null;
        } else if (file.isDirectory()) {
            return file.list();
        } else if (file.isFile()) {
            return new String[]{path};
        }
        return null;
    }

    public Set<String> listAsSet(String path, int flags) {
        String[] list = list(path, flags);
        if (list == null) {
            return null;
        }

        // Names from one directory are already unique, so the set holds the same entries, only for
        // lookup.
        return new HashSet<>(Arrays.asList(list));
    }

    /**
     * Same cases as list, but returns File objects with full paths, and the single-file case
     * returns the resolved File rather than the relative string.
     */
    public File[] listFiles(String path, int flags) {
        File file = load(path, flags);
        if (file == null || !file.exists()) {
            return null;
        } else if (file.isDirectory()) {
            return file.listFiles();
        } else if (file.isFile()) {
            return new File[]{file};
        }
        return null;
    }

    public boolean exists(String path, int flags) {
        // load is called without additionalFlags, so checking existence never creates anything.
        File file = load(path, flags);
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    public String obtainRootPath(int flags, boolean fileScheme) {
        if (fileScheme) {
            return "file://" + obtainRootPath(flags);
        }
        return obtainRootPath(flags);
    }

    /**
     * Obtain root path
     *
     * @param flags Possible values: PRIVATES, CACHE, EXTERNAL, EXTERNAL_CACHE, WALLABY_LIB, ASSETS, FILE_CACHE, FONTS and LOGS
     * @return Root path (String)
     */
    public String obtainRootPath(int flags) {
        // Base roots are tested in the order PRIVATES, CACHE, EXTERNAL, EXTERNAL_CACHE, ASSETS,
        // FILE_CACHE, FONTS, LOGS, and the first set bit wins, so PRIVATES | CACHE (3) resolves to
        // the files folder. The first four come without a trailing separator.
        String path;

        // Root path
        if ((flags & PRIVATES) == PRIVATES) {
            path = application.getFilesDir().getAbsolutePath();
        } else if ((flags & CACHE) == CACHE) {
            path = application.getCacheDir().getAbsolutePath();
        } else if ((flags & EXTERNAL) == EXTERNAL) {
            path = application.getExternalFilesDir(null).toString();
        } else if ((flags & EXTERNAL_CACHE) == EXTERNAL_CACHE) {
            path = application.getExternalCacheDir().getAbsolutePath();
        } else if ((flags & ASSETS) == ASSETS) {
            return joinPath(true, application.getFilesDir().getAbsolutePath(),
                    WALLABY_LIB_FOLDER_NAME, ASSETS_FOLDER_NAME);
        } else if ((flags & FILE_CACHE) == FILE_CACHE) {
            return joinPath(true, application.getCacheDir().getAbsolutePath(),
                    WALLABY_LIB_FOLDER_NAME, FILE_CACHE_FOLDER_NAME);
        } else if ((flags & FONTS) == FONTS) {
            // FONTS points inside the assets folder, at the fonts subfolder that copyAssets fills
            // when the bundled assets contain one.
            return joinPath(true, application.getFilesDir().getAbsolutePath(),
                    WALLABY_LIB_FOLDER_NAME, ASSETS_FOLDER_NAME, FONTS_FOLDER_NAME);
        } else if ((flags & LOGS) == LOGS) {
            return joinPath(true, application.getCacheDir().getAbsolutePath(),
                    WALLABY_LIB_FOLDER_NAME, LOGS_FOLDER);
        } else {
            // With no base bit set, including flags 0 or WALLABY_LIB alone, the files folder is
            // used.
            path = application.getFilesDir().getAbsolutePath();
        }

        // Sub folder
        if ((flags & WALLABY_LIB) == WALLABY_LIB) {
            path = joinPath(true, path, WALLABY_LIB_FOLDER_NAME);
        }
        return path;
    }

    /**
     * Walks the asset tree from rootPath, where "" is the top level, and mirrors it under
     * targetPath. An entry that opens is copied as a file; otherwise the catch descends into it
     * with the asset path and the matching target subfolder, so nested folders are copied to any
     * depth.
     */
    private void copyAssets(String rootPath, String targetPath) {
        AssetManager assetManager = application.getAssets();

        String[] files = null;
        try {
            files = assetManager.list(rootPath);
        } catch (IOException ex) {
            Logging.error("Failed to get asset file list.");
        }
        for (String fileName : files) {
            try {
                // Asset paths have no leading separator. joinPath with "" as the first part gives
                // just the name, e.g. "fonts", and otherwise "fonts/a.ttf".
                InputStream in = assetManager.open(joinPath(false, rootPath, fileName));

                File targetFile = new File(targetPath, fileName);

                // Runs for each file, so the target folder of a nested level exists before its
                // first file is written.
                FileUtils.forceMkdir(new File(targetPath));
                OutputStream out = new FileOutputStream(targetFile);

                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                // Entries that cannot be opened are treated as directories
                copyAssets(joinPath(false, rootPath, fileName), joinPath(true, targetPath, fileName));
            }
        }
    }

    /**
     * Streams in 1024-byte chunks. read returns -1 at end of stream, and only the bytes actually
     * read are written, so a last partial chunk is not padded. Closing both streams is left to the
     * caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static String joinPath(String... paths) {
        return joinPath(false, paths);
    }

    /**
     * Needs at least one part. The first part gets a separator appended unless it already ends
     * with one or is empty, and every later part is followed by one. joinPath(false, "root", "a",
     * "b.txt") builds "root/a/b.txt/" and, with directory false, cuts the last character to return
     * "root/a/b.txt"; directory true keeps the trailing separator.
     */
    public static String joinPath(boolean directory, String... paths) {
        StringBuffer stringBuffer;
        if (!paths[0].endsWith(File.separator) && !paths[0].equals("")) {
            stringBuffer = new StringBuffer(paths[0] + File.separator);
        } else {
            stringBuffer = new StringBuffer(paths[0]);
        }
        for (int i = 1; i < paths.length; i++) {
            stringBuffer.append(paths[i]);
            stringBuffer.append(File.separator);
        }
        if (directory) {
            return stringBuffer.toString();
        } else {
            return stringBuffer.substring(0, stringBuffer.length() - 1);
        }
    }

    /**
     * Reverses encodeFromPath: '#' is turned back into '/' before decoding, and the bytes are read
     * with the platform charset, the same one getBytes uses when encoding. Input that is not valid
     * Base64 yields null.
     */
    public static String decodeToPath(String encodedPath) {
        try {
            return new String(Base64.decode(encodedPath.replace(HASH, SLASH), Base64.DEFAULT));
        } catch (IllegalArgumentException ex) {
            Logging.error("No valid Base64. +" + encodedPath);
            return null;
        }
    }

    /**
     * Makes a path into a token without '/', usable as one file name. The Base64 '/' character
     * becomes '#', and the line breaks that Base64.DEFAULT inserts are removed.
     */
    public static String encodeFromPath(String path) {
        return Base64.encodeToString(path.getBytes(), Base64.DEFAULT).replace(SLASH, HASH).replace("\n", "");
    }

}
