/*
 * Models a cell QR scan as one of five states; Confirm and Working carry the scanned cell
 * activation, Done a code, Failed a message.
 */
package com.renvotro.midnightmessenger.signal

/** Where a cell QR scan stands. */
sealed class CellScanPhase {
    data object Scanning : CellScanPhase()
    class Confirm(val cell: MidnightSelectLinks.CellActivation) : CellScanPhase()
    class Working(val cell: MidnightSelectLinks.CellActivation) : CellScanPhase()
    class Done(val code: String) : CellScanPhase()
    class Failed(val message: String) : CellScanPhase()
}
