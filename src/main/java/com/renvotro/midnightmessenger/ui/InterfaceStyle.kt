/*
 * Lists three selectable interface styles, each pairing a display label with a short description.
 */
package com.renvotro.midnightmessenger.ui

/**
 * Label names the style; detail summarizes its look in one phrase.
 */
enum class InterfaceStyle(val label: String, val detail: String) {
    MIDNIGHT(
        "CarrierMSG original",
        "Familiar compact panels and navigation"
    ),
    IOS(
        "iOS inspired",
        "Rounded controls, outlined panels and a floating tab bar"
    ),
    SAMSUNG(
        "Samsung inspired",
        "Spacious headings, grouped panels and reachable controls"
    )
}
