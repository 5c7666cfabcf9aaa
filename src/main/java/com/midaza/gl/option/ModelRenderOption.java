package com.midaza.gl.option;

/**
 * Stand-in for the GL model renderer's drawing options (placement, colour); nothing reads them here.
 */
public class ModelRenderOption {
}
