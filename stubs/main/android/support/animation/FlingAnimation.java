// Stand-in for FlingAnimation from the support-dynamic-animation library (not served by any
// registry). The app only declares a field of this type and never assigns it, so the class is
// empty.
package android.support.animation;

public final class FlingAnimation {
    private FlingAnimation() {
    }
}
