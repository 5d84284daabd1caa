package unnamed;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A piece of an XML/DTD document that writes itself out.
 */
public interface XmlWritable {
    void writeTo(PrintWriter writer) throws IOException;
}
