package com.quararex.tuita.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * A voice post, recorded from given PCM through Robolectric's audio shadows, played back,
 * converted to MP3 by the native LAME glue, captioned and posted.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePostTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** 16-bit little-endian mono PCM: a 440 Hz tone at 8000 Hz. */
	static byte[] tone(int samples) {
		byte[] b = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	/** The platform's periodic position event of the recorder, as its native side posts it. */
	static void positionEvent(AudioRecord rec) {
		ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<AudioRecord>(rec)), ClassParameter.from(int.class, 3),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
	}

	/**
	 * Walks the MPEG audio frames of an MP3 (after an ID3v2 tag, up to an ID3v1 tag) and returns
	 * how many samples they hold; fails on anything that is not a layer III frame at the rate.
	 */
	static long mp3Samples(byte[] d, int rate) {
		int p = d[0] == 'I' && d[1] == 'D' && d[2] == '3'
				? 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f)) : 0;
		int end = d.length > 128 && d[d.length - 128] == 'T' && d[d.length - 127] == 'A' && d[d.length - 126] == 'G'
				? d.length - 128 : d.length;
		long samples = 0;
		int[] kbps = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
		int[] rates25 = { 11025, 12000, 8000 };
		while (p < end) {
			assertEquals("frame sync at " + p, 0xffe0, ((d[p] & 0xff) << 8 | (d[p + 1] & 0xe0)));
			assertEquals("MPEG 2.5", 0, (d[p + 1] >> 3) & 3);
			assertEquals("layer III", 1, (d[p + 1] >> 1) & 3);
			assertEquals(rate, rates25[(d[p + 2] >> 2) & 3]);
			p += 72 * kbps[(d[p + 2] >> 4) & 0xf] * 1000 / rate + ((d[p + 2] >> 1) & 1);
			samples += 576;
		}
		assertEquals(end, p);
		return samples;
	}

	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void recordPlayConvertAndPost() throws Exception {
		UserInfo me = Session.loginNewUser("rec");
		final byte[] given = tone(8000 * 3);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				int n = Math.min(size, given.length - pos);
				System.arraycopy(given, pos, b, off, n);
				pos += n;
				return n;
			}
		});
		final SoundRecorderActivity rec = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		View post = rec.findViewById(R.id.Post);
		assertEquals(View.INVISIBLE, post.getVisibility());

		// Record; the record button stops a take only after 10 s.
		rec.findViewById(R.id.btn_start).performClick();
		assertTrue(rec.recording());
		long start = System.currentTimeMillis();
		boolean tried = false;
		while (System.currentTimeMillis() - start < 10300) {
			positionEvent(rec.mAudioRecorder);
			shadowOf(Looper.getMainLooper()).idle();
			if (!tried && System.currentTimeMillis() - start > 1000) {
				rec.findViewById(R.id.btn_start).performClick();
				assertEquals("录音时间不能小于10秒", ShadowToast.getTextOfLatestToast());
				assertTrue(rec.recording());
				tried = true;
			}
			Thread.sleep(100);
		}
		rec.findViewById(R.id.btn_start).performClick();
		assertFalse(rec.recording());
		assertEquals(View.VISIBLE, post.getVisibility());
		assertArrayEquals(given, Files.readAllBytes(Paths.get(rec.mAudioPcmFile)));

		// Play the take back: the track gets the recorded PCM and stops at its end.
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		rec.findViewById(R.id.cover).performClick();
		assertTrue(rec.playing());
		Stub.waitFor("the end of the playback", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !rec.playing();
			}
		});
		ShadowAudioTrack.removeAudioDataListener(listener);
		assertArrayEquals(given, played.toByteArray());

		// Convert to MP3 and go on to the caption screen.
		post.performClick();
		Stub.waitFor("the caption screen", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(rec).peekNextStartedActivity() != null;
			}
		});
		Intent edit = shadowOf(rec).getNextStartedActivity();
		assertEquals(SoundEditActivity.class.getName(), edit.getComponent().getClassName());
		String mp3File = edit.getStringExtra(SoundEditActivity.FILE);
		byte[] mp3 = Files.readAllBytes(Paths.get(mp3File));
		long samples = mp3Samples(mp3, 8000);
		assertTrue("3 s of sound, got " + samples + " samples", samples >= 24000 && samples <= 24000 + 3 * 576);
		assertTrue("title tag", new String(mp3, "ISO-8859-1").contains(new String("推他-录音".getBytes("GBK"), "ISO-8859-1")));

		// Caption and post.
		final SoundEditActivity ed = Robolectric.buildActivity(SoundEditActivity.class, edit).setup().get();
		assertEquals(mp3.length / 1024 + "KB", ((TextView) ed.findViewById(R.id.audiosize)).getText().toString());
		((TextView) ed.findViewById(R.id.text_edit)).setText("听听这个");
		ed.findViewById(R.id.Post).performClick();
		Stub.waitFor("the post", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(ed).peekNextStartedActivity() != null;
			}
		});
		Intent dash = shadowOf(ed).getNextStartedActivity();
		assertEquals(MultiTableActivity.class.getName(), dash.getComponent().getClassName());
		assertEquals("dash", dash.getStringExtra("mod"));

		JSONArray posts = new JSONArray(Stub.http("http://tuita.example/_stub/posts?sdid=" + me.getSdid()));
		assertEquals(1, posts.length());
		JSONObject p = posts.getJSONObject(0);
		assertEquals("record", p.getString("type"));
		assertEquals(me.getBlogTitle() + "的录音", p.getString("title"));
		assertTrue(p.getJSONArray("tags").toString().contains("语音推他"));
		JSONObject content = p.getJSONObject("content");
		assertEquals("听听这个", content.getJSONObject("audio_info").getString("description"));
		assertArrayEquals(mp3, get(content.getString("dlUrl")));
	}
}
