/*
 * Holds the byte array given to createInstance and returns that same array from getData.
 * deleteInstance just returns true.
 */
package jp.co.obnonix.ktgl;

public class SoundBank {
    public static void dummy(){}

    public static SoundBank createInstance(byte[] data) {
        return new SoundBank(data);
    }
    public static boolean deleteInstance(SoundBank seman) {
        return true;
    }

    private SoundBank(byte[] _data) {
        data = _data;
    }

    public byte[] getData(){
        return data;
    }

    private byte[] data;
}
