package com.rainy.token

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp

// 没有 Hilt Gradle 插件时，基类须写在注解里。
@HiltAndroidApp(Application::class)
class RainyTokenApplication : Hilt_RainyTokenApplication() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /** 进程级 Context，供拿不到注入 Context 的地方使用（如 WebView 登录的 device_id）。 */
        lateinit var appContext: Context
            private set
    }
}
