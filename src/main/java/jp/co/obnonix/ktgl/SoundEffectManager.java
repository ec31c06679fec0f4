/*
 * Offers only a static method that does nothing; the class holds no state.
 */
package jp.co.obnonix.ktgl;

public class SoundEffectManager {
    public static void dummy(){}
}
