package jp.co.dalratix.pa.monitormix;

/**
 * Receives a scene id together with its name.
 */
public interface SceneObserverInterface {
    public void update(String sceneId, String sceneName);
}
