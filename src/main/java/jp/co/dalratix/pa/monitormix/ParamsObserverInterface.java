package jp.co.dalratix.pa.monitormix;

/**
 * Receives a parameter value identified by ioId, type and index.
 */
public interface ParamsObserverInterface {
    public void update(String ioId, int type, String index, int value);
}
