/*
 * Ties each error code to the HTTP status a response should carry. USER_GROUP_CANNOT_BE_EMPTY uses
 * the same 400 status as BAD_REQUEST but stays a distinct constant.
 */
package de.braretix.people.controller;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpStatus;

@ParametersAreNonnullByDefault
public enum ErrorCode {
  UNKNOWN(HttpStatus.INTERNAL_SERVER_ERROR),
  PERMISSION_DENIED(HttpStatus.FORBIDDEN),
  NOT_FOUND(HttpStatus.NOT_FOUND),
  BAD_REQUEST(HttpStatus.BAD_REQUEST),
  USER_GROUP_CANNOT_BE_EMPTY(HttpStatus.BAD_REQUEST);

  @Nonnull private final HttpStatus _httpStatus;
  
  ErrorCode(final HttpStatus status) {
    _httpStatus = status;
  }
  
  @Nonnull
  public HttpStatus getHttpStatus() {
    return _httpStatus;
  }
  
}
