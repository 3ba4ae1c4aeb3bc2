/*
 * Activity that shows the document viewer layout and counts onCreate calls per instance.
 */
package com.syvonix.lib.applet.modules.documentviewer

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.uniplugins_mopsdk.R

internal class DocumentViewerActivity: BaseActivity() {
    private var createCount = 0

    companion object {

        /**
         * Lives in the companion, so all viewer instances share one downloader, built on first
         * access.
         */
        private val fileDownloader by lazy {
            FileDownloader()
        }
    }

    private fun incrementCreateCount() {
        createCount++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_document_viewer)
        incrementCreateCount()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
