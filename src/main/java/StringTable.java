/*
 * Loads a string resource once and serves strings by index. A 2-byte big-endian length and a
 * 1-byte count head the file, followed by a table of 2-byte offsets and then length-prefixed byte
 * strings.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// language table

public class StringTable {
  public static String missingText = "?";
  int stringCount;
  byte[] data;

  public StringTable() {
    stringCount = 0;

    load("/lang.bin");
  }

  public final String getString(int id) {

    // Ids at or past the count return a question mark followed by the id, such as "?300"; the
    // count is one byte, so at most 255 ids resolve.
    if (id >= stringCount) {
      return "?" + id;
    }

    int offset = ((data[2 * id] & 0xff) << 8) + (data[2 * id + 1] & 0xff);
    // Stored offsets count from the start of the resource, and the three header bytes are not in
    // data.
    offset -= 3;

    int length = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);

    // Bytes are decoded with the platform's default encoding.
    return new String(data, offset + 2, length);
  }

  private void load(String name) {
    try {

      InputStream is = getClass().getResourceAsStream(name);

      int length = (is.read() & 255) << 8;
      length += is.read() & 255;
      stringCount = is.read();

      data = new byte[length];

      new DataInputStream(is).readFully(data);

      is.close();
    } catch (Exception e) {
    }
  }
}
