package tv.aldaria.foundation

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import stubs.DeviceKeyStore
import stubs.StubServer

/** What a real device has and Robolectric does not: an Android ID, a signed package, a key store; and the stand-ins. */
fun prepareDevice(context: Context) {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2c8e61a7d94b03")
    val signing = SigningInfo()
    shadowOf(signing).setSignatures(arrayOf(Signature("308201a2308201")))
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signing
    DeviceKeyStore.install()
    StubServer.start()
}

/** Polls [condition] for up to [millis], letting the main looper run. */
fun waitFor(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        if (condition()) return true
        Thread.sleep(50)
    }
    return condition()
}
