/*
 * Fills the level dialog from the robot_talk preferences. A missing key falls back to level 1, a
 * fixed default title, score 0 or an empty description. The close button dismisses the dialog.
 */
package com.evbenix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

// 等级对话框,显示robot_talk中保存的等级、称号、积分和说明
public class LevelDialog extends Dialog {

	public LevelDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.level_dialog);
		// The values are read once, when the dialog is built, so later preference changes need a
		// new dialog.
		SharedPreferences sp = context.getSharedPreferences("robot_talk",
				Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.level_level)).setText("等级：Lv"
				+ sp.getInt("level", 1));
		((TextView) findViewById(R.id.level_title)).setText("称号："
				+ sp.getString("title", "初次相识"));
		((TextView) findViewById(R.id.level_score)).setText("积分："
				+ sp.getInt("score", 0));
		((TextView) findViewById(R.id.level_desc)).setText(sp.getString(
				"desc", ""));
		findViewById(R.id.level_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}
}
