/*
 * Escapes a string for use inside a JavaScript string literal by replacing, one character at a
 * time, quotes, backslash, control characters, angle brackets and the two Unicode line separators
 * with escape sequences.
 */
package de.braretix.people.application.utils;

import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class JustJavascriptUtils {
  @Nonnull
  public static String javaScriptEscape(final String input) {
    final StringBuilder filtered = new StringBuilder(input.length());
    // The lookup map is rebuilt on every call; it maps each special char to the exact text written
    // in its place.
    final ImmutableMap<Character, String> replacements =
        new ImmutableMap.Builder<Character, String>()
            .put('"', "\\\"")
            .put('\'', "\\'")
            .put('\\', "\\\\")
            .put('\t', "\\t")
            .put('\n', "\\n")
            .put('\r', "\\r")
            .put('\f', "\\f")
            .put('\b', "\\b")
            .put((char) 0x0B, "\\v")
            .put('<', "\\u003C")
            .put('>', "\\u003E")
            .put((char) 0x2028, "\\u2028")
            .put((char) 0x2029, "\\u2029")
            .build();

    for (int i = 0; i < input.length(); i++) {
      final char c = input.charAt(i);
      final String replacement = replacements.get(c);
      if (replacement != null) {
        filtered.append(replacement);
      } else {
        filtered.append(c);
      }
    }

    return filtered.toString();
  }
}
