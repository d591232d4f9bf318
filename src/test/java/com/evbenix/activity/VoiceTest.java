/*
 * Robolectric tests of the chat screen's voice, picture and weather messages, plus the two
 * download caches, run against the chat server and its data folder data. Most tests call ready()
 * first, then send keywords such as 唱歌 or 图片 that pick the kind of reply. Time moves only when the
 * main looper is idled, and ShadowMediaPlayer must know a file before it is played, so record()
 * and play() handle both themselves. lose() renames a served file so that a later reply points at
 * something the server cannot deliver.
 */
package com.evbenix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbenix.util.AudioCache;
import com.evbenix.util.ImageFileCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VoiceTest extends AppTestBase {

	private void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	// taps a voice row's button; true when playing (the animation runs)
	private boolean play(View iv, String path) {
		// The media info has to be registered before the tap, or Robolectric's media player shadow
		// rejects the data source; this one is 1000 ms long and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		iv.performClick();
		// Runs the posted prepare and start callbacks, so the drawable checked next already shows
		// the playing state.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ImageView) iv).getDrawable() instanceof AnimationDrawable;
	}

	// holds the voice button for two seconds while the recorder writes AMR bytes with % in them
	private File record(View voice) throws Exception {
		touch(voice, MotionEvent.ACTION_DOWN);
		// where the real recorder writes
		File rec = new File(Environment.getExternalStorageDirectory(), "evbenix_records/rec_"
				+ activity.getSharedPreferences("recNum", 0).getInt("num", 0) + ".amr");
		// The size is 6 header bytes + 409 × 3 + 1 newline = 1234, the count the server's reply
		// must echo. "%zz" is not a valid percent escape, so these bytes could not survive being
		// URL-decoded.
		Files.write(rec.toPath(), ("#!AMR\n" + "%zz".repeat(409) + "\n").getBytes(StandardCharsets.US_ASCII));
		// Advancing the main looper clock by two seconds is what makes the sent row show "2'' ".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		touch(voice, MotionEvent.ACTION_UP);
		return rec;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap bitmap(View iv) {
		return ((BitmapDrawable) ((ImageView) iv).getDrawable()).getBitmap();
	}

	private Bitmap res(int id) {
		return BitmapFactory.decodeResource(activity.getResources(), id);
	}

	// makes the server's only file of the folder one whose URL it cannot serve ("a#" is cut at '#')
	private void lose(String file) {
		File f = new File(data, file);
		// replaceAll keeps only the text from the last dot, so "flower.png" becomes "a#.png" and
		// "song.amr" becomes "a#.amr"; a failed rename fails the test.
		assertTrue(f.renameTo(new File(f.getParent(), "a#" + f.getName().replaceAll(".*\\.", "."))));
	}

	private void ready() throws Exception {
		start();
		waitFor(() -> rows().size() >= 3);
	}

	@Test
	public void recordSendAndPlayVoice() throws Exception {
		ready();
		activity.findViewById(R.id.to_voice).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom_i).getVisibility());
		View voice = activity.findViewById(R.id.voice);
		int before = list().getChildCount();
		// Down and up with no looper time between them is too short a hold, so only the toast
		// appears and no row is added.
		touch(voice, MotionEvent.ACTION_DOWN);
		touch(voice, MotionEvent.ACTION_UP);
		assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
		assertEquals(before, list().getChildCount());

		File rec = record(voice);
		View row = list().getChildAt(before);
		assertEquals("2'' ", text(row, R.id.post_duration));
		waitFor(() -> list().getChildCount() >= before + 2);
		// rows().toString() is the failure message, so a mismatch prints every row.
		assertTrue(rows().toString(), text(lastRow(), R.id.tv_show_comemsg).contains("1234字节"));

		activity.findViewById(R.id.btn_keyboard).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom_i).getVisibility());
		int n = list().getChildCount();
		// The voice bar is hidden again at this point, yet record still dispatches its touches
		// straight to the button.
		File second = record(voice);
		View row2 = list().getChildAt(n);
		waitFor(() -> list().getChildCount() >= n + 2);
		// The first recording is tapped without idling the looper, so it is still preparing when
		// play taps the second; the second row must still end up animating.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rec.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		row.findViewById(R.id.post_audio).performClick();// still preparing when the next one is tapped
		assertTrue(play(row2.findViewById(R.id.post_audio), second.getPath()));
	}

	@Test
	public void voiceReplyCachedAndPlayed() throws Exception {
		ready();
		chat("唱歌吧");
		View row = lastRow();
		// Waits for the loading indicator to go, by which time the song has been copied into the
		// audio cache checked below.
		waitFor(() -> row.findViewById(R.id.audio_loading).getVisibility() != View.VISIBLE);
		String path = new AudioCache().getPath("http://chat.example/audio/song.amr");
		assertArrayEquals(Files.readAllBytes(new File(data, "audio/song.amr").toPath()),
				Files.readAllBytes(new File(path).toPath()));
		assertTrue(play(row.findViewById(R.id.button_audio), path));

		lose("audio/song.amr");
		chat("再唱歌");
		View lost = lastRow();
		// After the rename, the second song's download cannot succeed, and the row's loading text
		// must turn into 下载失败.
		waitFor(() -> text(lost, R.id.audio_loading).equals("下载失败"));
	}

	@Test
	public void pictureReplyRoundedAndOpened() throws Exception {
		ready();
		chat("发张图片");
		ImageView iv = lastRow().findViewById(R.id.id_img);
		// The placeholder img_default stays until the download completes, so any other bitmap
		// means the picture arrived.
		waitFor(() -> !bitmap(iv).sameAs(res(R.drawable.img_default)));
		// toRoundCorner's new bitmap with the cached picture drawn in (legacy graphics draws no pixels)
		String d = shadowOf(bitmap(iv)).getDescription();
		// (?s) lets the final .* cross newlines. The name part allows an optional minus sign
		// before the digits and _flower.png.
		assertTrue(d, d.matches("Bitmap \\(120 x 80\\)\nBitmap for file:.*/ImageCach/-?\\d+_flower.png at (?s).*"));

		iv.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
		// The viewer is built from the very intent the tap produced, so its bitmap must match the
		// served file pixel for pixel.
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		assertTrue(bitmap(viewer.findViewById(R.id.iv_viewer))
				.sameAs(BitmapFactory.decodeFile(new File(data, "img/flower.png").getPath())));

		lose("img/flower.png");
		chat("再来张照片");
		ImageView lost = lastRow().findViewById(R.id.id_img);
		// With no picture to fetch, the row settles on no_image instead of the default
		// placeholder.
		waitFor(() -> bitmap(lost).sameAs(res(R.drawable.no_image)));
	}

	@Test
	public void weatherCard() throws Exception {
		ready();
		chat("今天天气怎么样");
		View row = lastRow();
		assertTrue(bitmap(row.findViewById(R.id.weather_img)).sameAs(res(R.drawable.sunny)));
		assertEquals("26℃", text(row, R.id.weather_degree));
		assertEquals("北京", text(row, R.id.weather_location));
		LocalDate d = LocalDate.now();
		// getValue() runs from 1 for Monday to 7 for Sunday, so minus 1 indexes the string: Sunday
		// gives 7 - 1 = 6, which is 日.
		assertEquals("18℃~29℃\n晴\n北风3级\n" + d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth()
				+ "日 星期" + "一二三四五六日".charAt(d.getDayOfWeek().getValue() - 1), text(row, R.id.weather_wind));
	}

	// a cached voice is not fetched again; a picture that is not there gives "" and nothing cached
	@Test
	public void cachesKeepOnlyGoodDownloads() throws Exception {
		AudioCache audio = new AudioCache();
		String url = "http://chat.example/audio/song.amr";
		audio.downloadFromHttp(url);
		// The served file is overwritten with one byte, so a second fetch would shrink the cached
		// copy to 1 byte.
		Files.write(new File(data, "audio/song.amr").toPath(), new byte[1]);
		audio.downloadFromHttp(url);
		// The cache still holds the first download at its full size, which shows the second call
		// did not fetch again.
		assertEquals(4006, new File(audio.getPath(url)).length());

		ImageFileCache images = new ImageFileCache();
		assertEquals("", images.downloadBitmap("http://chat.example/img/none.png"));
		assertNull(images.getImage("http://chat.example/img/none.png", false));
	}
}
