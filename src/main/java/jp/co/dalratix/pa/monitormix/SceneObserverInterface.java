package jp.co.dalratix.pa.monitormix;

/**
 * Receives a scene number together with its name.
 */
public interface SceneObserverInterface {
    public void update(String sceneNo, String sceneName);
}
