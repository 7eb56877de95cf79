package io.ellarix.gradle.internal

/**
 * The names of a variant's configuration blocks in the order they apply: product flavors first,
 * build type last.
 */
internal class VariantIterator(variantTypes: List<String>) : Iterable<String> by variantTypes
