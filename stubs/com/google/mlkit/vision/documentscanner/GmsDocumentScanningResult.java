// Stand-in for ML Kit's document scanner; a result intent lists page Uris in GmsDocumentScanningResult.EXTRA_PAGES.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    public static final String EXTRA_PAGES = "pages";

    private final List<Page> pages = new ArrayList<>();

    // Null where the intent lists no pages; a null Uri is a page without an image.
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        ArrayList<Uri> uris = data != null ? data.getParcelableArrayListExtra(EXTRA_PAGES) : null;
        if (uris == null) {
            return null;
        }
        GmsDocumentScanningResult result = new GmsDocumentScanningResult();
        for (Uri uri : uris) {
            result.pages.add(new Page(uri));
        }
        return result;
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
