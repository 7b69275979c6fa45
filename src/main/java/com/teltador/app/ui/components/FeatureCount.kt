package com.teltador.app.ui.components

// Counts the set bits of n, one bit per recursive step
suspend fun TeltadorSpeedDial.featureCountFrom(n: Int) : Int = if (n == 0) {
    // Zero has no set bits, so the recursion stops here.
    0
} else {
    (n and 1) + featureCountFrom(n shr 1)
}
