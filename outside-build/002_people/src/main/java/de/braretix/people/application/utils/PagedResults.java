/*
 * Static helpers for PagedResult: map transforms each row while keeping the paging data, and
 * toByteArrayInputStream renders the rows as UTF-8 text in memory by running mapToStringList and
 * then mapToUtf8ByteArray.
 */
package de.braretix.people.application.utils;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;

import de.braretix.people.domain.model.PagedResult;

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
  public static <T, R> PagedResult<R> map(final PagedResult<T> pagedResult, final Function<T, R> function) {
    // Only the rows are converted; offset, total count and facets pass through unchanged, so a
    // page of 20 rows at offset 40 stays 20 rows at offset 40. A function returning null makes
    // toImmutableList throw.
    return new PagedResult<>(
        pagedResult.getOffset(),
        pagedResult.getTotalCount(),
        pagedResult
            .getRows()
            .stream()
            .map(function)
            .collect(toImmutableList()),
        pagedResult.getFacets()
    );
  }
  
  @Nonnull
  public static <T> ByteArrayInputStream toByteArrayInputStream(
      final PagedResult<T> pagedResult,
      final Function<T, String> toStringFn)
  {
    final ImmutableList<String> stringList = mapToStringList(pagedResult, toStringFn);
    final byte[] byteArray = mapToUtf8ByteArray(stringList);
    return new ByteArrayInputStream(byteArray);
  }
  
  @Nonnull
  private static <T> ImmutableList<String> mapToStringList(
          final PagedResult<T> pagedResult,
          final Function<T, String> toStringFn)
  {
    return pagedResult
        .getRows()
        .stream()
        .map(toStringFn)
        .collect(toImmutableList());
  }
  
  @Nonnull
  private static byte[] mapToUtf8ByteArray(final ImmutableList<String> stringList) {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Each row string is followed by a single carriage return byte, the last one included, so rows
    // "a" and "b" become the four bytes a, CR, b, CR.
    for (final String element : stringList) {
      byteArrayOutputStream.writeBytes(element.getBytes(StandardCharsets.UTF_8));
      byteArrayOutputStream.write('\r');
    }
    // The catch only turns flush's declared IOException into an unchecked exception, so callers
    // need not handle it.
    try {
      byteArrayOutputStream.flush();
    }
    catch (final IOException e) {
      throw new IllegalStateException("Could not write data as UTF8");
    }
    return byteArrayOutputStream.toByteArray();
  }
  
}
