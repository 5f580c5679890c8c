package cn.renvodor.v6app.qrcode;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.renvodor.v6app.plugin.QrCode;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.szmeizhi.erpApp.R;

/**
 * Scans with the camera until the first code is decoded, and finishes with its text, or with the
 * camera's error.
 */
public class QrCodeScanActivity extends AppCompatActivity {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
            }

            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
                finishWith(QrCode.QR_CODE_CAMERA_ERROR, error.getMessage());
            }

            @Override
            public void cameraClosed() {
            }
        });
        barcodeView.decodeSingle(result -> finishWith(QrCode.QR_CODE_CONTENT, result.getText()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    private void finishWith(String key, String value) {
        Intent data = new Intent();
        data.putExtra(key, value);
        setResult(RESULT_OK, data);
        finish();
    }
}
