/*
 * Base for background jobs that do SQLite work on the shared writable database: run fetches the
 * database, calls the subclass's execute, then posts and flushes the follow-up event if one is
 * set. Release closes any cursor still open.
 */
package com.igexin.push.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.igexin.framework.core.event.EventDispatcher;
import com.igexin.framework.core.task.BaseTask;
import com.igexin.push.config.PushConfig;
import com.igexin.push.core.PushContext;

public abstract class DatabaseTask 
extends BaseTask
{
	private static final String TAG = PushConfig.TAG;
	
	protected SQLiteDatabase database;
	
	public DatabaseEvent task;
	
	protected Cursor cursor;
	
	protected ContentValues values;
	
	public DatabaseTask()
	{
		super(1);
	}
	
	public DatabaseTask(ContentValues values)
	{
		super(1);
		this.values = values;
	}
	
	public abstract void execute();
	
	@Override
	public void run()
	{
		super.run();
		// The database is fetched here, so execute depends on run having set it first.
		this.database = PushContext.getInstance().getDatabaseHelper().getWritableDatabase();
		this.execute();
		// hand the follow-up event to the dispatcher once the database work is done
		if (this.task != null)
		{
			EventDispatcher.getInstance().post(this.task);
			EventDispatcher.getInstance().flush();
		}
	}
	
	@Override
	public final int getObjectType()
	{
		return -2147483640;
	}
	
	@Override
	public void release()
	{
		super.release();
		// A null or already closed cursor is skipped, and close failures are printed rather than
		// thrown.
		if (this.cursor != null && !this.cursor.isClosed())
		{
			try
			{
				this.cursor.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCleanup() {}
	
	@Override
	public void markFinished()
	{
		// Finishing also marks the task recyclable.
		this.finished = true;
		this.recyclable = true;
	}
	
}
