package zzdbg
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @Test fun t() {
        val app = RuntimeEnvironment.getApplication()
        println("DBG app=" + app.javaClass + " providers=" + app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers?.map { it.name })
        println("DBG init=" + runCatching { com.calbetor.lib.base.appContext }.exceptionOrNull())
        println("DBG nld=" + app.applicationInfo.nativeLibraryDir)
    }
}
