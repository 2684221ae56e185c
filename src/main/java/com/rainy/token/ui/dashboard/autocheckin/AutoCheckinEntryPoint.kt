/*
 * Lets code that Hilt cannot inject, such as a broadcast receiver, get the singleton
 * AutoCheckinManager.
 */
package com.rainy.token.ui.dashboard.autocheckin

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AutoCheckinEntryPoint {
    fun autoCheckinManager(): AutoCheckinManager
}
