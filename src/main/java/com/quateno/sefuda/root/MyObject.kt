/*
 * Repeats DbManager's companion constants with identical values; editing one set alone makes them
 * disagree.
 */
package com.quateno.sefuda.root

object MyObject {
    const val DB_NAME="music.db"
    const val DB_VERSION=1
    const val TABLE_NAME="music_table"
    const val ID="id"
    const val TITLE="title"
    const val RES_ID="res_id"
    const val FAVORITE="favorite"
}
