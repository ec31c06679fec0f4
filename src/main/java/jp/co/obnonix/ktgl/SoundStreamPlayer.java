/*
 * Has one static method with an empty body and no fields.
 */
package jp.co.obnonix.ktgl;

public class SoundStreamPlayer {
    public static void dummy(){}
}
