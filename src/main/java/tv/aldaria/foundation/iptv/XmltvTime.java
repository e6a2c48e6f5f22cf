/*
 * Converts an XMLTV timestamp (twelve or fourteen leading digits, then optionally Z or a ±hh[:]mm
 * offset) to UTC epoch milliseconds. It returns 0 for null, malformed or out-of-range input. A
 * per-thread non-lenient UTC calendar builds the wall-clock instant, and the offset is then
 * subtracted.
 */
package tv.aldaria.foundation.iptv;

import j$.util.DesugarTimeZone;

import java.util.GregorianCalendar;

/** Strict XMLTV time parser with fixed UTC offsets. */
public final class XmltvTime {
  /**
   * GregorianCalendar is mutable, so each thread gets its own. Because it is non-lenient,
   * getTimeInMillis throws for a month 13 or hour 24 instead of rolling over.
   */
  private static final ThreadLocal<GregorianCalendar> CALENDAR = new ThreadLocal<GregorianCalendar>() {
    @Override protected GregorianCalendar initialValue() {
      GregorianCalendar value = new GregorianCalendar(DesugarTimeZone.getTimeZone("UTC"));
      value.setLenient(false);
      return value;
    }
  };

  private XmltvTime() { }

  /**
   * A non-digit throws IllegalArgumentException and reading past the end throws
   * StringIndexOutOfBoundsException; parse catches both and returns 0.
   */
  private static int number(String text, int start, int length) {
    int value = 0;
    for (int i = start; i < start + length; i++) {
      char ch = text.charAt(i);
      if (ch < '0' || ch > '9') throw new IllegalArgumentException();
      value = (value * 10) + (ch - '0');
    }
    return value;
  }

  public static long parse(String value) {
    if (value == null) return 0;
    String text = value.trim();
    int position = 0;
    while (position < text.length() && text.charAt(position) >= '0' &&
        text.charAt(position) <= '9') position++;
    // With 12 digits the seconds are absent and taken as 0.
    if (position != 12 && position != 14) return 0;
    int offsetMinutes = 0;
    try {
      int offsetPosition = position;
      while (offsetPosition < text.length() &&
          Character.isWhitespace(text.charAt(offsetPosition))) offsetPosition++;
      if (offsetPosition < text.length()) {
        int sign = offsetPosition + 1;
        char marker = text.charAt(offsetPosition);
        if (marker == 'Z') {
          if (sign != text.length()) return 0;
        } else if (marker == '+' || marker == '-') {
          int hours = number(text, sign, 2);
          int minuteStart = offsetPosition + 3;
          // The colon is optional, so "+0300" and "+03:00" both parse.
          if (minuteStart < text.length() && text.charAt(minuteStart) == ':') minuteStart++;
          int minutes = number(text, minuteStart, 2);
          if (minuteStart + 2 != text.length() || hours > 23 || minutes > 59) return 0;
          // For example, "-0530" gives -330 minutes.
          offsetMinutes = ((hours * 60) + minutes) * (marker == '-' ? -1 : 1);
        } else return 0;
      }
      GregorianCalendar calendar = CALENDAR.get();
      // clear resets every field left by this thread's previous call, including milliseconds.
      calendar.clear();
      calendar.set(number(text, 0, 4), number(text, 4, 2) - 1, number(text, 6, 2),
          number(text, 8, 2), number(text, 10, 2),
          position == 14 ? number(text, 12, 2) : 0);
      // Subtracting the offset turns wall time into UTC; "+0300" subtracts 10,800,000 ms.
      return calendar.getTimeInMillis() - (offsetMinutes * 60_000L);
    } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
      return 0;
    }
  }
}
