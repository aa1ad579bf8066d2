/*
 * Declares four fixed tab values; ordinals follow declaration order, HOME first.
 */
package ru.bravitec.heartlog.ui

enum class AppTab { HOME, STATS, HISTORY, SETTINGS }
