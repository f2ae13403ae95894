// Stand-in for the RootEncoder streaming library (not served here): where a filter's image sits.
package com.pedro.encoder.utils.gl

/**
 * Only CENTER exists.
 */
enum class TranslateTo { CENTER }
