/*
 * Opens and runs a serial link to a headset over a Bluetooth RFCOMM socket. create makes a new
 * link object on each call. connect opens the socket and keeps it and its two streams in volatile
 * fields. read and write use those streams, and close clears all three together. read rebuilds one
 * length-prefixed packet from the stream, polling against a shared deadline because the stream
 * itself never times out.
 */
package com.lantelix.android.healthset.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Makes the link to the real headset, over Bluetooth RFCOMM.
 */
public class HealthsetBluetoothFactory {

  /**
   * Each call gives a new, unconnected link with its own socket state.
   */
  public HealthsetBluetoothInterface create(Context context) {
    return new RfcommHealthsetBluetoothInterface(context);
  }

  /**
   * Reports that the links made here go to a real device.
   */
  public boolean isMock() {
    return false;
  }


  private static class RfcommHealthsetBluetoothInterface extends HealthsetBluetoothInterface {
    // serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long READ_TIMEOUT_MILLIS = 5000;

    /**
     * Null when the device has no Bluetooth; isEnabled then answers false.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by connect and cleared by close; volatile so that a thread reading packets sees a close
     * made on another thread.
     */
    private volatile BluetoothSocket socket;
    private volatile InputStream in;
    private volatile OutputStream out;

    public RfcommHealthsetBluetoothInterface(Context context) {
      super(context);
    }

    @Override
    public boolean isEnabled() {
      return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean enable() {
      return adapter.enable();
    }

    @Override
    public boolean disable() {
      return adapter.disable();
    }

    @Override
    public boolean connect(final String address) {
      try {
        socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        // Listeners are told of the connect only after the socket and both streams are ready.
        socket.connect();
        in = socket.getInputStream();
        out = socket.getOutputStream();
      } catch (IOException e) {
        // Clears any half-opened socket, so read and write see null streams and fail at once.
        close();
        return false;
      }
      notifyListenersOfConnect(address);
      return true;
    }

    @Override
    public boolean disconnect() {
      // Listeners hear of the disconnect even when no link was open, and the result is always
      // true.
      close();
      notifyListenersOfDisconnect();
      return true;
    }

    @Override
    public byte[] read() {
      // Copied to a local so that a close on another thread between the null check and the reads
      // cannot pull the stream out from under this method.
      InputStream in = this.in;
      if (in == null) {
        return null;
      }
      try {
        // One deadline covers both the header and the body, so the whole packet must arrive within
        // five seconds.
        long deadline = System.currentTimeMillis() + READ_TIMEOUT_MILLIS;
        byte[] packet = new byte[2];
        if (!readFully(in, packet, 0, deadline)) {
          return null;
        }
        // byte 1 counts the bytes that follow it
        packet = Arrays.copyOf(packet, 2 + (packet[1] & 0xff));
        if (!readFully(in, packet, 2, deadline)) {
          return null;
        }
        return packet;
      } catch (IOException | InterruptedException e) {
        return null;
      }
    }

    @Override
    public boolean write(final byte[] buffer) {
      // Copied to a local for the same reason as in read.
      OutputStream out = this.out;
      if (out == null) {
        return false;
      }
      try {
        out.write(buffer);
        // Flushes so the bytes are sent before the call reports success.
        out.flush();
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    /**
     * Fills buffer from offset on. A socket stream has no read timeout, so this waits on available()
     * until the deadline.
     */
    private boolean readFully(InputStream in, byte[] buffer, int offset, long deadline) throws IOException, InterruptedException {
      // Reads whatever is already waiting, otherwise sleeps 10 ms and tries again. The deadline is
      // checked only while nothing is waiting. An interrupt during the sleep makes read return
      // null.
      while (offset < buffer.length) {
        if (in.available() > 0) {
          offset += in.read(buffer, offset, buffer.length - offset);
        } else if (System.currentTimeMillis() > deadline) {
          return false;
        } else {
          Thread.sleep(10);
        }
      }
      return true;
    }

    private void close() {
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (IOException e) {
      }
      // The fields are cleared even when closing the socket fails, so the next connect starts from
      // nothing.
      socket = null;
      in = null;
      out = null;
    }
  }
}
