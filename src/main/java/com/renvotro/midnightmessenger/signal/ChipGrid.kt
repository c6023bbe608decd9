package com.renvotro.midnightmessenger.signal

import kotlin.math.min

// Pages a list of n chips: if they don't fit on one page, each page
// shows perPage - 1 of them, and the page index wraps around.
class ChipGrid(val cols: Int, val rows: Int, val perPage: Int) {
            /**
             * Ceiling of n / (perPage - 1); e.g. perPage 6, n 11 gives 15 / 5 = 3 pages. perPage
             * must exceed 1 once n > perPage.
             */
            fun pages(n: Int): Int = if (n <= perPage) 1 else (n + perPage - 2) / (perPage - 1)
            fun shown(n: Int, page: Int): IntRange =
                if (n <= perPage) 0 until n
                else {
                    val p = pages(n)
                    // mod, not %, keeps negative pages in range: page -1 of 3 starts at 10.
                    val s = page.mod(p) * (perPage - 1)
                    s until min(n, s + perPage - 1)
                }
        }
