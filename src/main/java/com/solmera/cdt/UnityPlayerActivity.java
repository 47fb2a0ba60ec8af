/*
 * Empty subclass that MainActivity extends, inheriting UnityPlayerNativeActivity unchanged.
 */
package com.solmera.cdt;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
