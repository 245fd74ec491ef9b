/*
 * Stand-in for the QR scanner library's DecodeFormatManager (com.king.zxing): the formats are
 * named by their ZXing BarcodeFormat names.
 */
package com.king.zxing;

import java.util.Collection;
import java.util.Collections;

public final class DecodeFormatManager {

    public static final Collection<String> QR_CODE_FORMATS = Collections.singleton("QR_CODE");

    private DecodeFormatManager() {
    }
}
