// Replaces XBanner's Transformer (com.stx.xhb.androidx.transformers): page-change effects; the app uses only Default, the plain slide.
package com.stx.xhb.androidx.transformers;

public enum Transformer {
    Default
}
