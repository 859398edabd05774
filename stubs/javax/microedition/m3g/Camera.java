// Stand-in for JSR-184 Camera: accepts a perspective projection and keeps nothing.
package javax.microedition.m3g;

public class Camera {
   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
   }
}
