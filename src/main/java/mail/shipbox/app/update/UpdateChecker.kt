package mail.shipbox.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import mail.shipbox.app.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * OTA updater.
 *
 * Talks to `GET /v1/app/update?versionCode=N` on [httpBase]. When [installId] is
 * set and not blank it is sent as the `X-Install-Id` header.
 *
 * Security notes:
 * - SHA-256 is verified on the downloaded APK before any install UI is offered.
 * - APKs are never exposed as world-readable file:// URIs; install uses FileProvider
 *   with FLAG_GRANT_READ_URI_PERMISSION.
 * - `canRequestPackageInstalls()` is checked before the PackageInstaller intent;
 *   if the user has not allowed "Install unknown apps" for this app, callers get
 *   [InstallFlow.needsUnknownSources] and should open [buildUnknownSourcesSettingsIntent].
 *
 * Network and hashing calls block; callers should invoke them off the main thread,
 * e.g. on Dispatchers.IO.
 */
class UpdateChecker(
    private val context: Context,
    private val httpBase: String,
    private val installId: String? = null,
    private val packageName: String = context.packageName.removeSuffix(".debug"),
    private val channel: String = updateChannelForVersion(BuildConfig.VERSION_NAME),
    private val client: OkHttpClient = defaultClient(),
) {

    /** Parsed `/v1/app/update` response. */
    data class UpdateInfo(
        val updateAvailable: Boolean,
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String?,
        val sha256: String?,
        val mandatory: Boolean,
        val releaseNotes: String?,
        val minSupported: Int,
        val publishedAt: String?,
    )

    /** Result of GET then optional download + SHA-256 verify. */
    sealed class DownloadResult {
        /** APK downloaded to the updates dir and SHA-256 matches the manifest. */
        data class Verified(val apkFile: File) : DownloadResult()

        /** Server says no update is available. */
        object NoUpdate : DownloadResult()

        /** Check, download, manifest or I/O error. */
        data class Failed(val message: String, val cause: Throwable? = null) : DownloadResult()

        /** SHA-256 did not match — file is deleted, no install is possible. */
        data class HashMismatch(val expected: String, val actual: String) : DownloadResult()
    }

    /**
     * Everything an activity/wrapper needs to launch the system installer.
     * [installIntent] is only safe to fire when [needsUnknownSources] is false.
     */
    data class InstallFlow(
        val apkFile: File,
        val installIntent: Intent,
        /** True when `canRequestPackageInstalls()` is false; show settings first. */
        val needsUnknownSources: Boolean,
        /** Present when [needsUnknownSources] — open this, then retry install. */
        val settingsIntent: Intent?,
    )

    /**
     * `GET /v1/app/update?versionCode=&package=&channel=`.
     *
     * The channel parameter is sent with every request.
     */
    fun check(currentVersionCode: Int = localVersionCode()): UpdateInfo {
        /**
         * Throws IllegalArgumentException; checkDownloadAndVerify turns this into Failed.
         */
        require(currentVersionCode >= 1) { "versionCode must be >= 1" }
        val base = httpBase.trim().trimEnd('/')
        val url = "$base/v1/app/update" +
            "?versionCode=$currentVersionCode" +
            "&package=${Uri.encode(packageName)}" +
            "&channel=${Uri.encode(channel)}"

        val req = Request.Builder()
            .url(url)
            .get()
            .apply {
                installId?.takeIf { it.isNotBlank() }?.let { header("X-Install-Id", it) }
                header("User-Agent", "ShipBoxMail-Android/${BuildConfig.VERSION_NAME}")
            }
            .build()

        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The body is cut to 200 characters to keep the exception message short; a
                // non-JSON success body throws JSONException below instead.
                throw IOException("update check HTTP ${resp.code}: ${body.take(200)}")
            }
            val json = JSONObject(body)
            return UpdateInfo(
                updateAvailable = json.optBoolean("update_available", false),
                versionCode = json.optInt("versionCode", currentVersionCode),
                versionName = json.optString("versionName", ""),
                apkUrl = json.optNullableString("apk_url"),
                sha256 = json.optNullableString("sha256")?.lowercase(),
                mandatory = json.optBoolean("mandatory", false),
                releaseNotes = json.optNullableString("release_notes"),
                minSupported = json.optInt("min_supported", 1),
                publishedAt = json.optNullableString("published_at"),
            )
        }
    }

    /**
     * Downloads [UpdateInfo.apkUrl] to app updates dir, verifies SHA-256, and
     * deletes the file on mismatch. Does not install.
     */
    fun downloadAndVerify(info: UpdateInfo): DownloadResult {
        if (!info.updateAvailable) return DownloadResult.NoUpdate
        val url = info.apkUrl ?: return DownloadResult.Failed("update available but apk_url is null")
        // The manifest hash is lowercased in check and again here, and trimmed so that surrounding
        // whitespace does not fail the regex.
        val expectedSha = info.sha256?.lowercase()?.trim()
            ?: return DownloadResult.Failed("update available but sha256 is null")
        // Only exactly 64 lowercase hex characters pass; an empty or truncated hash is rejected
        // before any bytes are downloaded.
        if (!SHA256_HEX.matches(expectedSha)) {
            return DownloadResult.Failed("invalid sha256 in update manifest (need 64 hex chars)")
        }

        val dir = updatesDir()
        if (!dir.exists() && !dir.mkdirs()) {
            return DownloadResult.Failed("cannot create updates directory")
        }
        val target = File(dir, "ShipBoxMail-${info.versionCode}.apk")
        // Clears an APK left by an earlier attempt for this versionCode, so an early failure below
        // leaves no file behind.
        if (target.exists()) target.delete()

        val req = Request.Builder()
            .url(url)
            .get()
            .apply {
                installId?.takeIf { it.isNotBlank() }?.let { header("X-Install-Id", it) }
                header("User-Agent", "ShipBoxMail-Android/${BuildConfig.VERSION_NAME}")
            }
            .build()

        return try {
            // The early returns inside this block leave the function directly; use still closes
            // the response first.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return DownloadResult.Failed("APK download HTTP ${resp.code}")
                }
                val body = resp.body ?: return DownloadResult.Failed("empty APK body")
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // Both sides are lowercase 64-character hex, so plain string equality is the whole
                // comparison.
                val actual = sha256Hex(target)
                if (actual != expectedSha) {
                    Log.e(TAG, "SHA-256 mismatch expected=$expectedSha actual=$actual")
                    // The file is deleted before returning, so a mismatched APK never stays in the
                    // updates dir under its versioned name.
                    target.delete()
                    return DownloadResult.HashMismatch(expectedSha, actual)
                }
                DownloadResult.Verified(target)
            }
        } catch (t: Throwable) {
            // Any exception, including a partial copy, removes the target so no half-written APK
            // can later be handed to prepareInstall.
            target.delete()
            DownloadResult.Failed(t.message ?: "download failed", t)
        }
    }

    /** One-shot: check → download → verify. */
    fun checkDownloadAndVerify(currentVersionCode: Int = localVersionCode()): DownloadResult {
        val info = try {
            check(currentVersionCode)
        } catch (t: Throwable) {
            // Turns HTTP, JSON and argument errors from check into a result instead of letting
            // them propagate.
            return DownloadResult.Failed(t.message ?: "check failed", t)
        }
        return downloadAndVerify(info)
    }

    /** FLAG_GRANT_READ_URI_PERMISSION intent for a verified APK in the updates dir. */
    fun buildInstallIntent(apkFile: File): Intent {
        // Throws IllegalArgumentException when the file is gone, for example after a hash mismatch
        // deleted it.
        require(apkFile.isFile) { "APK file missing: ${apkFile.absolutePath}" }
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri(apkFile), APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed because the intent may be started from a non-activity Context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Prepares install without calling startActivity (callers own Context).
     * When [InstallFlow.needsUnknownSources] is true, open [InstallFlow.settingsIntent]
     * and retry after the user enables "Install unknown apps" for this package.
     */
    fun prepareInstall(apkFile: File): InstallFlow {
        val installIntent = buildInstallIntent(apkFile)
        // Read once so that needsUnknownSources and settingsIntent always agree.
        val canInstall = canRequestPackageInstalls()
        return InstallFlow(
            apkFile = apkFile,
            installIntent = installIntent,
            needsUnknownSources = !canInstall,
            settingsIntent = if (!canInstall) buildUnknownSourcesSettingsIntent() else null,
        )
    }

    fun canRequestPackageInstalls(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun buildUnknownSourcesSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * getUriForFile throws IllegalArgumentException when the file lies outside the provider's
     * configured paths.
     */
    fun contentUri(apkFile: File): Uri =
        FileProvider.getUriForFile(context, fileProviderAuthority(), apkFile)

    /**
     * Uses the installed package name including any ".debug" suffix, unlike the packageName sent
     * to the server.
     */
    fun fileProviderAuthority(): String = "${context.packageName}.fileprovider"

    fun updatesDir(): File = File(context.filesDir, UPDATES_DIR)

    fun localVersionCode(): Int {
        return try {
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of longVersionCode, dropping any
                // versionCodeMajor.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Exception) {
            // Fallback when the package info cannot be read.
            BuildConfig.VERSION_CODE
        }
    }

    companion object {
        private const val TAG = "UpdateChecker"
        const val UPDATES_DIR = "updates"
        const val AUTHORITY_SUFFIX = ".fileprovider"

        const val DEFAULT_CHANNEL = "stable"
        const val APK_MIME = "application/vnd.android.package-archive"
        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()

        fun sha256Hex(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits (for example -1 gives "ff"), so the
            // result matches SHA256_HEX.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        fun sha256Hex(bytes: ByteArray): String {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(bytes)
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        private fun JSONObject.optNullableString(key: String): String? {
            if (!has(key) || isNull(key)) return null
            // Missing keys, JSON null, blank text and the literal string "null" all become null,
            // so callers see one absent state; " ABC " becomes "ABC".
            return optString(key, "").trim().takeIf { it.isNotEmpty() && it != "null" }
        }
    }
}
