/*
 * Replaces emoji codes in text with inline images. Each pattern match is looked up through
 * getResId in the Expressions tables. The drawable found is decoded, scaled to the requested width
 * and spanned over just the code's characters, so any trailing characters of the match stay text.
 */
package com.evbenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evbenix.activity.Expressions;

public class ExpressionUtil {

	// 把文字中的表情代码换成表情图片,图片宽width像素
	public static SpannableString getExpressionString(Context context,
			String text, String pattern, int width) {
		SpannableString ss = new SpannableString(text);
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		while (matcher.find()) {
			// 不是表情代码时取它开头最长的表情代码,其余留作文字
			String run = matcher.group();
			int end = run.length();
			int resId = getResId(run);
			// The shortest prefix tried is 3 characters. For example, the 8-character run
			// "/:dog。”，" tries lengths 7 and 6, then stops at 5 if "/:dog" is a code.
			while (resId == 0 && --end > 2) {
				resId = getResId(run.substring(0, end));
			}
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), resId);
			// Integer arithmetic keeps the aspect ratio: a 72x60 bitmap scaled to width 36 gets
			// height 60*36/72 = 30.
			int height = bitmap.getHeight() * width / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			ss.setSpan(new ImageSpan(context, bitmap), matcher.start(),
					matcher.start() + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	// 代码对应的图片,不是表情返回0
	private static int getResId(String code) {
		String[][] names = { Expressions.expressionImageNames,
				Expressions.expressionImageNames1,
				Expressions.expressionImageNames2,
				Expressions.expressionImageNames3 };
		int[][] images = { Expressions.expressionImages,
				Expressions.expressionImages1, Expressions.expressionImages2,
				Expressions.expressionImages3 };
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < names[i].length; j++) {
				if (names[i][j].equals(code)) {
					return images[i][j];
				}
			}
		}
		return 0;
	}
}
