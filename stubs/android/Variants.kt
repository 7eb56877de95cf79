/*
 * Stand-in for the variants of Android's Gradle plugin (see Android.kt).
 */
package com.android.build.gradle.api

import com.android.build.gradle.BuildType
import com.android.build.gradle.ProductFlavor

open class BaseVariant(
    val name: String,
    val applicationId: String,
    val productFlavors: List<ProductFlavor>,
    val buildType: BuildType
) {
    /**
     * Joins names as is; Android capitalizes every flavor after the first.
     */
    val flavorName = productFlavors.joinToString("") { it.name }
}

class ApplicationVariant(
    name: String,
    applicationId: String,
    productFlavors: List<ProductFlavor>,
    buildType: BuildType,
    val versionName: String
) : BaseVariant(name, applicationId, productFlavors, buildType)

class LibraryVariant(
    name: String,
    applicationId: String,
    productFlavors: List<ProductFlavor>,
    buildType: BuildType
) : BaseVariant(name, applicationId, productFlavors, buildType)
