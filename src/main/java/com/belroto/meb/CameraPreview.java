/*
 * Shows a live camera preview on a SurfaceView, with the camera driven by the view's surface
 * events. The surface callbacks registered in the constructor attach the given Camera to the
 * surface. surfaceCreated attaches it once. Each surfaceChanged stops the preview, applies a
 * 90-degree display orientation, the display and the preview callback again, restarts the preview
 * and starts one autofocus pass.
 */
package com.belroto.meb;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera = null;
	private Camera.PreviewCallback previewCallback = null;
	private Camera.AutoFocusCallback autoFocusCallback = null;
	/**
	 * True until surfaceCreated first tries to attach the display; it is set false even when that
	 * attempt throws, so later surfaceCreated calls skip the attach.
	 */
	private boolean previewPending = true;
	private boolean surfaceDestroyed = false;
	
	private SurfaceHolder holder = null;
	
	public CameraPreview(Context context, Camera camera,
	        Camera.PreviewCallback previewCallback,
	        Camera.AutoFocusCallback autoFocusCallback) {
	    super(context);
	    GlobalVariables.stubHookN();
	    this.camera = camera;
	    this.previewCallback = previewCallback;
	    this.autoFocusCallback = autoFocusCallback;
	
	    // Install a SurfaceHolder.Callback so we get notified when the
	    // underlying surface is created and destroyed.
	    holder = getHolder();
	    holder.addCallback(this);
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	    // Checks the holder saved in the constructor rather than the parameter; without a surface
	    // there is nothing to attach the preview to.
	    if (this.holder.getSurface() == null){
	      // preview surface does not exist
	      return;
	    }
	
	    // stop preview before making changes
	    try {
	        camera.stopPreview();
	    } catch (Exception e){
	      // ignore: tried to stop a non-existent preview
	    }
	
	    // start preview with new settings
	    try {
	        camera.setDisplayOrientation(90);
	        camera.setPreviewDisplay(this.holder);
	        camera.setPreviewCallback(previewCallback);
	        camera.startPreview();
	        // Autofocus is started once per surface change, and its result goes to the callback
	        // given to the constructor.
	        camera.autoFocus(autoFocusCallback);
	    } catch (Exception e){
	        (new StringBuilder("Error starting camera preview: ")
	        .append(e.getMessage())).toString();
	        GlobalVariables.stubHookN();
	    }
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
	    GlobalVariables.stubHookN();
	    if (camera == null) {
	        return;
	    }
	
	    if (previewPending && !surfaceDestroyed) {
	        try {
	            camera.setPreviewDisplay(holder);
	        } catch (IOException e) {
	            (new StringBuilder("Error setting camera preview: ")
	            .append(e.getMessage())).toString();
	            GlobalVariables.stubHookN();
	        }
	        previewPending = false;
	    }
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing here clears this flag, so any later surfaceCreated call skips the attach;
		// surfaceChanged does not look at it and still attaches the display.
		surfaceDestroyed = true;
	}

	
}
