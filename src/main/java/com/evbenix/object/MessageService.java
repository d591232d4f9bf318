/*
 * Stores chat messages in one SQLite table of talk_message.db, at schema version 1. add fills
 * every column from a TalkMessage and stamps the local time. The other methods page through rows,
 * look one up, set its fail flag, delete one or clear all, by id. The caller owns the returned
 * cursors and must close them.
 */
package com.evbenix.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

// 聊天记录,保存在SQLite中
public class MessageService extends SQLiteOpenHelper {

	private static final String TABLE = "message";

	public MessageService(Context context) {
		super(context, "talk_message.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, type INTEGER,"
				+ " ref TEXT, openid TEXT, time TEXT, isfail INTEGER, duration INTEGER, other TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int add(TalkMessage msg) {
		ContentValues values = new ContentValues();
		values.put("content", msg.getText());
		values.put("type", msg.getType());
		values.put("ref", msg.getRef());
		values.put("openid", msg.getOpenid());
		// The time column comes from the clock at insert, not from the message's own time field.
		values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put("isfail", msg.getIsFail());
		values.put("duration", msg.getDuration());
		// The weather string is kept in the other column.
		values.put("other", msg.getWeather());
		// insert returns the new row id, or -1 on failure, cast to int.
		return (int) getWritableDatabase().insert(TABLE, null, values);
	}

	// firstId之前的count条消息,新的在前
	public Cursor getCursorScrollData(Integer firstId, Integer count) {
		return getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE + " WHERE id < ? ORDER BY id DESC LIMIT ?",
				new String[] { firstId.toString(), count.toString() });
	}

	public Cursor getMsgById(Integer id) {
		return getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE + " WHERE id = ?",
				new String[] { id.toString() });
	}

	public void update(Integer id, Integer isfail) {
		ContentValues values = new ContentValues();
		values.put("isfail", isfail);
		getWritableDatabase().update(TABLE, values, "id = ?",
				new String[] { id.toString() });
	}

	public void del(Integer id) {
		getWritableDatabase().delete(TABLE, "id = ?",
				new String[] { id.toString() });
	}

	public void clear() {
		getWritableDatabase().delete(TABLE, null, null);
	}
}
