/*
 * Binds a native routine, taking input and output WAV paths, to library Record.
 */
package almetra.MyEnglish.utils;

public class Record {

    static{
        // Runs once on class initialization; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("Record");
    }

    public static native boolean  normalize(String wavIn,String wavOut);
}
