/*
 * Codec that reads and writes strings as byte lists through ByteListCodec. Decoding waits for the
 * byte list, then turns it into a string with the configured charset, or else the charset the
 * reader names. Encoding turns the string into bytes with the configured charset, or with the
 * platform default when none is set.
 */
package unnamed;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * 字符串
 *
 *
 */

public class StringCodec implements Codec<String> {

    /**
     * 编码
     */
    public Charset charset;

    public StringCodec() {
    }

    public StringCodec(Charset charset) {
        this.charset = charset;
    }

    @Override
    public Type getType() {
        return String.class;
    }

    @Override
    public PendingResult<String> decodeFrom(DataReader reader) {
        // Read once up front and captured by the conversion callback.
        final String charsetName = reader.getCharsetName();
        return new ByteListCodec().decodeFrom(reader).then(new ConvertingResult<String, ByteList>() {
            @Override
            public void transform(ByteList data) throws Exception {
                // A charset given to the constructor wins over the reader's; if both are absent,
                // readString receives null.
                Charset charset = StringCodec.this.charset;
                if (charset == null && charsetName != null) {
                    charset = Charset.forName(charsetName);
                }
                setResult(data.readString(charset));
            }
        });
    }

    @Override
    public void encodeTo(DataWriter writer, String param, CompletionCallback callback) {
        // A new ByteListCodec is made on each call, and getBytes() without a charset uses the
        // platform default.
        new ByteListCodec().encodeTo(writer, new ByteList(charset != null ? param.getBytes(charset) : param.getBytes()), callback);
    }
}
