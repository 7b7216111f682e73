package com.mm.android.avplaysdk.render;

/**
 * Render events of a native player; the stand-in library sends none.
 */
public interface IRenderListener {
}
