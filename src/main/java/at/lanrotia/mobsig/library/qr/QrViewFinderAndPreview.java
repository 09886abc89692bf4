/*
 * Wraps the library's decorated barcode view so that only QR codes are decoded and both kinds of
 * failure reach one listener. Camera errors arrive through the state listener registered in the
 * constructor. Runtime exceptions thrown while starting a scan are caught in initCamera.
 * setListener may be called at any time, because each callback reads the field when it fires and
 * skips a null listener.
 */
package at.lanrotia.mobsig.library.qr;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.google.zxing.ResultPoint;

import java.util.Collections;
import java.util.List;

/**
 * Camera preview with a view finder that scans one QR code at a time (zxing-android-embedded)
 * and hands its text to the listener; initCamera starts the camera and the scan, pauseCamera
 * stops them.
 */
public class QrViewFinderAndPreview extends DecoratedBarcodeView {
    private QrViewFinderAndPreviewListener listener;

    public QrViewFinderAndPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Limiting the decoder to QR codes means no other barcode format can produce a result.
        setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        // Clears the hint text that the decorated view draws over the preview.
        setStatusText("");
        getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override public void previewSized() { }
            @Override public void previewStarted() { }
            @Override public void previewStopped() { }
            @Override public void cameraClosed() { }

            @Override
            public void cameraError(Exception error) {
                if (listener != null) {
                    listener.onQrViewException(error);
                }
            }
        });
    }

    public void setListener(QrViewFinderAndPreviewListener listener) {
        this.listener = listener;
    }

    public void initCamera() {
        try {
            // decodeSingle delivers one result and then stops decoding, so initCamera must be
            // called again to read a further code.
            decodeSingle(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    if (listener != null) {
                        listener.onQrViewResult(result.getText());
                    }
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) { }
            });
            // The camera is resumed only after the callback is in place, so the first decoded
            // frame already has a receiver.
            resume();
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onQrViewRuntimeException(e);
            }
        }
    }

    public void pauseCamera() {
        pause();
    }
}
