/*
 * Defines the headset link's operations for its subclasses and keeps the listeners they notify of
 * connects and disconnects. Subclasses call the notify methods themselves once their link state
 * has changed.
 */
package com.lantelix.android.healthset.bluetooth;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Link to one headset. A packet is the preamble 0x44, a count byte, then that many bytes.
 */
public abstract class HealthsetBluetoothInterface {

  public interface HealthsetBluetoothListener {
    void deviceConnected(String address);
    void deviceDisconnected();
  }

  /**
   * A copy-on-write set, so each notify walks a snapshot: a listener added during a callback does
   * not break the loop, and adding the same listener twice keeps only one.
   */
  private final Set<HealthsetBluetoothListener> listeners = new CopyOnWriteArraySet<HealthsetBluetoothListener>();

  /**
   * The context is not kept.
   */
  public HealthsetBluetoothInterface(Context context) {
  }

  public abstract boolean isEnabled();
  public abstract boolean enable();
  public abstract boolean disable();
  public abstract boolean connect(String address);
  public abstract boolean disconnect();

  /**
   * Returns one whole reply packet, or null on a timeout.
   */
  public abstract byte[] read();
  public abstract boolean write(byte[] buffer);

  public void registerListener(HealthsetBluetoothListener listener) {
    listeners.add(listener);
  }

  /**
   * Callbacks run on whatever thread calls this, one listener after another.
   */
  protected void notifyListenersOfConnect(String address) {
    for (HealthsetBluetoothListener listener : listeners) {
      listener.deviceConnected(address);
    }
  }

  protected void notifyListenersOfDisconnect() {
    for (HealthsetBluetoothListener listener : listeners) {
      listener.deviceDisconnected();
    }
  }
}
