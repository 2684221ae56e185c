/*
 * Fixed debug flag, application id and version values, read by other code as compile-time
 * constants.
 */
package com.rainy.token

/** 没有 Android Gradle 插件生成 BuildConfig，这里写出代码读取的字段。 */
object BuildConfig {
    const val DEBUG: Boolean = false
    const val APPLICATION_ID: String = "com.rainy.token"
    const val VERSION_CODE: Int = 26
    const val VERSION_NAME: String = "1.7.6"
}
