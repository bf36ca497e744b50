package jp.co.dalratix.pa.monitormix;

/**
 * Receives one meter level for one channel of an I/O.
 */
public interface MeterObserverInterface {
    /**
     * Both bytes are signed, so values above 127 arrive negative.
     */
    public void update(final String ioId, final byte channelIndex, final byte level);
}
