/*
 * Downloads a GPU driver zip and hands it to a DriverImporter. downloadDriver parses the
 * generation from the GPU string and picks one of three Sources. It asks fetchDownloadUrl for a
 * matching release asset and falls back to the pinned URL, then streams the file into the cache
 * and imports it. Failures come back as Failed values rather than thrown exceptions. Both network
 * methods block, so they must run off the main thread.
 */
package app.ui2

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray

object DriverDownloader {
    /**
     * Each Source holds a releases-API URL, a pattern the asset file name must match in full, and
     * a pinned download URL used when the lookup yields nothing.
     */
    val stableSource = Source(
        "https://api.github.com/repos/example-dev-a/AdrenoToolsDrivers/releases?per_page=30",
        Regex("^Turnip_v[0-9.]+_R[0-9]+\\.zip$"),
        "https://github.com/example-dev-a/AdrenoToolsDrivers/releases/download/v26.0.0-rc08/Turnip_v26.0.0_R8.zip"
    )

    val gen8Source = Source(
        "https://api.github.com/repos/example-dev-b/freedreno_turnip-CI/releases?per_page=30",
        Regex("^Turnip_Gen8_V[0-9]+\\.zip$"),
        "https://github.com/example-dev-b/freedreno_turnip-CI/releases/download/v27.0.0-R1/Turnip_Gen8_V38.zip"
    )

    val purpleSource = Source(
        "https://api.github.com/repos/example-dev-c/custom-turnip/releases?per_page=30",
        Regex("^turnip_custom_T[0-9]+.*\\.zip$"),
        "https://github.com/example-dev-c/custom-turnip/releases/download/vturnip_custom_T30-toasted.adpkg/turnip_custom_T30-toasted.adpkg.zip"
    )

    @JvmStatic
    fun parseAdrenoGeneration(renderer: String): Int {
        // Skips any non-digits after the token and takes the next three digits; Locale.ROOT keeps
        // lowercasing independent of the device language. Example: "adreno (tm) 740" gives "740",
        // and 740 / 100 = 7. No match returns 0, which the 6..8 checks reject.
        val pattern = Regex("adreno[^0-9]*(\\d{3})")
        val match = pattern.find(renderer.lowercase(Locale.ROOT))
        return if (match != null) {
            match.groupValues[1].toInt() / 100
        } else 0
    }

    @JvmStatic
    fun downloadDriver(context: Context, gpuDetail: String, store: DriverImporter, choice: RecommendedMode): FileTail {
        val generation = parseAdrenoGeneration(gpuDetail)
        if (generation !in 6..8) {
            return Failed(context.getString(2131558525))
        }
        val source = when {
            // The PURPLE choice wins for any supported generation; otherwise generation 8 uses
            // gen8Source, and 6 or 7 use stableSource.
            choice == RecommendedMode.PURPLE -> purpleSource
            generation == 8 -> gen8Source
            else -> stableSource
        }
        // One fixed cache name is reused for every download and deleted in the finally block on
        // success and failure alike, so importDriver must finish reading the file before it
        // returns.
        val cacheFile = File(context.cacheDir, "driver-download.zip")
        
        return try {
            // Prefer the newest matching release asset, otherwise the pinned build.
            val downloadUrl = try { fetchDownloadUrl(source) } catch (e: Throwable) { null } ?: source.pinned
            val connection = URL(downloadUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true

            // Redirects are followed first, so this checks the status of the final response.
            if (connection.responseCode != 200) {
                Failed(context.getString(2131558519))
            } else {
                connection.inputStream.use { inp ->
                    FileOutputStream(cacheFile).use { out ->
                        inp.copyTo(out, 8192)
                    }
                }
                when (val result = store.importDriver(Uri.fromFile(cacheFile), "turnip")) {
                    is ImportedDriver -> Done(result.driver)
                    else -> Failed((result as DriverImportFailed).reason)
                }
            }
        } catch (e: Throwable) {
            Failed(e.message ?: context.getString(2131558519))
        } finally {
            cacheFile.delete()
        }
    }

    fun fetchDownloadUrl(source: Source): String? {
        val connection = URL(source.api).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.setRequestProperty("Accept", "application/vnd.github+json")

        // A non-200 reply here, like a thrown error, sends the caller to the pinned URL.
        if (connection.responseCode != 200) {
            return null
        }

        val responseString = try { connection.inputStream.bufferedReader().use { it.readText() } } finally { connection.disconnect() }
        val releases = JSONArray(responseString)

        for (i in 0 until releases.length()) {
            val release = releases.getJSONObject(i)
            // Only drafts are skipped, so prereleases can supply the asset; the first matching
            // asset in list order wins.
            if (release.optBoolean("draft")) continue
            
            val assets = release.optJSONArray("assets") ?: continue
            for (j in 0 until assets.length()) {
                val asset = assets.getJSONObject(j)
                if (source.asset.matches(asset.optString("name"))) {
                    return asset.optString("browser_download_url")
                }
            }
        }
        return null
    }
}
