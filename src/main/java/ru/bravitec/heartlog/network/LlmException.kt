/*
 * A message-only IOException subtype, so any IOException handler also catches it.
 */
package ru.bravitec.heartlog.network

import java.io.IOException

class LlmException(message: String) : IOException(message)
