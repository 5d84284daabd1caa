/*
 * Assembles a frame as one byte array from fixed-size fields and the header and trailer payloads,
 * then wraps that array in a BasePacket. create fixes the byte layout, and createDefault builds a
 * frame with label "EX", sequence 0 and default payloads.
 */
package unnamed;

public class MessageFrame extends BasePacket {

    public MessageFrame(byte[] data) {
        super(data);
    }

    /** Creates MessageFrame from components */

    public static MessageFrame create(String label, long sequence, PacketHeader headers,
                                      short rfu_trailer, PacketTrailer trailer) throws Exception {

         // The fixed parts total 24 bytes: 1 start, 2 label, 8 sequence, 2 reserved, 1 type, 1
         // length, 2 rfu, 2 reserved, 1 trailer length and 4 checksum. Header and trailer data
         // come on top of that, and the asserts run only when assertions are enabled.
         byte [] frameStart          = ByteEncoder.encodeByte((byte) 1);
         assert (frameStart.length == 1);

         // Only the first two characters of label are used, and a label shorter than two
         // characters makes charAt throw.
         byte [] packetLabel         = ByteEncoder.encodeChars(label.charAt(0), label.charAt(1));
         assert (packetLabel.length == 2);

         byte [] sequenceNumber      = ByteEncoder.encodeLong(sequence);
         assert (sequenceNumber.length == 8);

         byte [] reserved_pkt_header = ByteEncoder.encodeReserved();
         assert (reserved_pkt_header.length == 2);

         // prepare must run before type, length and data are read; the trailer follows the same
         // order further down.
         headers.prepare();

         byte [] headerType          = ByteEncoder.encodeByte(headers.type);
         assert (headerType.length == 1);

         byte [] headerLength        = ByteEncoder.encodeByte(headers.length);
         assert (headerLength.length == 1);

         byte [] nullTerminatedHeaderBytes = headers.data.clone();
         // The length byte is masked so it reads as unsigned, so a stored byte of -56 means 200
         // data bytes.
         assert (nullTerminatedHeaderBytes.length == (headers.length & 0xFF));

         byte [] reserved_trailer    = ByteEncoder.encodeShort(rfu_trailer);
         assert (reserved_trailer.length == 2);

         byte [] reserved_pkt_trailer = ByteEncoder.encodeReserved();
         assert (reserved_pkt_trailer.length == 2);

        trailer.prepare();

         byte [] trailerLength       = ByteEncoder.encodeByte(trailer.length);
         assert (trailerLength.length == 1);

         byte [] nullTerminatedTrailerBytes = trailer.data.clone();
         assert (nullTerminatedTrailerBytes.length == (trailer.length & 0xFF));

         byte [] bodyChecksum        = ByteEncoder.encodeInt();
         assert (bodyChecksum.length == 4);

        return  new MessageFrame(ByteEncoder.concat(frameStart, packetLabel,
                                            sequenceNumber, reserved_pkt_header, headerType, headerLength,
                                            nullTerminatedHeaderBytes, reserved_trailer, reserved_pkt_trailer,
                                            trailerLength, nullTerminatedTrailerBytes, bodyChecksum));
    }

    public static MessageFrame createDefault()
    {
        try {
            return MessageFrame.create("EX", 0, new RawPayload(""), (short) 0, new DefaultPayload());
        }catch(Exception e)
        {
            // Any exception from create is swallowed and shows up only as a null return.
            return null;
        }
    }
}
