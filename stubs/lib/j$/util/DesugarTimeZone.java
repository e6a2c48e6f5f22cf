// Stand-in for the class that Android's desugaring puts in place of java.util.TimeZone.getTimeZone
// (it exists only in desugared builds; no package serves it).
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
