/*
 * Defines a message whose single shared default instance is built and registered with al0.a when
 * the class loads, and newBuilder and parseFrom both start from that instance. The static setters
 * write a field and record its presence in bitField or valueCase, and a() answers the runtime's
 * numbered requests.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzci;

public final class TextProto extends al0 implements cm0 {
    public static final TextProto DEFAULT_INSTANCE;
    public int bitField;
    public ConfigProto config;
    public int kind;
    public OptionsProto options;
    public Object value;
    public int valueCase = 0;

    static {
        TextProto textProto = new TextProto();
        DEFAULT_INSTANCE = textProto;
        al0.a(TextProto.class, textProto);
    }

    public static TextProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static TextProtoBuilder newBuilder() {
        return (TextProtoBuilder) DEFAULT_INSTANCE.f();
    }

    public static TextProto parseFrom(byte[] bytes, mk0 registry) throws zzci {
        return (TextProto) al0.a(DEFAULT_INSTANCE, bytes, registry);
    }

    public static void setConfig(TextProto textProto, ConfigProto config) {
        // getClass() throws NullPointerException on null before anything is written, so the
        // message stays unchanged.
        config.getClass();
        textProto.config = config;
        textProto.bitField |= 2;
    }

    public static void setKind(TextProto textProto, int i) {
        // Stores the argument minus one, so setKind(t, 3) leaves kind at 2; bit 1 marks kind as
        // set, as bit 2 does for config.
        textProto.kind = i - 1;
        textProto.bitField |= 1;
    }

    public static void setOptions(TextProto textProto, ValueProto value) {
        value.getClass();
        textProto.value = value;
        // Writes the value slot, not options, and valueCase 4 records which case value holds.
        textProto.valueCase = 4;
    }

    // dispatches the message runtime's operation codes
    @Override
    public final Object a(int i, Object obj, Object obj2) {
        // After the decrement, code 1 returns (byte) 1, 3 the schema built from objects, 4 a new
        // instance, 5 a new builder and 6 the default instance; any other code returns null.
        i--;
        if (i != 0) {
            if (i == 2) {
                Object[] objects = {"", "", "", "", KindVerifier.INSTANCE, "", "", ValueProto.class};
                return al0.a(DEFAULT_INSTANCE, "", objects);
            }
            if (i == 3) {
                return new TextProto();
            }
            if (i == 4) {
                return new TextProtoBuilder(null);
            }
            if (i == 5) {
                return DEFAULT_INSTANCE;
            }
            return null;
        }
        return (byte) 1;
    }
}
