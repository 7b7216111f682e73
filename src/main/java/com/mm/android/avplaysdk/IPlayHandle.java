package com.mm.android.avplaysdk;

/**
 * Handle of an open stream or file, as AVPlaySDK hands it out.
 */
public interface IPlayHandle {
}
