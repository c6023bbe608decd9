/*
 * The three outcomes a step can end in: done, failed or timed out.
 */
package com.renvotro.midnightmessenger.signal

enum class StepResult {
  DONE,
  FAILED,
  TIMED_OUT,
}
