// Stand-in for what the phone's package manager does with an APK file, which Robolectric's does not:
// getPackageArchiveInfo reads the APK's binary manifest (package, version) and its v1 JAR signers,
// verified; hasSigningCertificate checks an installed package's certificates. The app as installed
// here carries the certificate of servers.AppKey (sign). Registered in robolectric.properties.
package console

import android.app.Application
import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.AssetManager
import java.security.MessageDigest
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.xmlpull.v1.XmlPullParser
import servers.AppKey

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageShadow : ShadowApplicationPackageManager() {
    /** The APK's package and version; its signers when [flags] ask, and null when it has none. */
    @Suppress("DEPRECATION")
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        val info = PackageInfo()
        AssetManager().apply { addAssetPath(archiveFilePath) }.openXmlResourceParser("AndroidManifest.xml").use { p ->
            while (p.next() != XmlPullParser.START_TAG) continue
            info.packageName = p.getAttributeValue(null, "package")
            info.longVersionCode = p.getAttributeIntValue(ANDROID, "versionCode", 0).toLong()
            info.versionName = p.getAttributeValue(ANDROID, "versionName")
        }
        if (flags and (PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            val sigs = signers(archiveFilePath) ?: return null
            if (flags and PackageManager.GET_SIGNATURES != 0) info.signatures = sigs
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) info.signingInfo = signingInfo(sigs)
        }
        info
    }.getOrNull()

    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val sigs = getInternalMutablePackageInfo(packageName)?.signingInfo?.signingCertificateHistory ?: return false
        return sigs.any {
            val b = it.toByteArray()
            (if (type == PackageManager.CERT_INPUT_SHA256) MessageDigest.getInstance("SHA-256").digest(b) else b)
                .contentEquals(certificate)
        }
    }

    companion object {
        private const val ANDROID = "http://schemas.android.com/apk/res/android"

        /** The app as installed is signed with the maker's key. */
        @Suppress("DEPRECATION")
        fun sign(app: Application) {
            val sigs = arrayOf(Signature(AppKey.cert.encoded))
            Shadow.extract<PackageShadow>(app.packageManager).getInternalMutablePackageInfo(app.packageName)
                .apply { signatures = sigs; signingInfo = signingInfo(sigs) }
        }

        private fun signingInfo(sigs: Array<Signature>) =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(sigs) }

        /** The first certificate of each signer, when every entry outside META-INF is read, verified
         *  and signed by the same signers; null for an unsigned APK (a tampered one throws). */
        private fun signers(path: String): Array<Signature>? = JarFile(path, true).use { jar ->
            val sets = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                jar.getInputStream(e).use { it.readBytes() }
                e.codeSigners?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toSet()
            }
            sets.firstOrNull()?.takeIf { f -> sets.all { it == f } }?.toTypedArray()
        }
    }
}
