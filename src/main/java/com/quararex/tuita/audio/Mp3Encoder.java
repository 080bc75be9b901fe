/*
 * Wraps a native MP3 encoder from the mp3lame library. The constructor hands the encoding settings
 * and a weak reference to itself to native setup. Callers then drive the native lifecycle, as
 * test() shows: start, encode PCM into a byte buffer, close, release. Tag setters turn strings
 * into bytes in a chosen charset before the native calls. The nested constant classes supply
 * values for the mode, VBR and quality arguments.
 */
package com.quararex.tuita.audio;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class Mp3Encoder { 
    private int mNativeMp3Encoder = 0;  
    private int mNativeCallbackCookie = 0;
    
    static {  
    	System.loadLibrary("mp3lame");  
    } 

    /**
     * Receives a weak reference rather than this, so native code can reach the Java object without
     * keeping it from being collected.
     */
    protected native int setup(
    		Object weak_this,
    		int mpegMode, int inNumChannels, int inSampleRate, int outBitRate, 
    		int outQuality, int vbrMode);
    
    public Mp3Encoder(int mpegMode, int inNumChannels, int inSampleRate, int outBitRate, 
    		int outQuality, int vbrMode) {
    	setup(new WeakReference<Mp3Encoder>(this),
		mpegMode, inNumChannels, inSampleRate, outBitRate, 
		outQuality, vbrMode);    
    }
    
    /**
     * Values for the mpegMode constructor argument; test() passes MONO with one input channel.
     */
    public static class MpegMode {
    	public final static int STEREO = 0;
    	public final static int JOINT_STEREO = 1;
    	public final static int DUAL_CHANNEL = 2;
    	public final static int MONO = 3;
    	public final static int NOT_SET = 4;
    }
    
    public static class VbrMode {
    	public final static int VBR_OFF =  0; 
    	public final static int VBR_MT =  1;
    	public final static int VBR_RH =  2;
    	public final static int VBR_ABR =  3;
    	public final static int VBR_MTRH =  4;
    }
    
    public static class TagInfo {
    	public String title;
    	public String artist;
    	public String album;
    	public String year;
    	public String comment;
    }
    
    /**
     * Values for the outQuality argument, with the lowest number under HIGHT and the highest under
     * LOW.
     */
    public static class Quality {
    	public final static int HIGHT =  2;
    	public final static int MEDIUM =  5;
    	public final static int LOW =  7;
    }
    
    /**
     * A null tag does nothing. Otherwise all five fields are set with the same encoding, and the
     * individual results are discarded.
     */
    public void setTagInfo(TagInfo tag, String encoding) {
    	if(null != tag) {
        	setTitle(tag.title, encoding);
        	setArtist(tag.artist, encoding);
        	setAlbum(tag.album, encoding);
        	setYear(tag.year, encoding);
        	setComment(tag.comment, encoding);
    	}
    }
    
    /**
     * @param pcm:pcm data in PCM_16BIT format
     * @param pcmLen:length of pcm
     * @param mp3Len: mp3 data buffer length
     * @return: mp3 data size
     */
    public int encode(short[] pcm, int pcmLen, byte[] mp3, int mp3Len) {
    	return encodeShort(pcm, pcmLen, mp3, mp3Len);
    }
    
    /**
     * Same as the short[] form, but takes the PCM as raw bytes and passes it to encodeByte.
     */
    public int encode(byte[] pcm, int pcmLen, byte[] mp3, int mp3Len) {
    	return encodeByte(pcm, pcmLen, mp3, mp3Len);
    }
    
    protected native int encodeShort(short[] pcm, int pcmLen, byte[] mp3, int mp3Len);
    protected native int encodeByte(byte[] pcm, int pcmLen, byte[] mp3, int mp3Len);

    /**
     * test() calls start before encoding, and close then release afterwards.
     */
    public native int start();
    public native int flush(byte[] mp3, int mp3Len);
    public native int close();
    
    public native void release();
    @Override
    protected native void finalize();
    
    protected native int setTitle(byte[] buffer);
    protected native int setArtist(byte[] buffer);
    protected native int setAlbum(byte[] buffer);
    protected native int setYear(byte[] buffer);
    protected native int setComment(byte[] buffer);
    
    /**
     * A null encoding falls back to the JVM's file.encoding property, and a null title reaches the
     * native setter as null. If the charset name is unknown, the exception is printed and -1 is
     * returned without a native call. The other four setters follow the same steps.
     */
    public int setTitle(String title, String encoding) {
    	int result = -1;
    	try {
        	String enc = (null == encoding) ? System.getProperty("file.encoding") : encoding;
        	result = setTitle((null != title) ? title.getBytes(enc) : null);
    	} catch(UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public int setArtist(String artist, String encoding) {
    	int result = -1;
    	try {
        	String enc = (null == encoding) ? System.getProperty("file.encoding") : encoding;
        	result = setArtist((null != artist) ? artist.getBytes(enc) : null);
    	} catch(UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public int setAlbum(String album, String encoding) {
    	int result = -1;
    	try {
        	String enc = (null == encoding) ? System.getProperty("file.encoding") : encoding;
        	result = setAlbum((null != album) ? album.getBytes(enc) : null);
    	} catch(UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public int setYear(String year, String encoding) {
    	int result = -1;
    	try {
        	String enc = (null == encoding) ? System.getProperty("file.encoding") : encoding;
        	result = setYear((null != year) ? year.getBytes(enc) : null);
    	} catch(UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public int setComment(String comment, String encoding) {
    	int result = -1;
    	try {
        	String enc = (null == encoding) ? System.getProperty("file.encoding") : encoding;
        	result = setComment(null != comment ? comment.getBytes(enc) : null);
    	} catch(UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public static void test(){
    	// Mono 44100 Hz input with outBitRate 4000, Quality.LOW and vbrMode 0, which is VBR_OFF.
    	Mp3Encoder m = new Mp3Encoder(MpegMode.MONO, 1, 44100, 4000, Quality.LOW, 0);
    	m.start();
    	// Fills 4096 random samples, each from 0 to 9999 after the cast to short.
    	int pcm_len = 1024 * 4;
    	short[] pcm = new short[pcm_len];
    	for(int i=0; i< pcm.length; i++) {
    		pcm[i] = (short)(Math.random()*10000); 
    	}
    	// The output buffer is 1.25 times the sample count plus 7200 bytes: 4096 × 1.25 = 5120,
    	// plus 7200 gives 12320 bytes.
    	int mp3_len = (int)(pcm_len*1.25)+7200;
    	byte[] mp3 = new byte[mp3_len];
    	int ret = m.encode(pcm, pcm.length, mp3, mp3.length);
    	System.out.print(ret);
    	m.close();
    	m.release();
    }
}
