/*
 * Turns a JSON string, or an already parsed object, into a value of the requested type by trying a
 * fixed chain of converters. parseJson chooses a wrapper from the first and last characters of the
 * trimmed text, and convertObject then asks each converter in list order.
 */
package unnamed;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonConverter {
    public static List<ObjectConverter> converters = new ArrayList<>();

    static {
        converters.add(new StringConverter());
        converters.add(new BooleanConverter());
        converters.add(new NumberConverter());
        converters.add(new ListConverter());
        converters.add(new MapConverter());
        converters.add(new DateConverter());
        converters.add(new EnumConverter());
        converters.add(new ArrayConverter());
    }

    public static final <T> T convertObject(Object obj, Type type) {
        // The first converter that accepts the raw type and returns a non-null value wins. A null
        // result lets later converters try, and null is returned if none succeeds.
        for (ObjectConverter converter : converters) {
            if (converter.canConvert(TypeUtils.getRawType(type))) {
                Object o = converter.convert(obj, type);
                if (o != null) {
                    return (T) o;
                }
            }
        }
        return null;
    }

    public static final Object parseJson(String jsonResult, Type type) {
        if (jsonResult == null || jsonResult.length() == 0) {
            return null;
        }
        jsonResult = jsonResult.trim();
        // Both ends are checked, so text such as "[1,2" falls through to the plain-string path.
        if (jsonResult.startsWith("[") && jsonResult.endsWith("]")) {
            return convertObject(new org.json.alipay.a(jsonResult), type);
        }
        if (jsonResult.startsWith("{") && jsonResult.endsWith("}")) {
            return convertObject(new org.json.alipay.b(jsonResult), type);
        }
        return convertObject(jsonResult, type);
    }
}
