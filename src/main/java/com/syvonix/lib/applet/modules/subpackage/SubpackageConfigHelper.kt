package com.syvonix.lib.applet.modules.subpackage

import com.syvonix.lib.applet.rest.model.Package

/**
 * Every subpackage archive holds a "__subPackageConfig.json"; since all subpackages unpack into
 * one source folder, each one's config is extracted under its own name.
 */
object SubpackageConfigHelper {

    /**
     * A package named "pay" gives "__subPackageConfig_pay.json".
     */
    fun generate(pack: Package): String = "__subPackageConfig_${pack.name}.json"
}
