// Stand-in for the key the app's maker signs its releases with: target/app-key.p12, made once by
// build-resources.sh with the JDK's keytool. The phone's installed app carries its certificate
// (console.PackageShadow) and the central signs its update APK with it, from whichever JVM.
package servers

import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import jdk.security.jarsigner.JarSigner

object AppKey {
    private val pass = "stand-in".toCharArray()
    private val store by lazy {
        KeyStore.getInstance("PKCS12").apply { File("target/app-key.p12").inputStream().use { load(it, pass) } }
    }

    val cert: X509Certificate get() = store.getCertificate("app") as X509Certificate

    /** Signs a zip as a JAR (v1 signature scheme) with the key. */
    fun signer(): JarSigner = JarSigner.Builder(store.getKey("app", pass) as PrivateKey,
        CertificateFactory.getInstance("X.509").generateCertPath(listOf(cert))).build()
}
