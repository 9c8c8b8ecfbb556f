import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

//-------------------------------------------------------------------------
// public class Resources
//
/**
 * Reads the numbered resources: resource <code>id</code> of folder
 * <code>file</code> is the class path file <code>file/(id &amp; 0x7FFFFFFF)</code>.
 * The string table is resource 0 and the menu strings resource 1, one UTF-8
 * string per line.
 */
public final class Resources {

    //---------------------------------------------------------------------
    // Static variables
    //---------------------------------------------------------------------

    /** The string table, read on first use. */
    private static String[] strings;

    /** The stream handed out by <code>openStream</code>. */
    private static DataInputStream stream;

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    /**
     * Returns the bytes of a resource, or null when there is none.
     */
    public static byte[] getResource(int id, String file) {
        InputStream in = open(id, file);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end. Stopping at anything not positive ends the copy there
            // too.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e) {
            // Any read error gives null, the same as a missing resource.
            return null;
        }
    }

    /**
     * Returns a resource as an image, or null when there is none.
     */
    public static Image getImage(int id, String file) {
        byte[] data = getResource(id, file);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a resource for reading; <code>closeStream</code> closes it.
     */
    public static DataInputStream openStream(int id, String file) {
        InputStream in = open(id, file);
        // Only the latest stream is held, and closeStream closes just that one.
        stream = in == null ? null : new DataInputStream(in);
        return stream;
    }

    /**
     * Closes the stream that <code>openStream</code> handed out.
     */
    public static void closeStream() {
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (Exception e) {
        }
        // Clearing the field makes a second closeStream do nothing.
        stream = null;
    }

    /**
     * Returns string <code>n</code> of the string table, or "" when the
     * table has no such line.
     */
    public static String getString(int n) {
        if (strings == null) {
            // The table is read once and kept. If resource 0 is missing, the empty table is kept
            // too, and every string is "".
            strings = readLines(0);
        }
        return n >= 0 && n < strings.length ? strings[n] : "";
    }

    /**
     * Returns the menu strings: the names of the languages.
     */
    public static String[] getMenuStrings() {
        // The menu strings are read again on every call.
        return readLines(1);
    }

    //---------------------------------------------------------------------
    // Helper methods
    //---------------------------------------------------------------------

    private static InputStream open(int id, String file) {
        // The mask clears the sign bit, so -1 opens "/file/2147483647". The leading slash makes
        // the path absolute on the class path.
        return Resources.class.getResourceAsStream("/" + file + "/" + (id & 0x7FFFFFFF));
    }

    /**
     * Splits a UTF-8 resource of folder "r" into its lines.
     */
    private static String[] readLines(int id) {
        Vector lines = new Vector();
        byte[] data = getResource(id, "r");
        if (data != null) {
            try {
                String text = new String(data, "UTF-8");
                int start = 0;
                int end;
                // Lines split on '\n' only, so a '\r' before it stays in the line. "a\n\nb\n"
                // gives "a", "" and "b"; a closing newline adds no empty line.
                while ((end = text.indexOf('\n', start)) >= 0) {
                    lines.addElement(text.substring(start, end));
                    start = end + 1;
                }
                if (start < text.length()) {
                    lines.addElement(text.substring(start));
                }
            }
            catch (Exception e) {
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
