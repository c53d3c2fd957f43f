/*
 * Maps each error category to the HTTP status that responses for it carry.
 */
package de.braretix.people.controller

import org.springframework.http.HttpStatus

enum class ErrorCode(val httpStatus: HttpStatus) {
    UNKNOWN(HttpStatus.INTERNAL_SERVER_ERROR),
    PERMISSION_DENIED(HttpStatus.FORBIDDEN),
    NOT_FOUND(HttpStatus.NOT_FOUND),
    BAD_REQUEST(HttpStatus.BAD_REQUEST),
    CONFLICT(HttpStatus.CONFLICT);
}
