// Stand-in for ML Kit's document scanner.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
