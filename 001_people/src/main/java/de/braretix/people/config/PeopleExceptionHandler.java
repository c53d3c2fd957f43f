/*
 * Maps exceptions thrown from controllers to HTTP responses. Each handler picks an ErrorCode,
 * optional message parameters and a log level, then goes through the shared handle overloads.
 * These build an ErrorModel with a fresh random UUID, log the exception with that UUID, and return
 * the model with the status taken from the error code, so a response body can be matched to its
 * log entry. Spring picks the handler whose exception type is closest to the thrown one, so the
 * Exception handler only serves types that no other handler covers.
 */
package de.braretix.people.config;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import de.braretix.people.application.exception.NotInSameTenantException;
import de.braretix.people.authorization.AuthorizationException;
import de.braretix.people.controller.ErrorCode;
import de.braretix.people.exceptions.NotFoundException;
import de.braretix.people.exceptions.ResourceConflictException;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Provides central exception handling for all exceptions that should directly result in an http
 * status code and a related {@link ErrorCode}.
 */
@Configuration
@ControllerAdvice
@ParametersAreNonnullByDefault
public class PeopleExceptionHandler {

  private static final Logger LOG = LoggerFactory.getLogger(PeopleExceptionHandler.class);

  private static final String MESSAGE_PARAM = "message";

  @Nonnull
  private static ResponseEntity<ErrorModel> handle(
      final ErrorModel error, final LogLevel logLevel, final Throwable e) {
    // Logging happens before the response is built, with the same UUID that the body carries, so a
    // client-reported id finds the stack trace.
    logLevel.log(e, error.getUuid());
    // The status comes from the error code's HTTP status.
    return new ResponseEntity<>(error, error.getErrorCode().getHttpStatus());
  }

  @Nonnull
  private static ResponseEntity<ErrorModel> handle(final ErrorCode errorCode,
      final LogLevel logLevel, final Throwable e) {
    // Delegates with an empty parameter map, so the body carries only the code and the UUID.
    return handle(errorCode, ImmutableMap.of(), logLevel, e);
  }

  @Nonnull
  private static ResponseEntity<ErrorModel> handle(
      final ErrorCode errorCode,
      final Map<String, ?> messageParams, final LogLevel logLevel, final Throwable e) {
    return handle(new ErrorModel(errorCode, messageParams), logLevel, e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.FORBIDDEN)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleAuthorizationException(
      final AuthorizationException e) {
    return handle(ErrorCode.PERMISSION_DENIED, LogLevel.DEBUG, e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.NOT_FOUND)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleNotFoundException(final NotFoundException e) {
    // Echoes the requested id so the client sees which lookup failed; ImmutableMap.of throws
    // NullPointerException on a null value, so getRequestedId must return non-null.
    return handle(
        ErrorCode.NOT_FOUND,
        ImmutableMap.of("requestedId", e.getRequestedId()),
        LogLevel.DEBUG,
        e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.BAD_REQUEST)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleUnsupportedFeatureException(
      final UnsupportedFeatureException e) {
    return handle(
        ErrorCode.BAD_REQUEST,
        ImmutableMap.of(MESSAGE_PARAM, e.getMessage()),
        LogLevel.DEBUG,
        e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.BAD_REQUEST)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleValidationException(
      final MethodArgumentNotValidException e) {
    // The exception's message describes the failed argument validations as Spring formats them.
    return handle(
        ErrorCode.BAD_REQUEST,
        ImmutableMap.of(MESSAGE_PARAM, e.getMessage()),
        LogLevel.DEBUG,
        e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleRuntimeException(final Exception e) {
    // Logged at ERROR, and the body has no message parameters, so exception details are not
    // returned to the client.
    return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.BAD_REQUEST)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleIllegalArgumentException(
      final IllegalArgumentException e) {
    // nullToEmpty is needed because an IllegalArgumentException may have a null message, and
    // ImmutableMap.of would throw NullPointerException on it.
    return handle(
        ErrorCode.BAD_REQUEST,
        ImmutableMap.of(MESSAGE_PARAM, Strings.nullToEmpty(e.getMessage())),
        LogLevel.DEBUG,
        e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleDataAccessException(final NestedRuntimeException e) {
    // Covers Spring's nested runtime exceptions such as data-access failures, except
    // HttpMessageConversionException, which is a subclass with its own closer handler below.
    return handle(ErrorCode.UNKNOWN, LogLevel.ERROR, e);
  }

  /**
   * Handles exceptions that occur during parsing of http payload
   */
  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.BAD_REQUEST)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleHttpMessageConversionException(
      final HttpMessageConversionException e) {
    // A fixed message replaces the parser's text, so parts of the payload are not echoed back.
    return handle(
        ErrorCode.BAD_REQUEST,
        ImmutableMap.of(MESSAGE_PARAM, "Failed to read input params"),
        LogLevel.DEBUG,
        e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.FORBIDDEN)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleNotInSameTenantException(
      final NotInSameTenantException e) {
    return handle(ErrorCode.PERMISSION_DENIED, LogLevel.DEBUG, e);
  }

  @Nonnull
  @ExceptionHandler
  @ResponseStatus(value = HttpStatus.CONFLICT)
  @ResponseBody
  public ResponseEntity<ErrorModel> handleResourceConflictException(
      final ResourceConflictException e) {
    // Conflicts are logged at ERROR, unlike the other client errors here, which use DEBUG.
    return handle(ErrorCode.CONFLICT, LogLevel.ERROR, e);
  }

  /**
   * Each constant forwards to the matching SLF4J level, with the UUID filling the placeholder and
   * the throwable as the trailing argument, which SLF4J prints as a stack trace.
   */
  @ParametersAreNonnullByDefault
  private enum LogLevel {
    DEBUG {
      @Override
      public void log(final Throwable e, final UUID uuid) {
        LOG.debug(LOG_MESSAGE, uuid, e);
      }
    },
    INFO {
      @Override
      public void log(final Throwable e, final UUID uuid) {
        LOG.info(LOG_MESSAGE, uuid, e);
      }
    },
    WARN {
      @Override
      public void log(final Throwable e, final UUID uuid) {
        LOG.warn(LOG_MESSAGE, uuid, e);
      }
    },
    ERROR {
      @Override
      public void log(final Throwable e, final UUID uuid) {
        LOG.error(LOG_MESSAGE, uuid, e);
      }
    };

    /**
     * The single placeholder takes the UUID; the Throwable passed after it is not consumed by a
     * placeholder.
     */
    private static final String LOG_MESSAGE = "REST-API call throws exception ({})";

    abstract void log(Throwable e, UUID uuid);
  }

  @ParametersAreNonnullByDefault
  static class ErrorModel {

    private final ErrorCode _errorCode;

    private final ImmutableMap<String, Object> _messageParams;

    private final UUID _uuid;

    ErrorModel(final ErrorCode errorCode, final Map<String, ?> messageParams) {
      _errorCode = errorCode;
      // A new UUID per error, so two responses for the same exception type still get distinct ids.
      _uuid = UUID.randomUUID();
      // Copied so later changes to the caller's map do not alter the response; copyOf also throws
      // NullPointerException on null keys or values.
      _messageParams = ImmutableMap.copyOf(messageParams);
    }

    @Nonnull
    public ErrorCode getErrorCode() {
      return _errorCode;
    }

    @Nonnull
    public ImmutableMap<String, Object> getMessageParams() {
      return _messageParams;
    }

    @Nonnull
    public UUID getUuid() {
      return _uuid;
    }
  }
}
