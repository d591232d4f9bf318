/*
 * Shows the given prompt text as it is in the level-up layout with the given theme, and the close
 * button only dismisses the dialog.
 */
package com.evbenix.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

// 升级对话框,显示服务器的升级提示
public class LevelUpDialog extends Dialog {

	public LevelUpDialog(Context context, String prompt, int theme) {
		super(context, theme);
		setContentView(R.layout.levelup_dialog);
		((TextView) findViewById(R.id.levelup_prompt)).setText(prompt);
		findViewById(R.id.levelup_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}
}
