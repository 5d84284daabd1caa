/*
 * Fills a seven-slot int table once, when the class loads and after ApiInit.getValues is called,
 * mapping each index to one of the numbers 1 through 7. Each assignment sits in its own try block,
 * so a NoSuchFieldError skips only that slot and leaves it at 0.
 */
package unnamed;

public final class EnumOrdinalMap {

    public static final int[] ordinalMap;

    static {
        ApiInit.getValues();
        ordinalMap = new int[7];
        try {
            ordinalMap[3] = 1;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinalMap[4] = 2;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinalMap[2] = 3;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinalMap[5] = 4;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinalMap[6] = 5;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinalMap[0] = 6;
        }
        catch (NoSuchFieldError e) {}
        try {
            ordinalMap[1] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
