/*
 * The two regions, CN and INTL, used to tag provider kinds and routes.
 */
package com.rainy.token.data.proxy

enum class ProviderRegion {
    CN,
    INTL,
}
