package com.rainy.token.ui.servicedetail

/**
 * Private top-level enum, so only code in this file can use these tabs.
 */
private enum class DetailTab { MODEL, KEY }
