package jp.co.dalratix.pa.monitormix;

/**
 * Receives the value at address, as a number and as text, with its notification type.
 */
public interface ParamsObserverInterface {
    public void update(String address, int number, String text, int notificationType);
}
