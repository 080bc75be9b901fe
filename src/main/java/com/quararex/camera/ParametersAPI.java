/*
 * Wraps a Camera.Parameters object behind a fixed set of getters for its supported-value lists, so
 * callers can query camera capabilities without calling those platform methods directly. getAPI
 * picks the implementation from the running SDK level: from ECLAIR on, APISdk5 looks up each
 * Camera.Parameters getter by name through ReflectUtil once, when that class is first initialised,
 * and invokes it on the wrapped parameters; below that, APISdk3 returns null for every query.
 * Callers must treat null as "not available" from either implementation, whether the platform
 * lacks the method, the lookup gave nothing, or the call threw. The wrapped parameters object is
 * set only in the constructor.
 */
package com.quararex.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;

import com.quararex.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.List;

public abstract class ParametersAPI {
	/**
	 * Parameters object every getter queries; stored as passed in and shared with both subclasses.
	 */
	protected Camera.Parameters mCameraParameter = null;
	/**
	 * Each getter returns the platform's list for that capability or null; none of the
	 * implementations throws to report an unsupported method.
	 */
	public abstract List<String> getSupportedColorEffects();
	public abstract List<String> getSupportedFlashModes();
	public abstract List<String> getSupportedFocusModes();
	public abstract List<Size> getSupportedPictureSizes();
	public abstract List<Integer> getSupportedPictureFormats();
	public abstract List<String> getSupportedSceneModes();
	public abstract List<Size> getSupportedVideoSizes();
	public abstract List<Integer> getSupportedPreviewFormats();
	public abstract List<Size> getSupportedPreviewSizes();
	public abstract List<Size> getSupportedJpegThumbnailSizes();
	public abstract List<Integer> getSupportedPreviewFrameRates();
	public abstract List<int[]> getSupportedPreviewFpsRange();
	public abstract List<String> getSupportedAntibanding();
	public abstract List<String> getSupportedWhiteBalance();
	
	
	/**
	 * The version is checked on each call, and APISdk5 is only initialised, with its reflection
	 * lookups, when this branch is taken, so devices below ECLAIR never attempt them.
	 */
	public static ParametersAPI getAPI(Camera.Parameters cameraParameter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return new APISdk5(cameraParameter);
		} else {
			return new APISdk3(cameraParameter);
		}
	}
	
	/**
	 * A null cameraParameter is stored without complaint; in APISdk5 invoke then throws
	 * NullPointerException, which each getter catches and turns into null.
	 */
	public ParametersAPI(Camera.Parameters cameraParameter) {
		mCameraParameter = cameraParameter;
	}
	
	/**
	 * Calls Camera.Parameters getters through reflection, so one code path runs on any SDK level
	 * whether or not a given getter exists there.
	 */
	static class APISdk5 extends ParametersAPI {
		
		/**
		 * Each handle names the no-argument Camera.Parameters method of the same name; being
		 * static final, it is resolved once per process, and a null handle makes the matching
		 * getter return null for good.
		 */
		static final Method getSupportedAntibanding = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedAntibanding");
		static final Method getSupportedColorEffects = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedColorEffects");
		static final Method getSupportedFlashModes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedFlashModes");
		static final Method getSupportedFocusModes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedFocusModes");
		static final Method getSupportedJpegThumbnailSizes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedJpegThumbnailSizes");
		static final Method getSupportedPictureFormats = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedPictureFormats");
		static final Method getSupportedPictureSizes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedPictureSizes");
		static final Method getSupportedPreviewFormats = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedPreviewFormats");
		static final Method getSupportedPreviewFpsRange = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedPreviewFpsRange");
		static final Method getSupportedPreviewFrameRates = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedPreviewFrameRates");
		static final Method getSupportedPreviewSizes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedPreviewSizes");
		static final Method getSupportedSceneModes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedSceneModes");
		static final Method getSupportedVideoSizes = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedVideoSizes");
		static final Method getSupportedWhiteBalance = ReflectUtil.getMethod(Camera.Parameters.class, "getSupportedWhiteBalance");

		public APISdk5(Camera.Parameters cameraParameter) {
			super(cameraParameter);
		}
		
		@SuppressWarnings("unchecked")
		public List<String> getSupportedAntibanding() {
			// A null handle skips invoke entirely instead of throwing.
			if(getSupportedAntibanding==null)
				return null;
			try {
				// invoke passes no arguments and the cast is unchecked, so a list of another
				// element type would only fail later, where its elements are read; whatever the
				// platform method returns, including null, is passed through unchanged.
				return (List<String>)getSupportedAntibanding.invoke(mCameraParameter);
			} catch (Exception e) {
				// Access, invocation and null-receiver errors are printed and then mapped to the
				// same null result as a missing method.
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<String> getSupportedColorEffects() {
			if(getSupportedColorEffects==null)
				return null;	
			try {
				// Same handle-check, invoke and catch sequence as every other getter in this
				// class; a change to the error handling must be repeated in each of them.
				return (List<String>)getSupportedColorEffects.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<String> getSupportedFlashModes() {
			if(getSupportedFlashModes==null)
				return null;	
			try {
				return (List<String>)getSupportedFlashModes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<String> getSupportedFocusModes() {
			if(getSupportedFocusModes==null)
				return null;	
			try {
				return (List<String>)getSupportedFocusModes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Size> getSupportedJpegThumbnailSizes() {
			if(getSupportedJpegThumbnailSizes==null)
				return null;	
			try {
				return (List<Size>)getSupportedJpegThumbnailSizes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Integer> getSupportedPictureFormats() {
			if(getSupportedPictureFormats==null)
				return null;	
			try {
				return (List<Integer>)getSupportedPictureFormats.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Size> getSupportedPictureSizes() {
			if(getSupportedPictureSizes==null)
				return null;	
			try {
				return (List<Size>)getSupportedPictureSizes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Integer> getSupportedPreviewFormats() {
			if(getSupportedPreviewFormats==null)
				return null;	
			try {
				return (List<Integer>)getSupportedPreviewFormats.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<int[]> getSupportedPreviewFpsRange() {
			if(getSupportedPreviewFpsRange==null)
				return null;	
			try {
				// Elements are the platform's int arrays as returned; the cast does not inspect
				// their length or contents.
				return (List<int[]>)getSupportedPreviewFpsRange.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Integer> getSupportedPreviewFrameRates() {
			if(getSupportedPreviewFrameRates==null)
				return null;	
			try {
				return (List<Integer>)getSupportedPreviewFrameRates.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Size> getSupportedPreviewSizes() {
			if(getSupportedPreviewSizes==null)
				return null;	
			try {
				return (List<Size>)getSupportedPreviewSizes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<String> getSupportedSceneModes() {
			if(getSupportedSceneModes==null)
				return null;	
			try {
				return (List<String>)getSupportedSceneModes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<Size> getSupportedVideoSizes() {
			if(getSupportedVideoSizes==null)
				return null;	
			try {
				// A null returned by the platform method itself cannot be told apart here from a
				// failed lookup or a failed call.
				return (List<Size>)getSupportedVideoSizes.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public List<String> getSupportedWhiteBalance() {
			if(getSupportedWhiteBalance==null)
				return null;	
			try {
				return (List<String>)getSupportedWhiteBalance.invoke(mCameraParameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}

	
	/**
	 * Fallback used below ECLAIR: it never touches reflection or the wrapped parameters and
	 * reports every capability as unavailable.
	 */
	static class APISdk3 extends ParametersAPI {

		public APISdk3(Camera.Parameters cameraParameter) {
			super(cameraParameter);
		}
		
		/**
		 * Returns null rather than an empty list, so callers see the same value as APISdk5's
		 * failure result.
		 */
		public List<String> getSupportedAntibanding() {
			return null;
		}
		public List<String> getSupportedColorEffects() {
			return null;
		}

		public List<String> getSupportedFlashModes() {
			return null;
		}

		public List<String> getSupportedFocusModes() {
			return null;
		}

		public List<Size> getSupportedJpegThumbnailSizes() {
			return null;
		}

		public List<Integer> getSupportedPictureFormats() {
			return null;
		}

		public List<Size> getSupportedPictureSizes() {
			return null;
		}

		public List<Integer> getSupportedPreviewFormats() {
			return null;
		}

		public List<int[]> getSupportedPreviewFpsRange() {
			return null;
		}

		public List<Integer> getSupportedPreviewFrameRates() {
			return null;
		}

		public List<Size> getSupportedPreviewSizes() {
			return null;
		}

		public List<String> getSupportedSceneModes() {
			return null;
		}

		public List<Size> getSupportedVideoSizes() {
			return null;
		}

		public List<String> getSupportedWhiteBalance() {
			return null;
		}
	}
}
