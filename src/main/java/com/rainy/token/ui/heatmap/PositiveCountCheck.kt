/*
 * Tells whether a count is above zero; zero and negatives give false.
 */
package com.rainy.token.ui.heatmap

internal fun positiveCountCheck(count: Int): Boolean = count > 0
