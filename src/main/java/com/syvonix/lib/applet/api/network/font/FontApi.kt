/*
 * Loads a font for the page from a finfile path or a remote url. invoke normalizes source, and a
 * finfile path goes straight to answer. Otherwise the font is downloaded with OkHttp into a new
 * temp file, and answer runs on HANDLER once it is saved. answer accepts the file only if Typeface
 * can build a font from it, so a download that is not a font still fails.
 */
package com.syvonix.lib.applet.api.network.font

import android.content.Context
import android.graphics.Typeface
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * loadFontFace: fetches the font of source (url("...") or a plain url; finfile:// paths are read
 * in place) into the applet's temp dir and checks that Android reads it as a font. Answer: status
 * "loaded" with the family and the font's tempFilePath, for the page's @font-face.
 */
class FontApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("loadFontFace")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val family = param.optString("family")
        val source = param.optString("source").trim().removePrefix("url(").removeSuffix(")").trim('"', '\'', ' ')
        if (family.isEmpty() || source.isEmpty()) {
            callback.fail("$event:fail invalid family or source")
            return
        }
        val appConfig = FinAppDataSource.appConfig
        if (source.startsWith("finfile://")) {
            // Local fonts are not copied, so their own finfile path is returned as tempFilePath.
            answer(event, family, source, appConfig.getLocalFile(context, source), callback)
            return
        }
        // toUInt keeps the hash free of a minus sign. The millis put repeated loads of one family
        // into separate files unless two loads start in the same millisecond.
        val name = "tmp_font_${family.hashCode().toUInt()}_${System.currentTimeMillis()}"
        val file = File(appConfig.getMiniAppTempPath(context), name)
        // Request.Builder.url throws IllegalArgumentException for text that is not an http or
        // https url, which answers fail invalid source.
        val request = try {
            Request.Builder().url(source).build()
        } catch (e: IllegalArgumentException) {
            callback.fail("$event:fail invalid source")
            return
        }
        OkHttpUtil.getClient().newCall(request).enqueue(object : Callback {
            // OkHttp runs this callback on a worker thread, so the answer is posted to HANDLER.
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post { callback.fail("$event:fail $e") }
            }

            override fun onResponse(call: Call, response: Response) {
                val saved = response.use {
                    // A non-2xx response is never written, because the && skips the copy.
                    it.isSuccessful && try {
                        file.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                        true
                    } catch (e: IOException) {
                        false
                    }
                }
                HANDLER.post {
                    if (saved) answer(event, family, "finfile://$name", file, callback)
                    else callback.fail("$event:fail download failed")
                }
            }
        })
    }

    private fun answer(event: String, family: String, path: String, file: File, callback: ICallback) {
        // Typeface.createFromFile can throw a RuntimeException for unusable font data, so an
        // exception counts as not loaded, the same as a null result.
        val loaded = file.isFile && try {
            Typeface.createFromFile(file) != null
        } catch (e: RuntimeException) {
            false
        }
        if (loaded) {
            callback.onSuccess(JSONObject().put("status", "loaded").put("family", family).put("tempFilePath", path))
        } else {
            callback.fail("$event:fail invalid font")
        }
    }
}
