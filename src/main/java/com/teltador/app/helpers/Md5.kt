/*
 * Turns a string into its MD5 digest as lowercase hex. Its UTF-8 bytes are hashed, each of the 16
 * digest bytes becomes two characters, and any failure is logged and gives null.
 */
package com.teltador.app.helpers

import java.security.MessageDigest

class Md5 {

    companion object {

        private const val TAG = "[Md5]"
        private const val MD5 = "MD5"

        fun encryption(string: String): String? {
            try {
                val digest = MessageDigest.getInstance(MD5)
                digest.update(string.toByteArray())
                val messageDigest = digest.digest()

                val hexString = StringBuilder()
                for (aMessageDigest in messageDigest) {
                    // Masking with 0xFF turns a signed byte such as -1 into 255 (ff), and the loop
                    // below pads 10 (a) to 0a.
                    var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    while (h.length < 2)
                        h = "0$h"
                    hexString.append(h)
                }
                return hexString.toString()

            } catch (exception: Throwable) {
                Logger.error(TAG, "[:encryption] Exception: ${exception.localizedMessage}", exception)
            }
            return null
        }
    }
}
