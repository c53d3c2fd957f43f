/*
 * Helpers for PagedResult: one maps each row to a new type while keeping the paging data, and the
 * other turns the rows into a UTF-8 byte stream with a carriage return after each row, which
 * ProfileCsvInputStream reads page by page.
 */
package de.braretix.people.application.utils;

import com.google.common.collect.ImmutableList;

import de.braretix.people.model.PagedResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PagedResults {
  @Nonnull
  public static <T, R> PagedResult<R> map(
      final PagedResult<T> pagedResult, final Function<T, R> function) {
    // Only the rows are converted; offset, total count and facets are copied so the result still
    // describes the same page.
    return new PagedResult<>(
        pagedResult.getOffset(),
        pagedResult.getTotalCount(),
        pagedResult.getRows().stream().map(function).collect(ImmutableList.toImmutableList()),
        pagedResult.getFacets());
  }

  @Nonnull
  public static <T> ByteArrayInputStream toByteArrayInputStream(
      final PagedResult<T> pagedResult, final Function<T, String> toStringFn) {
    // Rows are first turned into strings and then into a single byte array, so a whole page sits
    // in memory at once.
    ImmutableList<String> stringList = mapToStringList(pagedResult, toStringFn);

    byte[] byteArray = mapToUtf8ByteArray(stringList);

    return new ByteArrayInputStream(byteArray);
  }

  @Nonnull
  private static <T> ImmutableList<String> mapToStringList(
      final PagedResult<T> pagedResult, final Function<T, String> toStringFn) {
    return pagedResult.getRows().stream().map(toStringFn).collect(ImmutableList.toImmutableList());
  }

  @Nonnull
  private static byte[] mapToUtf8ByteArray(final ImmutableList<String> stringList) {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    for (String element : stringList) {
      byteArrayOutputStream.writeBytes(element.getBytes(StandardCharsets.UTF_8));
      // Every row, including the last, ends with byte 13, so rows "a" and "bc" give the five bytes
      // a, 13, b, c, 13, and a page with no rows gives an empty array.
      byteArrayOutputStream.write(13);
    }
    try {
      // flush() is declared to throw IOException, so that checked exception is turned into an
      // IllegalStateException here.
      byteArrayOutputStream.flush();
    } catch (IOException e) {
      throw new IllegalStateException("Could not write data as UTF8");
    }
    return byteArrayOutputStream.toByteArray();
  }
}
