/*
 * Returns true when a random draw from 0 to 99 is below 10, a one-in-ten chance.
 */
package com.quateno.sefuda.xx8437

import kotlin.random.Random

fun isLucky(): Boolean {
    val num = Random.nextInt(0, 100)
    return num < 10
}
