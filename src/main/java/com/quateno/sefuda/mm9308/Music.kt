/*
 * Value holder whose four fields parallel DbManager's id, title, res_id and favorite columns.
 */
package com.quateno.sefuda.mm9308

data class Music(
    val id:Int,
    val musicName:String,
    val musicId:Int,
    val favorite:Int
)
