/*
 * Provides a mock healthset link that imitates a runner whose readings change with the time since
 * the last start command. A caller writes a command frame and then reads the reply that write left
 * in a pending buffer. A start command records the start time and resets the heart-rate running
 * total and count. Each later get-parameters request derives elapsed seconds from that time and
 * computes a value for each requested parameter, some of them random. It also adds every reported
 * heart rate to the total used for the average. Stop and set-parameter commands only produce an
 * acknowledgement.
 */
package com.lantelix.android.healthset.bluetooth.mock;

import android.content.Context;
import android.util.Log;

import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothFactory;
import com.lantelix.android.healthset.bluetooth.HealthsetBluetoothInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetReadableParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

public class NormalHealthsetBluetoothFactory extends HealthsetBluetoothFactory {

  @Override
  public HealthsetBluetoothInterface create(Context context) {
    return new NormalHealthsetBluetoothInterface(context);
  }


  public static String getName() { return "Normal Runner Mock"; }
  @Override
  public boolean isMock() {
    return true;
  }


  private static class NormalHealthsetBluetoothInterface extends HealthsetBluetoothInterface {
    public static final String TAG = NormalHealthsetBluetoothInterface.class.getSimpleName();
    /**
     * Wall-clock milliseconds of the last START; it stays 0 until one arrives, so a GET before any
     * START measures elapsed time from the epoch and BPM takes the random branch.
     */
    long startTime;
    /**
     * Sum and count of the BPM values reported since the last START, read by the BPM_AVERAGE
     * reply.
     */
    long bpmTotal;
    int bpmCounts;
    private byte[] responseBuffer;

    public NormalHealthsetBluetoothInterface(Context context) {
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
      Log.v(TAG, "connected");
      notifyListenersOfConnect(address);

      return true;
    }

    @Override
    public boolean disconnect() {
      Log.v(TAG, "disconnected");
      notifyListenersOfDisconnect();
      return true;
    }

    @Override
    public byte[] read() {
      // Hands over the pending reply once; a repeat read without a new write returns null and logs
      // length 0.
      Log.v(TAG, "read [" + (responseBuffer == null ? 0 : responseBuffer.length) + "]");
      byte[] returnValue = responseBuffer;
      responseBuffer = null;
      return returnValue;
    }

    @Override
    public boolean write(final byte[] buffer) {
      boolean returnValue = false;
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      // byte 2 holds the command code
      byte command = buffer[2];
      switch(command) {
      case HealthsetInterface.COMMAND_START:
        Log.v(TAG, "write START");
        // Clears the running average so that it covers only this workout.
        bpmCounts = 0;
        bpmTotal = 0;
        startTime = System.currentTimeMillis();
        returnValue = true;
        prepareAckResponse();
        break;

      case HealthsetInterface.COMMAND_STOP:
        Log.v(TAG, "write STOP");
        returnValue = true;
        prepareAckResponse();
        break;

      case HealthsetInterface.COMMAND_SET_PARAMETERS:
        Log.v(TAG, "write SET");
        returnValue = true;
        prepareAckResponse();
        break;

      case HealthsetInterface.COMMAND_GET_PARAMETERS:
        Log.v(TAG, "write GET");
        // Integer division truncates to whole seconds; 1999 ms after START gives 1.
        long delta = (System.currentTimeMillis() - startTime) / 1000; // seconds of workout
        // Reset for each request and set only by a BPM entry, so BPM_PERCENT_MAX reflects it only
        // when BPM comes earlier in the same request; otherwise it reports 0.
        int bpm = 0;
        // byte 1 holds the length; parameter ids start at byte 3
        int numParams = buffer[1] - 1;
        if (buffer.length < numParams) {
          break;
        } else {
          // response header: preamble, length, result
          os.write(HealthsetInterface.PREAMBLE);
          // Three bytes per parameter (id plus two-byte value), plus one for the result byte.
          os.write((numParams*3) + 1);
          os.write(HealthsetInterface.COMMAND_DATA);
          // A new generator for each request; the random values below are independent draws.
          final Random rand = new Random();

          for (int i = 0; i < numParams; ++i) {
            byte b = buffer[3 + i];
            HealthsetReadableParam param = HealthsetReadableParam.convert(b);
            os.write(param.valueOf());

            switch(param) {
            case BPM:
              // After 375 seconds the rate holds between 173 and 177; before that it climbs one
              // beat per five seconds from 100, so 200 seconds gives 140 and 374 gives 174.
              if (delta > (15*25)) {
                int min = 173;                
                bpm = rand.nextInt(5) + min;
              } else {
                bpm = (int) (100 + (delta / 5));
              }
              // Counted into the running average whichever branch produced it.
              bpmCounts++;
              bpmTotal += bpm;
              try {
                os.write(getBytesForString(Integer.toString(bpm)));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case BPM_PERCENT_MAX:
              // High byte is always zero; the low byte is bpm as a truncated percentage of 190, so
              // 171 gives 90 and 0 gives 0.
              os.write(0);
              os.write((byte) (bpm/190f*100));
              break;

            case BPM_AVERAGE:
              os.write(0);
              // Integer average of every BPM value reported since the last START; 0 before the
              // first one.
              os.write((byte) (bpmCounts == 0 ? 0 : bpmTotal/bpmCounts));
              break;

            case VO2:
              try {
                os.write(getBytesForString("40"));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case VO2_MAX:
              try {
                os.write(getBytesForString("44"));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case CALORIE_RATE:
              // 10.83 plus a random amount below 0.5, times 60, truncated: from 649 to 679.
              int calorieRate = (int) (60 * (10.83 + (rand.nextFloat() * 0.5)));
              try {
                os.write(getBytesForString(Integer.toString(calorieRate)));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case CALORIES:
              // 0.1805 per elapsed second, rounded; 600 seconds gives 108.3, so 108.
              int calories = Math.round(0.1805f*delta);
              try {
                os.write(getBytesForString(Integer.toString(calories)));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case DISTANCE:
              // 2.68224 per elapsed second, rounded; 600 seconds gives 1609.344, so 1609.
              int meters = Math.round(2.68224f*delta);
              try {
                os.write(getBytesForString(Integer.toString(meters)));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case SPEED_MILES_PER_HOUR:
              try {
                // A random value from 5900 to 6099.
                os.write(getBytesForString(Integer.toString((rand.nextInt(200)+5900))));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;

            case SPM:
              try {
                // A random value from 174 to 178.
                os.write(getBytesForString(Integer.toString((rand.nextInt(5)+174))));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;              

            case IN_EAR:
              try {
                os.write(getBytesForString("0"));
              } catch (IOException e) {
                e.printStackTrace();
              }
              break;
            }
          }

          // Replaces any earlier pending reply, including one that was never read.
          responseBuffer = os.toByteArray();
          returnValue = true;
        }
        break;

      }
      return returnValue;
    }


    /**
     * Replaces the pending reply with a four-byte acknowledgement: preamble, length 2, the ACK
     * code, and a trailing zero byte left from array initialisation.
     */
    private void prepareAckResponse() {
      responseBuffer = new byte[4];
      responseBuffer[0] = HealthsetInterface.PREAMBLE;
      responseBuffer[1] = 2;
      responseBuffer[2] = HealthsetInterface.COMMAND_ACK;
    }
  }
  /**
   * Parses a decimal string and keeps its low 16 bits as two bytes, high byte first; larger values
   * lose their upper bits, so 70000 (0x11170) is sent as 0x1170, which is 4464.
   */
  private static byte[] getBytesForString(final String s) {
    int i = Integer.parseInt(s);

    return new byte[] {
        (byte) ((i & 0x0000FF00) >> 8),
        (byte) (i & 0x000000FF)        
    };
  }

}
