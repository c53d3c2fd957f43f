/*
 * Shared CSV conventions: semicolon-separated fields, rows ended by a single carriage return,
 * output prefixed by a BOM, and double-quote escaping.
 */
package de.braretix.people.application.utils;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class JustCsvUtils {
  public static final String CSV_FIELD_SEPARATOR = ";";

  /**
   * A single carriage return byte, the same byte PagedResults writes after each row.
   */
  public static final String LINE_SEPARATOR_STRING =
      new String(new byte[] {13}, StandardCharsets.UTF_8);

  public static final String UTF_8_BOM = "\ufeff";

  @Nonnull
  public static String csvEscape(@Nullable final String s) {
    if (s == null || s.isEmpty()) {
      return "";
    }
    // Embedded quotes are doubled and the whole value is quoted, so a"b becomes "a""b"; null and
    // empty give an unquoted empty field.
    return String.format("\"%s\"", s.replace("\"", "\"\""));
  }
}
