/*
 * Declares the calls a serializer makes to write values tagged with protocol buffer field numbers.
 * There is one method per scalar type, nested messages written through a Schema, deprecated group
 * markers, and list variants. Every method may throw IOException.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzba;

import java.io.IOException;
import java.util.List;

public interface ProtoWriter {

    void writeInt32(int fieldNumber, int value) throws IOException;

    void writeFixed32(int fieldNumber, int value) throws IOException;

    void writeInt64(int fieldNumber, long value) throws IOException;

    void writeFixed64(int fieldNumber, long value) throws IOException;

    void writeFloat(int fieldNumber, float value) throws IOException;

    void writeDouble(int fieldNumber, double value) throws IOException;

    void writeEnum(int fieldNumber, int value) throws IOException;

    void writeUInt64(int fieldNumber, long value) throws IOException;

    /**
     * In the protocol buffer encoding, sfixed and fixed types always take 4 or 8 bytes, signed and
     * unsigned respectively.
     */
    void writeSFixed32(int fieldNumber, int value) throws IOException;

    void writeSFixed64(int fieldNumber, long value) throws IOException;

    /**
     * In the protocol buffer encoding, sint types use ZigZag varints so small negative numbers
     * stay short, whereas int32 and int64 send negative numbers as ten-byte varints.
     */
    void writeSInt32(int fieldNumber, int value) throws IOException;

    void writeSInt64(int fieldNumber, long value) throws IOException;

    void writeBool(int fieldNumber, boolean value) throws IOException;

    void writeString(int fieldNumber, String value) throws IOException;

    void writeBytes(int fieldNumber, zzba value) throws IOException;

    void writeUInt32(int fieldNumber, int value) throws IOException;

    void writeMessage(int fieldNumber, Object value, Schema schema) throws IOException;

    /**
     * Groups are the deprecated protocol buffer form of nesting; writeStartGroup and writeEndGroup
     * bracket a group's fields and must be paired with the same field number.
     */
    @Deprecated
    void writeGroup(int fieldNumber, Object value, Schema schema) throws IOException;

    @Deprecated
    void writeStartGroup(int fieldNumber) throws IOException;

    @Deprecated
    void writeEndGroup(int fieldNumber) throws IOException;

    /**
     * packed selects the protocol buffer packed form, where all elements share one
     * length-delimited field instead of carrying one tag each.
     */
    void writeInt32List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeFixed32List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeInt64List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeFixed64List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeFloatList(int fieldNumber, List value, boolean packed) throws IOException;

    void writeDoubleList(int fieldNumber, List value, boolean packed) throws IOException;

    void writeEnumList(int fieldNumber, List value, boolean packed) throws IOException;

    void writeUInt64List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeSFixed32List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeSFixed64List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeSInt32List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeSInt64List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeUInt32List(int fieldNumber, List value, boolean packed) throws IOException;

    void writeBoolList(int fieldNumber, List value, boolean packed) throws IOException;

    /**
     * The string and bytes lists take no packed flag, because length-delimited types cannot be
     * packed in protocol buffers.
     */
    void writeStringList(int fieldNumber, List value) throws IOException;

    void writeBytesList(int fieldNumber, List value) throws IOException;
}
