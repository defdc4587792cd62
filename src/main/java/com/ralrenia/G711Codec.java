/*
 * Declares two native byte-array methods from the G711Codec library, loaded at class
 * initialization.
 */
package com.ralrenia;

public class G711Codec {

    public native byte[] g711aEncode(byte[] data,int size);
    public native byte[] g711aDecode(byte[] data,int size);

    static
    {
        System.loadLibrary("G711Codec");
    }

}
