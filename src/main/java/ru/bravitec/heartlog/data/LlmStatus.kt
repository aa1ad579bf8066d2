/*
 * Four status values for the LLM, from CHECKING to UNAVAILABLE.
 */
package ru.bravitec.heartlog.data

enum class LlmStatus {
    CHECKING,
    AVAILABLE,
    BACKUP,
    UNAVAILABLE
}
