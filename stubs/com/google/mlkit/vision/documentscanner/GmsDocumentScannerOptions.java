// Stand-in for ML Kit's document scanner.
package com.google.mlkit.vision.documentscanner;

import android.os.Bundle;

/**
 * Keeps builder settings in a Bundle, copied on build.
 */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_BASE = 3;

    final Bundle extras;

    GmsDocumentScannerOptions(Bundle extras) {
        this.extras = extras;
    }

    public static class Builder {
        private final Bundle extras = new Bundle();

        public Builder setScannerMode(int scannerMode) {
            extras.putInt("scannerMode", scannerMode);
            return this;
        }

        /**
         * Takes one format, where ML Kit's also takes varargs.
         */
        public Builder setResultFormats(int resultFormats) {
            extras.putInt("resultFormats", resultFormats);
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            extras.putInt("pageLimit", pageLimit);
            return this;
        }

        public Builder setGalleryImportAllowed(boolean galleryImportAllowed) {
            extras.putBoolean("galleryImportAllowed", galleryImportAllowed);
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(new Bundle(extras));
        }
    }
}
