// Stand-in for JSR-184 Node: empty base so Graphics3D.render(Node, Transform) takes a Sprite3D.
package javax.microedition.m3g;

public abstract class Node {
}
