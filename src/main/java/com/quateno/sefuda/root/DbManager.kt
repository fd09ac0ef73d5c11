/*
 * SQLite helper for one table of titled audio resource ids, each with a favorite flag. onCreate
 * builds the table on first open. onUpgrade drops and rebuilds it, so raising DB_VERSION erases
 * every row, favorites included. insert adds rows, update changes the favorite flag on rows
 * matched by a caller-supplied WHERE clause, and the two query methods return cursors that the
 * caller must close.
 */
package com.quateno.sefuda.root

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DbManager(context: Context) : SQLiteOpenHelper(context,DB_NAME,null,DB_VERSION){

    override fun onCreate(db: SQLiteDatabase?) {
        val createDatabase = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                "$ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "$TITLE TEXT," +
                "$RES_ID INTEGER," +
                "$FAVORITE INTEGER DEFAULT 0)"
        db!!.execSQL(createDatabase)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db!!.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    fun insert(name:String, fileId:Int):Long{
        val values= ContentValues()
        values.put(TITLE,name)
        values.put(RES_ID,fileId)
        return writableDatabase!!.insert(TABLE_NAME,null,values)
    }

    /**
     * selection uses ? placeholders filled from selectionArgs. The method returns how many rows
     * changed, so 0 means nothing matched.
     */
    fun update(selection:String, selectionArgs:Array<String>, favorite:Int):Int{
        val values= ContentValues()
        values.put(FAVORITE,favorite)
        return writableDatabase!!.update(TABLE_NAME,values,selection,selectionArgs)
    }

    fun getShowData():Cursor{
        return writableDatabase.rawQuery("SELECT * FROM $TABLE_NAME",null)
    }

    /**
     * Rows with favorite 0, the default, or any value other than 1 are left out.
     */
    fun getShowFavorites():Cursor{
        return writableDatabase.rawQuery("SELECT * FROM $TABLE_NAME WHERE $FAVORITE == 1",null)
    }

    companion object{
        const val DB_NAME="music.db"
        const val DB_VERSION=1
        const val TABLE_NAME="music_table"
        const val ID="id"
        const val TITLE="title"
        const val RES_ID="res_id"
        const val FAVORITE="favorite"
    }

}
