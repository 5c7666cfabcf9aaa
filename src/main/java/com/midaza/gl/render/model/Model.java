package com.midaza.gl.render.model;

/**
 * Stand-in for the GL model mesh an IModelLoader reads; the stand-in renderer uploads nothing.
 */
public class Model {
}
