/*
 * Opens a per-app SQLite file holding a key-value table and a message table keyed by msg_id,
 * creating both on first open and adding the message table when upgrading to version 2.
 */
package com.lorravik.push.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 每个app一个db文件: mpush_app.db
 */
class AppDatabaseHelper extends SQLiteOpenHelper {

    public AppDatabaseHelper(Context context){
        // Version 2 here is what makes older files go through onUpgrade.
        super(context, "mpush_app.db",null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            db.execSQL("create table IF NOT EXISTS kv (k text primary key, v text)");
            // 推送消息去重表, 以msg_id为主键
            db.execSQL("create table IF NOT EXISTS msg (msg_id text primary key, ct INTEGER)");
        } catch (Exception e){
            // Creation errors are only logged, so the database opens even if a table is missing.
            Logger.error(LogTags.TAG, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // IF NOT EXISTS lets this run safely when the table already exists.
        if(newVersion==2){
            // 推送消息去重表, 以msg_id为主键
            db.execSQL("create table IF NOT EXISTS msg (msg_id text primary key, ct INTEGER)");
        }
    }

}
