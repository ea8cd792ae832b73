/**
 * Stand-in for the ad service's callback interface: the ad service calls the MIDlet back through
 * it. Not the real service; see README.
 */
public interface Callback {

    void constructorMainApp();

    void startMainApp();

    void resumeMainApp();
}
