/*
 * Checks that parseAndEvaluateManifest compares the manifest's versionCode with the installed one,
 * trims text fields and rejects unusable manifests.
 */
package galmevel.radar.data

import galmevel.radar.data.OtaUpdateClient.parseAndEvaluateManifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OtaUpdateClientTest {
    @Test fun manifestNewerSameMalformed() {
        val m = """{"versionCode":12,"versionName":" 1.2 ","apkUrl":" https://h/app.apk ","installPageUrl":"","releaseNotes":" Fixes ","x":1}"""
        // A blank installPageUrl falls back to the base passed in, and 12 against 11 means an
        // update is available.
        assertEquals(OtaUpdateStatus(true, 11, 12, "1.2", "https://h/app.apk", "https://base", "Fixes"),
            parseAndEvaluateManifest(m, 11, "https://base"))
        val same = parseAndEvaluateManifest("""{"versionCode":12,"versionName":"1.2","apkUrl":"a"}""", 12)!!
        // Equal codes mean no update, and with no base argument the install page comes from a
        // built-in default.
        assertEquals(listOf(false, "https://ota-downloads.example"), listOf(same.isUpdateAvailable, same.installPageUrl))
        // Blank text, bad JSON, a missing apkUrl, a versionCode of 0 or a blank versionName each
        // give null.
        for (bad in listOf(" ", "{not json", """{"versionCode":12,"versionName":"1.2"}""",
                """{"versionCode":0,"versionName":"1","apkUrl":"a"}""", """{"versionCode":3,"versionName":" ","apkUrl":"a"}"""))
            assertNull(bad, parseAndEvaluateManifest(bad, 11))
    }
}
