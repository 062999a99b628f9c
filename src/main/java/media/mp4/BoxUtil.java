package media.mp4;

import java.lang.reflect.Field;

/**
 * Appends named fields of a box to its description, as "name: value" pairs.
 */
public final class BoxUtil {
    private BoxUtil() {}

    public static void appendField(Object box, StringBuilder buf, String... names) {
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(names[i]).append(": ").append(fieldValue(box, names[i]));
        }
    }

    private static Object fieldValue(Object box, String name) {
        for (Class<?> c = box.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(box);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + box.getClass().getName());
    }
}
