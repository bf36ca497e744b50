package jp.co.dalratix.pa.monitormix;

/**
 * Receives the left and right meter levels of an address.
 */
public interface MeterObserverInterface {
    /**
     * Both bytes are signed, so values above 127 arrive negative.
     */
    public void update(final String address, final byte leftLevel, final byte rightLevel);
}
