/*
 * Abstracts file access behind a set of abstract operations and adds static helpers for building
 * file names. open turns a path into a file URL and returns a FileHandle only on platform type 0,
 * otherwise null. uniqueFileName calls open again and again to probe names, adding a [N] suffix
 * when asked and falling back to generated names when probing throws. It hands the last open
 * handle to a DownloadTask source. The other static helpers build the candidate names that probe
 * loop tries.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

// Wrapper around a file connection.
public abstract class ConnectionBase
{
    abstract boolean isClosed();

    abstract String[] list() throws IOException;

    abstract boolean exists();

    abstract long fileSize() throws IOException;

    abstract long directorySize() throws IOException;

    abstract InputStream openInputStream() throws IOException;

    abstract OutputStream openOutputStream() throws IOException;

    abstract OutputStream openOutputAt(long offset) throws IOException;

    abstract void close() throws IOException;

    abstract void delete() throws IOException;

    abstract void create() throws IOException;

    abstract boolean canRead();

    abstract boolean canWrite();

    abstract boolean isHidden();

    abstract boolean isDirectory();

    abstract long lastModified();

    abstract void rename(String name) throws IOException;

    abstract String[] listRoots();

    abstract long getAvailableSize();

    // Generates a unique filename by appending [N] suffix if file exists.
    public static String uniqueFileName(String directory, String fileName, boolean createIfMissing,
                                        boolean renameIfExists, Object source)
    {
        // Rules: an existing name with renameIfExists becomes name[N].ext at the first free N
        // (e.g. song.mp3 becomes song[1].mp3). Without renameIfExists, an existing file makes it
        // throw "exist".
        try
        {
            ConnectionBase file = null;
            String result = fileName;
            String current = fileName;
            // Counts failed probes. The first two failures switch to a generated name. The third
            // and fourth switch to a fallback name, and the fourth also ends the loop, keeping
            // that fallback as the result.
            int retryCount = 0;
            boolean exists = false;
            boolean done;

            do
            {
                try
                {
                    // If open returns null, the check fails, the loop ends at once and the
                    // requested name comes back unchanged. A name that does not exist also ends
                    // the loop, with its handle still open.
                    if ((file = open(new StringBuffer().append(directory).append(current).toString(), Connector.READ_WRITE)) != null
                            && file.exists())
                    {
                        if (renameIfExists)
                        {
                            int counter = 1;
                            while (true)
                            {
                                file.close();
                                // The suffix always goes onto current, not onto the last
                                // candidate, so suffixes do not pile up: a.mp3 tries a[1].mp3,
                                // then a[2].mp3.
                                result = insertBeforeExtension(current, new StringBuffer().append("[").append(counter++).append("]").toString());
                                if (!(file = open(new StringBuffer().append(directory).append(result).toString(), Connector.READ_WRITE)).exists())
                                    break;
                                file.close();
                            }
                            // Only this branch creates a file; a name that was free on the first
                            // probe is returned without create().
                            if (createIfMissing)
                                file.create();
                        }
                        else
                        {
                            exists = true;
                        }
                    }
                    done = true;
                }
                catch (Exception ex)
                {
                    retryCount++;
                    done = false;
                    if (retryCount > 3)
                        done = true;

                    if (retryCount < 3)
                    {
                        // Example: current a.mp3 becomes name_unknow_file_[N].mp3, with N taken
                        // from the clock, so the next probe tries a fresh name.
                        result = current = generatedName(current);
                    }
                    else
                    {
                        String fallback = unknownFileName();
                        String ext;
                        String name;
                        if ((ext = extensionOf(current)) != null && ext.length() > 0)
                        {
                            // Any other extension, compared case-insensitively, is dropped, and
                            // the bare fallback name has no extension.
                            if (!ext.toLowerCase().equals(".jad") && !ext.toLowerCase().equals(".jar"))
                            {
                                name = fallback;
                            }
                            else
                            {
                                // ".jad"/".jar" become "_jad"/"_jar"
                                String escaped = new StringBuffer().append("_").append(ext.substring(1, ext.length())).toString();
                                // Example: app.jad has .jad at index 3, so the name becomes
                                // app_jad; indexOf takes the first match of the extension text.
                                int pos = current.indexOf(ext);
                                name = new StringBuffer().append(current.substring(0, pos)).append(escaped).toString();
                            }
                        }
                        else
                        {
                            name = fallback;
                        }
                        current = name;
                        result = name;
                    }
                }
                try
                {
                    // A file left open goes to the DownloadTask source; otherwise it is closed.
                    if (file != null && !file.isClosed())
                    {
                        if (source != null && (source instanceof DownloadTask))
                            ((DownloadTask) source).file = file;
                        else
                        {
                            file.close();
                            file = null;
                        }
                    }
                }
                catch (Exception ex)
                {
                    file = null;
                }
            }
            while (!exists && !done);

            // exists is set only when renameIfExists is false and a probed name already existed.
            if (exists)
                throw new Exception("exist");
            return result;
        }
        catch (Throwable t)
        {
            // Lets the checked "exist" exception reach callers without a throws clause (wrapped, same message).
            throw sneakyThrow(t);
        }
    }

    public static final String unknownFileName()
    {
        String baseName = "unknow_file_[";
        // Casting to byte gives -128 to 127; adding 255 and taking the remainder by 255 maps this
        // to 0 to 254. Example: a low byte of 0xF0 is -16, giving 239.
        int random = ((byte)System.currentTimeMillis()) + 255;
        random %= 255;
        return new StringBuffer().append(baseName).append(random).append(']').toString();
    }

    public static final String generatedName(String url)
    {
        // Example: a.mp3 gives name_unknow_file_[N].mp3. A dotless name passes its whole text
        // through extensionOf, so readme gives name_unknow_file_[N]readme.
        return new StringBuffer().append("name_").append(unknownFileName()).append(extensionOf(url)).toString();
    }

    // Inserts suffix before the last dot in the filename.
    private static final String insertBeforeExtension(String filename, String suffix)
    {
        // Example: a.b.mp3 with [1] becomes a.b[1].mp3, since only the last dot starts the
        // extension; a dotless name just gets the suffix appended.
        if (filename.indexOf('.') == -1)
            return new StringBuffer().append(filename).append(suffix).toString();

        for (int i = filename.length() - 1; i >= 0; i--)
        {
            if (filename.charAt(i) == '.')
            {
                String ext = filename.substring(i, filename.length());
                String base = filename.substring(0, i);
                return new StringBuffer().append(base).append(suffix).append(ext).toString();
            }
        }
        return new StringBuffer().append(filename).append(suffix).toString();
    }

    // Opens a file connection with the given filename and access mode.
    public static ConnectionBase open(String name, int mode) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        String prefix = "file://";
        String fullUrl = name;
        FileHandle conn = null;
        if (name != null)
        {
            buf.append(prefix);
            if (!fullUrl.startsWith("/"))
                buf.append('/');
            buf.append(name);
            fullUrl = buf.toString();
        }
        // Only access level 0 (set by Bytes.detectClient where JSR-75 is present) returns a
        // connection; any other level returns null.
        switch (Game.platformType)
        {
            case 0:
                if (fullUrl != null)
                    conn = new FileHandle(fullUrl, mode);
                else
                    conn = new FileHandle();
                break;
            default:
                break;
        }
        return conn;
    }

    public static String[] toStringArray(Enumeration enumeration)
    {
        // Drains the enumeration, so it cannot be read again. Every element must be a String or
        // Vector.copyInto throws ArrayStoreException; an empty enumeration gives an empty array.
        Vector vector = new Vector();
        while (enumeration.hasMoreElements())
            vector.addElement(enumeration.nextElement());
        String[] arr = new String[vector.size()];
        vector.copyInto(arr);
        return arr;
    }

    // Extracts the file extension from a name, cutting it at its last non-alphanumeric char.
    private static String extensionOf(String name)
    {
        if (name == null)
            return "unknow";
        int dotPos = -1;
        String ext = name;
        // Only a dot after the first character starts the extension: song.mp3 gives .mp3, while
        // .hidden and readme keep their whole text.
        if ((dotPos = name.lastIndexOf('.')) > 0 && dotPos < name.length())
        {
            try
            {
                ext = name.substring(dotPos, name.length());
            }
            catch (Exception e)
            {
            }
        }
        int cut = 0;
        int i = 0;
        while (i < ext.length())
        {
            if ((ext.charAt(i) < '0' || ext.charAt(i) > '9')
             && (ext.charAt(i) < 'A' || ext.charAt(i) > 'Z')
             && (ext.charAt(i) < 'a' || ext.charAt(i) > 'z'))
                cut = i;
            i++;
        }
        // The leading dot at index 0 never triggers a cut. Example: .mp3?x=1 has its last
        // non-alphanumeric char, =, at 6, so .mp3?x is returned.
        if (cut > 0)
            ext = ext.substring(0, cut);
        return ext;
    }

    // Rethrows errors and unchecked exceptions; a checked one goes out wrapped with its message.
    private static RuntimeException sneakyThrow(Throwable thrown)
    {
        if (thrown instanceof Error)
            throw (Error) thrown;
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.getMessage());
    }
}
