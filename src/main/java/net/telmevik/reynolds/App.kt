/*
 * Sets up process-wide services when the app starts and supplies the Coil image loader. Sentry is
 * configured first, then every event is tagged with a per-device id. Branch, DomainStorage and
 * DomainSync are started only when app storage is readable. Coil calls newImageLoader to build its
 * loader, which adds SVG decoding.
 */
package net.telmevik.reynolds

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.UserManager
import app.domains.DomainStorage
import app.domains.DomainSync
import app.network.DeviceId
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import io.branch.referral.Branch
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User

class App : Application(), ImageLoaderFactory {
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

        // The user set here is attached to every Sentry event sent after this point, so reports
        // can be grouped by DeviceId rather than by account.
        Sentry.setUser(User().also { user ->
            user.id = DeviceId.get(this)
            user.ipAddress = "{{auto}}"
        })

        // Storage is not available before the user unlocks the device
        val shouldInitializePlugins = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API levels before N the else branch is true, because direct boot does not exist
            // there. On newer levels a null UserManager is treated as locked.
            val um = applicationContext.getSystemService(UserManager::class.java)
            um?.isUserUnlocked ?: false
        } else true

        // When the process starts while the device is still locked, these three are skipped and
        // nothing in this class starts them later.
        if (shouldInitializePlugins) {
            Branch.getAutoInstance(this)
            DomainStorage.initialize(this)
            DomainSync.start(this)
        }
    }

    /**
     * SvgDecoder.Factory is added to the component registry, so the loader can decode SVG images
     * as well as the formats it handles by default.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components(ComponentRegistry.Builder().apply { add(SvgDecoder.Factory()) }.build())
            .build()
    }
}
