/*
 * Length and weight units, each with metric and imperial forms.
 */
package com.renvotro.midnightmessenger.proofs

enum class MeasurementUnit {
    CENTIMETERS,
    INCHES,
    KILOGRAMS,
    POUNDS
}
