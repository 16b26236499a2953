/*
 * Reads a whole stream into one string, with Tika choosing the charset from the content. Tika's
 * detection failures are rethrown as IOException, so callers handle a single exception type.
 */
package cn.net.ixrenex.files;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;

public class FileTools {

    /**
     * The stream as text, in the charset detected from its content.
     */
    public static String parseToText(InputStream in) throws IOException {
        // try-with-resources closes the reader when reading ends or fails.
        try (AutoDetectReader reader = new AutoDetectReader(in)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            // read returns -1 at the end, and the loop stops at any non-positive count.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } catch (TikaException e) {
            throw new IOException(e);
        }
    }
}
