package net.telmevik.reynolds

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.UserManager
import app.domains.DomainStorage
import app.domains.DomainSync
import app.network.DeviceId
import c6.c_2
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User
import s0.b_2
import s0.e_2
import s0.f_2
import u0.x_2

class App : Application(), f_2 {
    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()

        SentryAndroid.init(this) { options: SentryAndroidOptions ->
            options.dsn = "https://examplePublicKey@o0.ingest.sentry.io/0"
            options.environment = "prod"
            options.release = "1.11.3"
            options.isEnableUserInteractionTracing = true

            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
        }

        Sentry.setUser(User().also { user ->
            user.p(DeviceId.get(this))
            user.ipAddress = "{{auto}}"
        })

        // Storage is not available before the user unlocks the device
        val shouldInitializePlugins = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val um = applicationContext.getSystemService(UserManager::class.java)
            um?.isUserUnlocked ?: false
        } else true

        if (shouldInitializePlugins) {
            c_2.O(this)
            DomainStorage.initialize(this)
            DomainSync.start(this)
        }
    }

    override fun a(): e_2 {
        return e_2.a_2(this)
            .c(b_2.a_2().apply { a(x_2.b_2()) }.e())
            .b()
    }
}
