package quarorex.PET;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric runs the tests of a class in one process. The app keeps the sensor connection, the
 * pile handed between screens and the FileProvider's folders in static fields: each test starts
 * them empty, as a new process would.
 */
class AppProcess {
    /**
     * Each step empties one static, so the order does not matter. The FileProvider cache map is
     * emptied in place, not replaced, so the field keeps its object.
     */
    static void fresh() throws Exception {
        set(DataSourceFactory.class, "mBluetooth", null);
        set(DataSourceFactory.class, "mEventsHandler", null);
        set(PileUI.class, "mPile", null);
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones.
     * setAccessible lets private statics be read and written.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
