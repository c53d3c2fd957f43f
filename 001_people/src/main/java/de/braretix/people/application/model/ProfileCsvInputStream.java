/*
 * Streams search results as CSV bytes by pulling one page of profiles at a time through a supplier
 * keyed by offset. The constructor queues the UTF-8 BOM and the optional header, and read() drains
 * that buffer. Each time the buffer runs dry, read() asks for the next page while the offset is
 * below the total count the last page reported. Each page is turned into CSV rows via PagedResults
 * and the attribute configs, so only the current page's bytes are held.
 */
package de.braretix.people.application.model;

import com.google.common.collect.ImmutableList;

import de.braretix.people.application.utils.JustCsvUtils;
import de.braretix.people.application.utils.PagedResults;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.model.PagedResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Generates an input stream that allows to easily download the search result as csv file.
 *
 * <p>The lazy loading splits this task into multiple page requests, so only one page is held in
 * memory at a time.
 */
@ParametersAreNonnullByDefault
public class ProfileCsvInputStream extends InputStream {
  /**
   * Stays null until the first page arrives, which lets hasNextPage() report true before any total
   * is known; it is refreshed from every fetched page.
   */
  private Long _maxResultCount;

  private int _offset = 0;

  /**
   * The page size, added to the offset after each fetch; the supplier is expected to return pages
   * of this size.
   */
  private final long _limit;

  private final Function<Integer, PagedResult<Profile>> _nextPageSupplier;

  private final ImmutableList<ProfileAttributeConfig> _attributeConfigs;

  /**
   * Null means the current buffer is exhausted and the next read() must fetch or end.
   */
  private ByteArrayInputStream _currentItemByteStream;

  public ProfileCsvInputStream(
      @Nullable final String header,
      final Function<Integer, PagedResult<Profile>> nextPageSupplier,
      final List<ProfileAttributeConfig> attributeConfigs,
      final long limit) {
    _nextPageSupplier = nextPageSupplier;
    _limit = limit;
    _attributeConfigs = ImmutableList.copyOf(attributeConfigs);
    if (header != null) {
      // The BOM always comes first, followed by the header and a carriage return when a header is
      // given.
      _currentItemByteStream =
          new ByteArrayInputStream(
              (JustCsvUtils.UTF_8_BOM + header + JustCsvUtils.LINE_SEPARATOR_STRING)
                  .getBytes(StandardCharsets.UTF_8));
    } else {
      _currentItemByteStream =
          new ByteArrayInputStream(JustCsvUtils.UTF_8_BOM.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Override
  public int read() throws IOException {
    // Note: this method is recursive!
    if (_currentItemByteStream == null) {
      // The first call after the header always fetches, because _maxResultCount is still null.
      if (hasNextPage()) {
        fetchNextPage();
      } else {
        return -1;
      }
    }
    final int nextByte = _currentItemByteStream.read();
    if (nextByte == -1) {
      // Dropping the spent buffer and recursing either moves to the next page or returns -1; a
      // page with no rows gives an empty buffer and leads to another fetch.
      _currentItemByteStream = null;
      return read();
    }
    return nextByte;
  }

  private boolean hasNextPage() {
    // With limit 50 and a total count of 120, pages are fetched at offsets 0, 50 and 100, and then
    // 150 is not below 120, so the stream ends.
    return _maxResultCount == null || _offset < _maxResultCount;
  }

  private void fetchNextPage() {
    final PagedResult<Profile> currentPagedResult = _nextPageSupplier.apply(_offset);
    _maxResultCount = currentPagedResult.getTotalCount();
    _currentItemByteStream =
        PagedResults.toByteArrayInputStream(
            currentPagedResult, (searchResult) -> searchResult.toCsvString(_attributeConfigs));
    // The offset advances by the limit rather than by the number of rows the page returned.
    _offset += _limit;
  }
}
