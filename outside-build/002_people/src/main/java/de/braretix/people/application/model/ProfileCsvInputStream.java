/*
 * Streams a CSV export of profiles as bytes and fetches the pages only when they are needed. The
 * constructor fills a byte buffer with a UTF-8 byte order mark and an optional header line. read()
 * drains that buffer, and when it runs dry it asks the page supplier for the page at the current
 * offset and turns each profile into a CSV line through PagedResults. The stream ends once the
 * offset reaches the total count reported by the most recent page.
 */
package de.braretix.people.application.model;

import com.google.common.collect.ImmutableList;

import de.braretix.people.application.utils.JustCsvUtils;
import de.braretix.people.application.utils.PagedResults;
import de.braretix.people.business.profile.model.Profile;
import de.braretix.people.business.profile.model.ProfileAttributeConfig;
import de.braretix.people.domain.model.PagedResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileCsvInputStream extends InputStream {

	/**
	 * Null until the first page is fetched, so hasNextPage returns true and at least one page is
	 * always requested.
	 */
	private Long _maxResultCount;
	private int _offset = 0;
	/**
	 * Added to _offset after each fetch. With limit 50 and a total count of 120, pages are
	 * requested at offsets 0, 50 and 100, and the offset of 150 then ends the stream.
	 */
	private final long _limit;

	private final Function<Integer, PagedResult<Profile>> _nextPageSupplier;
	private final ImmutableList<ProfileAttributeConfig> _attributeConfigs;
	/**
	 * Null means the current buffer is used up and read() must either fetch another page or return
	 * end of stream.
	 */
	private ByteArrayInputStream _currentItemByteStream;

	public ProfileCsvInputStream(@Nullable final String header,
			final Function<Integer, PagedResult<Profile>> nextPageSupplier,
			final ImmutableList<ProfileAttributeConfig> attributeConfigs, final long limit) {
		_nextPageSupplier = nextPageSupplier;
		_limit = limit;
		_attributeConfigs = attributeConfigs;
		// Both branches start with U+FEFF, the byte order mark, which is three bytes in UTF-8.
		// When a header is given, it comes next and ends with the CSV line separator.
		if (header != null) {
			_currentItemByteStream = new ByteArrayInputStream( //
					("\uFEFF" + header + JustCsvUtils.LINE_SEPARATOR_STRING).getBytes(StandardCharsets.UTF_8));
		} else {
			_currentItemByteStream = new ByteArrayInputStream("\uFEFF".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public int read() throws IOException {
		if (_currentItemByteStream == null) {
			if (hasNextPage()) {
				fetchNextPage();
			} else {
				return -1;
			}
		}

		final int nextByte = _currentItemByteStream.read();
		// An exhausted buffer is cleared, and read() calls itself to move to the next page. A page
		// that produces no bytes therefore just triggers another fetch, and since the offset keeps
		// growing this ends at the total count.
		if (nextByte == -1) {
			_currentItemByteStream = null;
			return read();
		}
		return nextByte;
	}

	private boolean hasNextPage() {
		// Compares the offset with the total count from the page fetched most recently, so a total
		// that changes between pages changes where the stream stops.
		return _maxResultCount == null || _offset < _maxResultCount;
	}

	private void fetchNextPage() {
		final PagedResult<Profile> currentPagedResult = _nextPageSupplier.apply(_offset);
		_maxResultCount = currentPagedResult.getTotalCount();
		_currentItemByteStream = PagedResults.toByteArrayInputStream(
				currentPagedResult,
				searchResult -> searchResult.toCsvString(_attributeConfigs));
		// The offset advances only after the page at the old offset has been fetched and buffered.
		_offset += _limit;
	}
}
