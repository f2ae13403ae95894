// Stand-in for the RootEncoder streaming library (not served here).
package com.pedro.library.multiple

/**
 * Only RTMP exists.
 */
enum class MultiType { RTMP }
