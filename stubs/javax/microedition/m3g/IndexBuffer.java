// Stand-in for JSR-184 IndexBuffer: empty base type for Graphics3D.render and Mesh.getIndexBuffer.
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
