/*
 * An IOException subtype with message and optional cause, caught by IOException handlers.
 */
package ru.bravitec.heartlog.network

import java.io.IOException

class LlmUnavailableException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
