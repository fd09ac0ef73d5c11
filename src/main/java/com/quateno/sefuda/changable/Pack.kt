/*
 * Holds a single compile-time string constant, IDENTITY.
 */
package com.quateno.sefuda.changable

object Pack {
    const val IDENTITY = "com.example.audioplayer"
}
