/*
 * Provides a mock Bluetooth link to a healthset that answers protocol commands in memory instead
 * of talking to a device. The factory's create gives out a new inner interface for each call. A
 * caller passes a command frame to write, which builds the matching reply in a pending buffer, and
 * a later read takes that reply. Start, stop and set-parameter commands get a four-byte
 * acknowledgement. A get-parameters command gets a data frame in which every requested parameter
 * reports the value zero.
 */
package com.lantelix.android.healthset.bluetooth.mock;

import android.content.Context;

import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothFactory;
import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetReadableParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConstantHealthsetBluetoothFactory extends HealthsetBluetoothFactory {

  /**
   * Fixed sample readings per parameter, built once in the static block and exposed only through
   * an unmodifiable view, so callers cannot add or change entries.
   */
  public static final Map<HealthsetReadableParam, String> values;
  static {
    Map<HealthsetReadableParam, String> tmp = new HashMap<HealthsetReadableParam, String>();
    
    tmp.put(HealthsetReadableParam.BPM, "150");
    tmp.put(HealthsetReadableParam.BPM_AVERAGE, "151");
    tmp.put(HealthsetReadableParam.CALORIE_RATE, "152");
    tmp.put(HealthsetReadableParam.CALORIES, "153");
    tmp.put(HealthsetReadableParam.DISTANCE, "154");
    tmp.put(HealthsetReadableParam.SPEED_MILES_PER_HOUR, "156");
    tmp.put(HealthsetReadableParam.SPM, "158");
    tmp.put(HealthsetReadableParam.VO2, "159");
    tmp.put(HealthsetReadableParam.VO2_MAX, "160");

    values = Collections.unmodifiableMap(tmp);
  }  
  @Override
  public HealthsetBluetoothInterface create(Context context) {
    return new StandardMockHealthsetBluetoothInterface(context);
  }


  public static String getName() { return "Constant Mock"; }
  @Override
  public boolean isMock() {
    return true;
  }


  /**
   * Holds at most one pending reply: each write of a known command replaces it, and read hands it
   * over once.
   */
  private static class StandardMockHealthsetBluetoothInterface extends HealthsetBluetoothInterface {
    private byte[] responseBuffer;

    public StandardMockHealthsetBluetoothInterface(Context context) {
      super(context);
    }

    @Override
    public boolean isEnabled() {
      return true;
    }

    @Override
    public boolean enable() {
      return true;
    }

    @Override
    public boolean disable() {
      return true;
    }

    @Override
    public boolean connect(final String address) {
      notifyListenersOfConnect(address);

      return true;
    }

    @Override
    public boolean disconnect() {
      notifyListenersOfDisconnect();
      return true;
    }

    @Override
    public byte[] read() {
      byte[] returnValue = responseBuffer;
      responseBuffer = null;
      return returnValue;
    }

    @Override
    public boolean write(final byte[] buffer) {
      // Stays false for unknown command codes and for a get request that is too short; in those
      // cases any earlier pending reply is left in place.
      boolean returnValue = false;
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      // byte 2 holds the command code
      byte command = buffer[2];
      switch(command) {
      case HealthsetInterface.COMMAND_START: case HealthsetInterface.COMMAND_STOP: case HealthsetInterface.COMMAND_SET_PARAMETERS:
        returnValue = true;
        prepareAckResponse();
        break;

      case HealthsetInterface.COMMAND_GET_PARAMETERS:
        // byte 1 holds the length; parameter ids start at byte 3
        int numParams = buffer[1] - 1;
        // When the frame is shorter than the requested count, no reply is built and write returns
        // false.
        if (buffer.length < numParams) {
          break;
        } else {
          // response header: preamble, length, result
          os.write(HealthsetInterface.PREAMBLE);
          // Each parameter adds three bytes (its id plus a two-byte value), and one more counts
          // the result byte; a length byte of 4 asks for 3 parameters and gives 10.
          os.write((numParams*3) + 1);
          os.write(HealthsetInterface.COMMAND_DATA);

          for (int i = 0; i < numParams; ++i) {
            byte b = buffer[3 + i];
            HealthsetReadableParam param = HealthsetReadableParam.convert(b);

            // os.write(int) keeps only the low eight bits, so whatever valueOf() returns goes out
            // as a single byte.
            os.write(param.valueOf());
            try {
              // Every parameter gets the value zero here, sent as two zero bytes.
              os.write(getBytesForString("00"));
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          responseBuffer = os.toByteArray();
          returnValue = true;
          break;
        }

      }
      return returnValue;
    }


    /**
     * Acknowledgement: preamble 68, length 2, result 16; the fourth byte stays 0 from array
     * initialisation.
     */
    private void prepareAckResponse() {
      responseBuffer = new byte[4];
      responseBuffer[0] = HealthsetInterface.PREAMBLE;
      responseBuffer[1] = 2;
      responseBuffer[2] = HealthsetInterface.COMMAND_ACK;
    }
  }
  /**
   * Parses a decimal string and returns its low 16 bits as two bytes, high byte first; "300" is
   * 0x012C and gives {0x01, 0x2C}, higher bits are dropped, and a non-numeric string throws
   * NumberFormatException.
   */
  private static byte[] getBytesForString(final String s) {
    int i = Integer.parseInt(s);

    return new byte[] {
        (byte) ((i & 0x0000FF00) >> 8),
        (byte) (i & 0x000000FF)        
    };
  }

}
