package tv.aldaria.foundation

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldaria.foundation.ui.AppUpdateMonitor
import tv.aldaria.foundation.ui.AppUpdates
import tv.aldaria.foundation.ui.OfflineLicense
import tv.aldaria.foundation.ui.SiteAccess

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun device() = prepareDevice(context)

    @Test
    fun accessCheckIsRefusedAndRetriedOnDemand() {
        SiteAccess.start(context)
        assertTrue(waitFor { SiteAccess.state.value.message.contains("Ключ сайта не совпадает") })
        val state = SiteAccess.state.value
        assertEquals(false, state.permitted)
        assertEquals("network_error", state.status)
    }

    @Test
    fun licenceImportReachesTheVerifierAndIsRefused() {
        val signed = """{"payload":"eyJ2ZXJzaW9uIjoyfQ==","signature":"AAAA"}"""
        val refused = runCatching { OfflineLicense.import(context, signed) }.exceptionOrNull()
        assertEquals("Ключ издателя ещё не настроен. Это тестовая версия.", refused?.message)
        val tooLarge = runCatching { OfflineLicense.import(context, "x".repeat(16_385)) }.exceptionOrNull()
        assertEquals("Неверный размер файла лицензии", tooLarge?.message)
        assertEquals("Лицензия не загружена", OfflineLicense.status(context))
    }

    @Test
    fun updateCheckAsksTheServerAndNothingVerifies() {
        val failure = runCatching { runBlocking { AppUpdates.check(context) } }.exceptionOrNull()
        assertTrue(failure != null)
        assertEquals(null, AppUpdateMonitor.release.value)
    }
}
